#!/usr/bin/env bash
# Build step run by Maven (generate-test-resources) for the backend stand-in (stubs/standin):
# makes its self-signed certificate for the hosts it answers for (keystore.p12, used by the server),
# a trust store holding that certificate, and the hosts file that points those hosts at the stand-in's
# address. The test JVM gets them through -Djavax.net.ssl.trustStore and -Djdk.net.hosts.file.
# Usage: standin-cert.sh <target dir> <bind address> "<host> <host> ..."
set -euo pipefail
dir=$1/standin
address=$2
read -r -a hosts <<< "$3"
mkdir -p "$dir"
san=$(printf 'dns:%s,' "${hosts[@]}")
# A new certificate only when the host list changed.
if [ ! -f "$dir/keystore.p12" ] || [ "$(cat "$dir/san" 2>/dev/null)" != "$san" ]; then
    rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/standin.crt"
    keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=${hosts[0]}" -ext "SAN=${san%,}" -storetype PKCS12 \
        -keystore "$dir/keystore.p12" -storepass standin -keypass standin
    keytool -exportcert -rfc -noprompt -alias standin -keystore "$dir/keystore.p12" -storepass standin \
        -file "$dir/standin.crt"
    keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 \
        -keystore "$dir/truststore.p12" -storepass standin
    echo "$san" > "$dir/san"
fi
# With jdk.net.hosts.file the JVM resolves names from this file only, so localhost is listed too.
{
    echo "127.0.0.1 localhost"
    echo "$address ${hosts[*]}"
} > "$dir/hosts"
