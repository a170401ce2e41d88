#!/usr/bin/env bash
# Starts the game in MicroEmulator (the phone) from its JAD, on the project's device profile
# (src/main/device/device/device.xml: a 128x149 full-screen canvas and the game's key codes).
# Builds the game first when target/squad.jad is missing. Where there is no display it runs
# under Xvfb on display :99, where screenshots can be taken (import -display :99 -window root a.png).
set -eu
cd "$(dirname "$0")"
[ -f target/squad.jad ] || mvn -q -DskipTests package
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.classpath >/dev/null
if [ -z "${DISPLAY:-}" ]; then
    command -v Xvfb >/dev/null || { apt-get update -qq && apt-get install -y -qq xvfb >/dev/null; }
    export DISPLAY=:99
    Xvfb :99 -screen 0 320x320x24 >/dev/null 2>&1 &
    sleep 1
    echo "no display: the game runs under Xvfb on DISPLAY=:99"
fi
exec java -cp "$(cat target/emulator.classpath):src/main/device" src/start/Play.java \
    --device device/device.xml target/squad.jad
