/*
 * Holds one control-test result row: a grouping key and its value, both as text.
 */
package org.ixveria.messaging.metadata;

import org.ixveria.share.Helper;

public class ControlTestRow {

	public String groupingKey = "NULL";
	public String value = "0";

	/**
	 * Flagged inputs fall back to "NULL" for the key and "0" for the value, matching the field
	 * defaults.
	 */
	public ControlTestRow(String group_key, String result_value) {

		if (Helper.isNullOrEmptyStr(group_key)) {

			this.groupingKey = "NULL";

		} else {

			this.groupingKey = group_key;
		}

		if (Helper.isNullOrEmptyStr(result_value)) {

			this.value = "0";

		} else {

			this.value = result_value;
		}

	}
}
