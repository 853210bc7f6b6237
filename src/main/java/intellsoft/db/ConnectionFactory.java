package intellsoft.db;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class ConnectionFactory {

	/**
	 * Description: Lay ket noi tu data source co ten db_name (vd: jdbc/HPORTALDS)
	 *
	 */
	public static Connection getConnection(String db_name) throws Exception {
		// db_name is relative to java:comp/env, e.g. jdbc/HPORTALDS. The caller closes the
		// connection.
		DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/" + db_name);
		return ds.getConnection();
	}
}
