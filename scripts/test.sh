#!/usr/bin/env bash
# Starts the test database, then builds every module and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/db.sh
mvn -B verify
