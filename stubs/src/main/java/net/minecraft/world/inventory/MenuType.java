// Stand-in for Minecraft's MenuType: a kind of menu.
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> f_39957_ = new MenuType<>(1);
    public static final MenuType<ChestMenu> f_39958_ = new MenuType<>(2);
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>(3);
    public static final MenuType<ChestMenu> f_39960_ = new MenuType<>(4);
    public static final MenuType<ChestMenu> f_39961_ = new MenuType<>(5);
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>(6);
    private final int rows;

    private MenuType(int rows) {
        this.rows = rows;
    }

    /** Rows of a chest menu of this type. */
    public int rows() {
        return rows;
    }
}
