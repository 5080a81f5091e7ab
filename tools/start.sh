#!/usr/bin/env bash
# The start command: starts the stand-in servers, creates the app's data folder as a device has it,
# then runs the app from its launcher (SplashScreen) under Robolectric and prints each screen reached.
# Usage: bash tools/start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p /data/data/com.alvavan.sunno
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="${1:-30}"
