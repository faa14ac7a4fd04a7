package oracle.goldengate.datasource;

/**
 * Stand-in for the host program's configuration, handed to EventHandler.init; nothing reads it.
 */
public class DsConfiguration {
}
