/*
 * Spark UDF that keeps only the digits of a string and parses them as a long, so "a-12b3" gives
 * 123; null or digit-free input gives 0.
 */
package org.ixveria.engine.steps.spark.udf;

import org.apache.spark.sql.api.java.UDF1;

public class MToLong0 implements UDF1<String, Long>{

	private static final long serialVersionUID = 2L;

	@Override
	public Long call(String str) throws Exception {
		if(str==null) return 0L;
		
		str = str.replaceAll("[^\\d]", "");
		if(str.length()<1) return 0L;
		
	    return Long.parseLong(str);
	}

}
