#!/usr/bin/env bash
# Starts the Kafka broker that carries the engine's step states (topic step-log-json, read by
# LauncherMessagingConsumer): a single-node KRaft broker on 127.0.0.1:9092, controller on 127.0.0.1:9093.
# Its jars come from Maven Central through .ci/kafka/pom.xml and run in their own JVM (the broker is
# Scala 2.13, the engine's Spark is Scala 2.12). Safe to run again: it does nothing while the broker answers.
#
# KAFKA_HOME: where the jars, the settings, the data and the log go; default ~/.cache/ixveria-kafka.
# Stop the broker: kill "$(cat "$KAFKA_HOME/broker.pid")".
set -euo pipefail
cd "$(dirname "$0")/.."

KAFKA_HOME="${KAFKA_HOME:-$HOME/.cache/ixveria-kafka}"
HOST=127.0.0.1
PORT=9092
CONTROLLER_PORT=9093

answers() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }

if answers; then
    echo "Kafka broker already answers on $HOST:$PORT"
    exit 0
fi

mkdir -p "$KAFKA_HOME"

# The broker's jars (kafka_2.13 and what it needs at run time).
if [ ! -f "$KAFKA_HOME/libs/.complete" ] || [ .ci/kafka/pom.xml -nt "$KAFKA_HOME/libs/.complete" ]; then
    rm -rf "$KAFKA_HOME/libs"
    mvn -B -q -f .ci/kafka/pom.xml dependency:copy-dependencies \
        -DincludeScope=runtime -DoutputDirectory="$KAFKA_HOME/libs"
    touch "$KAFKA_HOME/libs/.complete"
fi

cat > "$KAFKA_HOME/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@$HOST:$CONTROLLER_PORT
listeners=PLAINTEXT://$HOST:$PORT,CONTROLLER://$HOST:$CONTROLLER_PORT
advertised.listeners=PLAINTEXT://$HOST:$PORT
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$KAFKA_HOME/data
num.partitions=1
auto.create.topics.enable=true
offsets.topic.replication.factor=1
offsets.topic.num.partitions=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
log.retention.hours=24
EOF

cat > "$KAFKA_HOME/log4j2.properties" <<'EOF'
rootLogger.level=INFO
rootLogger.appenderRef.out.ref=OUT
appender.out.type=Console
appender.out.name=OUT
appender.out.layout.type=PatternLayout
appender.out.layout.pattern=[%d] %p %m (%c)%n
EOF

CP="$KAFKA_HOME/libs/*"
JAVA_OPTS=(-Xms256m -Xmx1g "-Dlog4j2.configurationFile=$KAFKA_HOME/log4j2.properties")

# A new KRaft storage, once.
if [ ! -f "$KAFKA_HOME/data/meta.properties" ]; then
    cluster_id="$(java "${JAVA_OPTS[@]}" -cp "$CP" kafka.tools.StorageTool random-uuid | tail -1)"
    if ! java "${JAVA_OPTS[@]}" -cp "$CP" kafka.tools.StorageTool format \
        -t "$cluster_id" -c "$KAFKA_HOME/server.properties" --ignore-formatted > "$KAFKA_HOME/format.log" 2>&1; then
        tail -30 "$KAFKA_HOME/format.log" >&2
        exit 1
    fi
fi

# A broker left from an earlier start that does not answer yet (still starting): wait for it, else start one.
if [ -f "$KAFKA_HOME/broker.pid" ] && grep -qs kafka.Kafka "/proc/$(cat "$KAFKA_HOME/broker.pid")/cmdline"; then
    echo "Kafka broker $(cat "$KAFKA_HOME/broker.pid") is starting"
else
    nohup setsid java "${JAVA_OPTS[@]}" -cp "$CP" kafka.Kafka "$KAFKA_HOME/server.properties" \
        > "$KAFKA_HOME/broker.log" 2>&1 < /dev/null &
    echo $! > "$KAFKA_HOME/broker.pid"
    echo "Kafka broker $(cat "$KAFKA_HOME/broker.pid") started, log $KAFKA_HOME/broker.log"
fi

for _ in $(seq 1 120); do
    if answers; then
        echo "Kafka broker answers on $HOST:$PORT"
        exit 0
    fi
    if ! kill -0 "$(cat "$KAFKA_HOME/broker.pid")" 2>/dev/null; then
        echo "Kafka broker stopped; the end of $KAFKA_HOME/broker.log:" >&2
        tail -30 "$KAFKA_HOME/broker.log" >&2
        exit 1
    fi
    sleep 0.5
done
echo "Kafka broker does not answer on $HOST:$PORT after 60 s; see $KAFKA_HOME/broker.log" >&2
exit 1
