#!/bin/bash
# Builds the JNI library native-helper for this machine into target/native, and puts the
# stand-ins for sing-box and tun2socks (stubs/) beside it under the names the app runs them by.
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
JH=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
OUT=$B/target/native
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" \
  -o "$OUT/libnative-helper.so" "$B/src/main/cpp/native-helper.c"
install -m 755 "$B/stubs/singbox.py" "$OUT/libsingbox.so"
install -m 755 "$B/stubs/tun2socks.py" "$OUT/libtun2socks.so"
echo "native-build: $(ls "$OUT" | tr '\n' ' ')"
