"""Outil commun aux remplaçants d'appareils série (stubs/stimulateur.py, stubs/biopod.py), pas un appareil.

Ouvre un pseudo-terminal en mode brut et le lie à /dev/rfcommN, nom que garde la recherche de ports du
programme (comm/RS232). Le mode brut est posé ici : jssc ne sait pas régler 256000 bauds sur un pty et
laisse alors la ligne telle quelle. Le lien est retiré à l'arrêt (Ctrl-C, kill) : c'est le « débranchement ».
"""
import atexit
import os
import pty
import signal
import sys
import termios
import time
import tty


def ouvre(numero):
	maitre, esclave = pty.openpty()
	tty.setraw(esclave)
	nom = os.ttyname(esclave)
	lien = "/dev/rfcomm%d" % numero
	if os.path.lexists(lien):
		if not os.path.islink(lien):
			sys.exit("%s existe et n'est pas un lien" % lien)
		os.remove(lien)
	os.symlink(nom, lien)

	def debranche():
		try:
			if os.readlink(lien) == nom:
				os.remove(lien)
		except OSError:
			pass
	atexit.register(debranche)
	signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
	signal.signal(signal.SIGINT, lambda *_: sys.exit(0))
	# Écriture non bloquante : comme sur une vraie ligne, ce que personne ne lit est perdu
	os.set_blocking(maitre, False)
	journal("%s -> %s (pseudo-terminal brut)" % (lien, nom))
	# L'esclave reste ouvert ici : la ligne garde son réglage et le maître ne voit pas de raccroché
	return maitre, esclave


def ecrit(maitre, octets):
	try:
		os.write(maitre, octets)
	except BlockingIOError:
		pass


def vide_entree(esclave):
	# Jette ce qui attend dans la ligne côté programme (trames envoyées pendant qu'il n'écoutait plus)
	termios.tcflush(esclave, termios.TCIFLUSH)


def journal(texte):
	print("%s %s" % (time.strftime("%H:%M:%S"), texte), flush=True)
