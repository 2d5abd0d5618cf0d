package org.ixveria.notification.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.ixveria.JobTestSupport;
import org.ixveria.share.Helper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Step states of a batch run travel through Helper.sendStepStatusMessage and the Kafka broker of .ci/setup-kafka.sh
 * (127.0.0.1:9092, topic step-log-json) to LauncherMessagingConsumer, run as its own program; without a broker the
 * engine runs on at full speed.
 */
class StepStatusMessagesTest extends JobTestSupport {
	static final String JOB = "kafka_steps";
	static File jobFile;

	@BeforeAll
	static void job() throws Exception {
		jdbcConnection("PGC_KAFKA");
		// The arrow with id 2 runs between the two steps and reports its own states as
		// "kafka_first-->kafka_second".
		jobFile = jobFile(JOB, job(JOB, "POSTGRES", "PGC_KAFKA",
				step("SQLSCRIPT", 1, "kafka_first", "<connectionId>PGC_KAFKA</connectionId><sqlScript>create schema if not exists kafka_s</sqlScript>", "")
						+ arrow(2, 1, 3)
						+ step("SQLSCRIPT", 3, "kafka_second", "<connectionId>PGC_KAFKA</connectionId><sqlScript>select 1</sqlScript>", "")));
	}

	@Test
	void everyStepStateReachesTheConsumer() throws Exception {
		// Fail fast with the setup command when nothing listens on the broker port.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 9092), 2000);
		}
		catch (Exception e) {
			fail("no Kafka broker on 127.0.0.1:9092: start it with .ci/setup-kafka.sh");
		}
		setHelper("stepStatusRetryAfter", 0L); // a broker pause left by another test in this JVM

		File out = new File(WORK, "kafka-consumer.out");
		// The consumer runs in its own JVM on this test's classpath. Its output goes to a file
		// that is read below.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), LauncherMessagingConsumer.class.getName());
		pb.redirectOutput(out).redirectError(new File(WORK, "kafka-consumer.err"));
		Process consumer = pb.start();
		try (KafkaProducer<String, String> probe = producer("127.0.0.1:9092", 2000)) {
			// The consumer prints from where its group stopped reading: a probe marks where this test's lines begin.
			String mark = UUID.randomUUID().toString();
			long until = System.currentTimeMillis() + 90000; // a consumer killed earlier holds the group's partition up to 45 s
			// Sends one probe a second until the consumer prints it, which shows that the consumer
			// is reading past the mark.
			while (!consumerOutput(out).contains("kafka_probe, probe, " + mark + ", PROBE")) {
				assertTrue(consumer.isAlive(), "the consumer stopped: " + consumerOutput(out));
				assertTrue(System.currentTimeMillis() < until, "the consumer printed no probe: " + consumerOutput(out));
				probe.send(new ProducerRecord<>("step-log-json", "{\"notification.type\":\"step.log.json\",\"job.name\":\"kafka_probe\","
						+ "\"step.type\":\"probe\",\"step.name\":\"" + mark + "\",\"step.status\":\"PROBE\"}"));
				probe.flush();
				Thread.sleep(1000);
			}

			assertEquals("COMPLETE", runBatch(jobFile));

			List<String> expected = List.of("kafka_first: WAITING INITIALIZED RUNNING COMPLETE",
					"kafka_first-->kafka_second: WAITING INITIALIZED RUNNING COMPLETE",
					"kafka_second: WAITING INITIALIZED RUNNING COMPLETE");
			List<String> got = null;
			// Polls every 500 ms for up to 20 s until all states have arrived.
			until = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < until && !expected.equals(got)) {
				Thread.sleep(500);
				String text = consumerOutput(out);
				// The loop above has seen the mark, so indexOf is never -1. Lines from earlier
				// runs come before the mark and are left out.
				got = statesByStep(text.substring(text.indexOf(mark)));
			}
			assertEquals(expected, got);
			assertEquals(List.of("kafka_first=COMPLETE", "kafka_first-->kafka_second=COMPLETE", "kafka_second=COMPLETE"), stepStates(JOB));
		}
		finally {
			// waitFor makes sure the process is gone before the next test starts.
			consumer.destroy();
			consumer.waitFor();
		}
	}

	@Test
	void noBrokerLeavesTheRunUnslowed() throws Exception {
		int port;
		// Port 0 picks a free port. Closing the socket leaves nothing listening there.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = free.getLocalPort();
		}
		setHelper("stepStatusRetryAfter", 0L);
		// Nothing listens there, and a send waits 20 s for the broker (Helper's own producer waits 2 s).
		setHelper("stepStatusProducer", producer("127.0.0.1:" + port, 20000));
		try {
			long start = System.currentTimeMillis();
			assertEquals("COMPLETE", runBatch(jobFile));
			long took = System.currentTimeMillis() - start;
			// 15 s is under one 20 s wait, so even a single blocked send fails this check.
			assertTrue(took < 15000, "the run took " + took + " ms: a step waited for the broker");
			// the states did go to the dead address: the sender gave up and pauses sending
			long until = System.currentTimeMillis() + 10000;
			// Once the sender gives up, it sets stepStatusRetryAfter to a time in the future.
			while (retryAfter() == 0 && System.currentTimeMillis() < until)
				Thread.sleep(100);
			assertTrue(retryAfter() > System.currentTimeMillis(), "no state was sent to the dead address");
		}
		finally {
			// Resets both fields for later tests in this JVM.
			setHelper("stepStatusRetryAfter", 0L);
			setHelper("stepStatusProducer", null);
		}
	}

	/** The consumer's lines for this job, as "step: state state ..." in the order of the job's steps. */
	static List<String> statesByStep(String text) {
		// Filled in advance, so the output keeps the job's step order and a step with no lines
		// still shows as "step:".
		Map<String, String> byStep = new LinkedHashMap<>();
		for (String step : List.of("kafka_first", "kafka_first-->kafka_second", "kafka_second"))
			byStep.put(step, step + ":");
		for (String line : text.split("\n")) {
			String[] p = line.split(", ");
			// A line splits into job, step type, step name, state, as in "kafka_probe, probe,
			// <mark>, PROBE".
			if (p.length == 4 && p[0].equals(JOB) && byStep.containsKey(p[2]))
				byStep.put(p[2], byStep.get(p[2]) + " " + p[3].trim());
		}
		return new ArrayList<>(byStep.values());
	}

	static String consumerOutput(File out) throws Exception {
		return out.exists() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** A producer with Helper's settings but the given address and wait for the broker. */
	static KafkaProducer<String, String> producer(String servers, int maxBlockMs) {
		Properties props = new Properties();
		props.setProperty("bootstrap.servers", servers);
		props.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
		props.setProperty("acks", "1");
		// With no retries, a failed send is not repeated. max.block.ms bounds how long send waits
		// for the broker.
		props.setProperty("retries", "0");
		props.setProperty("max.block.ms", "" + maxBlockMs);
		props.setProperty("request.timeout.ms", "3000");
		props.setProperty("delivery.timeout.ms", "5000");
		return new KafkaProducer<>(props);
	}

	static Field helperField(String name) throws Exception {
		Field f = Helper.class.getDeclaredField(name);
		// Helper's fields are private and static, so they are read and written through reflection
		// with a null receiver.
		f.setAccessible(true);
		return f;
	}

	static void setHelper(String name, Object value) throws Exception {
		helperField(name).set(null, value);
	}

	static long retryAfter() throws Exception {
		return helperField("stepStatusRetryAfter").getLong(null);
	}
}
