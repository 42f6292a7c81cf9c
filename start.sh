#!/usr/bin/env bash
# Starts the app as Android would, under Robolectric, against the stub API server (README).
cd "$(dirname "$0")"
graphics=LEGACY; [ "$(uname -m)" = x86_64 ] && graphics=NATIVE
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.graphics=$graphics "$@"
