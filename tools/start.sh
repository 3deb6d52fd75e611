#!/usr/bin/env bash
# The start: the stand-ins and the real MainActivity under Robolectric (src/test/.../StartExample.kt).
# Prints the screen's text; on x86_64, where Robolectric's native graphics load, also saves target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/android/resources.ap_ ] || bash tools/android-prep.sh
GFX=(); [ "$(uname -m)" = x86_64 ] && GFX=(-Drobolectric.graphicsMode=NATIVE)
mvn -q -B -Dstyle.color=never test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false "${GFX[@]}"
