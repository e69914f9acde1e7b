#!/bin/sh
# One command from a clean clone: installs Debian's aapt + Android 10 framework resources and Node.js
# (for the stand-in backend in stubs/) if missing, then builds, generates R/resources.ap_, compiles
# Kotlin and runs the Robolectric tests. Extra arguments go to Maven (e.g. -Dtest=AppStart).
set -e
cd "$(dirname "$0")"
need=""
[ -x /usr/bin/aapt ] || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v node >/dev/null 2>&1 || need="$need nodejs"
if [ -n "$need" ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need
fi
exec mvn -B verify "$@"
