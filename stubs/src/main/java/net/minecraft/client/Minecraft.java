// Stand-in for Minecraft's client: the game client, its state and its open screen.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The client. One instance, made by whoever starts the game; it holds the options, the font, the
 * keyboard, the world and player once joined, and the open screen, which it sizes and initialises.
 * Work handed to {@link #execute} from another thread waits for {@link #runAllTasks()}.
 */
public class Minecraft {
    /** Whether the game runs on macOS, where shortcuts use the command key. */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public final KeyboardHandler f_91068_ = new KeyboardHandler(this);
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    /** The size of the GUI, in scaled pixels. */
    public int guiWidth = 640;
    public int guiHeight = 360;
    InputType lastInputType = InputType.NONE;

    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final GameNarrator narrator = new GameNarrator();
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent(this);
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    /** The client. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** Runs the task now on the client's thread, or queues it from another thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    /** Runs the queued tasks, on the client's thread. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    /** One client tick: queued work, then the tick event's two phases around the open screen's tick. */
    public void tick() {
        runAllTasks();
        toasts.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Opens a screen, or closes the open one for null; the old one is told it was removed. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && screen != old) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, guiWidth, guiHeight);
    }

    /** The connection to the server, once the player has joined. */
    public ClientPacketListener m_91403_() {
        return f_91074_ == null ? null : f_91074_.f_108617_;
    }

    public GameNarrator m_240477_() {
        return narrator;
    }

    public InputType m_264529_() {
        return lastInputType;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }
}
