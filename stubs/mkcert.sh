#!/bin/sh
# Stand-in TLS material for stubs.StubServer: a self-signed certificate for every host the app
# names (server.p12) and a trust store holding it (trust.p12), both with password changeit.
set -e
out="$1"
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/trust.p12" "$out/stub.crt"
san=dns:localhost,ip:127.0.0.1
for h in $(grep -v '^#' "$(dirname "$0")/hosts" | cut -d' ' -f2-); do
  [ "$h" = localhost ] || san="$san,dns:$h"
done
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=stub server" -ext "SAN=$san" -storetype PKCS12 \
  -keystore "$out/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -noprompt -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -storetype PKCS12 \
  -keystore "$out/trust.p12" -storepass changeit
rm -f "$out/stub.crt"
