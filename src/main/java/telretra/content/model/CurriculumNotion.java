package telretra.content.model;

/**
 * One notion of the curriculum a mission can be tagged with.
 *
 * @param id the tag missions use
 * @param labelFr the French label
 * @param labelEn the English label
 * @param sinceChapter the chapter that introduces the notion
 */
public record CurriculumNotion(String id, String labelFr, String labelEn, String sinceChapter) {
}
