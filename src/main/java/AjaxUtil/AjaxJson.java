/*
 * Wraps database access for servlet-side Ajax handlers: it runs SQL text, stored procedures and
 * queries stored by id, and returns the results as string arrays, lists, JSON text or HTML option
 * tags. Instance methods use the db_name read from the HTTP session at construction, and overloads
 * that take a database name bypass it. Most result-set methods open a connection from
 * ConnectionFactory and close the result set and connection in a finally block, so nothing stays
 * open between calls. The static mapUUID map is shared by all instances: doLogin adds a login
 * token to it, and callers look tokens up with checkUUID or drop them with removeUUID.
 */
package AjaxUtil;

import intellsoft.db.ConnectionFactory;
import intellsoft.db.DBUtil;
import intellsoft.db.DBUtility;
import intellsoft.db.RecordSet;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AjaxJson {

	/**
	 * Parses mydate with the given SimpleDateFormat pattern; on any parse failure it returns
	 * today's date instead of throwing, so a bad input string still produces a valid value.
	 */
	public static final java.sql.Date toDate(String mydate,String format_date){
		SimpleDateFormat converttodt = new SimpleDateFormat(format_date);
		try {
			java.sql.Date myd = new java.sql.Date(converttodt.parse(mydate).getTime());
			return myd;
		} catch (Exception e) {
			return new java.sql.Date(System.currentTimeMillis());
		}
	}
	
	/**
	 * Maps a login token to a quoted text holding user, hospital, database and schema values, and
	 * is shared by all threads; checkUUID returns null for an unknown token.
	 */
	public static Map<String, String> mapUUID = Collections.synchronizedMap(new HashMap<>());
	
	public static void setUUID(String uuid, String uid) {
		mapUUID.put(uuid, uid);

	}

	public static void removeUUID(String uuid) {
		mapUUID.remove(uuid);
	}

	public static String checkUUID(String uuid) {
		String uid = null;
		if (mapUUID.containsKey(uuid)) {
			uid = mapUUID.get(uuid);
		}
		return uid;
	}

	public HttpSession session;
	public String db_name;
	public String filter;
	boolean isDebug = false;

	/**
	 * Reads the database name from the session attribute "db_name", so that attribute must be set
	 * before construction or db_name is null.
	 */
	public AjaxJson(HttpSession _session) {
		this.session = _session;
		db_name = (String) session.getAttribute("db_name");
	}

	/**
	 * Leaves session null, so setSession would fail; getSession catches the failure, prints it and
	 * returns null.
	 */
	public AjaxJson() {
		this.session = null;
		db_name = "";
	}

	public void setSession(String session_name, Object session_value) {
		session.setAttribute(session_name, session_value);
		System.out.println("\n\n\n\n\n\n------------session----" + session_name + "=" + session_value);
	}

	public Object getSession(String session_name) {
		Object rt = null;
		try {
			rt = session.getAttribute(session_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rt;
	}
	public String getOneValue(String sql) {
		return DBUtil.getOneValueString(db_name, sql);
		
	}
	public String getOneValue(String db_name, String sql) {
		return DBUtil.getOneValueString(db_name, sql);
		
	}
	public String getClientIp() {
		return "....";
	}
	/**
	 * Description: Thuc thi cau INSERT,UPDATE, DELETE
	 *
	 */
	public int execute(String sql) {
		int rt = -1;
		rt = DBUtil.executeUpdate(db_name, sql);

		return rt;
	}
	public int execute(String db_name,String sql) {
		int rt = -1;
		rt = DBUtil.executeUpdate(db_name, sql);

		return rt;
	}

	/**
	 * Description: Tra ve ArrayList theo cau lenh SQL
	 *
	 */
	
	public ArrayList toArrayJson(String db_name,String sql) {
		RecordSet ds = DBUtil.executeQuery(db_name, sql);
		ArrayList itemArr = new ArrayList();
		itemArr.add("-1");
		itemArr.add("Chọn...");
		ArrayList bigArr = new ArrayList();
		bigArr.add(itemArr);

		while (ds.next()) {
			itemArr = new ArrayList();
			itemArr.add(ds.getString(1));
			itemArr.add(ds.getString(2));
			bigArr.add(itemArr);
		}
		ds.close();
		return bigArr;
	}
	
	
	/**
	 * Each row becomes a String array sized to the column count; on any exception the rows
	 * gathered so far are returned.
	 */
	public ArrayList getArrayJSON(String db_name,String sql) {
		ArrayList bigArr = new ArrayList();
		try{
			RecordSet ds = DBUtil.executeQuery(db_name, sql);
			
			while (ds.next()) {
				String row[] = new String[ds.getColumnCount()];
				for(int i=0; i<ds.getColumnCount(); i++){
					row[i] = ds.getString(i+1);	
				}
				bigArr.add(row);
			}
			ds.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return bigArr;
	}
	/**
	 * 
	 * Description: Dang nhap
	 *
	 */
	
	public static String doLogin(String db_name, String[] _params) throws Exception {
		JSONObject jsonObject=new JSONObject();
		try {

			RecordSet rs = DBUtil.CALL_SP_R(db_name, _params[0],
					new Object[] {_params[1],
									_params[2] }, new
							Object[]{});

			
			if (rs.next()) {
				jsonObject = new JSONObject();
                for (int i = 1; i <= rs.getColumnCount(); i++) {
                    String clType = rs.getColumnDataType(i);

                    if ("DATE".equals(clType)) {
                    	if (rs.getDate(i)!=null) jsonObject.put(rs.getColumnName(i), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(rs.getDate(i)));
                    	else  jsonObject.put(rs.getColumnName(i), JSONObject.NULL);
                    } else 
                    	if (rs.getObject(i)==null) jsonObject.put(rs.getColumnName(i), JSONObject.NULL); else jsonObject.put(rs.getColumnName(i), rs.getString(i));

                }
               // These columns must be in the procedure's result, and a fresh random token mapped
               // to them is registered in mapUUID and returned with STATUS 1.
               String uid=rs.getString("USER_ID");
               String hid=rs.getString("HOSPITAL_ID"); 
               String _db_name= rs.getString("DB_NAME");
               String _db_schema= rs.getString("DB_SCHEMA");
               String uuid = java.util.UUID.randomUUID().toString();
               AjaxJson.setUUID(uuid, "{'uid':'"+uid+"','hid':'"+hid+"','db':'"+_db_name+"','schema':'"+_db_schema+"'}");
               jsonObject.put("UUID", uuid);
               jsonObject.put("STATUS", "1");
				

			} else {
                // No matching row gives STATUS 0, and no token is registered in mapUUID.
                jsonObject.put("UUID", "{'uid':'','schema':''}");
                jsonObject.put("STATUS", "0");

			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown, so callers must handle the failed call
			// themselves.
			throw e;
		}


		return jsonObject.toString();
	}

	/**
	 * Converts a '$'-separated value string into typed procedure arguments, using the parameter
	 * signature returned by DBUtil.parseParam; on any error it returns an empty array.
	 */
	private Object[] buildParameter(String sp_name, String sp_param ){
		Object[] spParam=null;
		try {
			// String.split drops trailing empty fields, so the sentinel keeps them: "a$$" becomes
			// "a$$$x$" and splits into a, "", "", x, while "a$$" alone splits to just a, and index
			// 1 would fail.
			sp_param = sp_param + "$x$";
			String paramValue[] = sp_param.split("\\$");
			String[] paramType = DBUtil.parseParam(sp_name);
			spParam = new Object[paramType.length];
			String prType = "";
			// Values and signature entries share index i, so a position whose entry starts with
			// "?o" consumes a value slot that is then ignored and left null.
			for (int i = 0; i < paramType.length; i++) {
				
                String io_pr=paramType[i].substring(0, 2);
                
                if (io_pr.equalsIgnoreCase("?o")) {
                	spParam[i] = null;
                } else
				{
                // The last character of the signature entry picks the type: s string, l Long, d
                // Double, t date in dd/MM/yyyy HH:mm:ss; any other suffix leaves the argument
                // null.
                prType = paramType[i].substring(paramType[i].length() - 1);
				if (prType.equalsIgnoreCase("s")) {
					spParam[i] = paramValue[i];
				} else if (prType.equalsIgnoreCase("l")) {
					spParam[i] = new Long(paramValue[i]);
				} else if (prType.equalsIgnoreCase("d")) {
					spParam[i] = new Double(paramValue[i]);
				} else if (prType.equalsIgnoreCase("t")) {
					spParam[i] = AjaxJson.toDate(paramValue[i],"dd/MM/yyyy HH:mm:ss");
				}
                }
			}
			return spParam;
		} catch (Exception e) {
			e.printStackTrace();
			spParam = new Object[0];
		}
		return spParam;
	}

	/**
	 * Returns the DBUtil result, or -1 if building the parameters or the call throws.
	 */
	public final int ajaxCALL_SP_I(String sp_name, String sp_param) {
		int rt = -1;
		try {
			Object[] spParam=buildParameter(sp_name, sp_param);
 			rt = DBUtil.CALL_SP_I(db_name, sp_name, spParam);
			return rt;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
/**
 * Description: CALL_SP_R
 *
 */
	public final String[][] ajaxCALL_MYSQL_SP_R(String sp_name, String sp_param, String param_type) {
		String rt[][] = null;
		Connection cnn = null;
		ResultSet rs = null;
		try {
			String paramValue[] = sp_param.split("\\$", -1);
			String[] paramType = param_type.split(",");
			Object[] spParam = new Object[paramType.length];
			String prType = "";
			for (int i = 0; i < paramType.length; i++) {
				prType = paramType[i].substring(paramType[i].length() - 1);
				if (prType.equalsIgnoreCase("s")) {
					spParam[i] = paramValue[i];
				} else if (prType.equalsIgnoreCase("l")) {
					spParam[i] = new Long(paramValue[i]);
				} else if (prType.equalsIgnoreCase("d")) {
					spParam[i] = new Double(paramValue[i]);
				} else if (prType.equalsIgnoreCase("t")) {
					spParam[i] = AjaxJson.toDate(paramValue[i],"dd/MM/yyyy HH:mm:ss");
				}
			}
			cnn = ConnectionFactory.getConnection(db_name);
			rs = DBUtility .CALL_MYSQL_SP_R(cnn, sp_name, spParam);
			// The array is built inside try, so the finally block closes the result set only after
			// its rows are copied; any failure returns null.
			rt = DBUtility.ResultSet_toArray(rs);
			
			return rt;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);

		}
		return null;
	}

	/**
	 * Description: CALL_SP_A
	 *
	 */
	public final ArrayList ajaxCALL_SP_A(String sp_name, String sp_param, Object[] sp_out) {
		ArrayList rt= new ArrayList();
		Connection cnn = null;
		ResultSet rs = null;
		try {
			Object[] spParam=buildParameter(sp_name, sp_param);
			cnn = ConnectionFactory.getConnection(db_name);
			rs = DBUtility .CALL_SP_R(cnn, sp_name, spParam, sp_out);
			rt = DBUtility.ResultSet_toList(rs);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);

		}

		return rt;
	}

	/**
	 * Returns the procedure's string result, or "" on failure.
	 */
	public final String ajaxCALL_SP_S(String sp_name, String sp_param) {

		String rt = "";
		try {
			Object[] spParam= buildParameter(sp_name, sp_param);
			rt = DBUtil.CALL_SP_S(db_name, sp_name, spParam);
			

			return rt;

		} catch (Exception e) {
			e.printStackTrace();

		}

		return "";
	}

	/**
	 * Same flow as ajaxCALL_SP_A but returns a String table; null signals failure.
	 */
	public final String[][] ajaxCALL_SP_R(String sp_name, String sp_param, Object[] sp_out) {

		String rt[][] = null;
		Connection cnn = null;
		ResultSet rs = null;
		try {
			Object[] spParam=buildParameter(sp_name, sp_param);
			cnn = ConnectionFactory.getConnection(db_name);
			rs = DBUtility .CALL_SP_R(cnn, sp_name, spParam, sp_out);
			rt = DBUtility.ResultSet_toArray(rs);

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);

		}

		return rt;
	}
	
	/**
	 * Serialises the procedure's rows with flag 0, as ajaxExecuteQueryO does; failure returns ""
	 * rather than null.
	 */
	public final String ajaxCALL_SP_O(String sp_name, String sp_param, Object[] sp_out) {

		Connection cnn = null;
		ResultSet rs = null;
		String rt="";
		try {

			Object[] spParam=buildParameter(sp_name, sp_param);
			cnn = ConnectionFactory.getConnection(db_name);
			rs = DBUtility .CALL_SP_R(cnn, sp_name, spParam, sp_out);
			rt=DBUtility.ResultSet_toJson(rs,0);
			

		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);

		}

		return rt;
	}
		
	public String ajaxExecuteUpdateEx(String db_name, String sql, String retField) {
		
		String ret= DBUtil.executeUpdateEx(db_name, sql, retField);
		return ret;
	}
	
	public String ajaxExecuteUpdateEx(String sql, String retField) {
		
		String ret= DBUtil.executeUpdateEx(db_name, sql, retField);
		return ret;
	}
	
	/**
	 * A count of 0 is passed when none is given, as in the one-argument overload below.
	 */
	public final ArrayList ajaxExecuteQueryEx(String db_name, String sql) {			
		return  DBUtility.executeQueryEx(db_name, 0, sql);
	}
	public final ArrayList ajaxExecuteQueryEx(String db_name,int cnt, String sql) {			
		return  DBUtility.executeQueryEx(db_name, cnt, sql);
	}
	public final ArrayList ajaxExecuteQueryEx(String sql) {	
		return  DBUtility.executeQueryEx(db_name, 0, sql);
	}
	
	public final String[][] ajaxExecuteQuery(String sql) {
		return ajaxExecuteQuery(db_name, sql);
	}
	/**
	 * Description: ExecuteQuery
	 *
	 */
	
	public final String[][] ajaxExecuteQuery(String dbname, String sql) {
		String rt[][] = null;
		Connection cnn = null;
		ResultSet rs = null;
		try {
			cnn = ConnectionFactory.getConnection(dbname);
			rs = DBUtility .executeQuery(cnn, sql);
			rt = DBUtility.ResultSet_toArray(rs);
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);
		}

		return rt;

	}

	/**
	 * Loads the SQL template with this sql_id from ctl_sql and substitutes $0, $1, ... with
	 * params, doubling single quotes in each value.
	 */
	private final String getSqlById(String sqlid, String[] params) {
		String rt = "";
		Connection cnn = null;
		ResultSet rs = null;
		try {

			cnn = ConnectionFactory.getConnection(db_name);
			rs = DBUtility.executeQuery(cnn, "select sql_text,module_id from ctl_sql where sql_id='" + (sqlid == null ? null : sqlid.replace("'", "''")) + "'");

			if (rs.next()) {
				String sql=rs.getString("sql_text");
				// Replacing from the highest index down keeps "$1" from matching the start of
				// "$10": with eleven params, $10 is filled before $1.
				for (int i = params.length - 1; i >= 0; i--) {
					sql = sql.replace("$" + i, params[i].replace("'", "''"));
				}
				System.out.println(sql);
				// With isDebug set, the unsubstituted template and its module_id are written to
				// log_sql.
				if (isDebug) {
					DBUtil.executeUpdate(db_name, "insert into log_sql(id, sql_id, sql_text, exec_date, module_id) "
							+ "values(log_sql_seq.nextval,'" + sqlid.replace("'", "''") + "','" + rs.getString("sql_text").replace("'", "''") + "',sysdate," + rs.getString("module_id") + ")");
				}
				rt = sql;
				return rt;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);

		}
		// An unknown sql_id gives "" and an exception, including a null params array or element,
		// gives null, and both are passed on to the query methods below.
		return rt;
	}

	/**
	 * Description: ExecuteQuery cho module
	 *
	 */
	public final String[][] ajaxExecuteBySqlId(String sqlid, String[] params) {

		String rt[][] = null;

		String sql = getSqlById(sqlid, params);

		rt = ajaxExecuteQuery(db_name, sql);

		return rt;
	}

	/**
	 * Description: ExecuteQuery cho module
	 *
	 */
	public final String ajaxExecuteBySqlIdO(String sqlid, String[] params) {

		String rt = "";
		String sql = getSqlById(sqlid, params);

		rt = ajaxExecuteQueryO(db_name, sql);
		return rt;
	}

	/**
	 * Returns the update count from DBUtil as text.
	 */
	public final String ajaxExecuteBySqlIdU(String sqlid, String[] params) {

		int rt = -2;
		String sql = getSqlById(sqlid, params);
		rt = DBUtil.executeUpdate(db_name, sql);
		return rt+"";
	}
	/**
	 * Description: Lay cau truy van cho module
	 *
	 */
	public final String ajaxGetSqlById(String sqlid, String[] params) {

		String rt = null;
		rt = getSqlById(sqlid, params);

		return rt;
	}

	/**
	 * Description: ExecuteQuery voi option
	 *
	 */
	public final String[][] ajaxExecuteQueryOption(String sql, String fieldOptions) {

		String rt[][] = null;
		Connection cnn = null;
		ResultSet rs = null;

		try {
			cnn = ConnectionFactory.getConnection(db_name);

			rs = DBUtility .executeQuery(cnn, sql);

			String arFields[] = fieldOptions.split(",");
			int column_count = arFields.length;
			ArrayList list = new ArrayList();

			String tmp[];
			
			while (rs.next()) {
				tmp = new String[column_count];
				for (int i = 0; i < column_count; i++) {
					tmp[i] = rs.getString(Integer.parseInt(arFields[i]));
				}
				list.add(tmp);
			}
			
			rt = (String[][]) list.toArray(new String[list.size()][]);
			

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);
		}

		return rt;
	}

	//Description: Lay cau truy van ve dang tag
	public String ajaxGetComboTag(String sSQL, String defaultDisplay, String selectedId) {
		StringBuffer sComboTag = new StringBuffer();

		String ret_val = "";

		Connection cnn = null;
		ResultSet rs = null;
		try {
			// An empty SQL only sets the returned message; the query still runs, and its failure
			// is printed.
			if (sSQL.equalsIgnoreCase(""))
				ret_val = "<option value=''>SQl not null</option>";
			
			if (!defaultDisplay.equalsIgnoreCase(""))
				sComboTag.append("<option value='-1'>" + defaultDisplay + "</option>");
			
			cnn = ConnectionFactory.getConnection(db_name);
			rs = DBUtility.executeQuery(cnn, sSQL);

			// create combox
			String id = "";
			int i = 0;
			while (rs.next()) {
				i++;

				Object temp = rs.getObject(1);

				// id is not reset per row, so a row whose first column is null compares the
				// previous row's id against selectedId.
				if (temp != null)
					id = temp.toString();
				
				sComboTag.append("<option value='" + rs.getObject(1) + "'");

				if (id.equalsIgnoreCase(selectedId))
					sComboTag.append(" selected");

				// The value "cditFirstItem" marks the first row as selected regardless of ids.
				if (selectedId != null && selectedId.equalsIgnoreCase("cditFirstItem") && i == 1)
					sComboTag.append(" selected ");
				
				sComboTag.append(">" + rs.getString(2) + "</option>");

			}

			// With no rows the fallback message replaces the whole builder, including any default
			// option.
			if (i == 0)
				ret_val = "<option value=''>Khong ton tai</option>";
				

		}

		catch (Exception se) {
			se.printStackTrace();
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);
		}
		
		if (ret_val.equalsIgnoreCase(""))
			return sComboTag.toString();
		else
			return ret_val;
	}

	public final void ajaxPrint(String msg) {
		System.out.println("\n\n************************\n" + msg);
	}


	/**
	 * Reads nextval of the sequence named tablename + "_seq" from dual.
	 */
	public final long getNextSequece(String tablename) {
		Long rt;
		rt = DBUtility.getOneValueLong(db_name,
				"select " + tablename + "_seq.nextval  key from dual");

		return rt;
	}

	/**
	 * A null fvalue is inserted unquoted as the word null in the WHERE clause; otherwise it is
	 * quoted with single quotes doubled.
	 */
	public final String ajaxGetRowsByValue(String tablename, String field, String fvalue) {
		String rt = "";
		String sql="";
		if (fvalue != null)
			sql = "select * from " + tablename + " WHERE " + field + " ='" + fvalue.replace("'", "''") + "'";
		else
			sql = "select * from " + tablename + " WHERE " + field + " =" + fvalue + "";

		rt = ajaxExecuteQueryO(db_name, sql);
		
		return rt;

	}
	
	public final String ajaxExecuteQueryO(String query) {
		return ajaxExecuteQueryO(db_name, query);
	}
	/**
	 * Serialises all rows with ResultSet_toJson flag 0; null signals failure.
	 */
	public final String ajaxExecuteQueryO(String dbname, String sql) {
		Connection cnn = null;
		ResultSet rs = null;
		String rt="";
		
			try {
				cnn = ConnectionFactory.getConnection(dbname);
				rs = DBUtility .executeQuery(cnn, sql);
				rt=DBUtility.ResultSet_toJson(rs,0);
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {

				DBUtility.closeResultSet(rs);
				DBUtility.closeConnection(cnn);

			}
			
		return rt;
	}
	
	public final String getFirstRowO(String query) {
		return getFirstRowO(db_name, query);
	}
	
	/**
	 * Same as ajaxExecuteQueryO except that it passes flag 1 to ResultSet_toJson.
	 */
	public final String getFirstRowO(String dbname, String sql) {
		Connection cnn = null;
		ResultSet rs = null;
		String rt="";
		try {
			cnn = ConnectionFactory.getConnection(dbname);
			rs = DBUtility .executeQuery(cnn, sql);
			rt=DBUtility.ResultSet_toJson(rs,1);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {

			DBUtility.closeResultSet(rs);
			DBUtility.closeConnection(cnn);

		}

		return rt;
	}
	
}
