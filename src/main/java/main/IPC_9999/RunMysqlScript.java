/*
 * Runs a SQL script file over JDBC against a MySQL-protocol database with MyBatis ScriptRunner. It
 * returns "pass" or "fail" and writes no exception to the caller. Script output and errors go to a
 * log file, or to standard error if that file cannot be opened.
 */
package main.IPC_9999;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.ibatis.jdbc.ScriptRunner;

public class RunMysqlScript {

	/**
	 * Runs the SQL script against the MySQL/MariaDB database, logging into
	 * log/logFileName; "pass", or "fail" on any error.
	 */
	public static String runMySqlQuery(String port, String host, String dbname, String login, String pwd, String scriptPath,
			String logFileName) {
		// Resolved against the working directory; mkdirs creates the log folder when it is
		// missing.
		File logFile = new File(System.getProperty("user.dir") + "/log/" + logFileName);
		logFile.getParentFile().mkdirs();
		// The outer catch covers the case where the log file cannot be opened; the stack trace
		// then goes to standard error.
		try (PrintWriter log = new PrintWriter(logFile)) {
			try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + dbname, login, pwd);
					Reader script = new FileReader(scriptPath)) {
				ScriptRunner runner = new ScriptRunner(conn);
				runner.setLogWriter(log);
				runner.setErrorLogWriter(log);
				// Makes runScript throw at the first failing statement, which the catch below
				// turns into "fail" with the trace in the same log.
				runner.setStopOnError(true);
				runner.runScript(script);
				return "pass";
			} catch (Exception e) {
				e.printStackTrace(log);
				return "fail";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}
	}
}
