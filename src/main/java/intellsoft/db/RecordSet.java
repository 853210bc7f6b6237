/*
 * Copies a whole ResultSet into memory when built, so its rows stay readable after the statement
 * and connection are closed, as DBUtil relies on. Each cell is kept twice, once as getObject
 * returned it and once as getString returned it. A cursor that starts before the first row is
 * moved by next, and column numbers are 1-based as in JDBC.
 */
package intellsoft.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Description: Cac dong cua mot ResultSet, doc duoc sau khi da dong ket noi
 *
 */
public class RecordSet {
	private String[] columnNames = new String[0];
	private String[] columnTypes = new String[0];
	private ArrayList<Object[]> rows = new ArrayList<>();
	private ArrayList<String[]> texts = new ArrayList<>();
	/**
	 * Starting at -1 makes the first next() land on row 0. Reading a cell before calling next()
	 * fails on index -1.
	 */
	private int current = -1;

	public RecordSet() {
	}

	public RecordSet(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int column_count = md.getColumnCount();
		columnNames = new String[column_count];
		columnTypes = new String[column_count];
		for (int i = 0; i < column_count; i++) {
			columnNames[i] = md.getColumnLabel(i + 1);
			columnTypes[i] = md.getColumnTypeName(i + 1);
		}
		while (rs.next()) {
			Object[] row = new Object[column_count];
			String[] text = new String[column_count];
			for (int i = 0; i < column_count; i++) {
				row[i] = rs.getObject(i + 1);
				text[i] = rs.getString(i + 1);
			}
			rows.add(row);
			texts.add(text);
		}
	}

	public boolean next() {
		// close clears the lists without resetting current, so next returns false after close.
		return ++current < rows.size();
	}

	public Object getObject(int column) {
		return rows.get(current)[column - 1];
	}

	public String getString(int column) {
		return texts.get(current)[column - 1];
	}

	public String getString(String columnName) {
		for (int i = 0; i < columnNames.length; i++) {
			// The match ignores case and the first matching label wins. An unknown name returns
			// null.
			if (columnNames[i].equalsIgnoreCase(columnName))
				return getString(i + 1);
		}
		return null;
	}

	public java.util.Date getDate(int column) {
		// The stored value must be a java.util.Date, a subclass such as Timestamp, or null; any
		// other type fails the cast.
		return (java.util.Date) getObject(column);
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public String getColumnName(int column) {
		return columnNames[column - 1];
	}

	public String getColumnDataType(int column) {
		return columnTypes[column - 1];
	}

	public void close() {
		rows.clear();
		texts.clear();
	}
}
