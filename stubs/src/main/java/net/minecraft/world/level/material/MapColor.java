// Stand-in for Minecraft's MapColor: a block's colour on maps.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor f_283906_ = new MapColor(0xA7A7A7);
    public static final MapColor f_283784_ = new MapColor(0x667F33);
    public static final MapColor f_283825_ = new MapColor(0x8F7748);
    public static final MapColor f_283821_ = new MapColor(0x5CDBD5);
    public static final MapColor f_283927_ = new MapColor(0x191919);
    public static final MapColor f_283750_ = new MapColor(0xD87F33);
    public final int col;

    private MapColor(int col) {
        this.col = col;
    }
}
