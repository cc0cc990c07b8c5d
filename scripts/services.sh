#!/usr/bin/env bash
# Starts on this machine, each only if it is not running yet, what runs and tests need:
# PostgreSQL 15 with PostGIS, parse-server (the app's Parse backend, seeded with one city) and
# the stand-in for Google's web services (stubs/webservices). Logs: target/services/.
set -e
cd "$(dirname "$0")/.."
APP_ID=YOUR_PARSE_APPLICATION_ID   # Constants.PARSE_APPLICATION_ID
CLIENT_KEY=YOUR_PARSE_CLIENT_KEY   # Constants.PARSE_CLIENT_KEY
MASTER_KEY=subway-local-master-key
PARSE_URL=http://localhost:1337/parse
MAPS_PORT=8090                     # subway.maps.url in pom.xml
LOGS=target/services
mkdir -p $LOGS

wait_for() { # url name
  for _ in $(seq 60); do curl -s -o /dev/null "$1" && return 0; sleep 1; done
  echo "services: $2 did not start, see $LOGS" >&2; exit 1
}

if ! pg_isready -q -h localhost; then
  [ -n "$(pg_lsclusters -h)" ] || pg_createcluster 15 main >/dev/null
  pg_ctlcluster 15 main start
  until pg_isready -q -h localhost; do sleep 1; done
fi
sql() { su postgres -c "PGOPTIONS=--client-min-messages=warning psql -qtA $2 -c \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname='subway'")" = 1 ] || sql "CREATE ROLE subway LOGIN PASSWORD 'subway'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname='subway'")" = 1 ] || sql "CREATE DATABASE subway OWNER subway"
sql "CREATE EXTENSION IF NOT EXISTS postgis" "-d subway"

if ! curl -sf $PARSE_URL/health >/dev/null; then
  PARSE_SERVER_LOGS_FOLDER=$LOGS setsid nohup server/node_modules/.bin/parse-server --appId $APP_ID --clientKey $CLIENT_KEY \
    --masterKey $MASTER_KEY --databaseURI postgres://subway:subway@localhost:5432/subway \
    --host 127.0.0.1 --port 1337 --mountPath /parse --serverURL $PARSE_URL \
    > $LOGS/parse-server.log 2>&1 < /dev/null &
  wait_for $PARSE_URL/health parse-server
fi
node server/seed.js $PARSE_URL $APP_ID $MASTER_KEY

if ! curl -s -o /dev/null http://localhost:$MAPS_PORT/; then
  setsid nohup node stubs/webservices/server.js $MAPS_PORT > $LOGS/webservices.log 2>&1 < /dev/null &
  wait_for http://localhost:$MAPS_PORT/ "web services stand-in"
fi
