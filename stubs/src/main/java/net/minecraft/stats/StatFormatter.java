// Stand-in for Minecraft's StatFormatter: how a stat's value is shown.
package net.minecraft.stats;

@FunctionalInterface
public interface StatFormatter {
    StatFormatter f_12873_ = value -> String.format(java.util.Locale.ROOT, "%,d", value);
    StatFormatter f_12876_ = value -> String.format(java.util.Locale.ROOT, "%.2f s", value / 20.0);

    String format(int value);
}
