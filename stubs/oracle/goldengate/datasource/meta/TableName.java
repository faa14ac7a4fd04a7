package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host program's table name: a fully qualified name such as QASOURCE.TCUSTMER,
 * the schema part before the last dot and the table part after it.
 */
public class TableName {

	private final String fullyQualifiedName;

	public TableName(String fullyQualifiedName) {
		this.fullyQualifiedName = fullyQualifiedName;
	}

	public String getFullyQualifiedName() {
		return fullyQualifiedName;
	}

	public String getSchemaName() {
		int dot = fullyQualifiedName.lastIndexOf('.');
		return dot < 0 ? "" : fullyQualifiedName.substring(0, dot);
	}

	public String getTableName() {
		return fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
	}
}
