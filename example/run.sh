#!/bin/sh
# Runs example/Demo.java (or another single-file program given as first argument) on the started host.
# Builds the plug-in first when target/ is missing.
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] && [ -d target/classes/com/talmetra/ceshape ] || mvn -B -q -DskipTests compile || exit 1
prog=example/Demo.java
case "$1" in *.java) prog=$1; shift;; esac
exec java -cp "target/classes:$(cat target/classpath.txt)" "$prog" "$@"
