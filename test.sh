#!/bin/bash
# Builds and tests both flavours: tv (the first commit's BuildConfig) and phone.
set -e
cd "$(dirname "$0")"
mvn -B test
mvn -B test -Pphone
