package org.ixveria.engine.steps.spark.udf;

import java.nio.charset.StandardCharsets;

import org.apache.spark.sql.api.java.UDF1;

public class MUtf8 implements UDF1<String, String>{
	private static final long serialVersionUID = 3L;

	@Override
	public String call(String str) throws Exception {
		if(str==null) return null;
		return new String(str.getBytes(), StandardCharsets.UTF_8).replace("\u0000", "");
	}

}
