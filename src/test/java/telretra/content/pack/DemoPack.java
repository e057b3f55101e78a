/*
 * Builds a demo content pack on disk for loader and reload tests. write(root, mission) lays down
 * the descriptor, the automaton, the arena, the profile, the given mission and placeholder C
 * files, all through the single-file write, which creates parent folders. MISSION refers by name
 * to demo:basic, demo:yard, demo:miner, the exit region and the start spawn defined in these
 * files.
 */
package telretra.content.pack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import telretra.content.ContentId;

/** A small content pack of the demo namespace: a miner, an arena, a profile and one mission, written to a folder. */
public final class DemoPack {
	/**
	 * The automaton file's functions are derived from this id, and tests compare the loaded
	 * automata keys with it.
	 */
	public static final ContentId MINER = new ContentId("demo", "miner");

	private DemoPack() {
	}

	/** Writes the pack into {@code root}, with the mission given as its one mission. */
	public static void write(Path root, String mission) throws IOException {
		write(root, "pack.mcmeta", """
				{"pack": {"pack_format": 15, "description": "Demo"},
				 "telretra": {"schemaVersion": 1, "id": "demo:pack", "version": "1.0.0", "license": "MIT"}}
				""");
		// Function names come from ProfileConverter for this id. Each is wrapped in double quotes
		// and joined with commas to fill the %s of the JSON array, so the names a and b give "a",
		// "b".
		String functions = ProfileConverter.functionsOf(MINER).stream().map(f -> "\"" + f + "\"")
				.collect(Collectors.joining(", "));
		write(root, "data/demo/telretra/automata/miner.json", """
				{"schemaVersion": 1, "id": "demo:miner", "display": "entity.demo.miner",
				 "hardware": {"cpu_tier": 1, "ram_kib": 16, "sensor_radius": 8, "antenna_range": 0},
				 "inventory_slots": 9, "functions": [%s]}
				""".formatted(functions));
		// The exit region, from 4 0 4 to 4 1 4, stays inside the size [5, 3, 5], whose last x and
		// z index is 4.
		write(root, "data/demo/telretra/arenas/yard.json", """
				{"schemaVersion": 1, "id": "demo:yard", "template": "demo:yard", "size": [5, 3, 5],
				 "regions": {"exit": {"min": [4, 0, 4], "max": [4, 1, 4]}},
				 "spawns": {"start": {"position": [0, 0, 0], "facing": "south"}}}
				""");
		write(root, "data/demo/telretra/profiles/basic.json", """
				{"schemaVersion": 1, "id": "demo:basic", "features": [], "headers": [], "functions": []}
				""");
		// The mission always lands at act1/first.json, whatever id its text gives; any other
		// mission file needs the three-argument write.
		write(root, "data/demo/telretra/missions/act1/first.json", mission);
		// Each test file the MISSION names, the reference and the three anti files, gets the same
		// program, which returns 0 at once.
		for (String file : List.of("solutions/first.c", "anti/a.c", "anti/b.c", "anti/c.c"))
			write(root, "data/demo/telretra/" + file, "int main(void) { return 0; }\n");
	}

	/** Writes one file of the pack. */
	public static void write(Path root, String file, String text) throws IOException {
		Path path = root.resolve(file);
		// Parents are created first so that nested paths need no setup; an existing file is
		// overwritten, since writeString truncates by default.
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
	}

	/** A mission of the demo namespace that the pack's parts make valid. */
	public static final String MISSION = """
			{"schemaVersion": 1, "id": "demo:act1/first", "act": 1, "chapter": 1, "order": 1,
			 "type": "construction", "title": "mission.demo.first.title", "brief": "mission.demo.first.brief",
			 "language_profile": "demo:basic", "arena": {"template": "demo:yard"},
			 "bots": [{"type": "demo:miner", "entry": "main.c", "cpu_tier": 1, "ram_kib": 16, "spawn": "start"}],
			 "objectives": [{"type": "entity_present", "entity": "demo:miner", "region": "exit"}],
			 "constraints": {"max_ticks": 1200},
			 "stars": [{"id": "fast", "cond": "cycles <= 500"}],
			 "tests": {"reference": "solutions/first.c", "anti": [
			   {"file": "anti/a.c", "reason": "wrong_result", "note": "stops short"},
			   {"file": "anti/b.c", "reason": "timeout", "note": "never stops"},
			   {"file": "anti/c.c", "reason": "off_by_one", "note": "one step too far"}]},
			 "hints": ["mission.demo.first.hint1"]}
			""";
}
