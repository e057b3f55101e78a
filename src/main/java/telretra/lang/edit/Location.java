package telretra.lang.edit;

/**
 * A location: a file and a range within it.
 *
 * @param path  the file's path
 * @param range the range within the file
 */
public record Location(String path, Range range) {
}
