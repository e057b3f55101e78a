/*
 * Loads the shipped pack from the test class path and requires no error problems. It then runs
 * every mission through MissionTester: the reference solution must be observed as PASSED, and each
 * anti-solution must be accepted, which the failure message describes as failing by its declared
 * reason.
 */
package telretra.content.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import telretra.content.model.Mission;
import telretra.content.sim.MissionTester;

/** The built-in pack the mod and the lite frontend ship. */
class BuiltinPackTest {

	@Test
	void loadsWithoutErrorAndEveryMissionPassesItsOwnTests() throws URISyntaxException {
		Path root = Path.of(Objects.requireNonNull(
				BuiltinPackTest.class.getResource("/resourcepacks/telretra-core")).toURI());

		ContentPackLoader.Result result = new ContentPackLoader().load(root);

		assertFalse(result.hasErrors(), () -> "problems: " + result.problems());
		ContentPack pack = result.pack();
		// The lambda answers every message lookup with empty, so no catalogue is needed for the
		// runs.
		MissionTester tester = new MissionTester(pack, (key, arguments) -> Optional.empty());
		for (Mission mission : pack.missions().values()) {
			MissionTester.Report report = tester.test(mission);
			assertEquals(MissionTester.Observed.PASSED, report.reference().observed(), mission.id()::toString);
			for (MissionTester.AntiResult anti : report.anti())
				assertTrue(anti.accepted(), () -> mission.id() + " " + anti.file() + " should fail by " + anti.reason()
						+ ", observed " + anti.observed() + " " + anti.codes());
		}
	}
}
