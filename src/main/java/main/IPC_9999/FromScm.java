package main.IPC_9999;

import java.io.File;
import java.net.URI;

import org.apache.commons.io.FileUtils;

public class FromScm {

	/**
	 * Downloads the file that url names into the working directory, under the
	 * last segment of its path.
	 */
	public static void getCodeFromScm(String url) throws Exception {
		URI uri = new URI(url);
		String[] segments = uri.getPath().split("/");
		FileUtils.copyURLToFile(uri.toURL(), new File(System.getProperty("user.dir"), segments[segments.length - 1]));
	}
}
