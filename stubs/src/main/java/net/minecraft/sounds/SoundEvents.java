// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public final class SoundEvents {
    public static final SoundEvent f_11713_ = SoundEvent.of("item.disk.saved");
    public static final SoundEvent f_11934_ = SoundEvent.of("entity.bot.cheer");
    public static final Holder.Reference<SoundEvent> f_12210_ = new Holder.Reference<>(SoundEvent.of("entity.bot.fanfare"));
    public static final SoundEvent f_12275_ = SoundEvent.of("item.scroll.learned");
    public static final SoundEvent f_12471_ = SoundEvent.of("entity.bot.module_installed");
    public static final SoundEvent f_12490_ = SoundEvent.of("ui.button.click");
    public static final SoundEvent f_12493_ = SoundEvent.of("item.disk.loaded");
    public static final SoundEvent f_144243_ = SoundEvent.of("entity.bot.beep");
    /** Block sounds. */
    public static final SoundEvent STONE_PLACE = SoundEvent.of("block.stone.place");

    private SoundEvents() {
    }
}
