package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;

/**
 * Stand-in for the host program's event handler base. The host creates a handler, sets its
 * configuration, then calls init, execute with the state of the handler before it, and one of
 * the callbacks once the whole chain has run.
 */
public abstract class EventHandler {

	/** The name of the next handler of the chain, set by the host from the configuration. */
	protected String childEventHandler;

	public void setChildEventHandler(String childEventHandler) {
		this.childEventHandler = childEventHandler;
	}

	public abstract GGDataSource.Status init(DsConfiguration conf);

	public abstract GGDataSource.Status execute(EventState upStreamState, EventState thisState);

	public abstract GGDataSource.Status successCallback(EventState upStreamState, EventState thisState);

	public abstract void failureCallback(EventState upStreamState, EventState thisState);

	public abstract void destroy();
}
