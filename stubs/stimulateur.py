#!/usr/bin/env python3
"""Remplaçant (stand-in) du stimulateur Biostim sur port série : ce n'est PAS l'appareil.

Il parle le protocole v1 que décode comm/UsbBiostim (trames ASCII « &... » + CR + octet de somme) sur un
pseudo-terminal lié à /dev/rfcommN, pour que le programme tourne sans appareil :
  &l -> &l1 (protocole 1)         &i -> version;série;id;cavaliers;état poire;mémoire interne
  &e &f &y &a &j &k &d -> accusé  &q (commande de service) -> refusée, rien n'est écrit
  &g toutes les 50 ms : sécurités, voies A et B (µV selon le calibre &f), pressions P et P2.
La mémoire interne vaut 0 : appareil neuf, non activé, non verrouillé (l'activation reste au programme).
Le générateur (&j), les amplitudes (&d) et les calibres (&f) reçus changent ce qui est renvoyé.
Chaque commande reçue (sauf le maintien &y) est écrite sur la sortie. Lignes lues sur l'entrée (gestes de l'utilisateur) :
  touche X        appui puis relâchement d'une touche de la télécommande (A stop, B pause, E/F A-/A+,
                  L/H B-/B+, K A- et B-, G A+ et B+)
  poire N         état de la poire d'arrêt d'urgence (0 branchée, 1 débranchée, 2 arrêt d'urgence)
  cordon C        branchement des sorties : electrodes (défaut), ouvert, rouge-noir, jaune-noir (autotest)
Usage : python3 stubs/stimulateur.py [-n N]   (lien /dev/rfcommN, 0 par défaut ; en root)
"""
import argparse
import math
import os
import random
import select
import sys
import time

import liaison_pty
from liaison_pty import journal

VERSION = "4.02"
NUM_SERIE = 23051234
ID_BIOSTIM = 4321
CAVALIERS = 2       # deux voies de pression, deux voies de stimulation
MEM_INTERNE = 0     # bit 0 activé, bit 1 bluetooth, bits 2-3 verrous : tous à zéro
PLEINE_ECHELLE = {0: 2000.0, 1: 125.0}  # µV pour 4095, selon le gain (comm/UsbBiostim.getGainReel)


class Stimulateur:
	def __init__(self, maitre, esclave):
		self.maitre, self.esclave = maitre, esclave
		self.connecte = False
		self.dernier_recu = 0.0
		self.gain = [1, 1]
		self.generateur = [False, False]
		self.amplitude = [0, 0]  # demi-pourcents reçus par &d
		self.poire = 0
		self.cordon = "electrodes"
		self.debut = time.time()

	def envoie(self, texte):
		octets = texte.encode("latin-1")
		liaison_pty.ecrit(self.maitre, octets + bytes([13, sum(octets) % 256]))

	def recoit(self, trame):
		self.dernier_recu = time.time()
		if trame != "&y":
			journal("recu %s" % trame)
		cmd, args = trame[1], trame[2:]
		if cmd == "l":
			if not self.connecte:
				liaison_pty.vide_entree(self.esclave)
			self.connecte = True
			self.envoie("&l1")
		elif cmd == "i":
			self.envoie("&i%s;%d;%d;%d;%d;%d;" % (VERSION, NUM_SERIE, ID_BIOSTIM, CAVALIERS, self.poire, MEM_INTERNE))
		elif cmd == "f":  # &f voie;gain
			voie, gain = (int(v) for v in args.split(";")[:2])
			if voie in (1, 2) and gain in PLEINE_ECHELLE:
				self.gain[voie - 1] = gain
			self.envoie("&f")
		elif cmd == "j":  # &j masque;marche (1 = A, 2 = B, 3 = les deux)
			masque, marche = (int(v) for v in args.split(";")[:2])
			for v in (0, 1):
				if masque & (1 << v):
					self.generateur[v] = marche == 1
			journal("generateur A %s, B %s" % tuple("marche" if g else "arret" for g in self.generateur))
			self.envoie("&j")
		elif cmd == "d":  # &d voie;demi-pourcents
			voie, val = (int(v) for v in args.split(";")[:2])
			if voie in (0, 1):
				self.amplitude[voie] = val
			self.envoie("&d")
		elif cmd in "aeky":
			self.envoie("&" + cmd)
		elif cmd == "q":
			self.envoie("&q1")
		else:
			journal("commande inconnue, sans reponse")

	def securite(self, v):
		# Circuit ouvert : le courant ne passe pas, la sécurité coupe dès 3 %
		return self.generateur[v] and self.amplitude[v] >= 6 and self.cordon in ("ouvert", "jaune-noir")

	def voie_uv(self, v, t):
		if self.cordon == "jaune-noir":
			return 1500.0  # entrée biofeedback reliée à la sortie de stimulation
		emg = 35 + 25 * math.sin(2 * math.pi * t / 8) if v == 0 else 20 + 15 * math.sin(2 * math.pi * t / 5 + 1)
		if self.generateur[v] and self.cordon == "electrodes":
			emg += 10 * self.amplitude[v]  # artefact de stimulation
		return max(0.0, emg + random.uniform(-2, 2))

	def trame_g(self):
		t = time.time() - self.debut
		secu = (1 if self.securite(0) else 0) | (2 if self.securite(1) else 0)
		valeurs = []
		for v in (0, 1):
			compte = round(self.voie_uv(v, t) / PLEINE_ECHELLE[self.gain[v]] * 4095)
			valeurs.append(min(4095, compte))
		for phase in (0, 2):  # pressions en dixièmes (octet haut x 25,6 + octet bas x 0,1)
			valeurs.append(round(10 * max(0.0, 30 + 25 * math.sin(2 * math.pi * t / 6 + phase) + random.uniform(-1, 1))))
		corps = bytes([2 * len(valeurs) + 4, secu]) + b"".join(bytes([x >> 8, x & 255]) for x in valeurs)
		octets = b"&g" + corps
		liaison_pty.ecrit(self.maitre, octets + bytes([13, sum(octets) % 256]))

	def geste(self, ligne):
		mots = ligne.split()
		if len(mots) != 2:
			return
		if mots[0] == "touche":
			self.envoie("&m1,%s" % mots[1][0].upper())
			time.sleep(0.2)
			self.envoie("&m0,%s" % mots[1][0].upper())
		elif mots[0] == "poire" and mots[1] in ("0", "1", "2"):
			self.poire = int(mots[1])
			self.envoie("&r%d" % self.poire)
		elif mots[0] == "cordon":
			self.cordon = mots[1]
		journal("geste : %s" % ligne.strip())

	def boucle(self):
		tampon = b""
		entrees = [self.maitre, sys.stdin]
		prochain_g = time.time()
		while True:
			prets, _, _ = select.select(entrees, [], [], max(0.0, prochain_g - time.time()))
			if sys.stdin in prets:
				ligne = sys.stdin.readline()
				if ligne:
					self.geste(ligne)
				else:
					entrees.remove(sys.stdin)
			if self.maitre in prets:
				tampon += os.read(self.maitre, 4096)
				tampon = self.decoupe(tampon)
			if time.time() >= prochain_g:
				prochain_g += 0.05
				# Chien de garde : sans rien reçu (&y toutes les 700 ms) le programme n'écoute plus
				if self.connecte and time.time() - self.dernier_recu > 2:
					journal("plus de commande : deconnecte, generateur coupe")
					self.connecte = False
					self.generateur = [False, False]
				if self.connecte:
					self.trame_g()

	def decoupe(self, tampon):
		# Une trame : « & » ... CR puis l'octet de somme ; ce qui précède un « & » est du bruit
		while True:
			debut = tampon.find(b"&")
			if debut < 0:
				return b""
			fin = tampon.find(b"\r", debut)
			if fin < 0 or fin + 1 >= len(tampon):
				return tampon[debut:]
			texte, somme = tampon[debut:fin], tampon[fin + 1]
			tampon = tampon[fin + 2:]
			if sum(texte) % 256 != somme or len(texte) < 2:
				journal("trame rejetee (somme) : %r" % texte)
				continue
			try:
				self.recoit(texte.decode("latin-1"))
			except ValueError:
				journal("trame mal formee : %r" % texte)


if __name__ == "__main__":
	parametres = argparse.ArgumentParser(description="Remplaçant du stimulateur Biostim (pas l'appareil)")
	parametres.add_argument("-n", type=int, default=0, help="numéro N du lien /dev/rfcommN (0 par défaut)")
	maitre, esclave = liaison_pty.ouvre(parametres.parse_args().n)
	Stimulateur(maitre, esclave).boucle()
