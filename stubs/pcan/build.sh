#!/bin/sh
# Builds the plain stand-in for the PCAN driver library (pcan_jni.c) into stubs/pcan/build/libpcan_jni.so
# with the machine's gcc. The JDK headers come from $JAVA_HOME, else from the JDK that holds javac.
set -e
cd "$(dirname "$0")"
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p build
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" -o build/libpcan_jni.so pcan_jni.c -lpthread
echo "built $(pwd)/build/libpcan_jni.so"
