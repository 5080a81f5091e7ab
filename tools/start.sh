#!/usr/bin/env bash
# The start command: starts the stand-in servers, creates the app's data folder as a device has it,
# then runs the app from its launcher (SplashScreen) under Robolectric and prints each screen reached.
# Usage: bash tools/start.sh [seconds [user password]]  (with a user, it signs in through the form)
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p /data/data/com.alvavan.sunno target
mvn -B -q test-compile
cp stubs/provider/accounts.txt target/accounts.txt
bash stubs/prosody/prosody.sh start
java -cp target/test-classes provider.Provider target/accounts.txt &
provider=$!
trap 'kill $provider; bash stubs/prosody/prosody.sh stop' EXIT
mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="${1:-30}" -Dstart.user="${2:-}" -Dstart.password="${3:-}"
