/*
 * Defines the mod's network messages as records nested in one holder class, each pairing its
 * fields with a codec and a PayloadType registration built by PayloadType.toClient or
 * PayloadType.toServer. Server-bound registrations also take a handler lambda that receives the
 * sending player and the decoded record and forwards it, mostly to ServerNet, often through
 * ServerNet.onTerminal with a callback for the terminal at the sent position. Fields carry no
 * tags, so each codec's reader must consume fields in exactly the order its writer emits them. At
 * class initialisation every registration is collected into ALL and indexed by record class in
 * BY_KIND, which of(Object) uses to find the row for an outgoing value.
 */
package telretra.common.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

import telretra.common.mission.ReportData;
import telretra.common.progression.BoardData;
import telretra.common.progression.ProgressSyncData;
import telretra.common.quest.Quests;
import telretra.common.terminal.Marker;

/**
 * The wire protocol: one record per payload, each carrying its own codec.
 */
public final class Payloads {
	/** Ceiling on the id lists shared by quest and library sync. */
	private static final int MAX_ENTRIES = 1024;

	/** Id list codec shared by quest and library sync. */
	private static final Wire.Codec<List<String>> IDS = Wire.list(Wire.string(128), MAX_ENTRIES);

	/**
	 * No instances: the class only holds the nested records and the static registration tables.
	 */
	private Payloads() {
	}

	// region Editor content

	/**
	 * Server to client: open the editor for a terminal, seeded with the directory snapshot.
	 * {@code miner} is the bound miner's id, or {@value NO_MINER} when the editor opens unbound.
	 */
	public record OpenEditor(
			BlockPos terminal,
			String path,
			Map<String, String> files,
			// the language profile and model the editor is writing against
			String profile,
			String model,
			int miner) {
		/** "No miner is bound to this editor session" in the wire's miner field. */
		public static final int NO_MINER = -1;

		/**
		 * Codec for the whole file snapshot, path to text, both through Wire.STRING; its entry
		 * ceiling is Integer.MAX_VALUE, unlike the id lists that stop at MAX_ENTRIES.
		 */
		private static final Wire.Codec<Map<String, String>> FILES =
				Wire.map(Wire.STRING, Wire.STRING, Integer.MAX_VALUE);

		/**
		 * Client-bound registration: only the name, record class, codec and a sample value are
		 * passed, no handler.
		 */
		public static final PayloadType<OpenEditor> TYPE = PayloadType.toClient(
				"open_editor",
				OpenEditor.class,
				new Wire.Codec<>(
						(buf, p) -> {
							// Wire order is position, path, files, profile, model, miner, and the
							// reader below builds the record in that same order, so adding a field
							// means changing both sides together.
							Wire.BLOCK_POS.write(buf, p.terminal());
							Wire.STRING.write(buf, p.path());
							FILES.write(buf, p.files());
							// the editor profile + model travel with the snapshot
							Wire.STRING.write(buf, p.profile());
							Wire.STRING.write(buf, p.model());
							// The miner id goes as a VAR_INT, so NO_MINER (-1) is sent as an
							// ordinary int value rather than as a separate flag.
							Wire.VAR_INT.write(buf, p.miner());
						},
						buf -> new OpenEditor(
								Wire.BLOCK_POS.read(buf),
								Wire.STRING.read(buf),
								FILES.read(buf),
								Wire.STRING.read(buf),
								Wire.STRING.read(buf),
								Wire.VAR_INT.read(buf))),
				new OpenEditor(
						new BlockPos(1, 2, 3),
						"main.c",
						Map.of("main.c", "int main(void) { return 0; }", "util.h", ""),
						"sandbox",
						"telretra:miner",
						NO_MINER));
	}

	/** Client to server: persist one file. */
	public record SaveFile(BlockPos terminal, String path, String text) {
		/**
		 * Server-bound registration: the trailing lambda is the handler, which gives
		 * ServerNet.onTerminal the player, the sent position and a callback that saves the text
		 * under the path on the terminal it receives.
		 */
		public static final PayloadType<SaveFile> TYPE = PayloadType.<SaveFile>toServer(
				"save_file",
				SaveFile.class,
				new Wire.Codec<>(
						(buf, p) -> {
							// Three fields, written and read back in the order position, path,
							// text.
							Wire.BLOCK_POS.write(buf, p.terminal());
							Wire.STRING.write(buf, p.path());
							Wire.STRING.write(buf, p.text());
						},
						buf -> new SaveFile(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf), Wire.STRING.read(buf))),
				new SaveFile(new BlockPos(1, 2, 3), "main.c", "int main(void) { return 0; }"),
				(player, p) -> ServerNet.onTerminal(player, p.terminal(), terminal -> ServerNet.save(player, terminal, p.path(), p.text())));
	}

	/** Client to server: save the open file, compile the project, optionally run it. */
	public record CompileRequest(BlockPos terminal, String path, String text, boolean run) {
		/**
		 * The handler does the save and the compile in one ServerNet.saveAndCompile call on the
		 * terminal it receives, passing the run flag through unchanged.
		 */
		public static final PayloadType<CompileRequest> TYPE = PayloadType.<CompileRequest>toServer(
				"compile",
				CompileRequest.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							Wire.STRING.write(buf, p.path());
							Wire.STRING.write(buf, p.text());
							// The run flag is the last field, a single boolean, and is read back
							// last by buf.readBoolean().
							buf.writeBoolean(p.run());
						},
						buf -> new CompileRequest(
								Wire.BLOCK_POS.read(buf),
								Wire.STRING.read(buf),
								Wire.STRING.read(buf),
								buf.readBoolean())),
				new CompileRequest(new BlockPos(1, 2, 3), "main.c", "int main(void) { return 0; }", true),
				(player, p) -> ServerNet.onTerminal(
						player,
						p.terminal(),
						terminal -> ServerNet.saveAndCompile(player, terminal, p.path(), p.text(), p.run())));
	}

	/** Client to server: drive the runner. */
	public record RunControl(BlockPos terminal, Command command) {
		/**
		 * Commands the runner accepts; sender and receiver must share this enum, because the codec
		 * below is derived from its class.
		 */
		public enum Command { RUN, PAUSE, STEP, STOP, RESET }

		private static final Wire.Codec<Command> COMMAND = Wire.enumeration(Command.class);

		/**
		 * Besides the command, the handler passes ServerNet.units() to ServerNet.control, so that
		 * argument comes from the server side and not from the frame.
		 */
		public static final PayloadType<RunControl> TYPE = PayloadType.<RunControl>toServer(
				"run_control",
				RunControl.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							COMMAND.write(buf, p.command());
						},
						buf -> new RunControl(Wire.BLOCK_POS.read(buf), COMMAND.read(buf))),
				new RunControl(new BlockPos(1, 2, 3), Command.STEP),
				(player, p) -> ServerNet.onTerminal(player, p.terminal(), terminal -> ServerNet.control(player, terminal, p.command(), ServerNet.units())));
	}

	/** Client to server: a line of terminal input. */
	public record TerminalInput(String line) {
		/**
		 * Input lines use a string codec bounded at 256, tighter than the Wire.STRING used for
		 * file text.
		 */
		private static final Wire.Codec<String> LINE = Wire.string(256);

		/**
		 * Unlike most terminal messages this one carries no block position: ServerNet.offerLine
		 * receives only the player and the line.
		 */
		public static final PayloadType<TerminalInput> TYPE = PayloadType.<TerminalInput>toServer(
				"terminal_input",
				TerminalInput.class,
				new Wire.Codec<>(
						(buf, p) -> LINE.write(buf, p.line()),
						buf -> new TerminalInput(LINE.read(buf))),
				new TerminalInput("42"),
				(player, p) -> ServerNet.offerLine(player, p.line()));
	}

	/** Client to server: a file-tree mutation. */
	public record FileOperation(BlockPos terminal, Op op, String path, String to) {
		/**
		 * All three operations share one record, and the to field is written whatever the op, so
		 * CREATE and DELETE also send a second name.
		 */
		public enum Op { CREATE, RENAME, DELETE }

		private static final Wire.Codec<Op> OP = Wire.enumeration(Op.class);
		/**
		 * Both path and to use this 64-character bound, narrower than the paths of SaveFile or
		 * CompileRequest, which go through Wire.STRING.
		 */
		private static final Wire.Codec<String> NAME = Wire.string(64);

		/**
		 * The handler forwards op, path and to unchanged to ServerNet.fileOperation for the
		 * terminal it receives.
		 */
		public static final PayloadType<FileOperation> TYPE = PayloadType.<FileOperation>toServer(
				"file_operation",
				FileOperation.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							OP.write(buf, p.op());
							NAME.write(buf, p.path());
							NAME.write(buf, p.to());
						},
						buf -> new FileOperation(
								Wire.BLOCK_POS.read(buf),
								OP.read(buf),
								NAME.read(buf),
								NAME.read(buf))),
				new FileOperation(new BlockPos(1, 2, 3), Op.RENAME, "", ""),
				(player, p) -> ServerNet.onTerminal(
						player,
						p.terminal(),
						terminal -> ServerNet.fileOperation(player, terminal, p.op(), p.path(), p.to())));
	}

	/** Server to client: a file's new content. */
	public record FileChanged(BlockPos terminal, String path, String text) {
		/**
		 * Carries the full new text of one path at one terminal; client-bound registrations here
		 * take no handler.
		 */
		public static final PayloadType<FileChanged> TYPE = PayloadType.toClient(
				"file_changed",
				FileChanged.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							Wire.STRING.write(buf, p.path());
							Wire.STRING.write(buf, p.text());
						},
						buf -> new FileChanged(
								Wire.BLOCK_POS.read(buf),
								Wire.STRING.read(buf),
								Wire.STRING.read(buf))),
				new FileChanged(new BlockPos(1, 2, 3), "helpers.h", "// helpers\n"));
	}

	/** Server to client: a file was deleted. */
	public record FileRemoved(BlockPos terminal, String path) {
		/**
		 * Only the position and path travel; there is no text field to read.
		 */
		public static final PayloadType<FileRemoved> TYPE = PayloadType.toClient(
				"file_removed",
				FileRemoved.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							Wire.STRING.write(buf, p.path());
						},
						buf -> new FileRemoved(Wire.BLOCK_POS.read(buf), Wire.STRING.read(buf))),
				new FileRemoved(new BlockPos(1, 2, 3), "helpers.h"));
	}

	/** Server to client: the compiler's diagnostics for the editor. */
	public record Diagnostics(boolean success, List<Marker> markers) {
		/**
		 * Marker codec: line, column and length as VAR_INTs, then code, error flag and message;
		 * the reader's argument order must match both this write order and Marker's constructor.
		 */
		private static final Wire.Codec<Marker> MARKER = new Wire.Codec<>(
				(buf, m) -> {
					Wire.VAR_INT.write(buf, m.line());
					Wire.VAR_INT.write(buf, m.column());
					Wire.VAR_INT.write(buf, m.length());
					Wire.STRING.write(buf, m.code());
					buf.writeBoolean(m.error());
					Wire.STRING.write(buf, m.message());
				},
				buf -> new Marker(
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.STRING.read(buf),
						buf.readBoolean(),
						Wire.STRING.read(buf)));

		/**
		 * Marker list whose ceiling is Integer.MAX_VALUE, so the number of diagnostics is not
		 * capped by this codec.
		 */
		private static final Wire.Codec<List<Marker>> MARKERS = Wire.list(MARKER, Integer.MAX_VALUE);

		public static final PayloadType<Diagnostics> TYPE = PayloadType.toClient(
				"diagnostics",
				Diagnostics.class,
				new Wire.Codec<>(
						(buf, p) -> {
							// The success flag goes first, ahead of the marker list.
							buf.writeBoolean(p.success());
							MARKERS.write(buf, p.markers());
						},
						buf -> new Diagnostics(buf.readBoolean(), MARKERS.read(buf))),
				new Diagnostics(false, List.of(new Marker(2, 4, 3, "", true, "expected ';'"))));
	}

	// endregion

	/**
	 * Server to client: a finished run's report.
	 */
	public record MissionReport(ReportData data) {
		/**
		 * Head codec: each string field uses its own ReportData bound (MAX_MISSION_ID, MAX_TEXT or
		 * MAX_ID), and the read side builds codecs with the same bounds, so changing one bound
		 * means changing both sides.
		 */
		private static final Wire.Codec<ReportData.Head> HEAD = new Wire.Codec<>(
				(buf, h) -> {
					Wire.string(ReportData.MAX_MISSION_ID).write(buf, h.missionId());
					Wire.string(ReportData.MAX_TEXT).write(buf, h.title());
					Wire.enumeration(ReportData.Verdict.class).write(buf, h.verdict());
					Wire.string(ReportData.MAX_ID).write(buf, h.region());
				},
				buf -> new ReportData.Head(
						Wire.string(ReportData.MAX_MISSION_ID).read(buf),
						Wire.string(ReportData.MAX_TEXT).read(buf),
						Wire.enumeration(ReportData.Verdict.class).read(buf),
						Wire.string(ReportData.MAX_ID).read(buf)));

		/**
		 * Every numbers field except sourceLines is a VAR_LONG; sourceLines alone is a VAR_INT,
		 * and the reader follows the same six-field order.
		 */
		private static final Wire.Codec<ReportData.Numbers> NUMBERS = new Wire.Codec<>(
				(buf, n) -> {
					Wire.VAR_LONG.write(buf, n.cycles());
					Wire.VAR_LONG.write(buf, n.ticks());
					Wire.VAR_INT.write(buf, n.sourceLines());
					Wire.VAR_LONG.write(buf, n.memoryPeakBytes());
					Wire.VAR_LONG.write(buf, n.refCycles());
					Wire.VAR_LONG.write(buf, n.refTicks());
				},
				buf -> new ReportData.Numbers(
						Wire.VAR_LONG.read(buf),
						Wire.VAR_LONG.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_LONG.read(buf),
						Wire.VAR_LONG.read(buf),
						Wire.VAR_LONG.read(buf)));

		/**
		 * Star row: id, the condition text and whether it was earned.
		 */
		private static final Wire.Codec<ReportData.StarRow> STAR = new Wire.Codec<>(
				(buf, s) -> {
					Wire.string(ReportData.MAX_ID).write(buf, s.id());
					Wire.string(ReportData.MAX_TEXT).write(buf, s.condition());
					buf.writeBoolean(s.earned());
				},
				buf -> new ReportData.StarRow(
						Wire.string(ReportData.MAX_ID).read(buf),
						Wire.string(ReportData.MAX_TEXT).read(buf),
						buf.readBoolean()));

		/**
		 * Test row: id, then hidden and succeeded; the two booleans are read back positionally, so
		 * swapping them on one side would exchange the flags without any error.
		 */
		private static final Wire.Codec<ReportData.TestRow> TEST = new Wire.Codec<>(
				(buf, t) -> {
					Wire.string(ReportData.MAX_ID).write(buf, t.id());
					buf.writeBoolean(t.hidden());
					buf.writeBoolean(t.succeeded());
				},
				buf -> new ReportData.TestRow(Wire.string(ReportData.MAX_ID).read(buf), buf.readBoolean(), buf.readBoolean()));

		/**
		 * Hints: used and count as VAR_INTs, then the offered flag.
		 */
		private static final Wire.Codec<ReportData.Hints> HINTS = new Wire.Codec<>(
				(buf, h) -> {
					Wire.VAR_INT.write(buf, h.used());
					Wire.VAR_INT.write(buf, h.count());
					buf.writeBoolean(h.offered());
				},
				buf -> new ReportData.Hints(
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						buf.readBoolean()));

		/**
		 * Stars and unlock lines share MAX_ROWS as their count ceiling; tests have their own
		 * MAX_TESTS.
		 */
		private static final Wire.Codec<List<ReportData.StarRow>> STARS = Wire.list(STAR, ReportData.MAX_ROWS);
		private static final Wire.Codec<List<ReportData.TestRow>> TESTS = Wire.list(TEST, ReportData.MAX_TESTS);
		/**
		 * Each string in antis is bounded by MAX_EXPLANATION and the list by MAX_ROWS.
		 */
		private static final Wire.Codec<List<String>> ANTIS = Wire.list(Wire.string(ReportData.MAX_EXPLANATION), ReportData.MAX_ROWS);
		private static final Wire.Codec<List<String>> UNLOCKS = Wire.list(Wire.string(ReportData.MAX_TEXT), ReportData.MAX_ROWS);
		private static final Wire.Codec<String> REFERENCE = Wire.string(ReportData.MAX_REFERENCE);
		/**
		 * codex is the only report field passed through an Optional, so whether it is present is
		 * encoded; its text is bounded by MAX_CODEX.
		 */
		private static final Wire.Codec<Optional<String>> CODEX = Wire.optional(Wire.string(ReportData.MAX_CODEX));

		/**
		 * Report layout: terminal as a VAR_LONG, then head, numbers, stars, tests, antis, hints,
		 * unlocks, reference and codex; the reader passes them to ReportData's constructor in that
		 * order.
		 */
		private static final Wire.Codec<ReportData> DATA = new Wire.Codec<>(
				(buf, d) -> {
					// The terminal travels as a long rather than a BlockPos; the sample builds it
					// from a BlockPos through m_121878_.
					Wire.VAR_LONG.write(buf, d.terminal());
					HEAD.write(buf, d.head());
					NUMBERS.write(buf, d.numbers());
					STARS.write(buf, d.stars());
					TESTS.write(buf, d.tests());
					ANTIS.write(buf, d.antis());
					HINTS.write(buf, d.hints());
					UNLOCKS.write(buf, d.unlocks());
					REFERENCE.write(buf, d.reference());
					// A null codex becomes Optional.empty() here and orElse(null) turns it back
					// into null on read, so null survives the round trip.
					CODEX.write(buf, Optional.ofNullable(d.codex()));
				},
				buf -> new ReportData(
						Wire.VAR_LONG.read(buf),
						HEAD.read(buf),
						NUMBERS.read(buf),
						STARS.read(buf),
						TESTS.read(buf),
						ANTIS.read(buf),
						HINTS.read(buf),
						UNLOCKS.read(buf),
						REFERENCE.read(buf),
						CODEX.read(buf).orElse(null)));

		/**
		 * Sample report handed to the registration: every list holds one entry and codex is set,
		 * so it carries a present codex rather than null.
		 */
		private static ReportData sample() {
			return new ReportData(
					new BlockPos(1, 2, 3).m_121878_(),
					new ReportData.Head("telretra:act1/ch1/m01_wake_up", "Wake up", ReportData.Verdict.SUCCESS, ""),
					new ReportData.Numbers(120, 40, 6, 2048, -1, -1),
					List.of(new ReportData.StarRow("fast", "ticks <= 50", true)),
					List.of(new ReportData.TestRow("default", false, true)),
					List.of("a loop that never ends"),
					new ReportData.Hints(1, 3, true),
					List.of("Unlocked: loops"),
					"int main(void) { return 0; }",
					"telretra:loops");
		}

		/**
		 * The payload only wraps ReportData, so its codec delegates to DATA.
		 */
		public static final PayloadType<MissionReport> TYPE = PayloadType.toClient(
				"mission_report",
				MissionReport.class,
				new Wire.Codec<>(
						(buf, p) -> DATA.write(buf, p.data()),
						buf -> new MissionReport(DATA.read(buf))),
				new MissionReport(sample()));
	}

	/** Client to server: the run screen's hint button, aimed at the terminal that ran. */
	public record RevealHint(BlockPos terminal) {
		/**
		 * Unlike the other terminal-aimed requests, the handler skips ServerNet.onTerminal and
		 * gives the raw position to ServerNet.revealHint.
		 */
		public static final PayloadType<RevealHint> TYPE = PayloadType.<RevealHint>toServer(
				"reveal_hint",
				RevealHint.class,
				new Wire.Codec<>(
						(buf, p) -> Wire.BLOCK_POS.write(buf, p.terminal()),
						buf -> new RevealHint(Wire.BLOCK_POS.read(buf))),
				new RevealHint(new BlockPos(1, 2, 3)),
				(player, p) -> ServerNet.revealHint(player, p.terminal()));
	}

	/** Server to client: the whole progression snapshot. */
	public record ProgressSync(ProgressSyncData data) {
		/** Hard ceiling on any id / entry list on this channel. */
		public static final int MAX_ENTRIES = 1024;

		/** Most star ids one mission row carries on the wire. */
		public static final int MAX_STARS = 16;

		/** Longest mission / quest id carried across the wire. */
		private static final int MAX_ID = 128;

		/** Longest star id carried across the wire. */
		private static final int MAX_STAR = 64;

		/** Longest configurable starting-level id carried across the wire. */
		private static final int MAX_LEVEL = 32;

		/**
		 * Id lists here use this record's own MAX_ID (128) and MAX_ENTRIES (1024), the same values
		 * as the outer IDS codec but declared separately.
		 */
		private static final Wire.Codec<List<String>> ID_LIST =
				Wire.list(Wire.string(MAX_ID), MAX_ENTRIES);

		/**
		 * Mission row: at most MAX_STARS star ids of up to MAX_STAR characters each, then
		 * attempts, hintsUsed and completed.
		 */
		private static final Wire.Codec<ProgressSyncData.MissionRow> ROW = new Wire.Codec<>(
				(buf, r) -> {
					Wire.list(Wire.string(MAX_STAR), MAX_STARS).write(buf, r.stars());
					Wire.VAR_INT.write(buf, r.attempts());
					Wire.VAR_INT.write(buf, r.hintsUsed());
					buf.writeBoolean(r.completed());
				},
				buf -> new ProgressSyncData.MissionRow(
						Wire.list(Wire.string(MAX_STAR), MAX_STARS).read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						buf.readBoolean()));

		/**
		 * Missions are keyed by id, with at most MAX_ENTRIES rows.
		 */
		private static final Wire.Codec<Map<String, ProgressSyncData.MissionRow>> MISSIONS =
				Wire.map(Wire.string(MAX_ID), ROW, MAX_ENTRIES);

		/**
		 * The writer always emits all six fields; only the reader tolerates a shorter frame.
		 */
		private static final Wire.Codec<ProgressSyncData> DATA = new Wire.Codec<>(
				(buf, d) -> {
					ID_LIST.write(buf, d.unlocked());
					MISSIONS.write(buf, d.missions());
					ID_LIST.write(buf, d.available());
					buf.writeBoolean(d.storyEnabled());
					// Starting level and blocks flag come last so that a frame ending before them
					// can still be parsed by the reader.
					Wire.string(MAX_LEVEL).write(buf, d.startingLevel());
					buf.writeBoolean(d.blocksEnabled());
				},
				buf -> {
					// The four leading fields are read unconditionally, in write order.
					var unlocked = ID_LIST.read(buf);
					var missions = MISSIONS.read(buf);
					var available = ID_LIST.read(buf);
					var story = buf.readBoolean();
					// ProgressSyncData.empty() supplies the starting level and blocks flag when
					// the frame stops after the story flag.
					var base = ProgressSyncData.empty();
					// the starting-level and blocks fields are optional: a frame that ends
					// after the story flag parses with the defaults
					var trailing = buf.isReadable();
					// One isReadable check decides both trailing fields: if any byte remains, both
					// the level string and the boolean are read, so the two must be present
					// together. Example: a frame of unlocked, missions, available and story=true
					// with nothing after it yields the startingLevel and blocksEnabled of the
					// empty snapshot.
					return new ProgressSyncData(
							unlocked,
							missions,
							available,
							story,
							trailing ? Wire.string(MAX_LEVEL).read(buf) : base.startingLevel(),
							trailing ? buf.readBoolean() : base.blocksEnabled());
				});

		public static final PayloadType<ProgressSync> TYPE = PayloadType.toClient(
				"progress_sync",
				ProgressSync.class,
				new Wire.Codec<>(
						(buf, p) -> DATA.write(buf, p.data()),
						buf -> new ProgressSync(DATA.read(buf))),
				new ProgressSync(new ProgressSyncData(
						List.of("telretra:loops"),
						Map.of("telretra:act1/ch1/m01_wake_up",
								new ProgressSyncData.MissionRow(List.of("fast"), 2, 1, true)),
						List.of("telretra:act1/ch1/m02_first_step"),
						false,
						"initiate",
						false)));
	}

	/** Server to client: quest and codex state. */
	public record QuestSync(List<String> done, List<String> codex) {
		public static final int MAX_ID = 128;

		/**
		 * Compact constructor: both lists go through List.copyOf, so the record holds unmodifiable
		 * lists and a null list or null element throws NullPointerException at construction,
		 * decoding included.
		 */
		public QuestSync {
			done = List.copyOf(done);
			codex = List.copyOf(codex);
		}

		public static final PayloadType<QuestSync> TYPE = PayloadType.toClient(
				"quest_sync",
				QuestSync.class,
				new Wire.Codec<>(
						(buf, p) -> {
							// done, then codex, both through the shared IDS codec: at most
							// MAX_ENTRIES ids of up to 128 characters.
							IDS.write(buf, p.done());
							IDS.write(buf, p.codex());
						},
						buf -> new QuestSync(IDS.read(buf), IDS.read(buf))),
				new QuestSync(List.of("telretra:tutorial/first"), List.of("telretra:loops")));
	}

	/** Server to client: the learned snippet ids. */
	public record LibrarySync(List<String> learned) {
		/**
		 * Same copy as QuestSync: learned becomes an unmodifiable list, and a null list or null
		 * element is rejected.
		 */
		public LibrarySync {
			learned = List.copyOf(learned);
		}

		public static final PayloadType<LibrarySync> TYPE = PayloadType.toClient(
				"library_sync",
				LibrarySync.class,
				new Wire.Codec<>(
						(buf, p) -> IDS.write(buf, p.learned()),
						buf -> new LibrarySync(IDS.read(buf))),
				new LibrarySync(List.of("telretra:snippet/loops")));
	}

	/** Server to client: open the skill tree. */
	public record OpenSkillTree() {
		/**
		 * The record has no components, so its codec is built by Wire.unit from an instance rather
		 * than from field writers.
		 */
		public static final PayloadType<OpenSkillTree> TYPE = PayloadType.toClient(
				"open_skill_tree",
				OpenSkillTree.class,
				Wire.unit(new OpenSkillTree()),
				new OpenSkillTree());
	}

	// region Missions, codex and the hub

	/** Server to client: open the mission board. */
	public record OpenBoard(BoardData data) {
		/** Hard ceiling on the rows one frame may carry. */
		public static final int MAX_ROWS = 256;

		/** The longest mission id the board carries across the wire. */
		private static final int MAX_ID = 128;

		/** The longest mission title the board carries across the wire. */
		private static final int MAX_TITLE = 256;

		/**
		 * Board row, eight fields read back in write order: id and title with their own bounds,
		 * act and chapter, the state enum, stars earned and total, and the examination flag.
		 */
		private static final Wire.Codec<BoardData.Row> ROW = new Wire.Codec<>(
				(buf, r) -> {
					Wire.string(MAX_ID).write(buf, r.id());
					Wire.VAR_INT.write(buf, r.act());
					Wire.VAR_INT.write(buf, r.chapter());
					Wire.string(MAX_TITLE).write(buf, r.title());
					Wire.enumeration(BoardData.State.class).write(buf, r.state());
					Wire.VAR_INT.write(buf, r.starsEarned());
					Wire.VAR_INT.write(buf, r.starsTotal());
					buf.writeBoolean(r.examination());
				},
				buf -> new BoardData.Row(
						Wire.string(MAX_ID).read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.string(MAX_TITLE).read(buf),
						Wire.enumeration(BoardData.State.class).read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						buf.readBoolean()));

		/**
		 * At most MAX_ROWS (256) rows per board frame.
		 */
		private static final Wire.Codec<List<BoardData.Row>> ROWS = Wire.list(ROW, MAX_ROWS);

		/**
		 * Board frame: the rows, then the next mission id under the same MAX_ID bound as the row
		 * ids.
		 */
		private static final Wire.Codec<BoardData> DATA = new Wire.Codec<>(
				(buf, d) -> {
					ROWS.write(buf, d.rows());
					Wire.string(MAX_ID).write(buf, d.next());
				},
				buf -> new BoardData(ROWS.read(buf), Wire.string(MAX_ID).read(buf)));

		public static final PayloadType<OpenBoard> TYPE = PayloadType.toClient(
				"open_board",
				OpenBoard.class,
				new Wire.Codec<>(
						(buf, p) -> DATA.write(buf, p.data()),
						buf -> new OpenBoard(DATA.read(buf))),
				new OpenBoard(new BoardData(
						List.of(new BoardData.Row(
								"telretra:act1/ch1/m01_wake_up",
								1,
								1,
								"Wake up",
								BoardData.State.COMPLETED,
								2,
								3,
								false)),
						"telretra:act1/ch1/m02_first_step")));
	}

	/** Client to server: ask for the mission board. */
	public record OpenBoardRequest() {
		/**
		 * No fields; the handler passes only the player to ServerNet.openBoard.
		 */
		public static final PayloadType<OpenBoardRequest> TYPE = PayloadType.<OpenBoardRequest>toServer(
				"open_board_request",
				OpenBoardRequest.class,
				Wire.unit(new OpenBoardRequest()),
				new OpenBoardRequest(),
				(player, p) -> ServerNet.openBoard(player));
	}

	/** Client to server: the hub screen was opened. */
	public record HubOpened() {
		public static final PayloadType<HubOpened> TYPE = PayloadType.<HubOpened>toServer(
				"hub_opened",
				HubOpened.class,
				Wire.unit(new HubOpened()),
				new HubOpened(),
				(player, p) -> ServerNet.hubOpened(player));
	}

	/** Client to server: a codex entry was read. */
	public record CodexRead(String entry) {
		/**
		 * Codex entry ids are bounded at 128 characters, the same bound as the elements of the
		 * outer IDS codec.
		 */
		private static final Wire.Codec<String> ENTRY = Wire.string(128);

		/**
		 * Handled outside ServerNet: the entry goes straight to Quests.codexRead along with the
		 * player.
		 */
		public static final PayloadType<CodexRead> TYPE = PayloadType.<CodexRead>toServer(
				"codex_read",
				CodexRead.class,
				new Wire.Codec<>(
						(buf, p) -> ENTRY.write(buf, p.entry()),
						buf -> new CodexRead(ENTRY.read(buf))),
				new CodexRead("telretra:loops"),
				(player, p) -> Quests.codexRead(player, p.entry()));
	}

	/** Client to server: start a mission. */
	public record StartMission(String missionId) {
		private static final Wire.Codec<String> ID = Wire.string(128);

		/**
		 * The handler passes the id unchanged to ServerNet.startMission; the 128 bound matches the
		 * other mission ids on the wire.
		 */
		public static final PayloadType<StartMission> TYPE = PayloadType.<StartMission>toServer(
				"start_mission",
				StartMission.class,
				new Wire.Codec<>(
						(buf, p) -> ID.write(buf, p.missionId()),
						buf -> new StartMission(ID.read(buf))),
				new StartMission("telretra:act1/ch1/m01_wake_up"),
				(player, p) -> ServerNet.startMission(player, p.missionId()));
	}

	/** Client to server: mirror a backup of one file at a terminal. */
	public record MirrorBackup(BlockPos terminal, String path) {
		/**
		 * Same 64-character bound as FileOperation's names.
		 */
		private static final Wire.Codec<String> NAME = Wire.string(64);

		/**
		 * Goes through ServerNet.onTerminal like the other terminal-bound requests, with a
		 * callback that calls ServerNet.mirrorBackup for the one path.
		 */
		public static final PayloadType<MirrorBackup> TYPE = PayloadType.<MirrorBackup>toServer(
				"mirror_backup",
				MirrorBackup.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							NAME.write(buf, p.path());
						},
						buf -> new MirrorBackup(Wire.BLOCK_POS.read(buf), NAME.read(buf))),
				new MirrorBackup(new BlockPos(1, 2, 3), "main.c"),
				(player, p) -> ServerNet.onTerminal(
						player,
						p.terminal(),
						terminal -> ServerNet.mirrorBackup(player, terminal, p.path())));
	}

	/**
	 * Client to server: the editor was opened or closed.
	 */
	public record EditorState(boolean open) {
		/**
		 * A single boolean; the handler passes only the player and the flag to
		 * ServerNet.editorState, without a terminal.
		 */
		public static final PayloadType<EditorState> TYPE = PayloadType.<EditorState>toServer(
				"editor_state",
				EditorState.class,
				new Wire.Codec<>(
						(buf, p) -> buf.writeBoolean(p.open()),
						buf -> new EditorState(buf.readBoolean())),
				new EditorState(true),
				(player, p) -> ServerNet.editorState(player, p.open()));
	}

	// endregion

	/** Client to server: the client's display language. */
	public record LanguageReport(String code) {
		/**
		 * The bound comes from LanguageStore.MAX_CODE_LENGTH rather than a literal, so the codec
		 * follows that constant.
		 */
		private static final Wire.Codec<String> CODE =
				Wire.string(telretra.compat.locale.LanguageStore.MAX_CODE_LENGTH);

		/**
		 * Handled by ClientLocale.reported; this type is in ALL only when
		 * ClientLocale.needsReport() returned true as the table was built.
		 */
		public static final PayloadType<LanguageReport> TYPE = PayloadType.<LanguageReport>toServer(
				"language",
				LanguageReport.class,
				new Wire.Codec<>(
						(buf, p) -> CODE.write(buf, p.code()),
						buf -> new LanguageReport(CODE.read(buf))),
				new LanguageReport(""),
				(player, p) -> telretra.compat.locale.ClientLocale.reported(player, p.code()));
	}

	/** Server to client: console output. */
	public record ConsoleText(String text, boolean stderr) {
		/** Most characters of console text per frame. */
		public static final int MAX_CHARS = 32767;

		public static final PayloadType<ConsoleText> TYPE = PayloadType.toClient(
				"console_text",
				ConsoleText.class,
				new Wire.Codec<>(
						(buf, p) -> {
							// Text goes through Wire.STRING, then one boolean marking whether it
							// belongs to stderr.
							Wire.STRING.write(buf, p.text());
							buf.writeBoolean(p.stderr());
						},
						buf -> new ConsoleText(Wire.STRING.read(buf), buf.readBoolean())),
				new ConsoleText("hello\n", false));
	}

	/** Client to server: a debugger control. */
	public record DebugControl(BlockPos terminal, telretra.common.debug.DebugOp op, String path, int line) {
		/**
		 * The op enum comes from the debug package; both ends must share it, since the codec is
		 * derived from its class.
		 */
		private static final Wire.Codec<telretra.common.debug.DebugOp> OP =
				Wire.enumeration(telretra.common.debug.DebugOp.class);
		private static final Wire.Codec<String> PATH = Wire.string(256);

		public static final PayloadType<DebugControl> TYPE = PayloadType.<DebugControl>toServer(
				"debug_control",
				DebugControl.class,
				new Wire.Codec<>(
						(buf, p) -> {
							Wire.BLOCK_POS.write(buf, p.terminal());
							OP.write(buf, p.op());
							PATH.write(buf, p.path());
							Wire.VAR_INT.write(buf, p.line());
						},
						buf -> new DebugControl(
								Wire.BLOCK_POS.read(buf),
								OP.read(buf),
								PATH.read(buf),
								Wire.VAR_INT.read(buf))),
				new DebugControl(
						new BlockPos(1, 2, 3),
						telretra.common.debug.DebugOp.BREAKPOINT_TOGGLE,
						"main.c",
						4),
				(player, p) -> ServerNet.onTerminal(
						player,
						p.terminal(),
						terminal -> ServerNet.debugControl(player, terminal, p.op(), p.path(), p.line())));
	}

	/** Server to client: the Black Box replay. */
	public record BlackBox(telretra.common.debug.BlackBoxData data) {
		/**
		 * One bound, MAX_NAME, serves every name-like string in the replay: target names and
		 * functions, variable names and type spellings, frame and call functions, and the cause
		 * code.
		 */
		private static final Wire.Codec<String> NAME = Wire.string(telretra.common.debug.BlackBoxData.MAX_NAME);

		/**
		 * Pointer target: kind enum, name, function, then index and offset as VAR_INTs.
		 */
		private static final Wire.Codec<telretra.lang.vm.debug.PointerTarget> TARGET = new Wire.Codec<>(
				(buf, t) -> {
					Wire.enumeration(telretra.lang.vm.debug.PointerTarget.Kind.class).write(buf, t.kind());
					NAME.write(buf, t.name());
					NAME.write(buf, t.function());
					Wire.VAR_INT.write(buf, t.index());
					Wire.VAR_INT.write(buf, t.offset());
				},
				buf -> new telretra.lang.vm.debug.PointerTarget(
						Wire.enumeration(telretra.lang.vm.debug.PointerTarget.Kind.class).read(buf),
						NAME.read(buf),
						NAME.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf)));

		/**
		 * Raw variable bytes, capped at MAX_VALUE_BYTES.
		 */
		private static final Wire.Codec<byte[]> VALUE = Wire.bytes(telretra.common.debug.BlackBoxData.MAX_VALUE_BYTES);

		/**
		 * Variable: name, type spelling, value bytes from toArray(), the truncated and
		 * uninitialised flags, then the target; the reader rebuilds it through the six-argument
		 * Variable.of.
		 */
		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Variable> VARIABLE = new Wire.Codec<>(
				(buf, v) -> {
					NAME.write(buf, v.name());
					NAME.write(buf, v.typeSpelling());
					VALUE.write(buf, v.toArray());
					buf.writeBoolean(v.truncated());
					buf.writeBoolean(v.uninitialised());
					TARGET.write(buf, v.target());
				},
				buf -> telretra.common.debug.BlackBoxData.Variable.of(
						NAME.read(buf),
						NAME.read(buf),
						VALUE.read(buf),
						buf.readBoolean(),
						buf.readBoolean(),
						TARGET.read(buf)));

		/**
		 * Shared by frame locals and the globals list, each capped at MAX_VARIABLES.
		 */
		private static final Wire.Codec<List<telretra.common.debug.BlackBoxData.Variable>> VARIABLES =
				Wire.list(VARIABLE, telretra.common.debug.BlackBoxData.MAX_VARIABLES);

		/**
		 * Frame: function, source id, line and its locals.
		 */
		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Frame> FRAME = new Wire.Codec<>(
				(buf, f) -> {
					NAME.write(buf, f.function());
					Wire.VAR_INT.write(buf, f.sourceId());
					Wire.VAR_INT.write(buf, f.line());
					VARIABLES.write(buf, f.locals());
				},
				buf -> new telretra.common.debug.BlackBoxData.Frame(
						NAME.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						VARIABLES.read(buf)));

		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Call> CALL = new Wire.Codec<>(
				(buf, c) -> {
					NAME.write(buf, c.function());
					Wire.VAR_INT.write(buf, c.count());
				},
				buf -> new telretra.common.debug.BlackBoxData.Call(NAME.read(buf), Wire.VAR_INT.read(buf)));

		/**
		 * Counters: cycles and peak memory as VAR_LONGs, then per-function call counts capped at
		 * MAX_ROWS; the list codec is built on each write and read with the same bound.
		 */
		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Counters> COUNTERS = new Wire.Codec<>(
				(buf, c) -> {
					Wire.VAR_LONG.write(buf, c.cycles());
					Wire.VAR_LONG.write(buf, c.memoryPeakBytes());
					Wire.list(CALL, telretra.common.debug.BlackBoxData.MAX_ROWS).write(buf, c.calls());
				},
				buf -> new telretra.common.debug.BlackBoxData.Counters(
						Wire.VAR_LONG.read(buf),
						Wire.VAR_LONG.read(buf),
						Wire.list(CALL, telretra.common.debug.BlackBoxData.MAX_ROWS).read(buf)));

		/**
		 * Trace line: source id, line, depth and the restorable flag.
		 */
		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Line> LINE = new Wire.Codec<>(
				(buf, l) -> {
					Wire.VAR_INT.write(buf, l.sourceId());
					Wire.VAR_INT.write(buf, l.line());
					Wire.VAR_INT.write(buf, l.depth());
					buf.writeBoolean(l.restorable());
				},
				buf -> new telretra.common.debug.BlackBoxData.Line(
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						buf.readBoolean()));

		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Breakpoint> BREAKPOINT = new Wire.Codec<>(
				(buf, b) -> {
					Wire.VAR_INT.write(buf, b.sourceId());
					Wire.VAR_INT.write(buf, b.line());
				},
				buf -> new telretra.common.debug.BlackBoxData.Breakpoint(
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf)));

		/**
		 * Loop span: source id, from, to and ticks, all VAR_INTs.
		 */
		private static final Wire.Codec<telretra.common.debug.BlackBoxData.LoopSpan> LOOP = new Wire.Codec<>(
				(buf, l) -> {
					Wire.VAR_INT.write(buf, l.sourceId());
					Wire.VAR_INT.write(buf, l.from());
					Wire.VAR_INT.write(buf, l.to());
					Wire.VAR_INT.write(buf, l.ticks());
				},
				buf -> new telretra.common.debug.BlackBoxData.LoopSpan(
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf)));

		private static final Wire.Codec<telretra.common.debug.BlackBoxData.Cause> CAUSE =
				Wire.enumeration(telretra.common.debug.BlackBoxData.Cause.class);

		/**
		 * Remaining bounds: detail text by MAX_DETAIL, each source path by MAX_PATH and their
		 * count by MAX_SOURCES, frames by MAX_FRAMES, trace lines by MAX_TRACE and breakpoints by
		 * MAX_ROWS.
		 */
		private static final Wire.Codec<String> DETAIL = Wire.string(telretra.common.debug.BlackBoxData.MAX_DETAIL);
		private static final Wire.Codec<List<String>> SOURCES = Wire.list(Wire.string(telretra.common.debug.BlackBoxData.MAX_PATH), telretra.common.debug.BlackBoxData.MAX_SOURCES);
		private static final Wire.Codec<List<telretra.common.debug.BlackBoxData.Frame>> FRAMES =
				Wire.list(FRAME, telretra.common.debug.BlackBoxData.MAX_FRAMES);
		private static final Wire.Codec<List<telretra.common.debug.BlackBoxData.Line>> TRACE =
				Wire.list(LINE, telretra.common.debug.BlackBoxData.MAX_TRACE);
		private static final Wire.Codec<List<telretra.common.debug.BlackBoxData.Breakpoint>> BREAKPOINTS =
				Wire.list(BREAKPOINT, telretra.common.debug.BlackBoxData.MAX_ROWS);

		/**
		 * Replay layout, fourteen fields: cause, code, detail, sources, source id, line, frames,
		 * globals, counters, trace, view index, breakpoints, loop and slow; the reader passes them
		 * to BlackBoxData's constructor in the same order.
		 */
		private static final Wire.Codec<telretra.common.debug.BlackBoxData> DATA = new Wire.Codec<>(
				(buf, d) -> {
					CAUSE.write(buf, d.cause());
					NAME.write(buf, d.code());
					DETAIL.write(buf, d.detail());
					SOURCES.write(buf, d.sources());
					Wire.VAR_INT.write(buf, d.sourceId());
					Wire.VAR_INT.write(buf, d.line());
					FRAMES.write(buf, d.frames());
					VARIABLES.write(buf, d.globals());
					COUNTERS.write(buf, d.counters());
					TRACE.write(buf, d.trace());
					Wire.VAR_INT.write(buf, d.viewIndex());
					BREAKPOINTS.write(buf, d.breakpoints());
					// The loop span is written with no Optional wrapper and the writer calls its
					// accessors directly, so every replay must carry a LoopSpan.
					LOOP.write(buf, d.loop());
					buf.writeBoolean(d.slow());
				},
				buf -> new telretra.common.debug.BlackBoxData(
						CAUSE.read(buf),
						NAME.read(buf),
						DETAIL.read(buf),
						SOURCES.read(buf),
						Wire.VAR_INT.read(buf),
						Wire.VAR_INT.read(buf),
						FRAMES.read(buf),
						VARIABLES.read(buf),
						COUNTERS.read(buf),
						TRACE.read(buf),
						Wire.VAR_INT.read(buf),
						BREAKPOINTS.read(buf),
						LOOP.read(buf),
						buf.readBoolean()));

		/**
		 * Sample replay with two frames, one global, a pointer variable aimed at a HEAP target and
		 * one entry or more in every list, so each nested codec has a value to carry.
		 */
		private static telretra.common.debug.BlackBoxData sample() {
			// Uses the five-argument Variable.of, which takes no pointer target; next below uses
			// the six-argument form.
			var total = telretra.common.debug.BlackBoxData.Variable.of(
					"total",
					"int",
					new byte[] {},
					false,
					false);
			var next = telretra.common.debug.BlackBoxData.Variable.of(
					"next",
					"int *",
					new byte[] {},
					false,
					false,
					new telretra.lang.vm.debug.PointerTarget(
							telretra.lang.vm.debug.PointerTarget.Kind.HEAP,
							"",
							"main",
							1,
							8));
			return new telretra.common.debug.BlackBoxData(
					telretra.common.debug.BlackBoxData.Cause.BREAKPOINT,
					"",
					"stopped at a breakpoint",
					List.of("main.c", "util.h"),
					0,
					5,
					List.of(
							new telretra.common.debug.BlackBoxData.Frame("main", 0, 5, List.of(total)),
							new telretra.common.debug.BlackBoxData.Frame("helper", 1, 2, List.of(next))),
					List.of(total),
					new telretra.common.debug.BlackBoxData.Counters(
							900,
							4096,
							List.of(new telretra.common.debug.BlackBoxData.Call("main", 1))),
					List.of(
							new telretra.common.debug.BlackBoxData.Line(0, 4, 1, true),
							new telretra.common.debug.BlackBoxData.Line(0, 5, 1, false)),
					1,
					List.of(new telretra.common.debug.BlackBoxData.Breakpoint(0, 5)),
					new telretra.common.debug.BlackBoxData.LoopSpan(0, 3, 6, 120),
					true);
		}

		public static final PayloadType<BlackBox> TYPE = PayloadType.toClient(
				"black_box",
				BlackBox.class,
				new Wire.Codec<>(
						(buf, p) -> DATA.write(buf, p.data()),
						buf -> new BlackBox(DATA.read(buf))),
				new BlackBox(sample()));
	}

	/**
	 * Built by table() during class initialisation; ALL must stay above BY_KIND, which streams it
	 * and would see null if it were declared first.
	 */
	public static final List<PayloadType<?>> ALL = table();

	/**
	 * Index from record class to registration; toUnmodifiableMap throws IllegalStateException on a
	 * duplicate key, so two registrations sharing one record class would fail class
	 * initialisation.
	 */
	private static final Map<Class<?>, PayloadType<?>> BY_KIND = ALL.stream()
			.collect(Collectors.toUnmodifiableMap(PayloadType::kind, t -> t));

	/**
	 * Collects the 25 fixed registrations, then appends LanguageReport last when the locale compat
	 * needs it, so the list holds 25 or 26 entries.
	 */
	private static List<PayloadType<?>> table() {
		var rows = new ArrayList<PayloadType<?>>();
		rows.addAll(List.of(
				OpenEditor.TYPE, SaveFile.TYPE, CompileRequest.TYPE, RunControl.TYPE,
				TerminalInput.TYPE, FileOperation.TYPE, FileChanged.TYPE, FileRemoved.TYPE,
				Diagnostics.TYPE, MissionReport.TYPE, RevealHint.TYPE, ProgressSync.TYPE,
				QuestSync.TYPE, LibrarySync.TYPE, OpenSkillTree.TYPE, OpenBoard.TYPE,
				OpenBoardRequest.TYPE, HubOpened.TYPE, CodexRead.TYPE, StartMission.TYPE,
				MirrorBackup.TYPE, EditorState.TYPE, ConsoleText.TYPE, DebugControl.TYPE,
				BlackBox.TYPE));
		// the language report is only registered when the locale compat asks for it
		if (telretra.compat.locale.ClientLocale.needsReport()) {
			rows.add(LanguageReport.TYPE);
		}
		// List.copyOf leaves ALL unmodifiable.
		return List.copyOf(rows);
	}

	/** The registration row of a payload value. */
	public static PayloadType<?> of(Object payload) {
		// Lookup is by the payload's runtime class; a null payload throws NullPointerException
		// from getClass() before the lookup.
		var type = BY_KIND.get(payload.getClass());
		if (type == null) {
			// Reached for any unregistered class, including LanguageReport when needsReport()
			// returned false while the table was built.
			throw new IllegalArgumentException("Not a Telretra payload: " + payload.getClass().getName());
		}
		return type;
	}
}
