/*
 * Accepts JSON-described database calls over POST and grid-paging requests over GET, and writes
 * the results back as text. A POST body carries func, params, uuid and options; doLogin is handled
 * directly, and every other function first turns the uuid into uid, hid, schema and db before
 * dispatching to an AjaxJson method. SQL arrives either as a short id resolved through
 * RestData.getSqlById by reflection or as literal text. Both forms get their [UID], [HID], [IP]
 * and [SCH] placeholders filled, then the name/value options. GET builds a filter fragment from
 * grid parameters and pages the query with ROWNUM or hands page data to a stored procedure.
 * RestDataClass is loaded by initData, which only doPost calls.
 */
package AjaxUtil;

import intellsoft.db.RecordSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestService extends HttpServlet {
	Logger logger = Logger.getLogger(RestService.class);
	/**
	 * Static and shared by all requests; stays null until initData succeeds, and while null every
	 * getSqlById call ends in its catch and returns an empty string.
	 */
	static Class RestDataClass;
	/**
	 * For example "user_list" (9 chars) is looked up as an id, while any 21-character string is
	 * used as the SQL itself.
	 */
	public static int MAX_SQL_ID = 20;//maximum length of an SQL id; longer strings are treated as SQL text
	/**
	 * Stays false if Class.forName throws, because the exception skips the assignment, so the next
	 * POST retries the load.
	 */
	static boolean isLoaded = false;
	/**
	 * Used with replaceAll to strip column names down to word characters, dot, dollar and hash,
	 * e.g. "name; x" becomes "namex".
	 */
	static final String NOT_NAME_CHARS = "[^\\w.$#]";//ky tu khong thuoc ten cot trong bo loc

	/**
	 * Serves only requests without a "func" parameter, reading the raw body as JSON; with "func"
	 * present, nothing is written and the response body stays empty.
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Must precede processRequest so that id lookups through RestDataClass have a class to
		// call.
		initData();
		// The names are only printed to the console; they do not influence dispatch.
		Enumeration enumeration = req.getParameterNames();
		while (enumeration.hasMoreElements()) {
			String parName = (String) enumeration.nextElement();
			System.out.println("parName=" + parName);
		}

		String func = req.getParameter("func");
		//write log time start 
		long startTime = System.currentTimeMillis();
		String server_ip = "";
		String client_ip = req.getRemoteAddr();
		try{
			InetAddress ip = InetAddress.getLocalHost();
			server_ip = ip.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// getSession creates a session if none exists; its id tags both the START and FINISH log
		// lines.
		HttpSession session = req.getSession();
		logger.info("," + "START" + "," + client_ip + "," + server_ip  + "," + 
				"RestService" + "," + startTime + "," + session.getId());
		resp.setContentType("text/plain; charset=UTF-8");
		String db_name = "";
		// The db_info init parameter is copied into the session on every request and also passed
		// to doLogin as its database.
		db_name = getServletContext().getInitParameter("db_info");
		session.setAttribute("db_name", db_name);
		String rt = "";
		try {
			System.out.println("POST-->" + func);
			if(func == null){
				StringBuffer jb = new StringBuffer();
				String line = null;
				try {
					BufferedReader reader = req.getReader();
				    while ((line = reader.readLine()) != null) {
				      jb.append(line);
				    }
				} catch (Exception e) { }
				String reqData = jb.toString();
				rt = processRequest(session, db_name, client_ip, reqData);
				resp.getWriter().print(rt);
			}
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String err = sw.toString();
			// Single quotes are removed so the stack trace can sit inside the single-quoted
			// error_msg value of the reply below, which uses unquoted keys rather than strict
			// JSON.
			err =  err.replaceAll("'", "");
			err =  err.replaceAll("\\'", "");
			resp.getWriter().print("{result:'" + rt + "',error_code:1,error_msg:'" + err + "'}");
		} finally {			
			logger.info("," + "FINISH" + "," + client_ip + "," + server_ip  + "," + 
					"RestService" + "," + (System.currentTimeMillis() - startTime) + "," + session.getId());
		}
	}
	/**
	 * Parses the body and returns the reply text; missing "func" or "params" keys make org.json
	 * throw, which doPost turns into an error reply.
	 */
	private String processRequest(HttpSession session, String db_name, String client_ip, String reqData) throws Exception{
		String rt = "";
		AjaxJson ajaxJson = new AjaxJson(session);
		JSONObject obj = null;
		System.out.println("reqData length=" + reqData.length());
		obj = new JSONObject(reqData);
		String _func = obj.getString("func");
		String _uid = null, _hid = null;
		System.out.println("processRequest _func-->" + _func);


		// Read before the function check, so even doLogin must send a params array.
		JSONArray js_ar = obj.getJSONArray("params");
		String[] _params = new String[js_ar.length()];
		for (int i = 0; i < js_ar.length(); i++) {
			_params[i] = js_ar.getString(i);
		}

		String usr_schema = "", usr_db = "";
		// doLogin is the only function served without a uuid.
		if(_func.equalsIgnoreCase("doLogin")){
			rt = AjaxJson.doLogin(db_name, _params);
			rt = "{result:'" + rt + "',error_code:0,error_msg:'Đăng nhập thành công'}";	
		} else {
			// getString throws when the key is absent, so only a present but empty uuid reaches
			// the not-logged-in reply below.
			String _uuid = obj.getString("uuid");
			if(_uuid != null && !_uuid.equalsIgnoreCase("")){
				String _uif = "";
				// A uuid matching the test_uuid init parameter gets a fixed identity instead of a
				// checkUUID lookup; with no such parameter the comparison is against null and is
				// false.
				if(_uuid.equalsIgnoreCase(getServletContext().getInitParameter("test_uuid")))
					_uif = "{'uid':'1','hid':'1','db':'jdbc/HPORTALDS','schema':'HIS_ESB'}";
				else
					_uif = AjaxJson.checkUUID(_uuid);
				// The identity text must be JSON holding uid, hid, schema and db, otherwise
				// getString throws.
				JSONObject _uObj = new JSONObject(_uif);
				_uid = _uObj.getString("uid");
				_hid = _uObj.getString("hid");
				usr_schema = _uObj.getString("schema");
				usr_db = _uObj.getString("db");
			}
			if(_uid == null || _uid.equalsIgnoreCase("")){
				return "{result:'1',error_code:1,error_msg:'Lỗi chưa đăng nhập'}";
			}			
			// Each option's name/value pair becomes a session attribute; a malformed entry stops
			// the loop, but earlier pairs stay stored, and the reply is an empty string.
			if(_func.equalsIgnoreCase("setVariable")){
				JSONArray opt_ar = obj.getJSONArray("options");
				try{
					for (int ii = 0; ii < opt_ar.length(); ii++) {
						JSONObject par_obj = opt_ar.getJSONObject(ii);
						String parName = par_obj.getString("name");
						String parValue = par_obj.getString("value");
						session.setAttribute(parName, parValue);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else	if(_func.equalsIgnoreCase("ajaxCALL_SP_I") ||
					_func.equalsIgnoreCase("ajaxCALL_SP_R") ||
					_func.equalsIgnoreCase("ajaxCALL_SP_S") ||
					_func.equalsIgnoreCase("ajaxCALL_SP_O")){

				// params[0] names the procedure: 20 characters or fewer is treated as an id to
				// look up, anything longer as call text.
				String sp_name = _params[0];
				if(sp_name.length() <= MAX_SQL_ID){
					sp_name = getSqlById(sp_name, _uid, _hid, client_ip, usr_schema);
				} else {
					sp_name = setDefaultInfo(sp_name, _uid, _hid, client_ip, usr_schema);
				}

				// params[1] is the argument string, passed to AjaxJson unchanged.
				String sp_val = _params[1];				

				if (_func.equalsIgnoreCase("ajaxCALL_SP_I")){
					rt = ajaxJson.ajaxCALL_SP_I(sp_name, sp_val) + "";
				} else if(_func.equalsIgnoreCase("ajaxCALL_SP_R")) {
					// params[2] sets how many out slots to allocate, e.g. "2" gives a two-element
					// array for AjaxJson to fill; non-numeric text throws NumberFormatException
					// into doPost's error reply.
					Object[] sp_out = new Object[Integer.parseInt(_params[2])];
					String[][] data = ajaxJson.ajaxCALL_SP_R(sp_name, sp_val, sp_out);				
					rt = formatA2J(data);
					String _out = formatAO2J(sp_out);	
					rt = "{\"result\": " + rt + ",\"out_var\": " + _out + ",\"error_code\": 0,\"error_msg\": \"\"}";
				} else if(_func.equalsIgnoreCase("ajaxCALL_SP_S")) {
					rt = ajaxJson.ajaxCALL_SP_S(sp_name, sp_val);
				} else if(_func.equalsIgnoreCase("ajaxCALL_SP_O")) {
					Object[] sp_out = new Object[Integer.parseInt(_params[2])];
					rt = ajaxJson.ajaxCALL_SP_O(sp_name, sp_val, sp_out);
					String _out = formatAO2J(sp_out);
					rt = "{\"result\": " + rt + ",\"out_var\": " + _out + ",\"error_code\": 0,\"error_msg\": \"\"}";
				}						
			} else if(_func.equalsIgnoreCase("ajaxExecuteQuery") ||
					_func.equalsIgnoreCase("ajaxExecuteQueryO") ||
					_func.equalsIgnoreCase("getFirstRowO") ||
					_func.equalsIgnoreCase("getOneValue") ||
					_func.equalsIgnoreCase("execute") ||
					_func.equalsIgnoreCase("ajaxExecuteUpdateEx")){
				// Required here; getJSONArray throws if "options" is missing.
				JSONArray opt_ar = obj.getJSONArray("options");
				// An empty params[0] selects the one-argument AjaxJson overloads, otherwise it is
				// passed as the database name.
				String _db_name = _params[0];
				String sql = _params[1];				
				// After id lookup or placeholder filling, setSqlParam replaces each option name
				// token with its quote-doubled value.
				if(sql.length() <= MAX_SQL_ID){
					sql = getSqlById(sql, _uid, _hid, client_ip, usr_schema);
				} else {
					sql = setDefaultInfo(sql, _uid, _hid, client_ip, usr_schema);
				}
				//Neu co truyen tham so moi thuc hien dich
				sql = setSqlParam(sql, opt_ar);

				if(_func.equalsIgnoreCase("ajaxExecuteQuery")){
					String[][] data = null;
					if(_db_name.equalsIgnoreCase(""))
						data =  ajaxJson.ajaxExecuteQuery(sql);
					else
						data = ajaxJson.ajaxExecuteQuery(_db_name, sql);
					rt = formatA2J(data);
				} else if(_func.equalsIgnoreCase("ajaxExecuteQueryO")) {
					if(_db_name.equalsIgnoreCase(""))
						rt = ajaxJson.ajaxExecuteQueryO(sql);
					else
						rt = ajaxJson.ajaxExecuteQueryO(_db_name, sql);
				} else if(_func.equalsIgnoreCase("getFirstRowO")) {
					if(_db_name.equalsIgnoreCase(""))
						rt =  ajaxJson.getFirstRowO(sql);
					else
						rt =  ajaxJson.getFirstRowO(_db_name, sql);
				} else if(_func.equalsIgnoreCase("getOneValue")){
					if(_db_name.equalsIgnoreCase(""))
						rt =  ajaxJson.getOneValue(sql);
					else
						rt =  ajaxJson.getOneValue(_db_name, sql);
				} else if(_func.equalsIgnoreCase("execute")) {
					if(_db_name.equalsIgnoreCase(""))
						rt = ajaxJson.execute(sql) + "";
					else
						rt = ajaxJson.execute(_db_name, sql) + "";
				} else if(_func.equalsIgnoreCase("ajaxExecuteUpdateEx")) {
					// params[2] is the second statement passed to ajaxExecuteUpdateEx.
					String sql_rt = _params[2];
					if(_db_name.equalsIgnoreCase(""))
						rt = ajaxJson.ajaxExecuteUpdateEx(sql, sql_rt);
					else
						rt = ajaxJson.ajaxExecuteUpdateEx(_db_name, sql, sql_rt);
				}	
			}
		}
		// A function name that matches none of the branches returns an empty string.
		return rt;
	}
	/**
	 * Keeps element order, e.g. {5, "x"} becomes [5,"x"].
	 */
	private String formatAO2J(Object[] ar){
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < ar.length; i++) {
			jsonArray.put(ar[i]);
		}
		return jsonArray.toString();
	}

	/**
	 * Row by row into nested arrays, e.g. {{"a","b"},{"c"}} becomes [["a","b"],["c"]]; rows may
	 * differ in length.
	 */
	private String formatA2J(String[][] ar){
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < ar.length; i++) {
			JSONArray jsonRow = new JSONArray();
			for (int j = 0; j < ar[i].length; j++) {
				jsonRow.put(ar[i][j]);
			}
			jsonArray.put(jsonRow);
		}
		return jsonArray.toString();
	}

	/**
	 * Reads every remaining row, taking each column as a string through 1-based RecordSet indexes.
	 */
	private String formatR2AS(RecordSet rs){
		JSONArray jsonArray = new JSONArray();
		int column_count = rs.getColumnCount();
		while(rs.next()) {		
			JSONArray jsonRow = new JSONArray();
			for (int i = 0; i < column_count; i++) {
				jsonRow.put(rs.getString(i + 1));
			}
			jsonArray.put(jsonRow);
		}
		return jsonArray.toString();
	}

	/**
	 * One object per row keyed by column name; DATE columns are formatted dd/MM/yyyy HH:mm:ss and
	 * nulls become JSONObject.NULL so the key is still present. A repeated column name keeps only
	 * the last value, since put replaces.
	 */
	private String formatR2AO(RecordSet rs){
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		String clType = "";
		while(rs.next()) {		
			jsonObject = new JSONObject();
			for (int i = 1; i<=rs.getColumnCount(); i++) {
				clType = rs.getColumnDataType(i);
				if ("DATE".equals(clType)){
					if(rs.getDate(i) != null)
						jsonObject.put(rs.getColumnName(i), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(rs.getDate(i)));
					else 
						jsonObject.put(rs.getColumnName(i), JSONObject.NULL);
				} else{
					if(rs.getObject(i) == null) 
						jsonObject.put(rs.getColumnName(i), JSONObject.NULL);
					else 
						jsonObject.put(rs.getColumnName(i), rs.getString(i));
				}
			}
			jsonArray.put(jsonObject);
		}
		return jsonArray.toString();
	}
	/**
	 * Uses only the first row; an empty RecordSet leaves jsonObject null, so the final toString
	 * throws a NullPointerException.
	 */
	private String formatR2O(RecordSet rs){
		JSONObject jsonObject = null;
		String clType = "";
		if(rs.next()) {		
			jsonObject = new JSONObject();
			for (int i = 1; i<=rs.getColumnCount(); i++) {
				clType = rs.getColumnDataType(i);
				if ("DATE".equals(clType)){
					if(rs.getDate(i) != null)
						jsonObject.put(rs.getColumnName(i), new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(rs.getDate(i)));
					else 
						jsonObject.put(rs.getColumnName(i), JSONObject.NULL);
				} else{
					if(rs.getObject(i) == null) 
						jsonObject.put(rs.getColumnName(i), JSONObject.NULL);
					else 
						jsonObject.put(rs.getColumnName(i), rs.getString(i));
				}
			}
		}
		return jsonObject.toString();
	}

	/**
	 * The postData parameter carries the same JSON envelope as POST (func, uuid, params, options),
	 * and the grid parameters come as separate request parameters.
	 */
	public void processGetRequest(HttpServletRequest req, HttpServletResponse resp, String client_ip) throws Exception {
		String reqData = req.getParameter("postData");
		AjaxJson ajaxJson = new AjaxJson(req.getSession());
		JSONObject obj = null;
		System.out.println("reqData=" + reqData);
		obj = new JSONObject(reqData);
		
		String _func = obj.getString("func");
		String _uid = null, _hid = null;
		String usr_db = "", usr_schema = "";
		
		String _uuid = obj.getString("uuid");
		if(_uuid != null && !_uuid.equalsIgnoreCase("")){
			String _uif = "";
			if(_uuid.equalsIgnoreCase(getServletContext().getInitParameter("test_uuid")))
				_uif = "{'uid':'1','hid':'1','db':'jdbc/HPORTALDS','schema':'HIS_ESB'}";
			else
				_uif = AjaxJson.checkUUID(_uuid);			
			JSONObject _uObj = new JSONObject(_uif);
			_uid = _uObj.getString("uid");
			_hid = _uObj.getString("hid");
			usr_schema = _uObj.getString("schema");
			usr_db = _uObj.getString("db");
		}
		// Unlike POST, the reply is written here directly and nothing more is printed.
		if(_uid == null || _uid.equalsIgnoreCase("")){
			resp.getWriter().print("{result:'',error_code:1,error_msg:'Lỗi chưa đăng nhập'}");
			return;
		}
		// Absence of "func" means grid data with filter parameters; presence means a lookup, where
		// the whole escaped searchTerm becomes sFilter without a leading " AND".
		String func = req.getParameter("func");
		
		String sFilter = "";		
		if (func == null){//GET DATA
			String filters = req.getParameter("filters");
			String _search = req.getParameter("_search");
			String nd = req.getParameter("nd");
			String searchField = req.getParameter("searchField");
			String searchString = req.getParameter("searchString");
			String searchOper = req.getParameter("searchOper");
			
			// A filters JSON takes priority over single-field search, and only "cn" rules add
			// anything, e.g. field "ten", data "ab'c" gives " AND lower(ten) like
			// '%'||lower('ab''c')||'%'".
			if (filters != null && filters.length() > 0) {
				JSONObject fltObj = new JSONObject(filters);
				JSONArray rulesArr = fltObj.getJSONArray("rules");
				for (int i = 0; i < rulesArr.length(); i++) {							
					JSONObject ruleObj = rulesArr.getJSONObject(i);
					String op = ruleObj.getString("op");
					if(op.equalsIgnoreCase("cn")){
						String ruleData = ruleObj.getString("data");
						ruleData = ruleData.replaceAll("'","''");
						System.out.println("ruleData=" + ruleData);
						sFilter += " AND lower(" + ruleObj.getString("field").replaceAll(NOT_NAME_CHARS, "") + ") like '%'||lower('" + ruleData + "')||'%'";
					}
				}
			} else if (searchField != null && searchField.length() > 0) {
				// Quotes in the value are doubled and the field is stripped by NOT_NAME_CHARS
				// before either is placed into the fragment.
				searchString = searchString.replaceAll("'", "''");
				searchField = searchField.replaceAll(NOT_NAME_CHARS, "");
				// Each operator code maps to one comparison; an unrecognised code adds nothing to
				// sFilter.
				if(searchOper.equalsIgnoreCase("eq")){//"=";								
					sFilter += " AND " + searchField + " = '" + searchString + "'";
				} else if(searchOper.equalsIgnoreCase("ne")){//"<>";								
					sFilter += " AND " + searchField + " != '" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("lt")){//"<";								
					sFilter += " AND " + searchField + " < '" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("gt")){//">";								
					sFilter += " AND " + searchField + " > '" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("le")){//"<=";								
					sFilter += " AND " + searchField + " <= '" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("ge")){// ">=";								
					sFilter += " AND " + searchField + " >= '" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("bw")){// like-> bat dau voi;								
					sFilter += " AND " + searchField + " like '" + searchString + "%'";
				}  else if(searchOper.equalsIgnoreCase("bn")){// not like-> KO lam dau;								
					sFilter += " AND " + searchField + " not like '" + searchString + "%'";
				}  else if(searchOper.equalsIgnoreCase("ew")){// like-> két thúc với;								
					sFilter += " AND " + searchField + " like '%" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("en")){// not like-> ko kết thúc bằng;								
					sFilter += " AND " + searchField + " not like '%" + searchString + "'";
				}  else if(searchOper.equalsIgnoreCase("cn")){// lower(x) like -> có chứa;								
					sFilter += " AND lower(" + searchField + ") like '%'||lower('" + searchString + "')||'%'";
				}  else if(searchOper.equalsIgnoreCase("nc")){// lower(x) not like ->ko chứa;								
					sFilter += " AND lower(" + searchField + ") not like '%'||lower('" + searchString + "')||'%'";
				}  else if(searchOper.equalsIgnoreCase("in")){//in ( );								
					// Commas split the value into quoted items, e.g. "a,b" gives " in ('a','b')".
					sFilter += " AND " + searchField + " in ('" + searchString.replace(",", "','") + "')";
				}  else if(searchOper.equalsIgnoreCase("ni")){//not in ( );								
					sFilter += " AND " + searchField + " not in ('" + searchString.replace(",", "','") + "')";
				}
			}
		} else {//GET LOOKUP
			sFilter = req.getParameter("searchTerm").replaceAll("'", "''");
		}
		
		String rows = req.getParameter("rows");
		String page = req.getParameter("page");
		String sidx = req.getParameter("sidx");
		String sord = req.getParameter("sord");
		boolean full_rows = false;
		// With rows missing or "full", paging is fixed at page 1 and 15 rows only for the count
		// arithmetic, while full_rows later drops the row limit.
		if(rows == null || rows.equalsIgnoreCase("full")){
			rows = "15";
			page = "1";
			full_rows = true;
		}		
		// page must be numeric whenever rows is given, since Integer.parseInt throws
		// NumberFormatException on null or text.
		int p = Integer.parseInt(page);
		int r = Integer.parseInt(rows);

		long total = 0, row_cnt = 0;
		// Only ajaxExecuteQueryPaging writes a reply; any other func leaves the response empty.
		if(_func.equalsIgnoreCase("ajaxExecuteQueryPaging")){
			System.out.println("Call GET" + " _func-->" + _func);
			JSONArray js_ar = obj.getJSONArray("params");
			String[] _params = new String[js_ar.length()];
			for (int i = 0; i < js_ar.length(); i++) {
				_params[i] = js_ar.getString(i);
			}

			String _gridSQL = _params[0];
			if(_gridSQL.length() <= MAX_SQL_ID){
				_gridSQL = getSqlById(_gridSQL, _uid, _hid, client_ip, usr_schema);
			} else {
				_gridSQL = setDefaultInfo(_gridSQL, _uid, _hid, client_ip, usr_schema);
			}
			JSONArray opt_ar = obj.getJSONArray("options");
			String pageData = "";
			// Requires "call " after the first character, e.g. "{call pkg.p(?)}" matches at index
			// 1, while text starting with "call " goes to the query branch.
			if(_gridSQL.indexOf("call ") > 0){
				//Them tham so cho paging
				String call_par = getCallParam(opt_ar);
				// Option values, then page, rows and filter, are joined by "$", e.g. values x, y
				// with p=2 and r=15 give "x$y$2$15$ AND ..."; with no options the string starts
				// with "$".
				call_par += "$" + p + "$" + r + "$" + sFilter;
				Object[] sp_out = new Object[1];
				pageData = ajaxJson.ajaxCALL_SP_O(_gridSQL, call_par, sp_out);
				// The single out slot must hold a Long or the cast throws; row_cnt stays 0 in this
				// branch, so records reports 0.
				total = ((Long)sp_out[0]).intValue();
			} else {
				//Neu co truyen tham so moi thuc hien dich
				_gridSQL = setSqlParam(_gridSQL, opt_ar);
				// [FILTER] is replaced when found after the first character, otherwise sFilter is
				// appended, which only forms valid SQL when the query ends in a condition that "
				// AND ..." can extend.
				String sql_filter = _gridSQL;
				System.out.println("2_sFilter=" + sFilter + " sql_filter=" + sql_filter);
				//Kiem tra xem co tham so [FILTER]
				if(sql_filter.indexOf("[FILTER]") > 0){
					sql_filter = sql_filter.replace("[FILTER]", sFilter);	
					System.out.println("2.1_sql_filter=" + sql_filter);
				}else{
					sql_filter += sFilter;
					System.out.println("2.2_sql_filter=" + sql_filter);
				}

				System.out.println("processGetRequest.getOneValue=select count(*) cnt from (" + sql_filter + ") t");
				// Page count rounds up, e.g. 31 rows with r=15 gives 31/15 = 2 plus 1 = 3.
				row_cnt = Integer.parseInt(ajaxJson.getOneValue("select count(*) cnt from (" + sql_filter + ") t"));
				total = row_cnt % r == 0 ? row_cnt / r : (row_cnt / r + 1);
				// For p=2 and r=15 the window is rows 16 through 30, taken from ROWNUM in the
				// subquery.
				int P_FIRST_ROW = ((p - 1) * r) + 1;
				int P_LAST_ROW = p * r;
				String pagingSQL = "";
				// Full mode returns every row with its rn column and no ROWNUM bounds.
				if(full_rows)
					pagingSQL = "SELECT ROWNUM AS rn, t.* FROM (" + sql_filter + ") t";
				else
					pagingSQL = "SELECT t.* FROM (SELECT ROWNUM AS rn, t.* FROM (" 
							+ sql_filter
							+ ") t WHERE ROWNUM <= " + P_LAST_ROW + " ) t WHERE rn >= " + P_FIRST_ROW;

				pageData = ajaxJson.ajaxExecuteQueryO(pagingSQL);
			}			
			// total is the number of pages, records the row count, and rows the page objects from
			// AjaxJson.
			String _dt = "{\"total\": " + total + ","
					+ "\"page\": " + p + ","					
					+ "\"records\": " + row_cnt + ","
					+ "\"rows\" : " + pageData + " }";			
			resp.getWriter().print(_dt);
		} 		
	}
	/**
	 * Logs start and end, prints each parameter, and delegates to processGetRequest; because
	 * initData is not called here, id lookups return empty until a POST has loaded RestData.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {		
		//write log time start 
		long startTime = System.currentTimeMillis();
		String server_ip = "";
		String client_ip = req.getRemoteAddr();
		try{
			InetAddress ip = InetAddress.getLocalHost();
			server_ip = ip.getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("," + "START" + "," + client_ip + "," + server_ip  + "," + 
				"RestService" + "," + startTime);
		Enumeration<String> parameterNames = req.getParameterNames();
		while(parameterNames.hasMoreElements()){ 
			String paramName = parameterNames.nextElement();  
			System.out.println( paramName + "=[" +req.getParameter(paramName) + "]");  
		}		
		resp.setContentType("text/plain; charset=UTF-8");
		HttpSession session = req.getSession();
		String db_name = "";
		db_name = getServletContext().getInitParameter("db_info");
		session.setAttribute("db_name", db_name);
		// Never reassigned, so the error reply carries an empty result.
		String rt = "";
		try {			
			processGetRequest(req, resp, client_ip);
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("," + "ERROR" + "," + client_ip + "," + server_ip  + "," + 
					"RestService" + "," + (System.currentTimeMillis() - startTime) + "," + e.getMessage());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String err = sw.toString();
			err =  err.replaceAll("'", "");
			err =  err.replaceAll("\\'", "");
			resp.getWriter().print("{result:'" + rt + "',error_code:1,error_msg:'" + err + "'}");
		} finally {			
			logger.info("," + "FINISH" + "," + client_ip + "," + server_ip  + "," + 
					"RestService" + "," + (System.currentTimeMillis() - startTime));
		}
	}
	
	/**
	 * Loads the RestData class once per JVM; Class.forName throws rather than returning null, and
	 * a thrown exception is printed and leaves isLoaded false.
	 */
	static void initData(){
		try{
			if(!isLoaded){
				System.out.println("load AjaxUtil.RestData isLoaded=" + isLoaded);
				RestDataClass = Class.forName("AjaxUtil.RestData");
				if(RestDataClass == null){
					System.out.println("load AjaxUtil.RestData FAIL");
				}
				isLoaded = true;		

			} else {
				System.out.println("ignore AjaxUtil.RestData isLoaded=" + isLoaded);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls the static getSqlById(String) on RestData with a null target, then fills the
	 * placeholders; any exception leaves rt as it stood, so an empty or partly substituted string
	 * comes back.
	 */
	private static String getSqlById(String sqlid, String uid, String hid, String client_ip, String usr_schema){
		String rt = "";
		try{
			Method method = RestDataClass.getMethod("getSqlById", String.class );
			rt = (String)method.invoke(null, sqlid);
			//-------------------------------------------------------------------------------------------------------------------
			//Tu dong dien cac tham so dang [VARIABLE]: uid, hid, ip, schema
			rt = rt.replaceAll("\\[UID\\]", uid);
			// replaceAll treats "$" and "\" in a replacement value specially, so such characters
			// in hid or the other values can throw or alter the text.
			rt = rt.replaceAll("\\[HID\\]", hid);
			rt = rt.replaceAll("\\[IP\\]", client_ip);
			rt = rt.replaceAll("\\[SCH\\]", usr_schema);
			//-------------------------------------------------------------------------------------------------------------------
		}catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("getSqlById=" + sqlid + "=" + rt);
		return rt;
	}

	/**
	 * Same placeholder filling as getSqlById, applied to SQL text the client sent.
	 */
	private static String setDefaultInfo(String sqlid, String uid, String hid, String client_ip, String usr_schema){
		String rt = "";
		try{
			rt = sqlid;
			//-------------------------------------------------------------------------------------------------------------------
			//Tu dong dien cac tham so dang [VARIABLE]: uid, hid, ip, schema
			rt = rt.replaceAll("\\[UID\\]", uid);
			rt = rt.replaceAll("\\[HID\\]", hid);
			rt = rt.replaceAll("\\[IP\\]", client_ip);
			rt = rt.replaceAll("\\[SCH\\]", usr_schema);
			//-------------------------------------------------------------------------------------------------------------------
		}catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("setDefaultInfo=" + sqlid + "=" + rt);
		return rt;
	}
	
	/**
	 * Uses literal replace on every occurrence, in option order, so a later name can match text an
	 * earlier value inserted; e.g. name ":id", value "a'1" turns ":id" into "a''1". A bad entry
	 * stops the loop and returns the text replaced so far.
	 */
	private static String setSqlParam(String sql, JSONArray sql_par){
		String sql_text = sql;
		try{
			for (int ii = 0; ii < sql_par.length(); ii++) {
				JSONObject par_obj = sql_par.getJSONObject(ii);
				String parName = par_obj.getString("name");
				String parValue = par_obj.getString("value");				
				sql_text = sql_text.replace(parName, parValue.replace("'", "''"));
			}
			return sql_text;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sql_text;
	}
	
		
	/**
	 * Names are ignored; values are joined with "$" and the leading one is cut, e.g. x and y give
	 * "x$y", and no options give "".
	 */
	private static String getCallParam(JSONArray sql_par){
		String call_par = "";
		try{
			for (int ii = 0; ii < sql_par.length(); ii++) {
				JSONObject par_obj = sql_par.getJSONObject(ii);
				String parName = par_obj.getString("name");
				String parValue = par_obj.getString("value");				
				call_par += "$" + parValue;
			}
			if(call_par.length() > 0)
				call_par = call_par.substring(1);
			return call_par;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return call_par;
	}

	/**
	 * Shows the quote doubling used for SQL values, printing "Welcome ''thanks'' How are you?".
	 */
	public static void main(String[] args){
		String str = "Welcome 'thanks' How are you?";
		str = str.replaceAll("'", "''");
		System.out.println("str=" + str);
	}
}
