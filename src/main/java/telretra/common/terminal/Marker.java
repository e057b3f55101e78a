package telretra.common.terminal;

/** One renderable span of the script diagnostics belonging to a file. */
public record Marker(int line, int column, int length, String code, boolean error, String message) {
}
