/*
 * Forwards the text to one method on an object obtained from the client; nothing is queued or
 * filtered here.
 */
package telretra.compat.canvas;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class Narrations {
    private Narrations() {}

    public static void say(Minecraft minecraft, Component text) {
        minecraft.m_240477_().m_263195_(text);
    }
}
