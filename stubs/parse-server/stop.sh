#!/bin/bash
# Stand-in that runs the real parse-server for this app's tests and start: stops parse-server and its PostgreSQL.
PGDIR=/tmp/buno-pg
RUN=/tmp/buno-parse
if [ -f "$RUN/parse.pid" ]; then
  PID=$(cat "$RUN/parse.pid")
  if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
  fi
  rm -f "$RUN/parse.pid"
fi
if [ -f "$PGDIR/data/PG_VERSION" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDIR/data" -m fast -w stop >/dev/null 2>&1
  else
    /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDIR/data" -m fast -w stop >/dev/null 2>&1
  fi
fi
exit 0
