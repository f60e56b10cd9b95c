#!/bin/sh
# Starts the demo: sets it up if needed, starts the stand-in server, runs the launcher in the demo
# install directory on the display, and stops the server once the launcher and the Cleaner it
# hands over to (which may start the launcher again) have ended.
# Settings: DEMO_DIR (default target/demo), STUB_PORT (default 8765).
set -eu
root=$(cd "$(dirname "$0")/.." && pwd)
export DEMO_DIR=${DEMO_DIR:-$root/target/demo}
port=${STUB_PORT:-8765}
[ -f "$DEMO_DIR/install/system.properties" ] || sh "$root/stubs/setup.sh"

java "$root/stubs/ContentServer.java" "$port" "$DEMO_DIR/server" "$root/stubs/news.tsv" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until curl -s -o /dev/null "http://127.0.0.1:$port/sources.yaml"; do sleep 0.5; done

cd "$DEMO_DIR/install"
PATH="$root/stubs/bin:$PATH" XDG_DATA_HOME="$DEMO_DIR/desktop" XDG_CONFIG_HOME="$DEMO_DIR/desktop" \
    jre/bin/java -cp launcher.jar com.brasavia.launch.ui.LaunchMain || true
while pgrep -f 'com.brasavia.launch.(clean.Cleaner|ui.LaunchMain)' > /dev/null; do sleep 1; done
