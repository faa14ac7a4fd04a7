package oracle.goldengate.datasource.mapping;

/**
 * Stand-in for the host program's operation counts, handed through an EventState; nothing reads it.
 */
public class OperationCountInfo {
}
