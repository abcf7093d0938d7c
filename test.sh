#!/bin/bash
# Builds and tests both flavours: tv (BuildConfig.java as it stands) and phone.
set -e
cd "$(dirname "$0")"
mvn -B test
mvn -B test -Pphone
