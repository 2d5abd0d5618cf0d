/*
 * Checks that an AgentArg value longer than one base64 line, holding commas, a semicolon and a
 * non-ASCII letter, stays on a single line of getArgData and reads back intact. It also checks
 * that PostgreSQL's decode and encode agree with Crypt's base64 for that value.
 */
package org.ixveria.messaging.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.Test;

/** The "name,value" request format of AgentArg, whose values PostgreSQL reads with decode(x,'base64') too. */
class AgentArgTest extends JobTestSupport {

	@Test
	void longValuesStayOneLineAndPostgresReadsThem() throws Exception {
		// The 120 x's push the base64 past one 76-character line, and the comma, semicolon and ü
		// test the name,value split and the UTF-8 handling.
		String value = "jdbc:x://h:1/db?a=1,b=2;c=" + "x".repeat(120) + " \u00fc";
		AgentArg arg = new AgentArg();
		arg.addArg("url", value);
		arg.addArg("user", "core");
		String text = arg.getArgData();
		assertEquals(3, text.split("\n").length, text); // DEFAULT, url, user

		AgentArg read = new AgentArg(text);
		assertEquals(value, read.getArgValue("url"));
		assertEquals("core", read.getArgValue("user"));

		try (Connection c = connect(REPOSITORY_URL);
				PreparedStatement ps = c.prepareStatement("select convert_from(decode(?, 'base64'), 'UTF8'), encode(convert_to(?, 'UTF8'), 'base64')")) {
			ps.setString(1, Crypt.encodeStr(value));
			ps.setString(2, value);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				assertEquals(value, rs.getString(1));
				assertEquals(value, Crypt.decodeStr(rs.getString(2))); // PostgreSQL wraps its base64 every 76 characters
			}
		}
	}
}
