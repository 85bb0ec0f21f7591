#!/bin/sh
# Makes the self-signed certificate of the web stand-in (webstub.py) for every name in stubs/hosts,
# into stubs/tls/, and stubs/trust.p12 (PKCS12, password stubpass) for the JVM to trust it.
# Both are generated and git-ignored; nothing is done when they already exist.
cd "$(dirname "$0")" || exit 1
[ -s tls/cert.pem ] && [ -s tls/key.pem ] && [ -s trust.p12 ] && exit 0
mkdir -p tls
san=$(awk 'NF >= 2 { printf "%sDNS:%s", (n++ ? "," : ""), $2 }' hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Spot Song web stand-in" \
    -addext "subjectAltName=$san" -keyout tls/key.pem -out tls/cert.pem 2>/dev/null || exit 1
rm -f trust.p12
keytool -importcert -noprompt -alias webstub -file tls/cert.pem -keystore trust.p12 \
    -storetype PKCS12 -storepass stubpass >/dev/null 2>&1
