package telretra.content.lite;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import telretra.content.ContentId;
import telretra.content.model.ContentReference;
import telretra.content.progression.PlayerProgress;
import telretra.content.progression.PlayerProgress.MissionRecord;

/**
 * Keeps each player's progression in its own file under a directory, in a small line format the
 * lite kit reads back itself.
 *
 * <p>A line per fact, so the files stay readable and a damaged line costs one fact, not a save.
 */
public final class FileProgressStore implements ProgressStore {

  /** The first line of every file. */
  private static final String HEADER = "telretra-lite-progress 1";

  private final Path directory;

  /**
   * A store keeping each source in its own file under the directory.
   *
   * @param directory the directory, created on the first save
   */
  public FileProgressStore(final Path directory) {
    this.directory = directory;
  }

  private Path fileOf(final String source) {
    // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
    // player one.x maps to player_one_x.progress.
    return directory.resolve(source.replaceAll("[^A-Za-z0-9_-]", "_") + ".progress");
  }

  @Override
  public PlayerProgress load(final String source) {
    Path file = fileOf(source);
    // A source that never saved has no file and loads as empty progress.
    if (!Files.isRegularFile(file)) {
      return PlayerProgress.empty();
    }
    try {
      return decode(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    } catch (IOException unreadable) {
      // An unreadable file loads as empty progress rather than failing.
      return PlayerProgress.empty();
    }
  }

  @Override
  public void save(final String source, final PlayerProgress progress) {
    Path file = fileOf(source);
    Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
    try {
      // The directory is created here, so a store over a missing directory works until its first
      // save.
      Files.createDirectories(directory);
      // Written whole to a temporary file and moved over the old one.
      Files.write(temporary, encode(progress).getBytes(StandardCharsets.UTF_8));
      // The old file is replaced only after the whole text is written, so a failed write leaves it
      // as it was.
      Files.move(
          temporary,
          file,
          java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException unwritable) {
      throw new java.io.UncheckedIOException(unwritable);
    }
  }

  /** The file's text for the progress. */
  static String encode(final PlayerProgress progress) {
    StringBuilder text = new StringBuilder(HEADER).append('\n');
    text.append("level ").append(progress.startingLevel()).append('\n');
    for (ContentReference reference : progress.unlocked()) {
      text.append("unlocked ").append(reference).append('\n');
    }
    // Each mission gets one line, for example: record <id> attempts=3 hints=1 cycles=40 ticks=12
    // stars=a,b.
    for (Map.Entry<ContentId, MissionRecord> entry : progress.missions().entrySet()) {
      MissionRecord record = entry.getValue();
      text.append("record ")
          .append(entry.getKey())
          .append(" attempts=")
          .append(record.attempts())
          .append(" hints=")
          .append(record.hintsUsed())
          .append(" cycles=")
          .append(record.bestCycles())
          .append(" ticks=")
          .append(record.bestTicks())
          .append(" stars=")
          .append(String.join(",", record.stars()))
          .append('\n');
    }
    return text.toString();
  }

  /** The progress a saved file holds, a line at a time, a damaged line losing only its fact. */
  static PlayerProgress decode(final String text) {
    // This default is kept when the file has no readable level line.
    String level = "novice";
    Set<ContentReference> unlocked = new HashSet<>();
    Map<ContentId, MissionRecord> missions = new TreeMap<>();
    // The -1 limit keeps trailing empty lines, and they fall to the default case.
    for (String line : text.split("\n", -1)) {
      String[] words = line.trim().split(" ", -1);
      try {
        switch (words[0]) {
          case "level" -> level = words[1];
          case "unlocked" -> unlocked.add(ContentReference.parse(words[1]));
          // A later record for the same mission replaces an earlier one, and repeated unlocks
          // collapse in the set.
          case "record" -> missions.put(ContentId.parse(words[1]), record(words));
          default -> { /* other lines, the header among them, are skipped */ }
        }
      } catch (IllegalArgumentException | IndexOutOfBoundsException damaged) {
        // A line worth nothing does not empty the file around it.
      }
    }
    return PlayerProgress.of(level, unlocked, missions);
  }

  private static MissionRecord record(final String[] words) {
    Map<String, String> fields = new TreeMap<>();
    for (int i = 2; i < words.length; i++) {
      // A word without = gives index -1, so the substring throws and the whole record line is
      // dropped.
      int equals = words[i].indexOf('=');
      fields.put(words[i].substring(0, equals), words[i].substring(equals + 1));
    }
    Set<String> stars = new java.util.TreeSet<>();
    // An empty stars= field, as written for no stars, decodes to an empty set.
    for (String star : fields.getOrDefault("stars", "").split(",", -1)) {
      if (!star.isEmpty()) {
        stars.add(star);
      }
    }
    // A missing number field parses null and fails, which drops the line.
    return MissionRecord.of(
        stars,
        Integer.parseInt(fields.get("attempts")),
        Integer.parseInt(fields.get("hints")),
        Long.parseLong(fields.get("cycles")),
        Long.parseLong(fields.get("ticks")));
  }
}
