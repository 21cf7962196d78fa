/*
 * Starts an external program and waits for it, with stdout and stderr written to a log file under
 * log. A zero exit stores that log path on the process row through execUpdateSQL. parseOutout
 * builds a Hive JDBC URL from a task's connection parameters.
 */
package main.IPC_9999;

import static com.edm.internal.JsonToMapConveter.execUpdateSQL;
import static main.IPC_9999.Constants.UPDATE_LOG_PATH;

import java.io.File;
import java.util.LinkedHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;

public class RunPrograms {

	/**
	 * Runs commandArray with its output in log/logFileName; "pass" on exit 0, which
	 * also stores the log path on the process, else "fail".
	 */
	public static String runCommands(Logger jdbcLogger, Logger fileLogger, int task_id, int attempt_no, int step_no,
			String command, String logFileName, String[] commandArray, String process_id) throws Exception {
		// An absolute path, e.g. <working dir>/log/201_t201.log.
		String logPath = System.getProperty("user.dir") + "/log/" + logFileName;
		new File(logPath).getParentFile().mkdirs();
		// Merges stderr into stdout so both streams land in the one log file, which is replaced on
		// each run.
		Process process = new ProcessBuilder(commandArray).redirectErrorStream(true).redirectOutput(new File(logPath)).start();
		// Blocks with no timeout until the program ends.
		int exitCode = process.waitFor();
		fileLogger.info(task_id + "," + attempt_no + "," + step_no + "," + String.join(" ", commandArray) + " exited with " + exitCode + ",,0,0,0");
		// This method stores no log path for a non-zero exit.
		if (exitCode != 0) {
			return "fail";
		}
		// Keys 1 and 2 bind the first and second placeholder of UPDATE_LOG_PATH.
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<>();
		params.put(1, logPath);
		params.put(2, process_id);
		execUpdateSQL(jdbcLogger, fileLogger, task_id, attempt_no, step_no, "", UPDATE_LOG_PATH, params, 9999);
		return "pass";
	}

	/**
	 * The beeline JDBC URL jdbc:hive2://host:port/dbname of main's op_conn_params.
	 */
	public static String parseOutout(JSONObject main) {
		// op_conn_params may be a JSON array, whose first element is used, or a single object. A
		// missing key appears as "null" in the URL through string concatenation.
		Object connParams = main.get("op_conn_params");
		JSONObject conn = (JSONObject) (connParams instanceof JSONArray ? ((JSONArray) connParams).get(0) : connParams);
		return "jdbc:hive2://" + conn.get("host") + ":" + conn.get("port") + "/" + conn.get("dbname");
	}
}
