#!/usr/bin/env bash
# Starts the local S3-compatible server of the S3 connection tests: S3Proxy (org.gaul:s3proxy from Maven Central) with
# its filesystem blobstore, in its own JVM, on http://127.0.0.1:8379, path-style, access key local-identity and secret
# key local-credential (AWS signature v2 or v4). A ConnectS3 connection reaches it with the setting
# endpoint.url=http://127.0.0.1:8379 (and any valid aws.region, e.g. us-east-1). Safe to run again: it does nothing
# while the server answers.
#
# S3PROXY_HOME: where the jar, the settings, the buckets (data/) and the log go; default ~/.cache/ixveria-s3proxy.
# Stop the server: kill "$(cat "$S3PROXY_HOME/s3proxy.pid")".
set -euo pipefail
cd "$(dirname "$0")/.."

S3PROXY_HOME="${S3PROXY_HOME:-$HOME/.cache/ixveria-s3proxy}"
S3PROXY_VERSION=2.6.0
HOST=127.0.0.1
PORT=8379
JAR="$S3PROXY_HOME/s3proxy-$S3PROXY_VERSION-jar-with-dependencies.jar"

answers() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }

if answers; then
    echo "S3 server already answers on $HOST:$PORT"
    exit 0
fi

mkdir -p "$S3PROXY_HOME/data"
if [ ! -f "$JAR" ]; then
    mvn -B -q dependency:copy -Dartifact="org.gaul:s3proxy:$S3PROXY_VERSION:jar:jar-with-dependencies" \
        -DoutputDirectory="$S3PROXY_HOME"
fi

cat > "$S3PROXY_HOME/s3proxy.conf" <<CONF
s3proxy.endpoint=http://$HOST:$PORT
s3proxy.authorization=aws-v2-or-v4
s3proxy.identity=local-identity
s3proxy.credential=local-credential
jclouds.provider=filesystem
jclouds.filesystem.basedir=$S3PROXY_HOME/data
CONF

if [ -f "$S3PROXY_HOME/s3proxy.pid" ] && kill -0 "$(cat "$S3PROXY_HOME/s3proxy.pid")" 2>/dev/null; then
    echo "S3 server $(cat "$S3PROXY_HOME/s3proxy.pid") is starting"
else
    nohup setsid java -Xmx256m -jar "$JAR" --properties "$S3PROXY_HOME/s3proxy.conf" \
        > "$S3PROXY_HOME/s3proxy.log" 2>&1 < /dev/null &
    echo $! > "$S3PROXY_HOME/s3proxy.pid"
    echo "S3 server $(cat "$S3PROXY_HOME/s3proxy.pid") started, log $S3PROXY_HOME/s3proxy.log"
fi

for _ in $(seq 1 60); do
    if answers; then
        echo "S3 server answers on $HOST:$PORT"
        exit 0
    fi
    if ! kill -0 "$(cat "$S3PROXY_HOME/s3proxy.pid")" 2>/dev/null; then
        echo "S3 server stopped; the end of $S3PROXY_HOME/s3proxy.log:" >&2
        tail -30 "$S3PROXY_HOME/s3proxy.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "S3 server does not answer on $HOST:$PORT after 30 s; see $S3PROXY_HOME/s3proxy.log" >&2
exit 1
