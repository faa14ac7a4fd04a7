package oracle.goldengate.datasource;

/**
 * Stand-in for the host program's data source API: only the status that handlers return.
 */
public interface GGDataSource {

	enum Status {
		OK,
		ABEND
	}
}
