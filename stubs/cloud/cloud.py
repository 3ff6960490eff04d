#!/usr/bin/python3
"""Remplaçant du cloud HTTPS du fabricant, sur cette machine (127.0.0.1:443).

Il tient la place des serveurs www.device-cloud.example, www.autotest-cloud.example et www.vendor.example que le
programme appelle (view/configuration/CloudManager, Autotest, DebugView, configurationMainViewController). Il sert
seulement les pages que ces classes appellent, dans le format que chacune lit, et garde ce que le programme envoie
(séances, bilans, événements du JDD, compte, autotests, BioPod, contrôles de version) dans des fichiers JSON lignes
du dossier de données : <donnees>/<genre>.jsonl, une ligne par appel.

- latest.php rend la version que le programme exécute (lue dans utils/Version.java) : aucune mise à jour proposée.
- Licence, verrou et activation : toujours refusés ; verrou.php répond « verrouillé » (seul un appareil
  partiellement verrouillé le demande). latest.php ne rend aucun compte (compteserie 0, jamais de nom ni de
  mail), ni latest.php ni biopod.php ne rendent d'action à exécuter, et actionset.php refuse toute action.

Usage : cloud.py --donnees DOSSIER [--certificat cloud.pem] [--ecoute 127.0.0.1:443]
"""
import argparse
import html
import json
import os
import re
import ssl
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

ICI = os.path.dirname(os.path.abspath(__file__))
VERSION_JAVA = os.path.join(ICI, "..", "..", "src", "main", "java", "com", "zalmetix", "biostim", "utils", "Version.java")
INDICE_HTML = 1  # indice de la page de nouvelles (stat_htm.php commence par <!--1-->)

verrou_fichiers = threading.Lock()


def version_programme():
	"""(num_version_soft, version_soft) tels que le programme les déclare."""
	with open(VERSION_JAVA, encoding="utf-8") as f:
		source = f.read()
	num = int(re.search(r"num_version_soft\s*=\s*(\d+)", source).group(1))
	nom = re.search(r'version_soft\s*=\s*"([^"]*)"', source).group(1)
	return num, nom


def entier(texte, defaut=0):
	try:
		return int(texte)
	except (TypeError, ValueError):
		return defaut


class Cloud(BaseHTTPRequestHandler):
	donnees = "."
	server_version = "cloud-biostim"

	# ---- fichiers ----
	def fichier(self, genre):
		return os.path.join(self.donnees, genre + ".jsonl")

	def enregistre(self, genre, params):
		ligne = dict(params, recu=datetime.now().isoformat(timespec="seconds"), hote=self.headers.get("Host", ""))
		with verrou_fichiers:
			with open(self.fichier(genre), "a", encoding="utf-8") as f:
				f.write(json.dumps(ligne, ensure_ascii=False) + "\n")
			return sum(1 for _ in open(self.fichier(genre), encoding="utf-8"))

	def lit(self, genre, num_serie):
		if not os.path.exists(self.fichier(genre)):
			return []
		with verrou_fichiers, open(self.fichier(genre), encoding="utf-8") as f:
			lignes = [json.loads(l) for l in f if l.strip()]
		return [l for l in lignes if l.get("num_serie") == num_serie]

	# ---- réponses ----
	def repond(self, code, corps, type_contenu):
		octets = corps.encode("ascii", "xmlcharrefreplace") if type_contenu == "text/html" else corps.encode("ascii")
		self.send_response(code)
		self.send_header("Content-Type", type_contenu + "; charset=utf-8")
		self.send_header("Content-Length", str(len(octets)))
		self.end_headers()
		self.wfile.write(octets)

	def json(self, objet):
		self.repond(200, json.dumps(objet), "application/json")

	def html(self, corps):
		self.repond(200, "<html><head><meta charset=\"utf-8\"></head><body>" + corps + "</body></html>", "text/html")

	def do_GET(self):
		url = urlsplit(self.path)
		requete = url.query
		try:  # les paramètres encodés par URLEncoder arrivent en %XX, les autres tels quels (ISO-8859-1)
			requete = requete.encode("latin-1").decode("utf-8")
		except UnicodeError:
			pass
		params = dict(parse_qsl(requete, keep_blank_values=True))
		page = url.path.rsplit("/", 1)[-1]
		action = {
			"send_seance.php": lambda p: self.envoi("seances", p),
			"send_bilan.php": lambda p: self.envoi("bilans", p),
			"send_compte.php": lambda p: self.envoi("comptes", p),
			"send_jdd.php": lambda p: self.envoi("jdd", p),
			"send_autotest.php": lambda p: self.envoi("autotests", p),
			"biopod.php": self.biopod,
			"latest.php": self.latest,
			"verrou.php": lambda p: self.json({"verrou": 1}),
			"stat_htm.php": self.stat_htm,
			"aptitude.php": self.aptitude,
			"getinfo.php": self.getinfo,
			"actionset.php": self.actionset,
		}.get(page)
		if action is None or not (url.path.startswith("/biostim/") or url.path == "/app/aptitude.php"):
			self.repond(404, "page inconnue : " + url.path, "text/plain")
		else:
			action(params)

	def envoi(self, genre, params):
		n = self.enregistre(genre, params)
		self.repond(200, "OK %d\n" % n, "text/plain")

	def biopod(self, params):
		self.enregistre("biopods", params)
		self.json({"action": "", "indiceHtml": INDICE_HTML})

	def latest(self, params):
		self.enregistre("versions", params)
		num, nom = version_programme()
		serie = params.get("num_serie", "")
		# le compteur d'utilisation le plus haut reçu pour cet appareil (il revient après une réinstallation)
		compteur = max([entier(l.get("compteur")) for l in self.lit("versions", serie) + self.lit("seances", serie)] or [0])
		self.json({"num": num, "versionName": nom, "compteur": compteur, "indiceHtml": INDICE_HTML,
				"action": "", "compteserie": 0})

	def stat_htm(self, params):
		serie = params.get("num_serie", "")
		seances = self.lit("seances", serie)
		bilans = self.lit("bilans", serie)
		duree = sum(max(entier(s.get("duree")), 0) for s in seances)
		derniers = "".join("<li>%s %s : programme %s, %d min</li>" % (html.escape(s.get("date", "")), html.escape(s.get("time", "")),
				html.escape(s.get("prog", "")), entier(s.get("duree")) // 60) for s in seances[-5:])
		self.repond(200, "<!--%d-->\n<html><head><meta charset=\"utf-8\"></head><body>"
				"<h3>Biostim n° %s</h3><p>Séances reçues : %d (%d h %02d min)<br>Bilans reçus : %d</p><ul>%s</ul></body></html>"
				% (INDICE_HTML, html.escape(serie), len(seances), duree // 3600, duree % 3600 // 60, len(bilans), derniers), "text/html")

	def aptitude(self, params):
		# chaîne de format que le programme remplit avec son numéro de série et le mail du compte
		self.json({"url": "https://www.vendor.example/app/questionnaire.php?num_serie=%d&mail=%s"})

	def getinfo(self, params):
		serie = params.get("num_serie", "")
		lignes = ["<h3>Biostim n° %s</h3><ul>" % html.escape(serie)]
		for genre in ("versions", "seances", "bilans", "jdd", "comptes", "autotests", "biopods"):
			recus = self.lit(genre, serie)
			dernier = html.escape(json.dumps(recus[-1], ensure_ascii=False)) if recus else ""
			lignes.append("<li>%s : %d %s</li>" % (genre, len(recus), dernier))
		self.html("".join(lignes) + "</ul>")

	def actionset(self, params):
		self.enregistre("actions", params)
		self.html("<p>Action refusée pour %s : ce serveur de remplacement ne commande aucun appareil.</p>"
				% html.escape(params.get("num_serie", "")))

	def log_message(self, format, *args):
		print("%s %s" % (self.address_string(), format % args), flush=True)


def main():
	parser = argparse.ArgumentParser(description="Remplaçant du cloud HTTPS du fabricant")
	parser.add_argument("--donnees", required=True, help="dossier où garder ce que le programme envoie")
	parser.add_argument("--certificat", default=os.path.join(ICI, "certs", "cloud.pem"), help="certificat et clé (PEM)")
	parser.add_argument("--ecoute", default="127.0.0.1:443")
	args = parser.parse_args()
	os.makedirs(args.donnees, exist_ok=True)
	Cloud.donnees = args.donnees
	hote, port = args.ecoute.rsplit(":", 1)
	serveur = ThreadingHTTPServer((hote, int(port)), Cloud)
	contexte = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	contexte.load_cert_chain(args.certificat)
	serveur.socket = contexte.wrap_socket(serveur.socket, server_side=True)
	print("cloud sur https://%s, données dans %s" % (args.ecoute, args.donnees), flush=True)
	serveur.serve_forever()


if __name__ == "__main__":
	main()
