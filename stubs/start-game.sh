#!/usr/bin/env bash
# Stand-in for starting the game: builds the mod, puts its jar into GAME_DIR/mods beside the other
# mods' jars, and runs the stand-in launcher with GAME_DIR as its working directory.
# Usage: stubs/start-game.sh GAME_DIR
set -euo pipefail
game=$(cd "${1:?usage: stubs/start-game.sh GAME_DIR}" && pwd)
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/game.classpath
mkdir -p "$game/mods"
cp target/accesstransformerfix-1.0.0.jar "$game/mods/"
classpath="$PWD/target/test-classes:$(cat target/game.classpath)"
cd "$game"
exec java -cp "$classpath" standin.Launcher
