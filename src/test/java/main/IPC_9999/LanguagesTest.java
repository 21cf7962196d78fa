/*
 * Checks that each supported prog_type runs its program with input, output and params, and that
 * hive goes through the beeline on PATH. The sql type runs its script on op_conn_params' database,
 * and a source with srcMgmt 1 is fetched over HTTP before it runs. Program logs are named after
 * the task id and the script's base name. Because every script here is copied or written as
 * <id>.<ext>, both parts match and log(id) finds log/<id>_<id>.log.
 */
package main.IPC_9999;

import static main.IPC_9999.Tasks.process;
import static main.IPC_9999.Tasks.register;
import static main.IPC_9999.Tasks.run;
import static main.IPC_9999.Tasks.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguagesTest {

	@TempDir
	static Path dir;

	/**
	 * Connection parameters appended into the main JSON; the hive test swaps port 3306 for 10000.
	 */
	static final String CONN = ",\"op_conn_params\":[{\"host\":\"localhost\",\"port\":\"3306\",\"dbname\":\"dt_target\",\"login\":\"umdh\",\"pwd\":\"umdh\"}]";

	@BeforeAll
	static void awsPlatform() throws Exception {
		DatatransformationTest.awsPlatform();
	}

	/**
	 * For example id 302 reads log/302_302.log.
	 */
	static String log(int id) throws Exception {
		return Files.readString(Path.of("log", id + "_" + id + ".log"));
	}

	@Test
	void eachLanguageRunsItsProgramWithInputOutputAndParams() throws Exception {
		// a jar that runs PrintArgs from the test classes
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, PrintArgs.class.getName());
		// The jar holds no classes of its own; the Class-Path URL lets the JVM load PrintArgs from
		// the compiled test classes.
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, new File("target/test-classes/").toURI().toString());
		Files.writeString(dir.resolve("301.py"), "import sys\nprint('args: ' + ' '.join(sys.argv[1:]))\n");
		// Writes a jar containing only the manifest.
		new JarOutputStream(Files.newOutputStream(dir.resolve("300.jar")), manifest).close();
		// java, scala and hadoop share the jar; python and pyspark share the Python script.
		String[][] languages = { { "java", "300.jar" }, { "scala", "300.jar" }, { "hadoop", "300.jar" }, { "python", "301.py" }, { "pyspark", "301.py" } };
		int id = 302;
		for (String[] language : languages) {
			// substring(3) keeps the extension, e.g. "300.jar" becomes ".jar", so the first copy
			// is 302.jar and the last is 306.py.
			Files.copy(dir.resolve(language[1]), dir.resolve(id + language[1].substring(3)));
			register(id, language[0], 0, "p1;p2", "{\"jar_nm\":\"" + dir.resolve(id + language[1].substring(3)) + "\",\"input\":\"in\",\"output\":\"out\"}");
			run(id + "", "1", "INFO");
			// The language name is the failure message, so a mismatch names the language that
			// broke.
			assertEquals("args: in out p1 p2\n", log(id), language[0]);
			// id is increased after use, giving ids 302 to 306 across the loop.
			assertEquals(100, task(id++, 569), language[0]);
		}
	}

	@Test
	void hiveRunsTheScriptWithBeelineOnTheConnectionsUrl() throws Exception {
		Files.writeString(dir.resolve("310.hql"), "SELECT 1;\n");
		// Tasks.run puts stubs/bin first on PATH, so the beeline started is the one in that
		// folder, and its output makes up the log compared below.
		register(310, "hive", 0, null, "{\"jar_nm\":\"" + dir.resolve("310.hql") + "\"" + CONN.replace("3306", "10000") + "}");
		run("310", "1", "INFO");
		assertEquals("Connecting to jdbc:hive2://localhost:10000/dt_target\nSELECT 1;\n", log(310));
		assertEquals(100, task(310, 569));
	}

	@Test
	void sqlScriptRunsAgainstTheConnectionsDatabase() throws Exception {
		// Creates the target database if needed and drops the table so reruns start empty.
		Tasks.sql("CREATE DATABASE IF NOT EXISTS dt_target", "DROP TABLE IF EXISTS dt_target.t320");
		Files.writeString(dir.resolve("320.sql"), "CREATE TABLE t320 (n INT);\nINSERT INTO t320 VALUES (1), (2);\n");
		register(320, "sql", 0, null, "{\"jar_nm\":\"" + dir.resolve("320.sql") + "\"" + CONN + "}");
		run("320", "1", "INFO");
		assertEquals(100, task(320, 569));
		// The script inserts two rows.
		assertEquals(2L, Tasks.value("SELECT COUNT(*) FROM dt_target.t320"));
		assertEquals(Path.of("log/320_320.log").toAbsolutePath().toString(), process(320, 1036));

		// The first statement succeeds and the second names a missing table, so the run stops
		// there.
		Files.writeString(dir.resolve("321.sql"), "INSERT INTO t320 VALUES (3);\nINSERT INTO no_such_table VALUES (1);\n");
		register(321, "sql", 0, null, "{\"jar_nm\":\"" + dir.resolve("321.sql") + "\"" + CONN + "}");
		run("321", "1", "INFO");
		assertEquals(25, task(321, 569));
		assertEquals(31, process(321, 974));
		// The MySQL error message, written into the program log, names the missing table.
		assertTrue(log(321).contains("no_such_table"));
	}

	@Test
	void sourceFromSourceControlIsDownloadedAndRun() throws Exception {
		// Port 0 lets the system pick a free port, read back for jar_nm.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/repo/330.sh", exchange -> {
			byte[] body = "echo \"downloaded: $@\"\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			// srcMgmt 1 makes jar_nm a URL to download.
			register(330, "shell", 1, "p1", "{\"jar_nm\":\"http://localhost:" + server.getAddress().getPort() + "/repo/330.sh\"}");
			run("330", "1", "INFO");
		} finally {
			server.stop(0);
			// The download lands in the working directory under the URL's last segment, 330.sh, so
			// it is removed here.
			Files.deleteIfExists(Path.of("330.sh"));
		}
		assertEquals(100, task(330, 569));
		assertEquals("downloaded: p1\n", log(330));
	}
}
