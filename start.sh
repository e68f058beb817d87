#!/usr/bin/env bash
# Builds the plugin and starts the stand-in Paper server in server/, with the fresh jar in server/plugins/.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -Dstyle.color=never -DskipTests package
mkdir -p server/plugins
cp target/intercom.jar server/plugins/
cd server
exec java -jar ../stubs/target/paper-standin.jar
