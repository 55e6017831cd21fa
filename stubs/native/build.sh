#!/bin/sh
# Stand-in for the native libraries of the scanning SDK and of tess-two: builds sdk_natives.c for
# this machine and copies it under every name that the app's sources (System.loadLibrary("...")
# literals) and tess-two's classes (the same calls, read with javap) load.
# usage: build.sh <java home> <source dir> <classes dir> <output dir>
set -e
java_home=$1 sources=$2 classes=$3 out=$4
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
from_sources=$(grep -rhoE 'System\.loadLibrary\("[^"]+"\)' "$sources" | sed -E 's/.*"([^"]+)".*/\1/')
from_classes=$(find "$classes/com/googlecode" -name '*.class' 2>/dev/null | xargs -r "$java_home/bin/javap" -c -p \
  | awk '/ldc/ && /\/\/ String/ { name = $NF } /java\/lang\/System\.loadLibrary/ { print name }')
cc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" "$here/sdk_natives.c" -o "$out/natives.so"
for name in $(printf '%s\n%s\n' "$from_sources" "$from_classes" | sort -u); do
  cp "$out/natives.so" "$out/lib$name.so"
done
