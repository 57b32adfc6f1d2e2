#!/bin/sh
# Links Debian's Tesseract and Leptonica into folder $1 under the names that
# TesseractEngineHelper loads (LIB_NAME_TESS, LIB_NAME_LEPT); they stand in for the maker's builds.
set -e
find_lib() { for name in "$@"; do /sbin/ldconfig -p | awk -v n="$name" '$1 == n { print $NF; exit }'; done | head -n 1; }
tess=$(find_lib libtesseract.so.5)
lept=$(find_lib liblept.so.5 libleptonica.so.6)
if [ -z "$tess" ] || [ -z "$lept" ]; then
    echo "Debian's libtesseract5 is not installed" >&2
    exit 1
fi
mkdir -p "$1"
ln -sf "$tess" "$1/libitw-tesseract-5.3.3.so"
ln -sf "$lept" "$1/libitw-leptonica-1.83.1.so"
