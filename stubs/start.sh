#!/usr/bin/env bash
# Stand-in Paper server (see README): builds the stand-ins and the plugin, puts the plugin jar in
# run/plugins/ and starts the server there, console on standard input ("help" lists the directives).
# Usage: stubs/start.sh [--no-packetevents]   (leaves the stand-in PacketEvents out)
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven's output is shown only when it fails (its quiet mode still prints terminal codes).
mvn_quiet() { local log; log=$(mvn -B -q "$@" 2>&1) || { printf '%s\n' "$log" >&2; exit 1; }; }
mvn_quiet -f stubs/pom.xml install
mvn_quiet package -DskipTests
mvn_quiet -f stubs/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile="$PWD/stubs/target/classpath.txt"
mkdir -p run/plugins
rm -f run/plugins/prisma-ac-*.jar
cp target/prisma-ac-1.0.0.jar run/plugins/
opts=()
for arg in "$@"; do
    if [ "$arg" = --no-packetevents ]; then
        # The plugin then downloads PacketEvents: HTTPS goes through a closed local port instead.
        port=9
        while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done
        opts+=(-Dhttps.proxyHost=127.0.0.1 "-Dhttps.proxyPort=$port")
    fi
done
exec java ${opts[@]+"${opts[@]}"} -cp "stubs/target/prisma-stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" \
    standin.server.Main --dir run "$@"
