#!/usr/bin/env bash
# Starts the stand-ins (stubs/) and the program in MicroEmulator's window.
#   ./run.sh             the emulator's window (needs a display; e.g. xvfb-run ./run.sh)
#   ./run.sh --headless  the emulator without a window
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
hosts=target/hosts
cp stubs/hosts "$hosts"
echo "127.0.0.1 $(hostname)" >> "$hosts"
jvm=(-Djdk.net.hosts.file="$hosts")
cp="target/classes:$(cat target/classpath.txt)"
java "${jvm[@]}" -cp "$cp" standin.StandIns &
standins=$!
trap 'kill $standins' EXIT
sleep 1
if [ "${1:-}" = "--headless" ]; then
  java "${jvm[@]}" -Djava.awt.headless=true -cp "$cp" org.microemu.app.Headless \
    --rms memory --appclassloader system aldavel.eCAMitTMIDlet
else
  java "${jvm[@]}" -cp "$cp" org.microemu.app.Main aldavel.eCAMitTMIDlet
fi
