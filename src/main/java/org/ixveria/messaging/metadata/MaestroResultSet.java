/*
 * Holds a query result as a list of text rows, each a comma-joined list of Crypt-encoded fields,
 * where row 0 holds the column names and later rows the data. A cursor index starting on that
 * header row is moved by next and read by the getString overloads, which decode one field of the
 * current row; getString by name looks the index up in the header first. Rows come from a JDBC
 * ResultSet, an array, or an existing list.
 */
package org.ixveria.messaging.metadata;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.Printer;

public class MaestroResultSet {

	List<String> rowData64 = null;

	/**
	 * 0 is the header row, so callers call next before reading data.
	 */
	int resultSetPosition = 0;

	String splitChar = ",";

	void resetCursor() {
		resultSetPosition = 0;
	}

	/**
	 * Stops on the last row: with a header and two data rows (size 3), calls move 0 to 1 and 1 to
	 * 2 returning true, then return false at 2. A null list throws on size(), which returns false.
	 */
	public boolean next() {

		try {

			if (resultSetPosition >= (rowData64.size() - 1)) {
				return false;
			}

			resultSetPosition++;

			return true;

		} catch (Exception e) {

			return false;
		}

	}

	/**
	 * The header row is counted, so two data rows report 3.
	 */
	public int getRowCount() {
		if (rowData64 == null) {
			return 0;
		} else {
			return rowData64.size();
		}
	}

	String[] splitRecord(String record) {
		// The -1 limit keeps trailing empty fields, so positions line up with the header.
		return record.split(splitChar, -1);
	}

	public MaestroResultSet(List<String> resultset_list64) {

		rowData64 = new ArrayList<String>();

		try {

			// The caller's list is kept rather than copied, so later changes to it show here; a
			// null argument leaves rowData64 null.
			rowData64 = resultset_list64;

		} catch (Exception e) {

		}

	}

	public MaestroResultSet(String[] resultset_list64) {

		rowData64 = new ArrayList<String>();

		try {

			// A null array throws on length, which is swallowed and leaves an empty list.
			for (int i = 0; i < resultset_list64.length; i++) {

				rowData64.add(resultset_list64[i]);
			}

		} catch (Exception e) {

		}

	}

	public MaestroResultSet(ResultSet rs) {

		try {

			rowData64 = new ArrayList<String>();

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();

			String rowLine = "";

			// The column count starts from 1
			for (int i = 0; i < columnCount; i++) {

				if (i == 0) {

					rowLine = Crypt.encodeStr(rsmd.getColumnName(i + 1));

				} else {

					rowLine += splitChar + Crypt.encodeStr(rsmd.getColumnName(i + 1));

				}
			}

			rowData64.add(rowLine);

			while (rs.next()) {

				rowLine = "";

				// The column count starts from 1
				for (int i = 0; i < columnCount; i++) {

					String tVal = rs.getString(i + 1);

					// SQL NULLs become the text "NULL" and read back the same as a stored "NULL"
					// value.
					if (rs.wasNull()) {

						tVal = "NULL";
					}
					if (i == 0) {

						rowLine = Crypt.encodeStr(tVal);

					} else {

						rowLine += splitChar + Crypt.encodeStr(tVal);

					}

				}

				rowData64.add(rowLine);

			}

		} catch (SQLException e) {
			e.printStackTrace();
			// A failed read drops all rows, so getMaestroResultSet throws and getRowCount returns
			// 0.
			rowData64 = null;
		}
	}

	/**
	 * Throws when there is no result or not even a header row.
	 */
	public List<String> getMaestroResultSet() throws Exception {

		try {
			if (rowData64 == null) {

				throw new Exception("Result is NULL");
			}

			if (rowData64.size() == 0) {

				throw new Exception("Result is NULL");
			}

			return rowData64;

		} catch (Exception e) {

			throw e;

		}

	}

	public String getString(int columnIndex) throws Exception {

		try {

			String[] dataLine64 = splitRecord(rowData64.get(resultSetPosition));

			return Crypt.decodeStr(dataLine64[columnIndex]);

		} catch (Exception e) {

			throw e;

		}

	}

	public String getString(String columnName) throws Exception {

		try {

			String dataLine64 = rowData64.get(resultSetPosition);

			String[] list64 = splitRecord(dataLine64);

			// An unknown column name gives index -1, and the resulting
			// ArrayIndexOutOfBoundsException reaches the caller.
			return Crypt.decodeStr(list64[getColumnIndex(columnName)]);

		} catch (Exception e) {

			throw e;

		}

	}

	int getColumnIndex(String columnName) throws Exception {

		String columnLine64 = rowData64.get(0);

		String[] split64 = splitRecord(columnLine64);

		for (int i = 0; i < split64.length; i++) {

			if (Helper.match(columnName, Crypt.decodeStr(split64[i]))) {

				return i;
			}
		}

		return -1;
	}

	public int getColumnCount() throws Exception {

		try {

			String columnLine64 = rowData64.get(0);

			// Uses the plain split, which drops trailing empty fields, unlike splitRecord.
			String[] split64 = columnLine64.split(splitChar);

			return split64.length;

		} catch (Exception e) {

			throw e;

		}

	}

	public void printRow(String[] splitted) {

		for (int i = 0; i < splitted.length; i++) {

			if (i == 0) {

				Printer.print(Crypt.decodeStr(splitted[i]));

			} else {

				Printer.print("|" + Crypt.decodeStr(splitted[i]));

			}

		}

		Printer.print("\r\n");
	}

	/**
	 * Prints every row, header included, with fields decoded and separated by "|".
	 */
	public void print() {

		try {

			for (String value : rowData64) {

				printRow(splitRecord(value));
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}
}
