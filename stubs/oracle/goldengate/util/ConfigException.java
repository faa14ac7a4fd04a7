package oracle.goldengate.util;

/**
 * Stand-in for the host program's configuration error.
 */
public class ConfigException extends RuntimeException {

	public ConfigException(String message) {
		super(message);
	}
}
