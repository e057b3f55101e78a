// Stand-in for Minecraft's CropBlock: a planted crop that ages on random ticks and with bone meal until ripe.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends Block {
    public static final IntegerProperty f_52244_ = IntegerProperty.m_61631_("age", 0, 7);
    private static final int MAX_AGE = 7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52244_);
    }

    public boolean m_52307_(BlockState state) {
        return state.m_61143_(f_52244_) >= MAX_AGE;
    }

    /** Only an unripe crop takes random ticks. */
    @Override
    public boolean m_6724_(BlockState state) {
        return !m_52307_(state);
    }

    /** A random tick ages the crop one stage, more often on farmland (the level is always lit here). */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int chance = level.m_8055_(pos.m_7918_(0, -1, 0)).m_60713_(Blocks.f_50093_) ? 13 : 26;
        if (!m_52307_(state) && random.m_188503_(chance) == 0) {
            level.m_7731_(pos, state.m_61124_(f_52244_, state.m_61143_(f_52244_) + 1), 2);
        }
    }

    /** Bone meal ages the crop two to five stages, up to ripe. */
    public void m_214148_(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        int age = Math.min(MAX_AGE, state.m_61143_(f_52244_) + 2 + random.m_188503_(4));
        level.m_7731_(pos, state.m_61124_(f_52244_, age), 2);
    }

    /** Whether bone meal can act on the crop: it is not ripe yet. */
    public boolean m_7370_(Level level, BlockPos pos, BlockState state) {
        return !m_52307_(state);
    }
}
