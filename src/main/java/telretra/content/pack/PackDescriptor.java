package telretra.content.pack;

import telretra.content.ContentId;

/**
 * What {@code pack.mcmeta} says about a pack: the game's {@code pack} section
 * and the {@code telretra} section.
 *
 * @param packFormat the game's pack format number
 * @param description the game's pack description
 * @param id the pack id
 * @param version the pack version
 * @param license the licence its content is published under
 */
public record PackDescriptor(int schemaVersion, int packFormat, String description, ContentId id, String version,
		String license) {
}
