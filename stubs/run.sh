#!/usr/bin/env bash
# Builds BelvaRel and starts the console host (stand-in for Minecraft + Forge) together with
# the LLM endpoint stand-in. Arguments go to the host (e.g. --world FILE, --game-dir DIR).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.LlmServer "${LLM_PORT:-18080}" "" "belva-mini,belva-large" &
LLM=$!
trap 'kill $LLM 2>/dev/null || true' EXIT
sleep 1
java -Dbelvarel.gameDir=run -cp "$CP" standin.Host "$@"
