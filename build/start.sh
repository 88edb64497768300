#!/usr/bin/env bash
# The program's start command: runs the app under Robolectric (its host here) from the launcher, or
# from a deeplink (first argument, e.g. tv5://movie/mv-3), against the backend replacement on this
# machine; prints the visible texts of the screen reached and, on x86_64 (where Robolectric's native
# graphics run), writes the window as app/target/start/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=()
[ "$(uname -m)" = "x86_64" ] && graphics=(-Drobolectric.graphicsMode=NATIVE)
mvn -B -q test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.deeplink="${1:-}" "${graphics[@]}" 2>&1 | grep '^\[start\]' || true
