package telretra.compat.canvas;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * State gathered while widgets draw: a stack of nested clip rectangles and a
 * single deferred tooltip, drawn and cleared by {@link #flush}.
 */
final class Frame {

	static boolean keyboard;

	/**
	 * Each entry is {left, top, right, bottom} with right and bottom exclusive, and the head of
	 * the deque is the innermost clip.
	 */
	private final Deque<int[]> clips = new ArrayDeque<>();

	private @Nullable Consumer<Screen> tooltip;

	/** Whether (x, y) is inside the innermost active clip rectangle. */
	boolean contains(int x, int y) {
		int[] clip = clips.peek();
		return clip == null || x >= clip[0] && x < clip[2] && y >= clip[1] && y < clip[3];
	}

	/** Pushes a clip nested into the innermost one, returning the effective rectangle. */
	int[] push(int left, int top, int right, int bottom) {
		int[] outer = clips.peek();
		int[] clip = outer == null
			? new int[] { left, top, right, bottom }
			: new int[] {
				Math.max(left, outer[0]), Math.max(top, outer[1]),
				Math.min(right, outer[2]), Math.min(bottom, outer[3])
			};
		// An empty intersection collapses to zero size instead of going inverted. For example, an
		// outer clip of 0..10 and a new one of 20..30 give 20..20.
		clip[2] = Math.max(clip[0], clip[2]);
		clip[3] = Math.max(clip[1], clip[3]);
		clips.push(clip);
		return clip;
	}

	/** Pops the innermost clip, returning the one now active underneath (or null). */
	int @Nullable [] pop() {
		// Using poll rather than pop means an unmatched pop on an empty stack returns null instead
		// of throwing.
		clips.poll();
		return clips.peek();
	}

	/** Defers a tooltip to {@link #flush}; the first one is kept unless {@code replace} is set. */
	void defer(Consumer<Screen> draw, boolean replace) {
		if (tooltip == null || replace) {
			tooltip = draw;
		}
	}

	/**
	 * Draws the deferred tooltip, if any, then clears any clip left open and
	 * resets the scissor.
	 */
	void flush(Screen screen) {
		Consumer<Screen> draw = tooltip;
		// The tooltip is cleared before drawing, so a tooltip deferred from inside the draw is
		// kept for the next flush.
		tooltip = null;
		if (draw != null) {
			draw.accept(screen);
		}
		if (!clips.isEmpty()) {
			clips.clear();
			RenderSystem.m_69471_();
		}
	}
}
