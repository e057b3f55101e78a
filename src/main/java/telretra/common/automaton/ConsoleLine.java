package telretra.common.automaton;

/// One line of a machine's console output; `stderr` marks error output.
public record ConsoleLine(String text, boolean stderr) {}
