package main.IPC_9999;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import main.edm.util.MetaDBUtil;

/**
 * Registers tasks in the metadata database and starts the service for them as
 * users do, in a process of its own from the project's root.
 */
class Tasks {

	static void sql(String... statements) throws Exception {
		try (Connection conn = MetaDBUtil.getMetaDBConnection(0, 0, 0); Statement st = conn.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	static Object value(String query) throws Exception {
		try (Connection conn = MetaDBUtil.getMetaDBConnection(0, 0, 0); Statement st = conn.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** Registers process and task `id`: language, srcMgmt, input params and the args JSON's main. */
	static void register(int id, String lang, int srcMgmt, String params, String main) throws Exception {
		sql("REPLACE INTO bdi_tbl_45 (bdi_attrib_938, bdi_attrib_939, bdi_attrib_1016, bdi_attrib_949, bdi_attrib_1012, bdi_attrib_1010, bdi_attrib_1031)"
				+ " VALUES (" + id + ", 'process " + id + "', " + srcMgmt + ", " + (params == null ? "NULL" : "'" + params + "'") + ", 1, '" + lang + "', 0)",
				"REPLACE INTO bdi_tbl_34 (bdi_attrib_560, bdi_attrib_511, bdi_attrib_564, bdi_attrib_562) VALUES (" + id + ", 1, " + id
						+ ", '{\"prog_type\":\"" + lang + "\",\"main\":" + main + "}')");
	}

	/** Runs the service for the task; returns its exit code followed by what it printed. */
	static String run(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = Datatransformation.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"));
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return process.waitFor() + "\n" + output;
	}

	static Object task(int id, int column) throws Exception {
		return value("SELECT bdi_attrib_" + column + " FROM bdi_tbl_34 WHERE bdi_attrib_560 = " + id);
	}

	static Object process(int id, int column) throws Exception {
		return value("SELECT bdi_attrib_" + column + " FROM bdi_tbl_45 WHERE bdi_attrib_938 = " + id);
	}
}
