#!/usr/bin/env bash
# The start: builds, then starts the app under Robolectric (com.renrorel.coterie.start.StartApp):
# MyApp, then the launcher activity, printing each screen and saving it under target/screens/.
# `--login`: then the seed's user logs in on the app's login screens and home shows their spaces.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
t=target
cp="$t/test-classes:$t/classes:$(cat $t/test.cp):$t/aar-classes:$( (ls $t/aar/*/classes.jar $t/aar/*/libs/*.jar 2>/dev/null || true) | tr '\n' ':' || true)"
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false -cp "$cp" com.renrorel.coterie.start.StartApp "$@"
