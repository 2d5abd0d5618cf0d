package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A child SPARKSQL job run by a JOBSTEP shares the parent's Spark session: the child runs its own Spark steps, and
 * the parent's view made before the child ran is still there after the child's cleanup (a child must not stop
 * the session; only the main job does, after its own cleanup).
 */
class SparkChildJobTest extends SparkJobTestSupport {

	@Test
	void childJobLeavesTheParentsSessionRunning() throws Exception {
		target("drop table if exists spark_s.parent_rows, spark_s.child_rows");
		String orders = fsFile("child/in/orders.csv", "id,cust,amount", "1,a,50", "2,b,150");
		String customers = fsFile("child/in/customers.json", "{\"cust\":\"a\",\"name\":\"Ann\"}");
		String[] o = { "id int", "cust string", "amount int" };
		String[] c = { "cust string", "name string" };

		String child = "spark_child";
		// The child's job file goes into the folder named by MAESTRO_DEPLOYED_FILES_DIR, under the
		// name the JOBSTEP's jobFileName gives.
		File deployed = new File(System.getenv("MAESTRO_DEPLOYED_FILES_DIR"));
		deployed.mkdirs();
		Files.write(new File(deployed, child + ".xml").toPath(), job(child, "SPARKSQL", SPARK,
				dataframe(1, "customers", customers, new String[] { "fileFormat", "Json", "outputAllRows", "true" }, c) + writeJdbc(2, "child_rows", false) + arrow(101, 1, 2, c))
				.getBytes(StandardCharsets.UTF_8));

		String parent = "spark_parent";
		// Step 3 has two incoming arrows. One carries the orders columns; the other carries none
		// and only makes it wait for the JOBSTEP.
		String xml = job(parent, "SPARKSQL", SPARK,
				dataframe(1, "orders", orders, new String[] { "fileFormat", "Csv", "sep", "44", "header", "true", "inferSchema", "true", "outputAllRows", "true" }, o)
						+ step("JOBSTEP", 2, "child", "<jobFileName>" + child + ".xml</jobFileName><nextAction>DO_NOTHING</nextAction><nextResult>COMPLETE</nextResult><sleepSeconds>1</sleepSeconds><maxRuns>1</maxRuns>", "")
						+ sstep("FILTER", 3, "big", "<filterCondition>amount &gt; 100</filterCondition>", o) + writeJdbc(4, "parent_rows", false)
						// the FILTER reads the orders view (first arrow) once the child job is done (second arrow)
						+ arrow(101, 1, 2) + arrow(102, 1, 3, o) + arrow(103, 2, 3) + arrow(104, 3, 4, o));
		// On failure, the message lists every step's state.
		assertEquals("COMPLETE", runBatch(jobFile(parent, xml)), String.join("\n", stepStates(parent)));
		// Only customer a is in the child's JSON file.
		assertEquals(List.of("a|Ann"), rows("child_rows", "cust, name", "cust"));
		// Only order 2 has an amount above 100. The FILTER ran after the child finished, so the
		// parent's orders view outlived the child's cleanup.
		assertEquals(List.of("2|b|150"), rows("parent_rows", "id, cust, amount", "id"));
	}
}
