package telretra.content.objective;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Measured data of a completed mission run: the feed for resource, construct and safety
 * objectives.
 *
 * @param cycles accumulated CPU cycles
 * @param memoryPeakBytes peak memory usage in bytes
 * @param ticks simulation ticks until the run ended
 * @param undefinedBehaviourCount undefined behaviour faults
 * @param sourceLines source lines of the solution
 * @param usedFeatures feature ids used in the code
 * @param safetyViolations recorded safety violations; a non-empty list blocks success
 * @param consoles captured console output per bot index
 * @param cases results of function-test cases; the {@link ObjectiveEngine} cannot run these itself,
 *     they arrive later ({@link #withCases})
 */
public record RunStatistics(
    long cycles,
    long memoryPeakBytes,
    long ticks,
    int undefinedBehaviourCount,
    int sourceLines,
    Set<String> usedFeatures,
    List<SafetyViolation> safetyViolations,
    List<String> consoles,
    List<CaseResult> cases) {

  public RunStatistics {
    // The TreeSet copy sorts feature ids in natural string order and rejects null ids.
    usedFeatures = Collections.unmodifiableSet(new TreeSet<>(usedFeatures));
    // List.copyOf detaches these lists from the caller and throws on null elements.
    safetyViolations = List.copyOf(safetyViolations);
    consoles = List.copyOf(consoles);
    cases = List.copyOf(cases);
  }

  /** A run without any function-test cases. */
  public RunStatistics(
      long cycles,
      long memoryPeakBytes,
      long ticks,
      int undefinedBehaviourCount,
      int sourceLines,
      Set<String> usedFeatures,
      List<SafetyViolation> safetyViolations,
      List<String> consoles) {
    // With no cases, every FunctionTests objective evaluates as PENDING.
    this(
        cycles,
        memoryPeakBytes,
        ticks,
        undefinedBehaviourCount,
        sourceLines,
        usedFeatures,
        safetyViolations,
        consoles,
        List.of());
  }

  /** Returns a copy carrying the given function-test results. */
  public RunStatistics withCases(List<CaseResult> cases) {
    return new RunStatistics(
        cycles,
        memoryPeakBytes,
        ticks,
        undefinedBehaviourCount,
        sourceLines,
        usedFeatures,
        safetyViolations,
        consoles,
        cases);
  }

  /** Statistics with only cycles, ticks and safety violations; everything else zero or empty. */
  public static RunStatistics scheduled(
      long cycles, long ticks, List<SafetyViolation> safetyViolations) {
    // Memory 0 reads as "not measured", and with no features every RequiredConstructs objective
    // fails.
    return new RunStatistics(cycles, 0, ticks, 0, 0, Set.of(), safetyViolations, List.of());
  }

  /** A bot's captured console output; a bot without captured output has an empty one. */
  public String console(int bot) {
    // An index past the end yields "", but a negative index is not guarded and throws.
    return bot < consoles.size() ? consoles.get(bot) : "";
  }

  public static final String AREA_REGION = "area";

  /** One recorded safety violation. */
  public record SafetyViolation(long tick, long entityId, String region) {}

  /** The result of one function-test case. */
  public record CaseResult(
      int objective, String call, boolean hidden, boolean passed, String detail) {}
}
