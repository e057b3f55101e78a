package telretra.compat.registry;

import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

import telretra.common.TelretraMod;
import telretra.common.content.SummonEgg;
import telretra.compat.loader.Enlist;

/**
 * The mod's contents, written down. A caller names what to create by its path; everything is
 * handed to the loader at once by {@link #registerAll()}.
 */
public final class Registrar {

	/**
	 * One ledger for the whole mod; every method here writes to it until registerAll.
	 */
	private static final Ledger LEDGER = new Ledger();

	private Registrar() {
	}

	/** Create a block with the settings' colour, hardness and resistance. */
	public static <B extends Block> B block(String path, Function<BlockBehaviour.Properties, B> factory, BlockSettings s) {
		BlockBehaviour.Properties properties = BlockBehaviour.Properties.m_284310_()
				.m_284180_(color(s.tint())).m_60913_(s.hardness(), s.resistance());

		B block = factory.apply(properties);
		// The factory has already run, so a bad or repeated path throws only after the block
		// exists.
		LEDGER.add(Ledger.Kind.BLOCK, path, block);
		return block;
	}

	public static BlockItem blockItem(String path, Block block) {
		BlockItem item = new BlockItem(block, new Item.Properties());
		LEDGER.add(Ledger.Kind.ITEM, path, item);
		return item;
	}

	public static <I extends Item> I item(String path, Function<Item.Properties, I> factory, ItemSettings s) {
		Item.Properties properties = new Item.Properties();
		// The default of 64 is left to Item.Properties; only other sizes are set.
		if (s.stackSize() != ItemSettings.DEFAULT_STACK_SIZE) {
			properties.m_41487_(s.stackSize());
		}
		I item = factory.apply(properties);
		LEDGER.add(Ledger.Kind.ITEM, path, item);
		return item;
	}

	/** A spawn egg for the entity type. */
	public static Item spawnEgg(String path, EntityType<?> type) {
		Item item = new SummonEgg(type, new Item.Properties());
		LEDGER.add(Ledger.Kind.ITEM, path, item);
		return item;
	}

	public static <T extends BlockEntity> BlockEntityType<T> blockEntity(String path, BlockEntityFactory<T> factory, Block... validBlockStates) {
		// The ledger checks the path only after the type has been built.
		BlockEntityType<T> type = Enlist.blockEntityType(factory, validBlockStates);
		LEDGER.add(Ledger.Kind.BLOCK_ENTITY, path, type);
		return type;
	}

	public static <E extends Entity> EntityType<E> entity(String path, EntityType.EntityFactory<E> factory, EntitySettings s) {
		// The constant is switched off while the type is built, and restored afterwards.
		boolean check = SharedConstants.f_136182_;
		SharedConstants.f_136182_ = false;
		EntityType<E> type;
		try {
			type = EntityType.Builder.m_20704_(factory, MobCategory.MISC)
					.m_20699_(s.width(), s.height()).m_20717_(s.updateInterval())
					.m_20712_(TelretraMod.id(path).toString());
		} finally {
			// Restored in finally, so a failing build cannot leave the constant switched off.
			SharedConstants.f_136182_ = check;
		}

		LEDGER.add(Ledger.Kind.ENTITY, path, type);
		return type;
	}

	/** A stat, to be incremented when the thing it counts happens. */
	public static ResourceLocation stat(String path, StatFormat format) {
		LEDGER.add(Ledger.Kind.STAT, path, format);
		// The id is returned at once, although the stat only reaches the loader at registerAll.
		return TelretraMod.id(path);
	}

	/** Hand everything to the loader; nothing can be added afterwards. */
	public static void registerAll() {
		// Only the first call hands anything over; after it, every add throws
		// IllegalStateException.
		Enlist.registerAll(LEDGER.drain());
	}

	/** The map colour for a tint. */
	private static MapColor color(Tint tint) {
		// There is no default branch, so a new Tint constant will not compile until it is given a
		// colour here.
		return switch (tint) {
			case METAL -> MapColor.f_283906_;
			case COLOR_GREEN -> MapColor.f_283784_;
			case WOOD -> MapColor.f_283825_;
			case DIAMOND -> MapColor.f_283821_;
			case COLOR_BLACK -> MapColor.f_283927_;
			case COLOR_ORANGE -> MapColor.f_283750_;
		};
	}

}
