package telretra.common.debug;

/** The in-game debugger's operations. */
public enum DebugOp {
	/**
	 * Reordering these constants changes their ordinals.
	 */
	BREAKPOINT_TOGGLE,
	STEP_INTO,
	STEP_OVER,
	STEP_OUT,
	SLOW_TOGGLE,
	CONTINUE,
	REWIND,
	FORWARD,
	SNAPSHOT
}
