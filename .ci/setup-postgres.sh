#!/usr/bin/env bash
# Sets up the repository database on a Debian machine (run as root): installs PostgreSQL from
# Debian's packages when missing, starts the cluster on $ABCPORT, creates the user and the
# database sqlmaestro, and loads sql/repository.sql. Safe to run again.
#
# ABCUSER, ABCPASSWORD, ABCHOST, ABCPORT: default maestro, maestro, 127.0.0.1, 5432.
set -euo pipefail
cd "$(dirname "$0")/.."

ABCUSER="${ABCUSER:-maestro}"
ABCPASSWORD="${ABCPASSWORD:-maestro}"
ABCHOST="${ABCHOST:-127.0.0.1}"
ABCPORT="${ABCPORT:-5432}"
DATABASE=sqlmaestro

if ! command -v pg_lsclusters >/dev/null 2>&1 || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

# The cluster listening on $ABCPORT; a new one named "maestro" when there is none.
cluster="$(pg_lsclusters -h | awk -v p="$ABCPORT" '$3 == p { print $1 " " $2; exit }')"
if [ -z "$cluster" ]; then
    version="$(ls /usr/lib/postgresql | sort -n | tail -1)"
    pg_createcluster -p "$ABCPORT" "$version" maestro
    cluster="$version maestro"
fi
read -r version name <<< "$cluster"

if ! pg_lsclusters -h | awk -v v="$version" -v n="$name" '$1 == v && $2 == n { print $4 }' | grep -q online; then
    pg_ctlcluster "$version" "$name" start
fi

for _ in $(seq 1 30); do
    pg_isready -q -h "$ABCHOST" -p "$ABCPORT" && break
    sleep 1
done
pg_isready -h "$ABCHOST" -p "$ABCPORT"

# As the postgres superuser: the login role (its password set on every run) and the database,
# owned by that role.
(cd / && runuser -u postgres -- psql -p "$ABCPORT" -X -q -v ON_ERROR_STOP=1 \
    -v user="$ABCUSER" -v password="$ABCPASSWORD" -v db="$DATABASE" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'user')
 WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'user', :'password') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
 WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
)

# As the repository user, so it owns every object.
PGPASSWORD="$ABCPASSWORD" PGOPTIONS="-c client_min_messages=warning" psql -h "$ABCHOST" -p "$ABCPORT" -U "$ABCUSER" -d "$DATABASE" \
    -X -q -v ON_ERROR_STOP=1 -f sql/repository.sql

echo "repository ready: postgresql://$ABCUSER@$ABCHOST:$ABCPORT/$DATABASE (cluster $version/$name)"

# The shipped postgres settings (pgdir/metadata/integrators/postgres/system.cfg) put a POSTGRES job's temp views and
# tables in database postgres, schema public: the README's example and the tests run there as the same user.
(cd / && runuser -u postgres -- psql -p "$ABCPORT" -X -q -v ON_ERROR_STOP=1 -d postgres -v user="$ABCUSER" <<'SQL'
SELECT format('GRANT CREATE ON DATABASE postgres TO %I', :'user') \gexec
SELECT format('GRANT CREATE ON SCHEMA public TO %I', :'user') \gexec
SQL
)
