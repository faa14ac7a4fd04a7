package oracle.goldengate.handler.filewriter;

import java.io.File;

/**
 * Stand-in for the host program's file helpers.
 */
public final class FWFileUtils {

	private FWFileUtils() {
	}

	/** dir, the platform's separator, name and the suffix, a null suffix adding nothing. */
	public static String buildPath(String dir, String name, String suffix) {
		return join(dir, File.separator, name, suffix);
	}

	/** As buildPath, with '/' whatever the platform. */
	public static String buildUnixPath(String dir, String name, String suffix) {
		return join(dir, "/", name, suffix);
	}

	private static String join(String dir, String separator, String name, String suffix) {
		return dir + separator + name + (suffix == null ? "" : suffix);
	}

	/** True when the directory exists or was made. */
	public static boolean createDirectory(String dir) {
		File file = new File(dir);
		return file.mkdirs() || file.isDirectory();
	}
}
