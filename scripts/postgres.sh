#!/usr/bin/env bash
# Starts Debian's PostgreSQL (installing it where missing) and creates WEB's database gescon (user gescon/gescon).
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$ver \+main" || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main start 2>/dev/null || pg_ctlcluster "$ver" main status >/dev/null
psql_pg() { su postgres -c "psql -Atc \"$1\""; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='gescon'")" = 1 ] || psql_pg "CREATE USER gescon WITH PASSWORD 'gescon' SUPERUSER"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='gescon'")" = 1 ] || su postgres -c "createdb -O gescon gescon"
echo "PostgreSQL $ver is up: database gescon on localhost:5432"
