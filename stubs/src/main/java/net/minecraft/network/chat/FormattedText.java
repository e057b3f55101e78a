// Stand-in for Minecraft's FormattedText: text that can be read back as a string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText m_130773_(FormattedText... parts) {
        return () -> {
            StringBuilder text = new StringBuilder();
            for (FormattedText part : parts) {
                text.append(part.getString());
            }
            return text.toString();
        };
    }
}
