#!/usr/bin/env bash
# Installs (when missing) and starts PostgreSQL 15 with PostGIS 3, then makes the role and
# database `meldavel` that the tests and the example share. Idempotent; runs as root.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! dpkg -s postgresql postgresql-15-postgis-3 >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql postgresql-15-postgis-3
fi

if ! pg_lsclusters -h | awk '$1 == "15" && $2 == "main" && $4 == "online" {found = 1} END {exit !found}'; then
  pg_ctlcluster 15 main start
fi

psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }

if [ "$(psql_admin "-c \"SELECT 1 FROM pg_roles WHERE rolname = 'meldavel'\"")" != "1" ]; then
  psql_admin "-c \"CREATE ROLE meldavel LOGIN PASSWORD 'meldavel'\""
fi
if [ "$(psql_admin "-c \"SELECT 1 FROM pg_database WHERE datname = 'meldavel'\"")" != "1" ]; then
  psql_admin "-c \"CREATE DATABASE meldavel OWNER meldavel\""
fi
psql_admin "-d meldavel -c \"CREATE EXTENSION IF NOT EXISTS postgis\""

if [ -f examples/demo.sql ]; then
  PGPASSWORD=meldavel psql -v ON_ERROR_STOP=1 -q -h localhost -U meldavel -d meldavel -f examples/demo.sql
fi
