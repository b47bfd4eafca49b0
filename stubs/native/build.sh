#!/bin/bash
# Builds the native stand-ins into OUTDIR: libRTMPStream.so (RTMPStream and RTMPSource, whose
# licence check always refuses) and an empty libiconv.so, and links libssl.so and libcrypto.so
# from the system's libssl-dev. Usage: stubs/native/build.sh OUTDIR
set -e
OUT=${1:?usage: build.sh OUTDIR}
SRC=$(cd "$(dirname "$0")" && pwd)
JDK=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$OUT"

gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -I"$SRC" \
	-o "$OUT/libRTMPStream.so" "$SRC/rtmpstream.c" "$SRC/rtmpsource.c"
gcc -shared -fPIC -O2 -o "$OUT/libiconv.so" "$SRC/iconv.c"

for LIB in libssl.so libcrypto.so; do
	FOUND=$(gcc -print-file-name=$LIB)
	if [ "$FOUND" = "$LIB" ]; then
		echo "build.sh: $LIB not found, install libssl-dev" >&2
		exit 1
	fi
	ln -sfn "$(readlink -f "$FOUND")" "$OUT/$LIB"
done
