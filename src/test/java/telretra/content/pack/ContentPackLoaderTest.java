/*
 * Writes DemoPack into a temp folder and loads it with ContentPackLoader. In the first test the
 * pack is loaded as written, and each kind of definition must appear under its id. In the second
 * test two missions are broken, and each error must carry the file and the JSON pointer of its bad
 * value.
 */
package telretra.content.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import telretra.content.ContentId;
import telretra.content.ContentProblem;

class ContentPackLoaderTest {

	/**
	 * Not static, so JUnit gives each test its own folder and the broken pack cannot reach the
	 * first test.
	 */
	@TempDir
	Path root;

	@Test
	void loadsAPackFolderIntoItsDefinitions() throws IOException {
		DemoPack.write(root, DemoPack.MISSION);

		ContentPackLoader.Result result = new ContentPackLoader().load(root);

		assertFalse(result.hasErrors(), () -> "problems: " + result.problems());
		ContentPack pack = result.pack();
		assertEquals(Set.of(new ContentId("demo", "act1/first")), pack.missions().keySet());
		assertEquals(Set.of(new ContentId("demo", "yard")), pack.arenas().keySet());
		assertEquals(Set.of(DemoPack.MINER), pack.automata().keySet());
		assertEquals(new ContentId("demo", "pack"), pack.descriptor().id());
	}

	@Test
	void reportsEachProblemWithItsFileAndPointer() throws IOException {
		// The first write lays out the whole pack with cpu_tier as a string; the second adds
		// act1/second.json, whose star condition cycles <= lacks its right operand.
		DemoPack.write(root, DemoPack.MISSION.replace("\"cpu_tier\": 1", "\"cpu_tier\": \"one\""));
		DemoPack.write(root, "data/demo/telretra/missions/act1/second.json", DemoPack.MISSION.replace("act1/first", "act1/second")
				.replace("\"cond\": \"cycles <= 500\"", "\"cond\": \"cycles <=\""));

		ContentPackLoader.Result result = new ContentPackLoader().load(root);

		assertTrue(result.hasErrors());
		List<String> located = result.problems().stream().filter(ContentProblem::isError)
				.map(p -> p.file() + "#" + p.pointer()).collect(Collectors.toList());
		assertTrue(located.contains("data/demo/telretra/missions/act1/first.json#/bots/0/cpu_tier"), located::toString);
		assertTrue(located.contains("data/demo/telretra/missions/act1/second.json#/stars/0/cond"), located::toString);
	}
}
