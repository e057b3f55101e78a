package telretra.compat.registry;

/** How a stat's number is shown. */
public enum StatFormat {

	/** A plain number. */
	PLAIN,

	/** A number of ticks, shown as the time they are. */
	TIME

}
