#!/bin/sh
# The start: serves the sample URLs (http://localhost:8080/sample1.mp3 ..) from files written
# here, then launches Audio520602 in Robolectric (AppStart), taps and long-presses the first item
# and prints what the screen shows.
set -e
cd "$(dirname "$0")"
dir=$(mktemp -d)
for n in 1 2 3; do printf 'sample %s audio bytes' "$n" > "$dir/sample$n.mp3"; done
python3 -m http.server 8080 --bind 127.0.0.1 --directory "$dir" >/dev/null 2>&1 &
server=$!
trap 'kill $server; rm -rf "$dir"' EXIT
sleep 1
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
