// Stand-in for Minecraft's BlockBehaviour: what a block is made of and how it acts.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The properties the block was made with. */
    public Properties properties() {
        return properties;
    }

    /** The settings of a block. */
    public static class Properties {
        private float hardness;
        private float resistance;
        private MapColor color = MapColor.NONE;
        private boolean air;
        private boolean replaceable;
        private boolean collision = true;
        private SoundType sound = SoundType.STONE;

        public static Properties m_284310_() {
            return new Properties();
        }

        public Properties m_284180_(MapColor color) {
            this.color = color;
            return this;
        }

        public Properties m_60913_(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = resistance;
            return this;
        }

        /** Marks the block as air: no collision, replaceable. */
        public Properties air() {
            // Here air also makes the block replaceable and turns collision off; the game's air()
            // sets only the air flag, so its callers chain replaceable() and noCollission()
            // themselves.
            this.air = true;
            this.replaceable = true;
            this.collision = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noCollission() {
            this.collision = false;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        public float hardness() {
            return hardness;
        }

        public float resistance() {
            return resistance;
        }

        public MapColor color() {
            return color;
        }

        public boolean isAir() {
            return air;
        }

        public boolean isReplaceable() {
            return replaceable;
        }

        public boolean hasCollision() {
            return collision;
        }

        public SoundType sound() {
            return sound;
        }
    }
}
