#!/bin/bash
# Stand-in that runs the real parse-server for this app's tests and start:
# starts PostgreSQL 15 (127.0.0.1:5434, data in /tmp/buno-pg) and parse-server (http://127.0.0.1:1337/parse,
# log and files in /tmp/buno-parse). Idempotent; exits 0 once /parse/health answers.
set -e
cd "$(dirname "$0")"
HERE=$(pwd)
PGBIN=/usr/lib/postgresql/15/bin
PGDIR=/tmp/buno-pg
PGPORT=5434
RUN=/tmp/buno-parse
HEALTH=http://127.0.0.1:1337/parse/health

if curl -sf "$HEALTH" >/dev/null 2>&1; then
  exit 0
fi

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

mkdir -p "$PGDIR" "$RUN"
[ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDIR"
if [ ! -f "$PGDIR/data/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$PGDIR/data" -U postgres --auth=trust >"$RUN/initdb.log" 2>&1
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDIR/data" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDIR/data" -l "$PGDIR/postgres.log" -w \
    -o "-h 127.0.0.1 -p $PGPORT -k $PGDIR" start >/dev/null
fi
if ! as_pg "$PGBIN/psql" -h 127.0.0.1 -p $PGPORT -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='buno'" | grep -q 1; then
  as_pg "$PGBIN/createdb" -h 127.0.0.1 -p $PGPORT -U postgres buno
fi

if [ ! -d node_modules ]; then
  npm install --no-audit --no-fund >"$RUN/npm-install.log" 2>&1
fi

if [ -f "$RUN/parse.pid" ] && kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null; then
  kill "$(cat "$RUN/parse.pid")"; sleep 1
fi
cd "$RUN"
nohup node "$HERE/index.js" >>"$RUN/parse.log" 2>&1 &
echo $! >"$RUN/parse.pid"

for _ in $(seq 1 120); do
  if curl -sf "$HEALTH" >/dev/null 2>&1; then
    exit 0
  fi
  if ! kill -0 "$(cat "$RUN/parse.pid")" 2>/dev/null; then
    echo "parse-server exited; see $RUN/parse.log" >&2
    exit 1
  fi
  sleep 0.5
done
echo "parse-server not healthy after 60 s; see $RUN/parse.log" >&2
exit 1
