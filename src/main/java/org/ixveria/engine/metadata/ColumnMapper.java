/*
 * Holds two name-keyed column maps and lists the names present in both, once in source spelling
 * and once in target spelling. Keys are lower-cased so names that differ only in case pair up.
 * Both list methods walk sourceColumns, so for an unchanged mapper the i-th source name pairs with
 * the i-th target name.
 */
package org.ixveria.engine.metadata;

import java.util.HashMap;
import java.util.Map;

//NOTE: this is not thread safe

public class ColumnMapper {

    HashMap<String, Column> sourceColumns = null;
    HashMap<String, Column> targetColumns = null;

    public ColumnMapper() {
	sourceColumns = new HashMap<String, Column>();
	targetColumns = new HashMap<String, Column>();
    }

    /**
     * The first column for a lower-cased name wins; a later duplicate returns false and is not
     * stored. A clone is stored, not the caller's object.
     */
    public boolean addSourceColumn(Column c) {
	if(sourceColumns.containsKey(c.columnName.toLowerCase()))
	    return false;
	
	sourceColumns.put(c.columnName.toLowerCase(), c.clone());
	return true;
    }
    
    public boolean addTargetColumn(Column c) {
	if(targetColumns.containsKey(c.columnName.toLowerCase()))
	    return false;
	
	targetColumns.put(c.columnName.toLowerCase(), c.clone());
	return true;
    }
    
    public String getCommonColumnsSelectSourceCSV(String quoteChar) throws Exception {
	String output = "";
	
	for (Map.Entry<String, Column> entry : sourceColumns.entrySet()) {
	    if(targetColumns.containsKey(entry.getKey())) {
		if (output.length() == 0)
		    output = quoteChar + entry.getValue().columnName + quoteChar;
		else
		    output += ", " + quoteChar + entry.getValue().columnName + quoteChar;
	    }
	}
	
	// An empty intersection is an error rather than an empty select list.
	if (output.length() == 0)
	    throw new Exception("Common columns not found..");

	return output;
    }
    
    public String getCommonColumnsSelectTargetCSV(String quoteChar) throws Exception {
	String output = "";
	
	for (Map.Entry<String, Column> entry : sourceColumns.entrySet()) {
	    if(targetColumns.containsKey(entry.getKey())) {
		// The name comes from the target's stored column, so its spelling may differ in case from
		// the source entry.
		if (output.length() == 0)
		    output = quoteChar + targetColumns.get(entry.getKey()).columnName + quoteChar;
		else
		    output += ", " + quoteChar + targetColumns.get(entry.getKey()).columnName + quoteChar;
	    }
	}
	
	if (output.length() == 0)
	    throw new Exception("Common columns not found..");
	
	return output;
    }
}
