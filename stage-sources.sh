#!/bin/bash
# Stages the app's sources for the compiler: every file under src/main/java except those named in
# not-compiling.txt (files that do not compile yet; the list only shrinks), with the flavour's
# BuildConfig. The first commit's BuildConfig is the tv flavour; the phone flavour is the same sources
# with FLAVOR "phone" and IS_TV false.
# usage: stage-sources.sh <src-dir> <staged-dir> <tv|phone>
set -euo pipefail
SRC=$1; OUT=$2; FLAVOR=${3:-tv}
LIST=$(dirname "$0")/not-compiling.txt
rm -rf "$OUT"; mkdir -p "$OUT"
cp -r "$SRC"/. "$OUT"/
if [ -f "$LIST" ]; then
  { grep -v '^\s*\(#\|$\)' "$LIST" || true; } | while IFS= read -r f; do rm -f "$OUT/org/lanladex/app/$f"; done
fi
if [ "$FLAVOR" = phone ]; then
  sed -i -e 's/FLAVOR = "tv"/FLAVOR = "phone"/' -e 's/IS_TV = true/IS_TV = false/' \
    -e 's/lanladex\.tv"/lanladex.phone"/' "$OUT/org/lanladex/app/BuildConfig.java"
fi
echo "stage-sources.sh: $FLAVOR, $(find "$OUT" -name '*.kt' | wc -l) Kotlin files staged"
