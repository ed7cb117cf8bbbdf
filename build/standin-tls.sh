#!/bin/sh
# Makes the backend stand-in's TLS certificate for the hosts in build/hosts (standin.p12) and a
# trust store holding it (standin-trust.p12), which the test JVM trusts. Usage: standin-tls.sh DIR JAVA_HOME
set -e
keytool="$2/bin/keytool"
hosts="$(pwd)/build/hosts"
cd "$1"
rm -f standin.p12 standin-trust.p12 standin.cer
san=$(grep -v '^#' "$hosts" | tr ' ' '\n' | grep -v '^127' | grep . | sed 's/^/dns:/' | paste -sd, -)
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 -dname CN=standin -ext "SAN=$san" \
    -keystore standin.p12 -storetype PKCS12 -storepass standin -keypass standin
"$keytool" -exportcert -alias standin -keystore standin.p12 -storepass standin -file standin.cer
"$keytool" -importcert -noprompt -alias standin -file standin.cer -keystore standin-trust.p12 -storetype PKCS12 -storepass standin
