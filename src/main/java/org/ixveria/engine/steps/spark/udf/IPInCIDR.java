/*
 * Spark UDF that calls Helper.IPInCIDR with the CIDR first and the address second, returning null
 * whenever that call throws.
 */
package org.ixveria.engine.steps.spark.udf;

import org.apache.spark.sql.api.java.UDF2;
import org.ixveria.share.Helper;

public class IPInCIDR implements UDF2<String, String, Boolean>{
	private static final long serialVersionUID = 1L;

	@Override
	public Boolean call(String cidr, String ip_address) throws Exception {
		try {
			return Helper.IPInCIDR(cidr, ip_address);
		}
		catch(Exception e) {
			return null;
		}
	}

}
