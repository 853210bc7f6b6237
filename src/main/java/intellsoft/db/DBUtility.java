/*
 * JDBC helpers that work on a caller-supplied Connection or, in a few methods, on a data source
 * name. They run plain SQL, call stored procedures written in a typed-placeholder notation, and
 * turn ResultSets into string lists, arrays or JSON text. CALL_SP_R rewrites each typed
 * placeholder to '?', binds the inputs, registers the OUTs as VARCHAR, executes, and then reads
 * the OUTs back converted by their suffix letter. Methods that return a ResultSet leave its
 * Statement open until closeResultSet closes it.
 */
package intellsoft.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: Truy van theo ket noi; ResultSet tra ve dong bang closeResultSet
 *
 */
public class DBUtility {

	/**
	 * The Statement behind the returned ResultSet stays open until closeResultSet, or closing the
	 * connection, releases it.
	 */
	public static ResultSet executeQuery(Connection cnn, String sql) throws SQLException {
		return cnn.createStatement().executeQuery(sql);
	}

	/**
	 * Description: Goi thu tuc dang {call sp(?s,?l,?ol)}: ?o.. la tham so OUT, chu cuoi la kieu (s, l, d, t)
	 * sp_out[k] nhan gia tri OUT thu k; tra ve ResultSet cua thu tuc
	 */
	public static ResultSet CALL_SP_R(Connection cnn, String sp_name, Object[] sp_param, Object[] sp_out) throws SQLException {
		// For {call sp(?s,?l,?ol)} this gives ?s, ?l, ?ol, and the prepared text becomes {call
		// sp(?,?,?)}. sp_param is indexed by overall position, so sp_param[0] and sp_param[1] are
		// bound and index 2 is never read.
		String[] paramType = DBUtil.parseParam(sp_name);
		CallableStatement cs = cnn.prepareCall(sp_name.replaceAll(DBUtil.PARAM_PATTERN, "?"));
		for (int i = 0; i < paramType.length; i++) {
			if (paramType[i].startsWith("?o"))
				cs.registerOutParameter(i + 1, Types.VARCHAR);
			else
				cs.setObject(i + 1, sp_param[i]);
		}
		cs.execute();
		ResultSet rs = cs.getResultSet();
		int k = 0;
		// k counts OUT parameters only, so the first ?o.. fills sp_out[0]. The loop stops once
		// sp_out is full, so any further OUTs are not read.
		for (int i = 0; i < paramType.length && k < sp_out.length; i++) {
			if (paramType[i].startsWith("?o"))
				sp_out[k++] = getOutValue(cs, i + 1, paramType[i]);
		}
		return rs;
	}

	private static Object getOutValue(CallableStatement cs, int index, String paramType) throws SQLException {
		// The last letter picks the Java type; for example, ?ol gives a Long. s, or any other
		// letter, gives the text value.
		switch (paramType.charAt(paramType.length() - 1)) {
			case 'l': return cs.getObject(index, Long.class);
			case 'd': return cs.getObject(index, Double.class);
			case 't': return cs.getObject(index, Timestamp.class);
			default: return cs.getString(index);
		}
	}

	public static ResultSet CALL_MYSQL_SP_R(Connection cnn, String sp_name, Object[] sp_param) throws SQLException {
		// Unlike CALL_SP_R, the text is prepared exactly as written, and every sp_param entry is
		// bound in order to plain ? markers.
		CallableStatement cs = cnn.prepareCall(sp_name);
		for (int i = 0; i < sp_param.length; i++) {
			cs.setObject(i + 1, sp_param[i]);
		}
		return cs.executeQuery();
	}

	public static ArrayList<String[]> ResultSet_toList(ResultSet rs) throws SQLException {
		ArrayList<String[]> list = new ArrayList<>();
		// Every cell is read as text, so numbers and dates come back in the driver's string form.
		// The ResultSet is read through to its end.
		int column_count = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			String[] row = new String[column_count];
			for (int i = 0; i < column_count; i++) {
				row[i] = rs.getString(i + 1);
			}
			list.add(row);
		}
		return list;
	}

	public static String[][] ResultSet_toArray(ResultSet rs) throws SQLException {
		return ResultSet_toList(rs).toArray(new String[0][]);
	}

	/**
	 * Description: type = 0: mang cac dong dang JSON object; type = 1: chi dong dau tien
	 *
	 */
	public static String ResultSet_toJson(ResultSet rs, int type) throws SQLException {
		JSONArray jsonArray = new JSONArray();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			JSONObject jsonObject = new JSONObject();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String value = rs.getString(i);
				// Keys are column labels, so an alias is used when one is given and a repeated
				// label keeps its last value. SQL NULL is stored as JSON null rather than being
				// dropped.
				jsonObject.put(md.getColumnLabel(i), value == null ? JSONObject.NULL : value);
			}
			if (type == 1)
				return jsonObject.toString();
			jsonArray.put(jsonObject);
		}
		// Type 1 reaches this only when there is no row, and it then returns {}.
		return type == 1 ? new JSONObject().toString() : jsonArray.toString();
	}

	/**
	 * Description: Tra ve cac dong (String[]), toi da cnt dong khi cnt > 0
	 *
	 */
	public static ArrayList<String[]> executeQueryEx(String db_name, int cnt, String sql) {
		try (Connection cnn = ConnectionFactory.getConnection(db_name); Statement st = cnn.createStatement()) {
			// setMaxRows rejects negative values and treats 0 as no limit, so a cnt of 0 or less
			// returns all rows. Any failure returns an empty list.
			st.setMaxRows(Math.max(cnt, 0));
			return ResultSet_toList(st.executeQuery(sql));
		} catch (Exception e) {
			e.printStackTrace();
			return new ArrayList<>();
		}
	}

	public static long getOneValueLong(String db_name, String sql) {
		try {
			// When there is no row, getOneValueString returns null and parseLong throws. An empty
			// result, non-numeric text and a database error therefore all end as -1.
			return Long.parseLong(DBUtil.getOneValueString(db_name, sql));
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void closeResultSet(ResultSet rs) {
		try {
			// Closing the Statement also closes its ResultSet. Errors are ignored, and the
			// connection stays open.
			if (rs != null)
				rs.getStatement().close();
		} catch (Exception e) {
		}
	}

	public static void closeConnection(Connection cnn) {
		try {
			if (cnn != null)
				cnn.close();
		} catch (Exception e) {
		}
	}
}
