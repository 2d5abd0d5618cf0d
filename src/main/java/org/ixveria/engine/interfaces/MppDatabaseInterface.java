/*
 * Declares one lookup that returns the column names for a query under a named database type.
 */
package org.ixveria.engine.interfaces;

import java.util.List;

public interface MppDatabaseInterface
{
	public List<String> getColumnNamesFromQuery(String query, String mppDatabaseType) throws Exception;

}
