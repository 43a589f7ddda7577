#!/usr/bin/env bash
# Stand-in Paper server (see README): builds the stand-ins and the plugin, puts the plugin jar in
# run/plugins/ and starts the server there, console on standard input ("help" lists the directives).
# Usage: stubs/start.sh [--no-packetevents] [--with worldguard,floodgate,viaversion]
#        [--example]   (also builds examples/api-example and puts its jar in run/plugins/)
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven's output is shown only when it fails (its quiet mode still prints terminal codes).
mvn_quiet() { local log; log=$(mvn -B -q "$@" 2>&1) || { printf '%s\n' "$log" >&2; exit 1; }; }
mvn_quiet -f stubs/pom.xml install
example=false
args=()
for arg in "$@"; do
    if [ "$arg" = --example ]; then example=true; else args+=("$arg"); fi
done
set -- ${args[@]+"${args[@]}"}
if $example; then
    # The example is built against the plugin in the local repository.
    mvn_quiet install -DskipTests
    mvn_quiet -f examples/api-example/pom.xml package -DskipTests
else
    mvn_quiet package -DskipTests
fi
mvn_quiet -f stubs/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile="$PWD/stubs/target/classpath.txt"
mkdir -p run/plugins
rm -f run/plugins/prisma-ac-*.jar
cp target/prisma-ac-1.0.0.jar run/plugins/
rm -f run/plugins/prisma-api-example-*.jar
if $example; then cp examples/api-example/target/prisma-api-example-1.0.0.jar run/plugins/; fi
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
