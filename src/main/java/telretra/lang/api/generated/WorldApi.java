package telretra.lang.api.generated;

import java.util.List;

import telretra.lang.api.ApiFunctionInfo;
import telretra.lang.profile.LanguageStage;
import telretra.lang.vm.SyscallDescriptor;

/**
 * The {@code <telretra/world.h>} functions: reading the world around the bot. */
public final class WorldApi {
    public static final ApiFunctionInfo WORLD_BLOCK_AT = new ApiFunctionInfo(new SyscallDescriptor("world_block_at", 3, 4, "int world_block_at(int right, int up, int forward)", false), false, 0, LanguageStage.L1, "act:1", "codex.api.world.world_block_at", List.of());

    /** All world functions, in declaration order. */
    public static final List<ApiFunctionInfo> ALL =
            List.of(WORLD_BLOCK_AT);

    private WorldApi() {}
}
