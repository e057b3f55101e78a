package telretra.editor.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Where entity renderer registrations land. */
@FunctionalInterface
public interface RendererSink {
    <T extends Entity> void add(EntityType<? extends T> type, EntityRendererProvider<T> provider);
}
