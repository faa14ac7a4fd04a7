package oracle.goldengate.handler.filewriter;

/**
 * Stand-in for the host program's finalize actions, each matched by its configuration word.
 */
public enum FWFinalizeAction {
	ACTION_NONE("none"),
	ACTION_DELETE("delete"),
	ACTION_MOVE("move"),
	ACTION_RENAME("rename"),
	ACTION_MOVE_RENAME("move-rename");

	private final String word;

	FWFinalizeAction(String word) {
		this.word = word;
	}

	/** True when the configured text names this action, ignoring case. */
	public boolean compareAction(String action) {
		return word.equalsIgnoreCase(action);
	}
}
