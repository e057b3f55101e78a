package telretra.content.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.content.ContentId;
import telretra.content.ContentProblem;

class ContentPackLoaderTest {

	private static final ContentId MINER = new ContentId("demo", "miner");

	@TempDir
	Path root;

	@Test
	void loadsAPackFolderIntoItsDefinitions() throws IOException {
		writePack(MISSION);

		ContentPackLoader.Result result = new ContentPackLoader().load(root);

		assertFalse(result.hasErrors(), () -> "problems: " + result.problems());
		ContentPack pack = result.pack();
		assertEquals(Set.of(new ContentId("demo", "act1/first")), pack.missions().keySet());
		assertEquals(Set.of(new ContentId("demo", "yard")), pack.arenas().keySet());
		assertEquals(Set.of(MINER), pack.automata().keySet());
		assertEquals(new ContentId("demo", "pack"), pack.descriptor().id());
	}

	@Test
	void reportsEachProblemWithItsFileAndPointer() throws IOException {
		writePack(MISSION.replace("\"cpu_tier\": 1", "\"cpu_tier\": \"one\""));
		write("data/demo/telretra/missions/act1/second.json", MISSION.replace("act1/first", "act1/second")
				.replace("\"cond\": \"cycles <= 500\"", "\"cond\": \"cycles <=\""));

		ContentPackLoader.Result result = new ContentPackLoader().load(root);

		assertTrue(result.hasErrors());
		List<String> located = result.problems().stream().filter(ContentProblem::isError)
				.map(p -> p.file() + "#" + p.pointer()).collect(Collectors.toList());
		assertTrue(located.contains("data/demo/telretra/missions/act1/first.json#/bots/0/cpu_tier"), located::toString);
		assertTrue(located.contains("data/demo/telretra/missions/act1/second.json#/stars/0/cond"), located::toString);
	}

	private void writePack(String mission) throws IOException {
		write("pack.mcmeta", """
				{"pack": {"pack_format": 15, "description": "Demo"},
				 "telretra": {"schemaVersion": 1, "id": "demo:pack", "version": "1.0.0", "license": "MIT"}}
				""");
		String functions = ProfileConverter.functionsOf(MINER).stream().map(f -> "\"" + f + "\"")
				.collect(Collectors.joining(", "));
		write("data/demo/telretra/automata/miner.json", """
				{"schemaVersion": 1, "id": "demo:miner", "display": "entity.demo.miner",
				 "hardware": {"cpu_tier": 1, "ram_kib": 16, "sensor_radius": 8, "antenna_range": 0},
				 "inventory_slots": 9, "functions": [%s]}
				""".formatted(functions));
		write("data/demo/telretra/arenas/yard.json", """
				{"schemaVersion": 1, "id": "demo:yard", "template": "demo:yard", "size": [5, 3, 5],
				 "regions": {"exit": {"min": [4, 0, 4], "max": [4, 1, 4]}},
				 "spawns": {"start": {"position": [0, 0, 0], "facing": "south"}}}
				""");
		write("data/demo/telretra/profiles/basic.json", """
				{"schemaVersion": 1, "id": "demo:basic", "features": [], "headers": [], "functions": []}
				""");
		write("data/demo/telretra/missions/act1/first.json", mission);
		for (String file : List.of("solutions/first.c", "anti/a.c", "anti/b.c", "anti/c.c"))
			write("data/demo/telretra/" + file, "int main(void) { return 0; }\n");
	}

	private void write(String file, String text) throws IOException {
		Path path = root.resolve(file);
		Files.createDirectories(path.getParent());
		Files.writeString(path, text);
	}

	private static final String MISSION = """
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
