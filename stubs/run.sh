#!/usr/bin/env bash
# Starts the stand-ins by hand (stubs/StandIn.java: the IPTV panel on http://127.0.0.1:8080 and the
# maker's services on https port 443), in the foreground until Ctrl-C. Give the app's JVM
# -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=target/stubs/truststore.jks
# (password changeit) to reach them, as pom.xml does for the tests. Binding port 443 needs root
# (or CAP_NET_BIND_SERVICE).
set -euo pipefail
cd "$(dirname "$0")/.."
jar=target/stubs/zxing-core.jar
if [ ! -f "$jar" ]; then
  mvn -B -q -Dstyle.color=never dependency:copy -Dartifact=com.google.zxing:core:3.5.3 -DoutputDirectory=target/stubs -Dmdep.stripVersion=true
  mv target/stubs/core.jar "$jar"
fi
exec java -cp "$jar" stubs/StandIn.java "$@"
