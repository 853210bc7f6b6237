/*
 * Rebuilds a local MariaDB test database from schema.sql plus fixture rows, serves src/main/webapp
 * from an embedded Jetty with JNDI environment support, and logs in once to obtain a UUID. Most
 * tests go through HTTP, as JSON POSTs or GET postData requests to /RestService, while the rest
 * call a shared AjaxJson directly. The cookie manager keeps one server session across requests,
 * and the static uuid is sent with every request.
 */
package AjaxUtil;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RestService and AjaxJson as deployed: src/main/webapp in an embedded Jetty, MariaDB test in Oracle mode. */
public class RestServiceTest {
	/**
	 * Placeholders use the ?s/?l/?d/?t/?ol notation, and SP_VAL carries the four inputs of SP
	 * separated by '$', with the date written day first. test_sp sets its OUT to p_n * 2, so 21
	 * comes back as 42.
	 */
	static final String LOGIN = "{call sp_login(?s,?s)}", SP = "{call test_sp(?s,?l,?d,?t,?ol)}", SP_VAL = "ab$21$1.5$02/03/2026 10:11:12";
	/**
	 * The query ends with an always-true WHERE, so an appended AND clause, like the " AND name =
	 * 'x'" text the grid produces in pagesGrid, still forms valid SQL.
	 */
	static final String ITEMS = "select id, name from test_item where 1=1";
	static Server server;
	static WebAppContext app;
	static CookieManager cookies = new CookieManager();
	/**
	 * Sharing one cookie handler keeps the same HTTP session for all requests, which
	 * setVariableStoresOptionsInSession reads back.
	 */
	static HttpClient http = HttpClient.newBuilder().cookieHandler(cookies).build();
	static String url, uuid;
	/**
	 * This instance is called directly on the test thread, not through HTTP. start sets its
	 * db_name.
	 */
	static AjaxJson ajax = new AjaxJson();

	@BeforeClass
	public static void start() throws Exception {
		// Needs a MariaDB server on localhost with a test database. Splitting on ";\n" means each
		// statement in schema.sql must end with a semicolon at the end of its line, and blank
		// pieces are skipped.
		try (Connection cnn = DriverManager.getConnection("jdbc:mariadb://localhost:3306/test", "root", "");
				Statement st = cnn.createStatement()) {
			for (String sql : Files.readString(Paths.get("src/main/resources/schema.sql")).split(";\n"))
				if (!sql.isBlank())
					st.execute(sql);
			// Deleting test_user and recreating the tables first keeps reruns from duplicating
			// data. Five items are priced 1.5 to 5, and o'range carries a quote to exercise
			// escaping.
			for (String sql : new String[] { "delete from app_user where user_name = 'test_user'",
					"insert into app_user(user_name, password, hospital_id, db_name, db_schema) values('test_user', 'pw', 7, 'jdbc/HPORTALDS', 'test')",
					"create or replace table test_item (id int primary key, name varchar(50), price double)",
					"insert into test_item values (1, 'apple', 1.5), (2, 'banana', 2), (3, 'cherry', 3), (4, 'date', 4), (5, 'o''range', 5)",
					"create or replace table test_log (id int auto_increment primary key, msg varchar(50))",
					"create or replace procedure test_sp(p_name varchar(50), p_n bigint, p_d double, p_t date, out p_out int) begin set p_out = p_n * 2; select p_name name, p_n n, p_d d, p_t t; end",
					"create or replace procedure test_grid(p_min double, p_page bigint, p_rows bigint, p_filter varchar(200), out p_total int) begin select count(*) into p_total from test_item where price >= p_min; select p_page pg, p_rows r, p_filter f; end",
					"create or replace procedure test_list(p_min double) select name from test_item where price >= p_min order by id",
					"delete from ctl_sql where sql_id like 'TEST_%'",
					"insert into ctl_sql values ('TEST_ITEM', 'select id, name from test_item where name = ''$0'' or price = $1', 1), ('TEST_LOG', 'insert into test_log(msg) values(''$0'')', 1)" })
				st.execute(sql);
		}
		// Port 0 lets the system pick a free port, bound to loopback only.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		app = new WebAppContext("src/main/webapp", "/");
		// Parent-first loading lets the test and the webapp share the classes on the test
		// classpath. refusesCallsWithoutValidLogin relies on this when it calls
		// AjaxJson.removeUUID directly and expects the server to reject the UUID.
		app.setParentLoaderPriority(true);
		// EnvConfiguration and PlusConfiguration bind the webapp's resource entries, so the
		// java:comp/env/jdbc/HPORTALDS lookup in ConnectionFactory resolves.
		app.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(), new MetaInfConfiguration(),
				new EnvConfiguration(), new PlusConfiguration(), new JettyWebXmlConfiguration() });
		server.setHandler(app);
		server.start();
		// The URI is read after start so that it contains the port actually chosen.
		url = server.getURI().resolve("/RestService").toString();
		// Jetty's java:comp namespace is tied to the webapp class loader. Direct AjaxJson calls
		// from this thread need that loader to find the data source.
		Thread.currentThread().setContextClassLoader(app.getClassLoader());
		ajax.db_name = "jdbc/HPORTALDS";
		uuid = login("pw").getString("UUID");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String post(String func, String params, String options) throws Exception {
		// The body is built by concatenation, so params and options must already be JSON array
		// text, and func and uuid are inserted without escaping.
		String body = "{\"func\":\"" + func + "\",\"uuid\":\"" + uuid + "\",\"params\":" + params + ",\"options\":" + options + "}";
		return http.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static JSONObject grid(String sql, String... query) throws Exception {
		return new JSONObject(get(sql, query));
	}

	static String get(String sql, String... query) throws Exception {
		// func is always ajaxExecuteQueryPaging. The query varargs are name/value pairs, so there
		// must be an even number of them, and each value is URL-encoded.
		String q = "postData=" + URLEncoder.encode("{\"func\":\"ajaxExecuteQueryPaging\",\"uuid\":\"" + uuid + "\",\"params\":[\"" + sql + "\"],\"options\":[{\"name\":\"3.5\",\"value\":\"3\"}]}", StandardCharsets.UTF_8);
		for (int i = 0; i < query.length; i += 2)
			q += "&" + query[i] + "=" + URLEncoder.encode(query[i + 1], StandardCharsets.UTF_8);
		return http.send(HttpRequest.newBuilder(URI.create(url + "?" + q)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static void assertJson(String expected, String actual) {
		// Wrapping both sides in [] lets one similar() call compare either objects or arrays. Key
		// order is ignored, but row order is not.
		assertTrue(actual, new JSONArray("[" + expected + "]").similar(new JSONArray("[" + actual + "]")));
	}

	static JSONObject login(String password) throws Exception {
		String rt = post("doLogin", "[\"" + LOGIN + "\",\"test_user\",\"" + password + "\"]", "[]");
		// The login reply embeds the user object in single quotes. The substring runs from the
		// brace after the first "'{" up to and including the brace before the first "}'".
		return new JSONObject(rt.substring(rt.indexOf("'{") + 1, rt.indexOf("}'") + 1));
	}

	@Test
	public void loginAnswersUuidForKnownUserOnly() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The server runs in this process, so capturing System.out also captures its logging. The
		// assertion checks that the quoted password never appears there.
		System.setOut(new PrintStream(log, true));
		JSONObject user;
		try {
			user = login("pw");
		} finally {
			// stdout is restored in finally so that later tests print normally even if login
			// throws.
			System.setOut(out);
		}
		assertFalse(log.toString(), log.toString().contains("\"pw\""));
		assertEquals("1", user.getString("STATUS"));
		assertEquals("7", user.getString("hospital_id"));
		// A wrong password still returns an object, but with STATUS 0.
		assertEquals("0", login("wrong").getString("STATUS"));
	}

	@Test
	public void refusesCallsWithoutValidLogin() throws Exception {
		String saved = uuid;
		try {
			// Covers four cases: an empty uuid gets the exact error text, a UUID removed after
			// login is refused, an unknown UUID is refused, and the GET route is refused too. All
			// refusals carry error_code:1.
			uuid = "";
			assertEquals("{result:'1',error_code:1,error_msg:'Lỗi chưa đăng nhập'}", post("getOneValue", "[\"\",\"select 1 from dual\"]", "[]"));
			uuid = login("pw").getString("UUID");
			AjaxJson.removeUUID(uuid);
			assertTrue(post("getOneValue", "[\"\",\"select 1 from dual\"]", "[]").contains("error_code:1"));
			uuid = "tester@demo";
			assertTrue(post("getOneValue", "[\"\",\"select 1 from dual\"]", "[]").contains("error_code:1"));
			assertTrue(get(ITEMS).contains("error_code:1"));
		} finally {
			// The shared uuid is restored so that other tests keep working whatever their order.
			uuid = saved;
		}
	}

	@Test
	public void setVariableStoresOptionsInSession() throws Exception {
		post("setVariable", "[]", "[{\"name\":\"test_var\",\"value\":\"v1\"}]");
		// Turns the session cookie's value into the id the session handler is keyed by.
		String id = app.getSessionHandler().getSessionIdManager().getId(cookies.getCookieStore().getCookies().get(0).getValue());
		assertEquals("v1", app.getSessionHandler().getSession(id).getAttribute("test_var"));
	}

	@Test
	public void callsStoredProcedures() throws Exception {
		assertEquals("42", post("ajaxCALL_SP_I", "[\"" + SP + "\",\"" + SP_VAL + "\"]", "[]"));
		assertEquals("42", post("ajaxCALL_SP_S", "[\"" + SP + "\",\"" + SP_VAL + "\"]", "[]"));
		// The result is the procedure's row as strings. The date input comes back as a date only,
		// because p_t is declared date.
		JSONObject r = new JSONObject(post("ajaxCALL_SP_R", "[\"" + SP + "\",\"" + SP_VAL + "\",\"1\"]", "[]"));
		assertEquals("[[\"ab\",\"21\",\"1.5\",\"2026-03-02\"]]", r.getJSONArray("result").toString());
		assertEquals(42L, r.getJSONArray("out_var").getLong(0));
		JSONObject o = new JSONObject(post("ajaxCALL_SP_O", "[\"" + SP + "\",\"" + SP_VAL + "\",\"1\"]", "[]"));
		assertEquals("ab", o.getJSONArray("result").getJSONObject(0).getString("name"));
		assertEquals(42L, o.getJSONArray("out_var").getLong(0));
		assertEquals("-1", post("ajaxCALL_SP_I", "[\"{call no_such_sp(?ol)}\",\"\"]", "[]"));
	}

	@Test
	public void runsSqlByCatalogueIdAndByText() throws Exception {
		// user_id is generated, so it is read first to build the expected USER_INFO row. An empty
		// db name and the explicit data source give the same result.
		String uid = post("getOneValue", "[\"\",\"select user_id from app_user where user_name = 'test_user'\"]", "[]");
		String byId = "[[\"" + uid + "\",\"test_user\",\"7\",\"test\"]]";
		assertEquals(byId, post("ajaxExecuteQuery", "[\"\",\"USER_INFO\"]", "[]"));
		assertEquals(byId, post("ajaxExecuteQuery", "[\"jdbc/HPORTALDS\",\"USER_INFO\"]", "[]"));
		String text = "[\"\",\"select '[HID]' hid, '[IP]' ip, '[SCH]' sch from dual where 2 = :two\"]";
		String opt = "[{\"name\":\":two\",\"value\":\"2\"}]";
		assertJson("[{\"hid\":\"7\",\"ip\":\"127.0.0.1\",\"sch\":\"test\"}]", post("ajaxExecuteQueryO", text, opt));
		assertJson("{\"hid\":\"7\",\"ip\":\"127.0.0.1\",\"sch\":\"test\"}", post("getFirstRowO", text, opt));
		assertEquals(post("getFirstRowO", text.replace("\"\",", "\"jdbc/HPORTALDS\","), opt), post("getFirstRowO", text, opt));
		// The quote in o'range is escaped during :name substitution, so exactly one row matches.
		assertEquals("1", post("getOneValue", "[\"\",\"select count(*) from test_item where name = ':name'\"]", "[{\"name\":\":name\",\"value\":\"o'range\"}]"));
		assertEquals("2", post("getOneValue", "[\"jdbc/HPORTALDS\",\"select count(*) from test_item where price < 3\"]", "[]"));
		assertEquals("2", post("getOneValue", "[\"\",\"select price from test_item where id = 2\"]", "[]"));
		// The generated id from the insert is used to read the row back. Deleting it with execute
		// reports 1, while a failing statement reports -1.
		String id = post("ajaxExecuteUpdateEx", "[\"\",\"insert into test_log(msg) values('rest')\",\"id\"]", "[]");
		assertEquals("rest", post("getOneValue", "[\"\",\"select msg from test_log where id = " + id + "\"]", "[]"));
		assertEquals("1", post("execute", "[\"\",\"delete from test_log where id = " + id + "\"]", "[]"));
		assertEquals("-1", post("execute", "[\"\",\"delete from no_such_table where 1 = 1\"]", "[]"));
	}

	@Test
	public void pagesGrid() throws Exception {
		// Five rows at two per page give 3 pages, and page 2 holds ids 3 and 4. "full" returns all
		// records.
		JSONObject page = grid(ITEMS, "rows", "2", "page", "2");
		assertJson("{\"total\":3,\"page\":2,\"records\":5}", new JSONObject(page, "total", "page", "records").toString());
		JSONArray rows = page.getJSONArray("rows");
		assertEquals(2, rows.length());
		assertEquals("3", rows.getJSONObject(0).getString("id"));
		assertEquals("4", rows.getJSONObject(1).getString("id"));
		assertEquals(5, grid(ITEMS, "rows", "full").getInt("records"));
		// cn ignores case, so AN matches banana and o'range.
		assertEquals(2, grid(ITEMS, "rows", "full", "filters", "{\"rules\":[{\"field\":\"name\",\"op\":\"cn\",\"data\":\"AN\"}]}").getInt("records"));
		// [FILTER] marks where the generated condition is inserted. In lookup mode, searchTerm o'r
		// becomes a prefix match, so only o'range counts.
		assertEquals(1, grid(ITEMS + " [FILTER] order by id", "rows", "full", "searchField", "name", "searchString", "o'range", "searchOper", "eq").getInt("records"));
		assertEquals(1, grid("select id, name from test_item where name like '[FILTER]%'", "rows", "full", "func", "lookup", "searchTerm", "o'r").getInt("records"));
		// For a procedure, page, rows and the filter text are passed as inputs. total comes from
		// the OUT count of prices of at least 3, which is 3 (prices 3, 4 and 5).
		JSONObject call = grid("{call test_grid(?d,?l,?l,?s,?ol)}", "rows", "2", "page", "2", "searchField", "name", "searchString", "x", "searchOper", "eq");
		assertEquals(3, call.getInt("total"));
		assertJson("{\"pg\":\"2\",\"r\":\"2\",\"f\":\" AND name = 'x'\"}", call.getJSONArray("rows").getJSONObject(0).toString());
	}

	@Test
	public void filtersGridBySearchOperator() throws Exception {
		// Each case is field, operator, value and expected count. For example, gt c counts cherry,
		// date and o'range, giving 3, and name in apple,o'range checks quote handling inside
		// lists.
		String[][] cases = { { "name", "eq", "apple", "1" }, { "name", "ne", "apple", "4" }, { "name", "lt", "b", "1" }, { "name", "gt", "c", "3" },
				{ "name", "le", "banana", "2" }, { "name", "ge", "date", "2" }, { "name", "bw", "b", "1" }, { "name", "bn", "b", "4" },
				{ "name", "ew", "e", "3" }, { "name", "en", "e", "2" }, { "name", "cn", "AN", "2" }, { "name", "nc", "an", "3" },
				{ "id", "in", "1,2", "2" }, { "id", "ni", "1,2", "3" }, { "name", "in", "apple,o'range", "2" } };
		for (String[] c : cases)
			assertEquals(c[1], Integer.parseInt(c[3]), grid(ITEMS, "rows", "full", "searchField", c[0], "searchOper", c[1], "searchString", c[2]).getInt("records"));
	}

	@Test
	public void listsRows() throws Exception {
		String sql = "select id, name, price from test_item order by id";
		// getArrayJSON yields rows as String[], and toArrayJson puts a -1 placeholder entry before
		// the id/name pairs.
		assertArrayEquals(new String[] { "1", "apple", "1.5" }, (String[]) ajax.getArrayJSON("jdbc/HPORTALDS", sql).get(0));
		ArrayList options = ajax.toArrayJson("jdbc/HPORTALDS", sql);
		assertEquals("[[-1, Chọn...], [1, apple], [2, banana]]", options.subList(0, 3).toString());
		assertEquals(2, ajax.ajaxExecuteQueryEx("jdbc/HPORTALDS", 2, sql).size());
		// The columns selected are 1 and 3, so the fifth row gives id 5 and price 5.
		assertArrayEquals(new String[] { "5", "5" }, ajax.ajaxExecuteQueryOption(sql, "1,3")[4]);
		// A failing query still leaves the single placeholder entry.
		assertEquals(1, ajax.toArrayJson("jdbc/HPORTALDS", "select no_such_column from test_item").size());
	}

	@Test
	public void getsRowsByValue() {
		assertJson("[{\"price\":\"5\",\"name\":\"o'range\",\"id\":\"5\"}]", ajax.ajaxGetRowsByValue("test_item", "name", "o'range"));
	}

	@Test
	public void callsProceduresDirectly() {
		Object[] out = new Object[1];
		assertArrayEquals(new String[] { "ab", "21", "1.5", "2026-03-02" }, (String[]) ajax.ajaxCALL_SP_A(SP, SP_VAL, out).get(0));
		// The OUT value is stored as a Long because of the ?ol suffix.
		assertEquals(42L, out[0]);
		assertEquals("[[date], [o'range]]", java.util.Arrays.deepToString(ajax.ajaxCALL_MYSQL_SP_R("{call test_list(?)}", "4", "d")));
		// "4$" splits into 4 and an empty string typed d and s, so 4 + length('') is 4 and the
		// result matches the single-parameter call.
		assertEquals("[[date], [o'range]]", java.util.Arrays.deepToString(ajax.ajaxCALL_MYSQL_SP_R("{call test_list(? + length(?))}", "4$", "d,s")));
	}

	@Test
	public void runsCtlSqlCatalogue() {
		String[] params = { "o'range", "2" };
		// $0 is replaced with its quote doubled, while $1 is inserted as it stands.
		assertEquals("select id, name from test_item where name = 'o''range' or price = 2", ajax.ajaxGetSqlById("TEST_ITEM", params));
		assertEquals("[[2, banana], [5, o'range]]", java.util.Arrays.deepToString(ajax.ajaxExecuteBySqlId("TEST_ITEM", params)));
		assertJson("[{\"name\":\"banana\",\"id\":\"2\"},{\"name\":\"o'range\",\"id\":\"5\"}]", ajax.ajaxExecuteBySqlIdO("TEST_ITEM", params));
		// The U variant returns the affected-row count of the catalogued insert.
		assertEquals("1", ajax.ajaxExecuteBySqlIdU("TEST_LOG", new String[] { "by id" }));
	}

	@Test
	public void buildsComboTag() {
		String sql = "select id, name from test_item where id <= 2 order by id";
		// Non-empty placeholder text adds a -1 option first, and the option whose value matches
		// the third argument is marked selected.
		assertEquals("<option value='-1'>Chọn</option><option value='1'>apple</option><option value='2' selected>banana</option>", ajax.ajaxGetComboTag(sql, "Chọn", "2"));
		// With cditFirstItem and empty text, no placeholder is added and the first option is
		// selected.
		assertEquals("<option value='1' selected >apple</option><option value='2'>banana</option>", ajax.ajaxGetComboTag(sql, "", "cditFirstItem"));
		// An empty result gives a single option with an empty value.
		assertEquals("<option value=''>Khong ton tai</option>", ajax.ajaxGetComboTag("select id, name from test_item where 1 = 0", "", null));
	}

	@Test
	public void parsesDateOrFallsBackToNow() {
		assertEquals("2026-03-02", AjaxJson.toDate("02/03/2026", "dd/MM/yyyy").toString());
		// Unparsable text falls back to the current time, checked here as within one minute.
		assertTrue(System.currentTimeMillis() - AjaxJson.toDate("bad", "dd/MM/yyyy").getTime() < 60000);
	}
}
