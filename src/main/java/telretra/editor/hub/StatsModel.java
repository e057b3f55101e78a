/*
 * Builds the stats page as an ordered list of counted lines from synced progress and content
 * collections. Missions, stars and skills are counted only when story progression is enabled, so
 * the order is missions, stars, codex, skills, quests, or only codex and quests otherwise.
 */
package telretra.editor.hub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import telretra.common.progression.ProgressSyncData;
import telretra.content.model.CodexEntry;
import telretra.content.model.ContentReference;
import telretra.content.model.Mission;
import telretra.content.model.SkillTreeNode;

/**
 * Progress summary lines for the stats page: each line is a translation key with a done and a
 * total count. The skill figure counts unlocked nodes.
 */
public record StatsModel(List<StatsModel.Line> lines) {
    public record Line(String key, int done, int total) {}

    public static final String MISSIONS_KEY = "ui.telretra.hub.stats.missions";
    public static final String STARS_KEY = "ui.telretra.hub.stats.stars";
    public static final String CODEX_KEY = "ui.telretra.hub.stats.codex";
    public static final String SKILLS_KEY = "ui.telretra.hub.stats.skills";
    public static final String QUESTS_KEY = "ui.telretra.hub.stats.quests";
    public static final String LEVEL_KEY = "ui.telretra.hub.stats.level";

    public static final String CURRENT_KEY = "ui.telretra.hub.stats.current";
    public static final String CLOSE_KEY = "ui.telretra.hub.close";

    /**
     * Copies the list so the record stays unchanged; List.copyOf rejects null elements.
     */
    public StatsModel {
        lines = List.copyOf(lines);
    }

    public static StatsModel of(
            ProgressSyncData progress,
            Collection<Mission> missions,
            Collection<CodexEntry> codex,
            Collection<SkillTreeNode> nodes,
            Predicate<String> recalled,
            int questsDone,
            int questsTotal) {
        var lines = new ArrayList<Line>();
        if (progress.storyEnabled()) {
            // Stars earned and available are summed over every mission; two missions with 3 stars
            // each give a total of 6.
            var completed = 0;
            var stars = 0;
            var starTotal = 0;
            for (var mission : missions) {
                // Progress rows are looked up by the mission id's string form.
                var row = progress.row(mission.id().toString());
                completed += row.completed() ? 1 : 0;
                stars += row.stars().size();
                starTotal += mission.stars().size();
            }
            lines.add(new Line(MISSIONS_KEY, completed, missions.size()));
            lines.add(new Line(STARS_KEY, stars, starTotal));
        }
        // A codex entry counts as opened when the predicate accepts its CODEX reference string.
        var opened =
                (int)
                        codex.stream()
                                .filter(
                                        entry ->
                                                recalled.test(
                                                        new ContentReference(
                                                                        ContentReference.Kind.CODEX, entry.id())
                                                                .toString()))
                                .count();
        lines.add(new Line(CODEX_KEY, opened, codex.size()));

        if (progress.storyEnabled()) {
            // Skill nodes count when their skill reference string is unlocked in progress.
            var unlocked =
                    (int)
                            nodes.stream()
                                    .filter(
                                            node ->
                                                    progress.unlocked(
                                                            ContentReference.skill(node.id())
                                                                    .toString()))
                                    .count();
            lines.add(new Line(SKILLS_KEY, unlocked, nodes.size()));
        }
        // Quest counts come from the caller unchanged, and this line is always last.
        lines.add(new Line(QUESTS_KEY, questsDone, questsTotal));
        return new StatsModel(lines);
    }
}
