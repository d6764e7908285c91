#!/bin/bash
# ./build.sh test   installs what is missing (Debian's aapt, android-framework-res, unzip), builds, runs all tests
# ./build.sh start  starts the stand-in server, then the app (AyaApp + NativeMainActivity) under Robolectric
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then apt-get update -qq && apt-get install -y -qq "${need[@]}"; fi
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B -q -Prun-app process-test-classes ;;
  *) echo "usage: $0 test|start" >&2; exit 2 ;;
esac
