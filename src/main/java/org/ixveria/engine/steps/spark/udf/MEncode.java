/*
 * Spark UDF that trims a non-null string before returning Crypt.encodeStr of it; a null input
 * gives null.
 */
package org.ixveria.engine.steps.spark.udf;

import org.apache.spark.sql.api.java.UDF1;
import org.ixveria.share.Crypt;

public class MEncode implements UDF1<String, String>{
	private static final long serialVersionUID = 1L;

	@Override
	public String call(String str) throws Exception {
		if(str==null) return null;
		
		return Crypt.encodeStr(str.trim());
	}

}
