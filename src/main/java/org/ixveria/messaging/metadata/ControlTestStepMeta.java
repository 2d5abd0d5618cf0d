/*
 * Runs one control test for a step: it finds the test's definition by id in PG's run-time list,
 * optionally runs the expected-value query and stores its rows, then optionally runs the
 * actual-value query and stores those rows. Each query is decoded with Crypt, has step variables
 * filled in by step.getVarData, and runs on a connection fetched from PG's connection manager by
 * an id in the definition. Failures log an error on the step and return false, and both
 * connections are passed to Helper.unlock on every exit path.
 */
package org.ixveria.messaging.metadata;

import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.ControlTestMeta;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ControlTestStepMeta {

	public String controlTestId = "0";
	public String controlTestType = "C";
	public String controlTestName = "";
	public boolean executeExpected = true;
	public boolean executeActual = true;
	public String sourceQuery = "";
	public String sourceConnectionId = "";
	public String targetQuery = "";
	public String targetConnectionId = "";

	/**
	 * Set by initialize on each execute; stays null when no run-time definition has a matching id.
	 */
	ControlTestMeta controlTestMeta = null;

	public ControlTestStepMeta(String test_id, String test_type, String test_name, boolean runExpected,
			boolean runActual) {

		this.controlTestId = test_id;
		this.controlTestType = test_type;
		this.controlTestName = test_name;
		this.executeExpected = runExpected;
		this.executeActual = runActual;
	}

	/**
	 * Takes the first definition whose id matches and returns false when none does.
	 */
	private boolean initialize() {

		for (ControlTestMeta cMeta : PG.getRunTimeControlTestMetaList()) {

			if (Helper.match(cMeta.control_test_id, this.controlTestId)) {

				this.controlTestMeta = cMeta;
				break;
			}

		}

		if (controlTestMeta == null) {
			return false;
		}

		return true;
	}

	public boolean execute(BaseStep step) {

		if (!initialize()) {
			return false;
		}

		JdbcConnection sourceConnection = null;
		JdbcConnection targetConnection = null;

		List<ControlTestRow> sourceResult = null;
		List<ControlTestRow> targetResult = null;

		try {

			// With the expected phase off, sourceConnection stays null and only the actual phase
			// runs.
			if (executeExpected) {

				sourceConnection = PG.jdbcConnectionManager.getJdbcConnection(controlTestMeta.expected_query_connection);

				sourceResult = sourceConnection.runControlTest(step,
						step.getVarData(Crypt.decodeStr(controlTestMeta.expected_value_query)));

				// An empty result counts as failure, which also keeps the get(0) calls below in
				// range.
				if (sourceResult.size() == 0) {

					step.dbLogError("No expected query result(s) found, returning with error");
					return false;
				}

				if (!PG.writeExpectedControlTestResult(step, sourceResult, this.controlTestName)) {

					step.dbLogError("(FirstValue) " + this.controlTestName + "  Write Expected Value Result For Group Key: "
							+ sourceResult.get(0).groupingKey + ", Value: " + sourceResult.get(0).value);
					return false;

				}

				// Only the first row's key and value are logged, though the whole list is written.
				step.dbLogInfo("(FirstValue) " + this.controlTestName + " Written Expected Value Result For Group Key: "
						+ sourceResult.get(0).groupingKey + ", Value: " + sourceResult.get(0).value);

			}

			// With the actual phase off this returns true, even when both flags are false and no
			// query ran.
			if (!executeActual) {
				return true;
			}

			targetConnection = PG.jdbcConnectionManager.getJdbcConnection(controlTestMeta.actual_query_connection);

			targetResult = targetConnection.runControlTest(step,
					step.getVarData(Crypt.decodeStr(controlTestMeta.actual_value_query)));

			if (targetResult.size() == 0) {

				step.dbLogError("No actual query result(s) found, returning with error");
				return false;

			}

			if (!PG.writeActualControlTestResult(step, targetResult, this.controlTestName)) {

				step.dbLogError("(FirstValue) " + this.controlTestName + " Failed To Write Actual Value Result For Group Key: "
						+ targetResult.get(0).groupingKey + ", Value: " + targetResult.get(0).value);

				return false;

			}

			step.dbLogInfo("(FirstValue) " + this.controlTestName + " Written Actual Value Result For Group Key: "
					+ targetResult.get(0).groupingKey + ", Value: " + targetResult.get(0).value);

			return true;

		} catch (Exception e) {
			e.printStackTrace();

			// String.valueOf turns a null message into the text "null" rather than failing.
			step.dbLogError(String.valueOf(e.getMessage()));

			return false;

		} finally {

			Helper.unlock(sourceConnection);
			Helper.unlock(targetConnection);

		}

	}

	/**
	 * PG decides pass or fail, keyed by the test name rather than its id.
	 */
	public boolean hasTestPassed(BaseStep step) {
		return PG.hasTestPassed(step, this.controlTestName);

	}

}
