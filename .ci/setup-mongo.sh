#!/usr/bin/env bash
# Starts the MongoDB stand-in of the MongoDB connection tests: stubs/mongo/ScramMongoServer.java (mongo-java-server,
# in memory, plus the SCRAM handshake ConnectMongo's driver always sends) in its own JVM on 127.0.0.1:27018, with the
# user cloud, password cloudpw. Its jars come from Maven Central through .ci/mongo/pom.xml. Its data lives as long as
# the process. Safe to run again: it does nothing while the server answers.
#
# MONGO_STUB_HOME: where the jars and the log go; default ~/.cache/ixveria-mongo.
# Stop the server: kill "$(cat "$MONGO_STUB_HOME/mongo.pid")".
set -euo pipefail
cd "$(dirname "$0")/.."

MONGO_STUB_HOME="${MONGO_STUB_HOME:-$HOME/.cache/ixveria-mongo}"
HOST=127.0.0.1
PORT=27018

answers() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }

if answers; then
    echo "MongoDB stand-in already answers on $HOST:$PORT"
    exit 0
fi

mkdir -p "$MONGO_STUB_HOME"
if [ ! -f "$MONGO_STUB_HOME/libs/.complete" ] || [ .ci/mongo/pom.xml -nt "$MONGO_STUB_HOME/libs/.complete" ]; then
    rm -rf "$MONGO_STUB_HOME/libs"
    mvn -B -q -f .ci/mongo/pom.xml dependency:copy-dependencies \
        -DincludeScope=runtime -DoutputDirectory="$MONGO_STUB_HOME/libs"
    touch "$MONGO_STUB_HOME/libs/.complete"
fi

if [ -f "$MONGO_STUB_HOME/mongo.pid" ] && kill -0 "$(cat "$MONGO_STUB_HOME/mongo.pid")" 2>/dev/null; then
    echo "MongoDB stand-in $(cat "$MONGO_STUB_HOME/mongo.pid") is starting"
else
    nohup setsid java -Xmx256m -cp "$MONGO_STUB_HOME/libs/*" stubs/mongo/ScramMongoServer.java "$HOST" "$PORT" cloud cloudpw \
        > "$MONGO_STUB_HOME/mongo.log" 2>&1 < /dev/null &
    echo $! > "$MONGO_STUB_HOME/mongo.pid"
    echo "MongoDB stand-in $(cat "$MONGO_STUB_HOME/mongo.pid") started, log $MONGO_STUB_HOME/mongo.log"
fi

for _ in $(seq 1 60); do
    if answers; then
        echo "MongoDB stand-in answers on $HOST:$PORT"
        exit 0
    fi
    if ! kill -0 "$(cat "$MONGO_STUB_HOME/mongo.pid")" 2>/dev/null; then
        echo "MongoDB stand-in stopped; the end of $MONGO_STUB_HOME/mongo.log:" >&2
        tail -30 "$MONGO_STUB_HOME/mongo.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "MongoDB stand-in does not answer on $HOST:$PORT after 30 s; see $MONGO_STUB_HOME/mongo.log" >&2
exit 1
