#!/bin/bash
# Stages the app's sources for the compiler, with the flavour's BuildConfig. BuildConfig.java
# as it stands is the tv flavour; the phone flavour is the same sources with FLAVOR "phone" and
# IS_TV false.
# usage: stage-sources.sh <src-dir> <staged-dir> <tv|phone>
set -euo pipefail
SRC=$1; OUT=$2; FLAVOR=${3:-tv}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$SRC"/. "$OUT"/
if [ "$FLAVOR" = phone ]; then
  sed -i -e 's/FLAVOR = "tv"/FLAVOR = "phone"/' -e 's/IS_TV = true/IS_TV = false/' \
    -e 's/lanladex\.tv"/lanladex.phone"/' "$OUT/org/lanladex/app/BuildConfig.java"
fi
echo "stage-sources.sh: $FLAVOR, $(find "$OUT" -name '*.kt' | wc -l) Kotlin files staged"
