/*
 * Tests PlatformDBUtil.getParam, dbConnection and closeConnection on platform row 500, which each
 * test rewrites. getParam takes one of the four JSON columns 814 to 817 according to the tech,
 * integration, service, access and realtime numbers and the service id. It lays the chosen JSON
 * out as an array whose order depends on db_type. Connection tests also check that failures give
 * null without leaving metadata connections open or handlers doubled.
 */
package main.edm.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PlatformDBUtilTest {

	/**
	 * REPLACE overwrites row 500; the JSON strings go into the four quoted columns in order.
	 */
	static void platform(int tech, int integration, int service, int access, int realtime, String... connParams) throws Exception {
		try (Connection conn = MetaDBUtil.getMetaDBConnection(0, 0, 0); Statement st = conn.createStatement()) {
			st.execute("REPLACE INTO bdi_tbl_41 VALUES (500, " + tech + ", " + integration + ", " + service + ", " + access + ", " + realtime
					+ ", '" + String.join("', '", connParams) + "')");
		}
	}

	/** Which of the columns 814 to 817 getParam takes; each holds its own number as host. */
	static String chosen(int tech, int integration, int service, int access, int realtime, int service_id) throws Exception {
		// Giving each column its own number as host lets element 1 of the result show which column
		// was read.
		String[] columns = new String[4];
		for (int i = 0; i < 4; i++) {
			columns[i] = "{\"db_type\":\"mysql\",\"host\":\"" + (814 + i) + "\",\"port\":3306}";
		}
		platform(tech, integration, service, access, realtime, columns);
		return PlatformDBUtil.getParam(1, 1, 0, 500, service_id)[1];
	}

	static String[] layout(String connParams) throws Exception {
		// With every type 0, getParam reads the second column, which is where connParams is put.
		platform(0, 0, 0, 0, 0, "", connParams, "", "");
		return PlatformDBUtil.getParam(1, 1, 0, 500, 9999);
	}

	@Test
	void batchParametersFollowIntegrationTypeAndService() throws Exception {
		// Integration 1: service 1 gives 815, while 2, and 3 with service 5110, give 814.
		assertEquals("815", chosen(0, 1, 1, 0, 0, 0));
		assertEquals("814", chosen(0, 1, 2, 0, 0, 0));
		assertEquals("814", chosen(0, 1, 3, 0, 0, 5110));
		assertEquals("815", chosen(0, 1, 4, 0, 0, 5100));
		// Integration 1, service 3 with service id 9999 is expected to throw a
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> chosen(0, 1, 3, 0, 0, 9999));
		assertEquals("815", chosen(0, 1, 0, 0, 0, 0));
		// Integration 2 picks by access type and service id; integration 3 by service id alone:
		// 5110 gives 814, 5100 gives 815, 5260 gives 817.
		assertEquals("817", chosen(0, 2, 0, 1, 0, 0));
		assertEquals("816", chosen(0, 2, 0, 4, 0, 5110));
		assertEquals("817", chosen(0, 2, 0, 2, 0, 0));
		assertEquals("814", chosen(0, 3, 0, 0, 0, 5110));
		assertEquals("815", chosen(0, 3, 0, 0, 0, 5100));
		assertEquals("817", chosen(0, 3, 0, 0, 0, 5260));
		// An unlisted integration type falls back to 815.
		assertEquals("815", chosen(0, 9, 0, 0, 0, 0));
	}

	@Test
	void realtimeOrDataTechTypeOf10TakesServiceParameters() throws Exception {
		// Realtime 1 or tech type 10 overrides access type 1 and gives 815; tech type 9 does not.
		assertEquals("815", chosen(0, 2, 0, 1, 1, 0));
		assertEquals("815", chosen(10, 2, 0, 1, 0, 0));
		assertEquals("817", chosen(9, 2, 0, 1, 0, 0));
	}

	@Test
	void parametersAreLaidOutByDbType() throws Exception {
		// A numeric port comes back as text, e.g. 22 as "22".
		assertArrayEquals(new String[] { "SFTP", "h", "22", "u", "p", "/d" },
				layout("{\"db_type\":\"SFTP\",\"host\":\"h\",\"port\":22,\"login\":\"u\",\"pwd\":\"p\",\"directory\":\"/d\"}"));
		assertArrayEquals(new String[] { "AWS", "ak", "sk", "r", "b", "d" },
				layout("{\"db_type\":\"AWS\",\"access_key\":\"ak\",\"secret_key\":\"sk\",\"region\":\"r\",\"bucket\":\"b\",\"directory\":\"d\"}"));
		// oracle keeps sid as a seventh element, while MySQL drops it.
		assertArrayEquals(new String[] { "oracle", "h", "1521", "u", "p", "db", "ORCL" },
				layout("{\"db_type\":\"oracle\",\"host\":\"h\",\"port\":\"1521\",\"login\":\"u\",\"pwd\":\"p\",\"dbname\":\"db\",\"sid\":\"ORCL\"}"));
		assertArrayEquals(new String[] { "MySQL", "h", "3306", "u", "p", "db" },
				layout("{\"db_type\":\"MySQL\",\"host\":\"h\",\"port\":3306,\"login\":\"u\",\"pwd\":\"p\",\"dbname\":\"db\",\"sid\":\"x\"}"));
	}

	@Test
	void dbConnectionOpensMysqlPlatformsAndCloseConnectionClosesThem() throws Exception {
		// Points the platform at the metadata database so a real connection opens.
		layout("{\"db_type\":\"mysql\",\"host\":\"localhost\",\"port\":\"3306\",\"login\":\"umdh\",\"pwd\":\"umdh\",\"dbname\":\"umdh\"}");
		Connection conn = PlatformDBUtil.dbConnection(1, 1, 0, 500, 9999);
		assertFalse(conn.isClosed());
		PlatformDBUtil.closeConnection(1, 1, 0, 500, conn);
		assertTrue(conn.isClosed());
		assertTrue(Files.readString(Path.of("log/Datatransformation.log")).contains("Datatransformation - 1,1,0,creating the Connection object for platform id : 500"));

		layout("{\"db_type\":\"nosuchdb\",\"host\":\"localhost\",\"port\":\"1\"}");
		// An unknown db_type returns null rather than throwing.
		assertNull(PlatformDBUtil.dbConnection(1, 1, 0, 500, 9999));
	}

	static long openConnections(Statement st) throws Exception {
		// Threads_connected counts open connections on the server, including this test's own.
		ResultSet rs = st.executeQuery("SHOW GLOBAL STATUS LIKE 'Threads_connected'");
		rs.next();
		return rs.getLong(2);
	}

	@Test
	void unparsableParametersGiveNoConnectionAndLeaveNoMetadataConnectionOpen() throws Exception {
		try (Connection conn = MetaDBUtil.getMetaDBConnection(0, 0, 0); Statement st = conn.createStatement()) {
			long open = openConnections(st);
			// Truncated JSON makes layout return null.
			assertNull(layout("{\"db_type\":"));
			assertNull(PlatformDBUtil.dbConnection(1, 1, 0, 500, 9999));
			// the server counts a closed connection out a moment after the client closes it
			for (int wait = 0; wait < 50 && openConnections(st) > open; wait++) {
				Thread.sleep(20);
			}
			assertEquals(open, openConnections(st));
		}
		// Exactly one handler on PlatformDBUtil's java.util.logging logger, even after the
		// repeated calls above.
		assertEquals(1, Logger.getLogger(PlatformDBUtil.class.getName()).getHandlers().length);
	}
}
