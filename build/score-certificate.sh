#!/usr/bin/env bash
# Makes the score server stand-in's self-signed certificate, a trust store holding it, and a hosts
# file that points the game's score host at this machine. Usage: score-certificate.sh <dir>
set -euo pipefail
DIR=$1; HOST=scores.example; PASS=changeit
mkdir -p "$DIR"
printf '127.0.0.1 %s\n' "$HOST" > "$DIR/hosts"
[ -f "$DIR/trust.p12" ] && exit 0
rm -f "$DIR/server.p12" "$DIR/server.cer"
keytool -genkeypair -alias scores -keyalg RSA -keysize 2048 -validity 365 -dname "CN=$HOST" -ext "san=dns:$HOST" \
  -keystore "$DIR/server.p12" -storetype PKCS12 -storepass $PASS -keypass $PASS
keytool -exportcert -alias scores -keystore "$DIR/server.p12" -storetype PKCS12 -storepass $PASS -file "$DIR/server.cer"
keytool -importcert -noprompt -alias scores -file "$DIR/server.cer" -keystore "$DIR/trust.p12" -storetype PKCS12 -storepass $PASS
