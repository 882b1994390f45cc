#!/usr/bin/env bash
# Starts the stand-in web site on 127.0.0.1:80 and :443 (needs the right to bind them), with its
# data copied to OUT/data. Run the app's JVM with -Djdk.net.hosts.file=OUT/hosts and
# -Djavax.net.ssl.trustStore=OUT/trust.p12 -Djavax.net.ssl.trustStorePassword=standin.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
out=${1:-$base/target/site}
bash "$base/stubs/site/setup.sh" "$out"
[ -d "$out/data" ] || cp -r "$base/stubs/site/data" "$out/data"
exec java -Djava.awt.headless=true -cp "$out/classes" site.StandInSite "$out/data" "$out/site.p12" standin
