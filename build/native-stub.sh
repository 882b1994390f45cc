#!/usr/bin/env bash
# Compiles the stand-in for the maker's native library (stubs/native/bitlablib.c) into
# target/native/libbitlablib.so, which the tests load through java.library.path.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$base/target/native"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$base/target/native/libbitlablib.so" "$base/stubs/native/bitlablib.c"
