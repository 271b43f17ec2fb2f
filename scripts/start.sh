#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) with the stub server, hands the bridge each
# argument as a page message, in order, and prints what followed each one.
# Usage: bash scripts/start.sh 'login:ana@mail.com:secreto' 'playerId:1234' ...
set -euo pipefail
cd "$(dirname "$0")/.."
exec mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.messages="$(printf '%s\n' "$@")"
