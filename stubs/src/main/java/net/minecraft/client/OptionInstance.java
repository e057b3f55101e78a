// Stand-in for Minecraft's client: one option's value.
package net.minecraft.client;

/** An option and its current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** The value. */
    public T m_231551_() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
