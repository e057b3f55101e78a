package telretra.content.lite;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.content.runtime.SchedulerConfig;
import telretra.i18n.MessageCatalogue;
import telretra.i18n.TelretraLocale;

/**
 * Everything a lite run varies per world: where it works and saves, its messages, its world,
 * its scheduler and its language.
 */
public record LiteSetup(
    // The run's working directory.
    Path workDir,
    // Where progression outlives the session.
    ProgressStore progress,
    // Extra message catalogues.
    List<MessageCatalogue> modCatalogues,
    // The world a run edits, if any.
    @Nullable LiteWorld world,
    // The scheduler settings of a run.
    SchedulerConfig scheduler,
    // The language messages are formatted in.
    TelretraLocale locale) {

  /** The classpath directory of the bundled mod catalogues. */
  static final String BUNDLED_MOD_LANG = "/assets/telretra/lang/";

  /**
   * @param workDir the run's working directory
   * @param progress where progression is kept
   * @param modCatalogues extra message catalogues, copied
   * @param world the world a run edits, or {@code null}
   * @param scheduler the scheduler settings
   * @param locale the language the words are drawn in
   */
  public LiteSetup {
    // The list is copied so later changes to the caller's list do not reach the setup. List.copyOf
    // also rejects null elements.
    modCatalogues = List.copyOf(modCatalogues);
  }

  /**
   * A setup with no world, the default scheduler and English.
   *
   * @param workDir the run's working directory
   * @param progress where progression is kept
   * @param modCatalogues extra message catalogues, or none
   * @return the setup
   */
  public static LiteSetup of(
      final Path workDir, final ProgressStore progress, final List<MessageCatalogue> modCatalogues) {
    // The world is null here, and withWorld supplies one.
    return new LiteSetup(
        workDir, progress, modCatalogues, null, SchedulerConfig.defaults(), TelretraLocale.EN_US);
  }

  /**
   * The mod catalogues bundled on the classpath.
   *
   * @return the bundled mod catalogues, one per locale present
   */
  public static List<MessageCatalogue> bundledModCatalogues() {
    // The catalogues are read from /assets/telretra/lang/, one file per bundled locale, and
    // locales with no file are skipped.
    return LiteMessages.bundled(BUNDLED_MOD_LANG);
  }

  /**
   * This setup over a world.
   *
   * @param world the world a run edits
   * @return the setup naming that world
   */
  public LiteSetup withWorld(final LiteWorld world) {
    // Each with method changes one field and keeps the others, and the original setup never
    // changes.
    return new LiteSetup(workDir, progress, modCatalogues, world, scheduler, locale);
  }

  /**
   * This setup with other scheduler settings.
   *
   * @param scheduler the new settings
   * @return the setup using them
   */
  public LiteSetup withScheduler(final SchedulerConfig scheduler) {
    return new LiteSetup(workDir, progress, modCatalogues, world, scheduler, locale);
  }

  /**
   * This setup speaking another language.
   *
   * @param locale the language messages are formatted in
   * @return the setup speaking it
   */
  public LiteSetup withLocale(final TelretraLocale locale) {
    return new LiteSetup(workDir, progress, modCatalogues, world, scheduler, locale);
  }
}
