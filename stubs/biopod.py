#!/usr/bin/env python3
"""Remplaçant (stand-in) du capteur BioPod branché en USB : ce n'est PAS l'appareil.

Il parle les trames binaires que décode comm/UsbBiopod (0xAA, id, longueur sur 2 octets petit-boutiste,
charge) sur un pseudo-terminal lié à /dev/rfcommN, pour que le programme tourne sans capteur :
  FIRM, SERIAL, MODEL, HARD, SYS_ID -> entier 32 bits   GET_JSON -> sa table de commandes   PING -> PING
  RMS_Cx_STATUS 1/0 -> flux RMS de la voie (float, en volts) toutes les 50 ms
  RAW_Cx_STATUS 1/0 -> flux brut de la voie à 2000 Hz : 250 trames/s de 8 floats (volts) + compteur
  SOC, SOH toutes les 10 s. CHANGE_MODEL et DFU_MODE sont notés et sans effet.
Le signal est un sinus de la fréquence choisie (-f) dont l'enveloppe monte et descend (contractions).
Chaque commande reçue est écrite sur la sortie.
Usage : python3 stubs/biopod.py [-n N] [-f HZ]   (lien /dev/rfcommN, 1 par défaut ; en root)
"""
import argparse
import json
import math
import os
import random
import select
import struct
import time

import liaison_pty
from liaison_pty import journal

# Table des commandes du micrologiciel (celle que le programme recopie par GET_JSON)
COMMANDES = {"RAW_C1": 0x00, "RAW_C2": 0x01, "RMS_C1": 0x02, "RMS_C2": 0x03, "LEAD_OFF": 0x04, "SOC": 0x05,
		"SOH": 0x06, "AVG_V": 0x07, "AVG_C": 0x08, "MODEL": 0x09, "FIRM": 0x0A, "HARD": 0x0B, "SERIAL": 0x0C,
		"SYS_ID": 0x0D, "CHANGE_MODEL": 0x10, "DFU_MODE": 0x11, "PING": 0x12, "GET_JSON": 0x13,
		"ROTATING_BYTE": 0x14, "SWITCH_COM": 0x15, "ADC_START": 0x16, "ADC_STOP": 0x17, "ADC_RESET": 0x18,
		"RAW_C1_STATUS": 0x19, "RAW_C2_STATUS": 0x1A, "RMS_C1_STATUS": 0x1B, "RMS_C2_STATUS": 0x1C,
		"LEAD_C1_STATUS": 0x1D, "LEAD_C2_STATUS": 0x1E}
NOMS = {v: k for k, v in COMMANDES.items()}
C = COMMANDES
REGISTRES = {C["FIRM"]: 0x0105, C["SERIAL"]: 1234, C["MODEL"]: 1, C["HARD"]: 2, C["SYS_ID"]: 56789}
FREQ_BRUT = 2000
PAR_TRAME = 8


class BioPod:
	def __init__(self, maitre, esclave, frequence):
		self.maitre, self.esclave = maitre, esclave
		self.frequence = frequence
		self.dernier_recu = 0.0
		self.rms = [False, False]
		self.brut = [False, False]
		self.envoyes = [0, 0]  # échantillons bruts envoyés depuis le départ du flux
		self.depart = [0.0, 0.0]
		self.compteur = [0, 0]
		self.debut = time.time()

	def envoie(self, ident, charge=b""):
		liaison_pty.ecrit(self.maitre, bytes([0xAA, ident]) + struct.pack("<H", len(charge)) + charge)

	def enveloppe(self, v, t):
		# amplitude crête en volts : 20 à 80 µV, contraction toutes les 6 s (voie B décalée)
		return 1e-6 * (20 + 60 * (0.5 + 0.5 * math.sin(2 * math.pi * t / 6 + 2 * v)))

	def echantillon(self, v, t):
		return self.enveloppe(v, t) * math.sin(2 * math.pi * self.frequence * t) + random.gauss(0, 2e-6)

	def recoit(self, ident, charge):
		self.dernier_recu = time.time()
		nom = NOMS.get(ident, "%#04x" % ident)
		if nom != "PING":
			journal("recu %s %s" % (nom, charge.hex()))
		if ident in REGISTRES:
			self.envoie(ident, struct.pack("<i", REGISTRES[ident]))
		elif ident == C["PING"]:
			self.envoie(ident)
		elif ident == C["GET_JSON"]:
			self.envoie(ident, json.dumps(COMMANDES).encode())
		elif ident in (C["RMS_C1_STATUS"], C["RMS_C2_STATUS"]) and charge:
			self.rms[ident - C["RMS_C1_STATUS"]] = charge[0] == 1
		elif ident in (C["RAW_C1_STATUS"], C["RAW_C2_STATUS"]) and charge:
			v = ident - C["RAW_C1_STATUS"]
			if charge[0] == 1 and not self.brut[v]:
				self.depart[v], self.envoyes[v] = time.time(), 0
			self.brut[v] = charge[0] == 1

	def flux(self, maintenant, rms_du):
		t = maintenant - self.debut
		for v in (0, 1):
			if rms_du and self.rms[v]:
				self.envoie(C["RMS_C1"] + v, struct.pack("<f", self.enveloppe(v, t) / math.sqrt(2)))
			if self.brut[v]:
				dus = int((maintenant - self.depart[v]) * FREQ_BRUT)
				while self.envoyes[v] + PAR_TRAME <= dus:
					t0 = self.depart[v] - self.debut + self.envoyes[v] / FREQ_BRUT
					valeurs = [self.echantillon(v, t0 + i / FREQ_BRUT) for i in range(PAR_TRAME)]
					self.envoie(C["RAW_C1"] + v, struct.pack("<%dfi" % PAR_TRAME, *valeurs, self.compteur[v]))
					self.compteur[v] = (self.compteur[v] + 1) & 0x7FFFFFFF
					self.envoyes[v] += PAR_TRAME

	def boucle(self):
		tampon = b""
		prochain_rms = prochaine_batterie = time.time()
		while True:
			if select.select([self.maitre], [], [], 0.01)[0]:
				tampon = self.decoupe(tampon + os.read(self.maitre, 4096))
			maintenant = time.time()
			# Sans PING (toutes les 500 ms) le programme n'écoute plus : les flux s'arrêtent
			if maintenant - self.dernier_recu > 2 and (any(self.rms) or any(self.brut)):
				journal("plus de commande : flux arretes")
				self.rms, self.brut = [False, False], [False, False]
				liaison_pty.vide_entree(self.esclave)
			rms_du = maintenant >= prochain_rms
			if rms_du:
				prochain_rms += 0.05
			self.flux(maintenant, rms_du)
			if maintenant >= prochaine_batterie:
				prochaine_batterie += 10
				if any(self.rms):
					self.envoie(C["SOC"], bytes([87]))
					self.envoie(C["SOH"], struct.pack("<H", 98))

	def decoupe(self, tampon):
		while True:
			debut = tampon.find(0xAA)
			if debut < 0:
				return b""
			tampon = tampon[debut:]
			if len(tampon) < 4:
				return tampon
			taille = tampon[2] + 256 * tampon[3]
			if taille > 2000:
				tampon = tampon[1:]
				continue
			if len(tampon) < 4 + taille:
				return tampon
			self.recoit(tampon[1], tampon[4:4 + taille])
			tampon = tampon[4 + taille:]


if __name__ == "__main__":
	parametres = argparse.ArgumentParser(description="Remplaçant du capteur BioPod USB (pas l'appareil)")
	parametres.add_argument("-n", type=int, default=1, help="numéro N du lien /dev/rfcommN (1 par défaut)")
	parametres.add_argument("-f", type=float, default=80, help="fréquence du sinus brut en Hz (80 par défaut)")
	options = parametres.parse_args()
	maitre, esclave = liaison_pty.ouvre(options.n)
	BioPod(maitre, esclave, options.f).boucle()
