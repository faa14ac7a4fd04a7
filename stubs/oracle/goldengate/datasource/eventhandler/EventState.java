package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the host program's state that one handler of a chain hands to the next.
 */
public class EventState {

	private TableName tableName;
	private OperationCountInfo operationCountInfo;
	private Properties properties = new Properties();

	public EventState() {
	}

	public EventState(TableName tableName, OperationCountInfo operationCountInfo, Properties properties) {
		this.tableName = tableName;
		this.operationCountInfo = operationCountInfo;
		this.properties = properties;
	}

	/**
	 * Takes the other state's table name, counts and a copy of its properties, so that what is
	 * written into this state leaves the other as it was.
	 */
	public void copyEventState(EventState other) {
		tableName = other.tableName;
		operationCountInfo = other.operationCountInfo;
		properties = new Properties();
		properties.putAll(other.properties);
	}

	public TableName getTableName() {
		return tableName;
	}

	public OperationCountInfo getOperationCountInfo() {
		return operationCountInfo;
	}

	public Properties getProperties() {
		return properties;
	}
}
