#!/usr/bin/env bash
# Remplaçants du cloud du fabricant et du serveur de mail, sur cette machine (à lancer en root).
#  1. réglage de la machine (idempotent) : les noms d'hôtes que le programme appelle pointent sur 127.0.0.1
#     (/etc/hosts), et un certificat pour ces noms est fait avec keytool dans stubs/cloud/certs/ (ignoré par git) :
#     cloud.p12 (clé du serveur), cloud.pem (la même pour Python), confiance.p12 (magasin de confiance de la JVM,
#     mot de passe changeit, à donner par -Djavax.net.ssl.trustStore=...).
#  2. démarre le cloud (cloud.py, https://127.0.0.1:443) et le serveur SMTP d'aiosmtpd (127.0.0.1:587), qui gardent
#     ce qu'ils reçoivent dans DOSSIER (par défaut stubs/cloud/donnees) : DOSSIER/*.jsonl et DOSSIER/mails (Maildir).
# Usage : demarre.sh [DOSSIER]      ou      demarre.sh --reglage   (réglage seul, sans démarrer les serveurs)
set -euo pipefail
ICI=$(cd "$(dirname "$0")" && pwd)
HOTES="www.device-cloud.example www.autotest-cloud.example www.vendor.example ssl0.ovh.net"
CERTS=$ICI/certs

# noms d'hôtes -> 127.0.0.1
LIGNE="127.0.0.1 $HOTES # remplaçants Biostim"
if ! grep -qxF "$LIGNE" /etc/hosts; then
	{ grep -v '# remplaçants Biostim$' /etc/hosts || true; echo "$LIGNE"; } > /tmp/hosts.biostim
	cat /tmp/hosts.biostim > /etc/hosts   # réécrit sur place (/etc/hosts peut être monté)
	rm /tmp/hosts.biostim
fi

# certificat du serveur et magasin de confiance
if [ ! -f "$CERTS/confiance.p12" ]; then
	mkdir -p "$CERTS"
	rm -f "$CERTS"/cloud.p12 "$CERTS"/cloud.pem "$CERTS"/cloud.crt
	SAN=$(printf 'dns:%s,' $HOTES)ip:127.0.0.1
	keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cloud Biostim" \
		-ext "san=$SAN" -storetype PKCS12 -keystore "$CERTS/cloud.p12" -storepass changeit -noprompt
	keytool -exportcert -rfc -alias cloud -keystore "$CERTS/cloud.p12" -storepass changeit -file "$CERTS/cloud.crt"
	openssl pkcs12 -in "$CERTS/cloud.p12" -passin pass:changeit -nodes -out "$CERTS/cloud.pem"
	keytool -importcert -alias cloud -file "$CERTS/cloud.crt" -storetype PKCS12 -keystore "$CERTS/confiance.p12" \
		-storepass changeit -noprompt
fi
[ "${1:-}" = "--reglage" ] && exit 0

DONNEES=$(realpath -m "${1:-$ICI/donnees}")
mkdir -p "$DONNEES"/mails/{tmp,new,cur}   # Maildir complet : un dossier mails vide refuse tout
/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:587 -c aiosmtpd.handlers.Mailbox "$DONNEES/mails" &
SMTP=$!
trap 'kill $SMTP' EXIT
echo "SMTP sur 127.0.0.1:587, mails dans $DONNEES/mails"
/usr/bin/python3 "$ICI/cloud.py" --donnees "$DONNEES"
