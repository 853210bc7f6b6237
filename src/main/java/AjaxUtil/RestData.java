package AjaxUtil;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Description: Danh muc cau SQL va {call ...} theo id, doc mot lan tu RestData.properties
 *
 */
public class RestData {
	/**
	 * Loaded once when the class initializes, and every lookup reads this shared table.
	 */
	static Properties sqlById = new Properties();

	static {
		// If the resource is missing or unreadable, the table stays empty and every id returns
		// null.
		try {
			sqlById.load(new InputStreamReader(RestData.class.getResourceAsStream("RestData.properties"), StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getSqlById(String sqlid) {
		return sqlById.getProperty(sqlid);
	}
}
