#!/usr/bin/env bash
# The start: runs the app under Robolectric from its manifest with the local server up, performs the
# game calls given as the first argument (see README), prints the SDK's log and writes the screen to
# target/screen.png. Further arguments are passed to Maven (settings such as -Dgma.nofill=...).
set -euo pipefail
cd "$(dirname "$0")"
calls=${1:-banner,wait:10000,position:1,remove,interstitial,close,house,close,rewarded,wait:1500,close,position:0,banner}
shift || true
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.logging=stdout \
  -Dfirebase.rc.source=https://localhost/firebase/remote_config.json \
  -Dcalls="$calls" "$@"
