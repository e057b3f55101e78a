// Stand-in for Forge's network: where channels are made.
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

import net.minecraftforge.network.simple.SimpleChannel;

/** Makes channels, and the version checks they use. */
public final class NetworkRegistry {
    /** The version a peer reports when it has no such channel. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";

    private NetworkRegistry() {
    }

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> version,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, version.get(), clientAcceptedVersions, serverAcceptedVersions);
    }

    /** Accepts a peer without the channel, or one speaking the given version. */
    public static Predicate<String> acceptMissingOr(String version) {
        return remote -> ABSENT.equals(remote) || version.equals(remote);
    }
}
