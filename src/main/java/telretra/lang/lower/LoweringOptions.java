package telretra.lang.lower;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 *
 * Code-shaping settings for lowering.
 *
 * <p>A <b>syscall</b> is the call of an external function the module does not
 * define. Each such callee has an <i>execution cost</i> taken from
 * {@link #syscallCosts}; a name with no entry, or with a cost below
 * {@value #DEFAULT_SYSCALL_COST}, costs {@value #DEFAULT_SYSCALL_COST}.</p>
 *
 * <p>{@link #definedExternals} names the externals defined outside the module; a
 * variadic one among them still gets a trampoline when its address is taken.</p>
 *
 * @see Lowering
 */
public record LoweringOptions(Map<String, Integer> syscallCosts, List<String> sourcePaths,
		Set<String> definedExternals) {

	/** The cost of a syscall with no entry in {@link #syscallCosts}. */
	public static final int DEFAULT_SYSCALL_COST = 1;

	public LoweringOptions {
		// The sorted copy detaches the map from the caller and rejects null names.
		syscallCosts = Collections.unmodifiableMap(new TreeMap<>(syscallCosts));
		sourcePaths = List.copyOf(sourcePaths);
		// The defined externals get the same treatment: a sorted private copy that rejects null
		// names.
		definedExternals = Collections.unmodifiableSortedSet(new TreeSet<>(definedExternals));
	}

	/**
	 * A convenience constructor with no pre-defined externals.
	 * 
	 * @param syscallCosts The syscall costs (may be empty).
	 * @param sourcePaths  The source paths, in source order.
	 */
	public LoweringOptions(Map<String, Integer> syscallCosts, List<String> sourcePaths) {
		this(syscallCosts, sourcePaths, Set.of());
	}

	/** No syscall costs, so every one of them defaults. */
	public static LoweringOptions defaults() {
		return new LoweringOptions(Map.of(), List.of());
	}

	/** A copy carrying these source paths. */
	public LoweringOptions withSourcePaths(List<String> paths) {
		return new LoweringOptions(syscallCosts, paths, definedExternals);
	}

	/** A copy carrying these syscall costs. */
	public LoweringOptions withSyscallCosts(Map<String, Integer> costs) {
		return new LoweringOptions(costs, sourcePaths, definedExternals);
	}

	/** The execution cost of an external, {@link #DEFAULT_SYSCALL_COST} when unknown. */
	public int costOf(String name) {
		Integer cost = syscallCosts.get(name);
		// A missing entry, a null value, zero or a negative cost all become 1. For example, a cost
		// of 0 gives 1 and a cost of 5 stays 5.
		return cost != null && cost >= DEFAULT_SYSCALL_COST ? cost : DEFAULT_SYSCALL_COST;
	}

	/** Whether any syscall costs were supplied. */
	public boolean knowsExternals() {
		return !syscallCosts.isEmpty();
	}

	/** Whether a name has an entry in the syscall costs. */
	public boolean isExternal(String name) {
		// Checks presence only: a name mapped to 0 still counts as external, even though costOf
		// reports 1 for it.
		return syscallCosts.containsKey(name);
	}

	public boolean isDefinedExternally(String name) {
		return definedExternals.contains(name);
	}
}
