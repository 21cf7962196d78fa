package main.edm.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import main.exceptions.ParameterNotFoundException;

/**
 * MetaDBUtil opens connections to the metadata database (UMDH) with the
 * settings of platform.properties.
 */

public class MetaDBUtil {
	private static Properties prop;

	/**
	 * Returns the value of key in platform.properties, read once; a missing key throws
	 * ParameterNotFoundException.
	 */
	public static synchronized String getProperty(String key) throws Exception {
		if (prop == null) {
			Properties loaded = new Properties();
			try (InputStream in = MetaDBUtil.class.getClassLoader().getResourceAsStream("platform.properties")) {
				loaded.load(in);
			}
			prop = loaded;
		}
		if (!prop.containsKey(key)) {
			throw new ParameterNotFoundException(key);
		}
		return prop.getProperty(key).trim();
	}

	public static Connection getMetaDBConnection(int task_id, int attempt_no, int step_no) throws Exception {
		return DriverManager.getConnection(getProperty("umdh.url"), getProperty("umdh.user"), getProperty("umdh.password"));
	}
}
