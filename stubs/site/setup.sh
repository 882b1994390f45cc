#!/usr/bin/env bash
# Prepares the stand-in web site (stubs/site) in OUT (default target/site): compiles it, makes a
# self-signed certificate for every *.example host the app names (site.p12, password "standin";
# the XMPP test server uses it too), a trust store holding it (trust.p12) and a hosts file mapping
# those hosts to 127.0.0.1.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=${1:-$base/target/site}
mkdir -p "$out/classes"
javac -nowarn -d "$out/classes" "$base"/stubs/site/src/site/*.java
# The web hosts of the code's URLs, and the XMPP domain its accounts are made under ("@host").
hosts=$( { grep -rhoE 'https?://[a-z0-9.-]+\.example' "$base/src/main/java" | sed -E 's#https?://##'
    grep -rhoE '"@[a-z0-9.-]+\.example"' "$base/src/main/java" | tr -d '"@'; } | sort -u)
# The machine's own names stay as they are (its hosts file first); the site's hosts go to loopback.
{ cat /etc/hosts 2>/dev/null || echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$out/hosts"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
# A new certificate when there is none or the host names changed.
if [ ! -f "$out/site.p12" ] || [ "$(cat "$out/san.txt" 2>/dev/null)" != "$san" ]; then
    rm -f "$out/site.p12"
    keytool -genkeypair -keystore "$out/site.p12" -storetype PKCS12 -storepass standin -alias site \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in site" -ext "san=${san%,}" >/dev/null 2>&1
    keytool -exportcert -keystore "$out/site.p12" -storepass standin -alias site -file "$out/site.cer" >/dev/null 2>&1
    rm -f "$out/trust.p12"
    keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass standin \
        -alias site -file "$out/site.cer" >/dev/null 2>&1
    echo "$san" > "$out/san.txt"
fi
