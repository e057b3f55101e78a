package telretra.common.automaton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

import telretra.common.config.TelretraConfig;
import telretra.common.persistence.VmSnapshotData;
import telretra.common.terminal.ProgramCompiler;
import telretra.content.ContentId;
import telretra.content.exec.ProgramLoader;
import telretra.content.exec.VmExecutionUnit;
import telretra.content.exec.VmSeeds;
import telretra.content.runtime.AutomatonModel;
import telretra.content.runtime.ExecutionContext;
import telretra.content.runtime.ExecutionStatus;
import telretra.content.runtime.ExecutionUnit;
import telretra.content.world.PlayerSession;
import telretra.i18n.MessageKey;
import telretra.i18n.TelretraLocale;
import telretra.lang.diag.MessageResolver;
import telretra.lang.profile.LanguageProfile;
import telretra.lang.profile.Profiles;

public interface ExecutionUnitFactory {

    /** The bytecode format a snapshot must carry to be restored. */
    static final int BYTECODE_FORMAT = 2;

    /**
     * Makes that player's automaton body with this hardware, or nothing when the program does
     * not load; {@code locale} reaches the compiler diagnostics. {@code files} is the project's
     * code files keyed by path.
     */
    Optional<PersistentExecutionUnit> create(Map<String, String> files,
            AutomatonModel.Hardware hardware,
            long seed,
            PlayerSession owner,
            TelretraLocale locale);

    /**
     * Loads the program and restores the saved {@code state} and pending ticks into it.
     * Empty when the program does not load or the state is refused.
     */
    Optional<PersistentExecutionUnit> restore(Map<String, String> files,
            byte[] state, int pendingTicks, AutomatonModel.Hardware hardware,
            long seed, PlayerSession owner, TelretraLocale locale);

    /** The seed a body of this kind runs with. */
    default long seedFor(long worldSeed, UUID automaton) {
        // Without a mission, each automaton's seed depends on the world seed and its UUID.
        return VmSeeds.automaton(worldSeed, automaton);
    }

    /**
     * Brings a body back from its {@link VmSnapshotData}. A bytecode format mismatch tells
     * the owner and yields nothing.
     */
    default Optional<PersistentExecutionUnit> restore(Map<String, String> files,
            VmSnapshotData record,
            AutomatonModel.Hardware hardware,
            PlayerSession owner,
            TelretraLocale locale) {
        // The format is checked before anything loads, so bytes from another bytecode format never
        // reach the unit's restore. The owner is told both the saved and the current format, and
        // nothing is loaded.
        if (record.bytecodeFormat() != BYTECODE_FORMAT) {
            owner.send(SNAPSHOT_STALE_KEY, Map.of(
                    "saved", record.bytecodeFormat(), "current", BYTECODE_FORMAT));
            return Optional.empty();
        }
        return restore(files, record.unitBytes(), record.pendingTicks(),
                hardware, record.seed(), owner, locale);
    }

    /**
     * Sent with the arguments "saved" and "current", both bytecode format numbers.
     */
    MessageKey SNAPSHOT_STALE_KEY = new MessageKey("runtime.snapshot_stale");

    /** The VM at the sandbox profile. */
    static ExecutionUnitFactory vm() {
        return vm(Profiles.SANDBOX);
    }

    /** The VM at a language {@code profile}. */
    static ExecutionUnitFactory vm(LanguageProfile profile) {
        return units(profile, null);
    }

    /** The VM at a language {@code profile}, loading and seeding for the {@code mission}. */
    static ExecutionUnitFactory vm(LanguageProfile profile, ContentId mission) {
        return units(profile, mission);
    }

    private static ExecutionUnitFactory units(LanguageProfile profile,
            @Nullable ContentId mission) {
        return new ExecutionUnitFactory() {
            @Override
            public Optional<PersistentExecutionUnit> create(Map<String, String> files,
                    AutomatonModel.Hardware hardware, long seed, PlayerSession owner,
                    TelretraLocale locale) {
                // An empty load passes through as empty; otherwise the freshly loaded unit is
                // wrapped as it is.
                return load(files, hardware, seed, owner, locale)
                        .map(loaded -> (PersistentExecutionUnit) new VmUnit(loaded.unit()));
            }

            @Override
            public Optional<PersistentExecutionUnit> restore(Map<String, String> files,
                    byte[] state, int pendingTicks, AutomatonModel.Hardware hardware,
                    long seed, PlayerSession owner, TelretraLocale locale) {
                // The program is always compiled and loaded fresh, and the saved state is then
                // applied to that new unit. A program that no longer loads yields empty before the
                // state is looked at.
                return load(files, hardware, seed, owner, locale)
                        .map(loaded -> loaded.unit().restore(state, pendingTicks))
                        .flatMap(result -> {
                            if (result instanceof VmExecutionUnit.Load.Ready ready) {
                                return Optional.of((PersistentExecutionUnit) new VmUnit(ready.unit()));
                            }
                            // A refused state reaches the owner as a load-refused message carrying
                            // the refusal text, and yields empty.
                            if (result instanceof VmExecutionUnit.Load.Refused refused) {
                                owner.send(ProgramLoader.LOAD_REFUSED_KEY,
                                        Map.of("text", refused.text()));
                                return Optional.empty();
                            }
                            // Only Ready and Refused are handled; any other load result is treated
                            // as a broken invariant rather than an empty result.
                            throw new IllegalStateException(result.getClass().getName());
                        });
            }

            @Override
            public long seedFor(long worldSeed, UUID automaton) {
                // With a mission, the seed depends only on the mission, so the world seed and the
                // automaton's UUID are ignored. Every automaton loaded for the same mission gets
                // the same seed.
                return mission == null ? ExecutionUnitFactory.super.seedFor(worldSeed, automaton)
                        : VmSeeds.mission(mission);
            }

            /** Compiles and configures one body — what create and restore share. */
            private Optional<ProgramLoader.Loaded> load(Map<String, String> files,
                    AutomatonModel.Hardware hardware, long seed, PlayerSession owner,
                    TelretraLocale locale) {
                // Diagnostics use the given locale; compiler warnings never reach the owner.
                MessageResolver resolver = ProgramCompiler.resolver(locale);
                // The mission loader is chosen exactly when this factory was built with a mission.
                var loader = mission == null
                        ? new ProgramLoader(profile, resolver)
                        : ProgramLoader.forMission(profile, resolver);
                // The entry file is always "main.c". The RAM limit comes from the hardware, and
                // the console limit is read from the current config on each load. The owner is
                // wrapped so that compile warnings are dropped.
                var loaded = loader.load(files, "main.c", hardware.ramBytes(),
                        TelretraConfig.current().consoleLimitBytes(), seed, new Quiet(owner));
                // Actions are paced by the hardware's speed.
                loaded.ifPresent(l -> l.unit().setActionSpeed(hardware.speedPercent()));
                return loaded;
            }
        };
    }

    /** Forwards everything to the owner except compiler warnings. */
    record Quiet(PlayerSession owner) implements PlayerSession {
        @Override
        public String playerId() {
            return owner.playerId();
        }

        @Override
        public void send(MessageKey key, Map<String, Object> arguments) {
            // Only the compile-warning key is filtered; every other key, including load errors,
            // reaches the owner unchanged.
            if (!key.equals(ProgramLoader.COMPILE_WARNING_KEY)) {
                owner.send(key, arguments);
            }
        }

        @Override
        public Optional<String> readLine() {
            return owner.readLine();
        }

        @Override
        public boolean holdsInput() {
            return owner.holdsInput();
        }
    }

    /** Adapts a VM unit to a persistent execution unit. */
    record VmUnit(VmExecutionUnit unit) implements PersistentExecutionUnit {
        @Override public byte[] saveState() {
            // The bytes returned here are what restore later takes as state.
            return unit.snapshot();
        }

        @Override public long seed() {
            // The seed is read back from the VM's options, so it is the seed the unit was loaded
            // with.
            return unit.vm().options().seed();
        }

        @Override public ExecutionStatus run(long cycleBudget, ExecutionContext context) {
            return unit.run(cycleBudget, context);
        }

        @Override public ExecutionStatus step(long cycleBudget, ExecutionContext context) {
            return unit.step(cycleBudget, context);
        }

        @Override public void complete(ExecutionUnit.ActionResult result) {
            unit.complete(result);
        }

        @Override public void overheated(int ticks) {
            unit.overheated(ticks);
        }

        @Override public boolean awaitingInput() {
            return unit.awaitingInput();
        }

        @Override public boolean debugStopped() {
            return unit.debugStopped();
        }

        @Override public long peakMemoryBytes() {
            return unit.peakMemoryBytes();
        }

        @Override public long cycles() {
            return unit.cycles();
        }

        @Override public String forwardedConsole() {
            return unit.forwardedConsole();
        }
    }
}
