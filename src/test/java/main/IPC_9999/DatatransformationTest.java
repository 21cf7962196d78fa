/*
 * End-to-end tests that start the service in its own process through Tasks.run. They then check
 * the task and process columns in the metadata database, the service log, the program's own log
 * and the copy uploaded to a local S3 server. Every task registers process and task id together.
 * The shell scripts are written into a temporary directory shared by the class.
 */
package main.IPC_9999;

import static main.IPC_9999.Tasks.process;
import static main.IPC_9999.Tasks.register;
import static main.IPC_9999.Tasks.run;
import static main.IPC_9999.Tasks.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatatransformationTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void awsPlatform() throws Exception {
		// REPLACE lets reruns overwrite the row. The stored JSON points uploads at bucket
		// edm-bucket under scripts, the path read back at the URL checked below.
		Tasks.sql("REPLACE INTO bdi_tbl_41 (bdi_attrib_800, bdi_attrib_804, bdi_attrib_805, bdi_attrib_807, bdi_attrib_809, bdi_attrib_810, bdi_attrib_815) VALUES (9999, 0, 0, 0, 0, 0,"
				+ " '{\"db_type\":\"AWS\",\"access_key\":\"S3RVER\",\"secret_key\":\"S3RVER\",\"region\":\"us-east-1\",\"bucket\":\"edm-bucket\",\"directory\":\"scripts\"}')");
	}

	/**
	 * Returns the absolute path of the written script, which goes into jar_nm.
	 */
	static String script(String name, String body) throws Exception {
		return Files.writeString(dir.resolve(name), body).toString();
	}

	@Test
	void shellTaskPassesWithItsOutputInTheLog() throws Exception {
		String path = script("t201.sh", "echo \"args: $@\"\n");
		register(201, "shell", 0, "p1;p2", "{\"jar_nm\":\"" + path + "\",\"input\":\"in.csv\",\"output\":\"out.csv\"}");
		// Removes the previous run's service log so the check below sees only this run's line.
		Files.deleteIfExists(Path.of("log/9999_201_1.log"));
		// Tasks.run puts the exit code on the first line, so "0\n" means the service exited with
		// 0.
		assertTrue(run("201", "1", "INFO").startsWith("0\n"));
		// A passing task has 100 in column 569 and no message in 572; the failing cases below
		// expect 25 and a message.
		assertEquals(100, task(201, 569));
		assertNull(task(201, 572));
		assertTrue(Files.readString(Path.of("log/9999_201_1.log")).contains("201,9999,USECASE,pass,Source code executed successfully."));
		String logPath = (String) process(201, 1036);
		assertEquals(Path.of("log/201_t201.log").toAbsolutePath().toString(), logPath);
		// Input and output come first, then the params split at ";": "in.csv out.csv p1 p2".
		assertEquals("args: in.csv out.csv p1 p2\n", Files.readString(Path.of(logPath)));
		try (InputStream uploaded = new URL("http://localhost:4569/edm-bucket/scripts/t201.sh").openStream()) {
			assertEquals("echo \"args: $@\"\n", new String(uploaded.readAllBytes()));
		}
	}

	@Test
	void failingScriptFailsTheTaskAndTheProcess() throws Exception {
		String path = script("t202.sh", "echo broken\nexit 1\n");
		// Null params writes SQL NULL into the process row.
		register(202, "shell", 0, null, "{\"jar_nm\":\"" + path + "\"}");
		run("202", "1", "INFO");
		assertEquals(25, task(202, 569));
		assertEquals("Source Code Execution Failed", task(202, 572));
		// Column 974 of the process row is expected to hold 31 after the failure.
		assertEquals(31, process(202, 974));
		assertEquals(Path.of("log/202_t202.log").toAbsolutePath().toString(), process(202, 1036));
	}

	@Test
	void argsThatDoNotParseEndTheTask() throws Exception {
		// Truncated JSON, so the args cannot be parsed.
		register(203, "shell", 0, null, "{\"jar_nm\":");
		run("203", "1", "INFO");
		assertEquals(25, task(203, 569));
		assertEquals("Error Parsing Input Parameters", task(203, 572));
	}

	@Test
	void missingSourceEndsTheTask() throws Exception {
		register(204, "shell", 0, null, "{\"jar_nm\":\"" + dir.resolve("absent.sh") + "\"}");
		run("204", "1", "INFO");
		assertEquals(25, task(204, 569));
		assertEquals("Error Running Source Code", task(204, 572));
	}

	@Test
	void wrongNumberOfArgumentsFails() throws Exception {
		// Only two arguments are passed, one short of the three the other tests use.
		String output = run("205", "1");
		assertTrue(output.startsWith("1\n"));
		assertTrue(output.contains("Check number of arguments passed to this service."));
	}
}
