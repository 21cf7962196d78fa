/*
 * Runs parameterised SQL on the metadata database, each call opening and closing its own
 * connection, and writes comma-separated status lines to the given slf4j loggers. getQueryResult
 * and execUpdateSQL both build their statement through prepare, which binds each parameter at its
 * own index. Any failure is logged to fileLogger with the fields 0,1003,1 and rethrown wrapped in
 * IllegalStateException, so callers see one unchecked type. updateTaskDetails touches no database
 * and only writes a line.
 */
package com.edm.internal;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.edm.util.MetaDBUtil;

import org.slf4j.Logger;

/**
 * Runs SQL on the metadata database, each call on its own connection.
 */

public class JsonToMapConveter {

	/**
	 * Runs the query with params bound by index; one map a row, keyed by column label.
	 */
	public static List<Map<String, Object>> getQueryResult(Logger jdbcLogger, Logger fileLogger, int task_id, int attempt_no,
			int step_no, String step_detail, String sql, LinkedHashMap<Integer, Object> params, int service_id)
			throws JsonProcessingException {
		// Filled in result-set order; an empty result returns an empty list, never null.
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Start marker with status field 0; the matching line at the end carries 1 and is written
		// only when the query succeeds.
		jdbcLogger.info(task_id + "," + attempt_no + "," + step_no + "," + step_detail + ",,0,0,0");
		// The resources close in reverse order (result set, statement, connection), also when a
		// step throws.
		try (Connection conn = MetaDBUtil.getMetaDBConnection(task_id, attempt_no, step_no);
				PreparedStatement pst = prepare(conn, sql, params);
				ResultSet rs = pst.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				// LinkedHashMap keeps the select-list order; two columns with the same label leave
				// only the later value under that key.
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// JDBC columns are 1-based; getColumnLabel returns an AS alias where one is given.
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
		} catch (Exception e) {
			// The exception message goes into the fifth field, so a comma inside it shifts the
			// fields that follow.
			fileLogger.error(task_id + "," + attempt_no + "," + step_no + "," + step_detail + "," + e.getMessage() + ",0,1003,1");
			throw new IllegalStateException(e);
		}
		jdbcLogger.info(task_id + "," + attempt_no + "," + step_no + "," + step_detail + ",,1,0,0");
		return rows;
	}

	/**
	 * Runs the update with params bound by index.
	 */
	public static void execUpdateSQL(Logger jdbcLogger, Logger fileLogger, int task_id, int attempt_no, int step_no,
			String step_detail, String sql, LinkedHashMap<Integer, Object> params, int service_id)
			throws JsonProcessingException {
		try (Connection conn = MetaDBUtil.getMetaDBConnection(task_id, attempt_no, step_no);
				PreparedStatement pst = prepare(conn, sql, params)) {
			// The update count is discarded; success is only the absence of an exception.
			pst.executeUpdate();
		} catch (Exception e) {
			fileLogger.error(task_id + "," + attempt_no + "," + step_no + "," + step_detail + "," + e.getMessage() + ",0,1003,1");
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Records the task's final status, type and message in the service log.
	 */
	public static void updateTaskDetails(Logger logger, String status, int task_id, String type, String message, int service_id) {
		// One line of task id, service id, type, status and message.
		logger.info(task_id + "," + service_id + "," + type + "," + status + "," + message);
	}

	private static PreparedStatement prepare(Connection conn, String sql, LinkedHashMap<Integer, Object> params) throws Exception {
		PreparedStatement pst = conn.prepareStatement(sql);
		// A null map binds nothing, for SQL without placeholders. Keys are 1-based indexes, so {1:
		// logPath, 2: process_id} fills the first two ?; because each entry names its index,
		// insertion order does not matter.
		if (params != null) {
			for (Map.Entry<Integer, Object> param : params.entrySet()) {
				pst.setObject(param.getKey(), param.getValue());
			}
		}
		return pst;
	}
}
