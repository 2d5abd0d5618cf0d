/*
 * Holds the descriptive fields of one function and turns them into a single comma-separated row of
 * encoded values.
 */
package org.ixveria.messaging.metadata;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class FunctionData {

	public String fName, fTemplate, fSignature, fOutput, fDescription1, fDescription2, fUrl;

	/**
	 * Each argument that Helper.isNullOrEmptyStr flags is stored as "NULL" instead.
	 */
	public FunctionData(String f_name, String f_template, String f_signature, String f_output, String f_description1,
			String f_description2, String f_url) {

		if (Helper.isNullOrEmptyStr(f_name)) {
			this.fName = "NULL";
		} else {
			this.fName = f_name;
		}

		if (Helper.isNullOrEmptyStr(f_template)) {
			this.fTemplate = "NULL";
		} else {
			this.fTemplate = f_template;
		}

		if (Helper.isNullOrEmptyStr(f_signature)) {
			this.fSignature = "NULL";
		} else {
			this.fSignature = f_signature;
		}

		if (Helper.isNullOrEmptyStr(f_output)) {
			this.fOutput = "NULL";
		} else {
			this.fOutput = f_output;
		}

		if (Helper.isNullOrEmptyStr(f_description1)) {
			this.fDescription1 = "NULL";
		} else {
			this.fDescription1 = f_description1;
		}

		if (Helper.isNullOrEmptyStr(f_description2)) {
			this.fDescription2 = "NULL";
		} else {
			this.fDescription2 = f_description2;
		}

		if (Helper.isNullOrEmptyStr(f_url)) {
			this.fUrl = "NULL";
		} else {
			this.fUrl = f_url;
		}

	}

	/**
	 * Encodes each of the seven fields separately and joins them with commas in a fixed order:
	 * name, template, signature, output, both descriptions, url; readers must split in the same
	 * order.
	 */
	public String getRow64() {

		return Crypt.encodeStr(fName) + "," + Crypt.encodeStr(fTemplate) + "," + Crypt.encodeStr(fSignature)
				+ "," + Crypt.encodeStr(fOutput) + "," + Crypt.encodeStr(fDescription1) + ","
				+ Crypt.encodeStr(fDescription2) + "," + Crypt.encodeStr(fUrl);
	}

}
