// Stand-in for Minecraft's EntityType: a kind of entity, its size and its factory.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Only block displays, items and players are registered in this stub, while the game registers
 * every entity type; making a player through m_20615_ gives null, as the game's player type also
 * does.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Display.BlockDisplay> f_268573_ =
            register("block_display", Builder.m_20704_(Display.BlockDisplay::new, MobCategory.MISC).m_20699_(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM =
            register("item", Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            register("player", Builder.<net.minecraft.world.entity.player.Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F));
    private final @Nullable EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final int trackingRange;
    private final String name;

    private EntityType(@Nullable EntityFactory<T> factory, EntityDimensions dimensions, int trackingRange, String name) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.trackingRange = trackingRange;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> register(String path, Builder<T> builder) {
        return BuiltInRegistries.f_256780_.register(new ResourceLocation("minecraft", path), builder.m_20712_("minecraft:" + path));
    }

    public @Nullable T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public EntityDimensions dimensions() {
        return dimensions;
    }

    public int trackingRange() {
        return trackingRange;
    }

    /** The language key of the entity's name. */
    public String descriptionId() {
        return "entity." + name.replace(':', '.');
    }

    @Override
    public String toString() {
        return name;
    }

    /** Makes an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }

    /** Collects an entity type's settings. */
    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);
        private int trackingRange = 5;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            // The mob category is ignored here, whereas the game's builder stores it and the built
            // type reports it.
            return new Builder<>(factory);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = new EntityDimensions(width, height);
            return this;
        }

        public Builder<T> m_20717_(int range) {
            this.trackingRange = range;
            return this;
        }

        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, dimensions, trackingRange, name);
        }
    }
}
