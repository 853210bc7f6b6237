package intellsoft.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

/**
 * Description: Truy van theo ten data source; ket noi dong truoc khi tra ve
 *
 */
public class DBUtil {
	/**
	 * Matches a '?' plus any word characters that follow it, so a bare '?' matches too.
	 */
	static final String PARAM_PATTERN = "\\?\\w*";

	/**
	 * Rows are copied into RecordSet before the connection closes. Any failure yields an empty
	 * set.
	 */
	public static RecordSet executeQuery(String db_name, String sql) {
		try (Connection cnn = ConnectionFactory.getConnection(db_name)) {
			return new RecordSet(DBUtility.executeQuery(cnn, sql));
		} catch (Exception e) {
			e.printStackTrace();
			return new RecordSet();
		}
	}

	/**
	 * Returns -1 on failure, which tells it apart from zero affected rows.
	 */
	public static int executeUpdate(String db_name, String sql) {
		try (Connection cnn = ConnectionFactory.getConnection(db_name)) {
			return cnn.createStatement().executeUpdate(sql);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Null both when no row comes back and when the query fails.
	 */
	public static String getOneValueString(String db_name, String sql) {
		RecordSet rs = executeQuery(db_name, sql);
		return rs.next() ? rs.getString(1) : null;
	}

	/**
	 * Description: Thuc thi INSERT/UPDATE, tra ve gia tri retField (khoa sinh ra) cua dong vua ghi
	 *
	 */
	public static String executeUpdateEx(String db_name, String sql, String retField) {
		// Naming retField asks the driver to return that column as the generated key.
		try (Connection cnn = ConnectionFactory.getConnection(db_name);
				PreparedStatement ps = cnn.prepareStatement(sql, new String[] { retField })) {
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getString(1) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Description: Cac tham so cua thu tuc theo thu tu, vd {call sp(?s,?l,?ol)} -> ?s, ?l, ?ol
	 *
	 */
	public static String[] parseParam(String sp_name) {
		return Pattern.compile(PARAM_PATTERN).matcher(sp_name).results().map(MatchResult::group).toArray(String[]::new);
	}

	public static RecordSet CALL_SP_R(String db_name, String sp_name, Object[] sp_param, Object[] sp_out) throws Exception {
		try (Connection cnn = ConnectionFactory.getConnection(db_name)) {
			// RecordSet reads every row inside the try, before the connection closes.
			return new RecordSet(DBUtility.CALL_SP_R(cnn, sp_name, sp_param, sp_out));
		}
	}

	public static int CALL_SP_I(String db_name, String sp_name, Object[] sp_param) throws Exception {
		// Throws NumberFormatException when the OUT value is null or not an integer.
		return Integer.parseInt(CALL_SP_S(db_name, sp_name, sp_param));
	}

	/**
	 * Description: Goi thu tuc, tra ve gia tri OUT dau tien
	 *
	 */
	public static String CALL_SP_S(String db_name, String sp_name, Object[] sp_param) throws Exception {
		// Only the first OUT value is kept. It is filled before the connection closes.
		Object[] sp_out = new Object[1];
		try (Connection cnn = ConnectionFactory.getConnection(db_name)) {
			DBUtility.CALL_SP_R(cnn, sp_name, sp_param, sp_out);
		}
		return sp_out[0] == null ? null : sp_out[0].toString();
	}
}
