/*
 * Spark SQL UDF that strips leading and trailing whitespace from a string, passing null through.
 */
package org.ixveria.engine.steps.spark.udf;

import org.apache.spark.sql.api.java.UDF1;

public class MTrim implements UDF1<String, String>{
	private static final long serialVersionUID = 4L;

	@Override
	public String call(String str) throws Exception {
		if(str==null) return null;
		
		return str.trim();
	}

}
