/*
 * A labelled button whose drawing and input depend on whether it is active. While active it draws
 * the normal or highlighted sprite and its label, and it responds to a left click over it or to a
 * selection key; while inactive it draws the disabled sprite and greyed label and ignores input.
 * Both input paths go through press, which plays the host's click sound and then calls the
 * overridable onPress(boolean), whose default runs the stored callback. Callers create buttons
 * through the Builder, which applies bounds, tooltip and narration suffix; subclasses use the
 * protected constructor, which installs a no-op callback.
 */
package telretra.editor.gui;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.text.Texts;

/**
 * A clickable labelled button: runs its callback when clicked or selected with
 * the keyboard. Ignores input while inactive.
 */
public class PushButton extends AbstractTelretraWidget
{
    /** The standard height of a button. */
    public static final int DEFAULT_HEIGHT = 20;

    /**
     * Size used by the Builder when bounds is never called, paired with DEFAULT_HEIGHT.
     */
    private static final int DEFAULT_WIDTH = 150;
    /**
     * Inset kept on each side of the label, so the scrolling text spans from x + 2 to right - 2.
     */
    private static final int TEXT_MARGIN = 2;
    private static final int DISABLED_COLOUR = 0xFFA0A0A0;

    private static final ResourceLocation SPRITE = new ResourceLocation( "widget/button" );
    private static final ResourceLocation SPRITE_DISABLED = new ResourceLocation( "widget/button_disabled" );
    private static final ResourceLocation SPRITE_HIGHLIGHTED = new ResourceLocation( "widget/button_highlighted" );

    /**
     * Not final because the private constructor first chains to the protected one, which stores a
     * no-op, and then overwrites it with the caller's callback.
     */
    private Runnable onPress;
    private Component message;
    /**
     * Recomputed from message by both the constructor and setMessage so the two never drift apart.
     */
    private Component disabledMessage;
    /**
     * Only assigned by Builder.build; when null the narration is just the title.
     */
    private @Nullable Component narrationSuffix;

    private PushButton( int x, int y, int width, int height, Component message, Runnable onPress )
    {
        this( x, y, width, height, message );
        this.onPress = onPress;
    }

    protected PushButton( int x, int y, int width, int height, Component message )
    {
        super( x, y, width, height );

        // Buttons built through this constructor get a callback that does nothing, so such
        // subclasses act by overriding onPress(boolean).
        this.onPress = () -> {};

        this.message = message;
        this.disabledMessage = grey( message );
    }

    /**
     * Starts building a push button.
     */
    public static Builder builder( Component message, Runnable onPress )
    {
        return new Builder( message, onPress );
    }

    private static Component grey( Component message )
    {
        return ComponentUtils.m_130750_( message.m_6881_(), Style.f_131099_.m_178520_( DISABLED_COLOUR ) );
    }

    public Component getMessage()
    {
        // The shown label changes with the active state alone, with no call to setMessage.
        return isActive() ? message : disabledMessage;
    }

    public void setMessage( Component message )
    {
        this.message = message;
        this.disabledMessage = grey( message );
    }

    @Override
    public boolean isFocusable()
    {
        return true;
    }

    @Override
    protected final void renderWidget( Canvas canvas, int mouseX, int mouseY, float partialTick )
    {
        // Drawing is fixed here while subclasses change renderContents; the cursor is set only
        // while hovered, showing a not-allowed cursor when inactive.
        renderContents( canvas );
        if( isHovered() )
        {
            canvas.cursor( isActive() ? Canvas.Cursor.HAND : Canvas.Cursor.NOT_ALLOWED );
        }
    }

    protected void renderContents( Canvas canvas )
    {
        // Keyboard focus highlights the sprite exactly as hovering does.
        renderSprite( canvas, isHoveredOrFocused() );
        canvas.scrollingText( getMessage(), x() + TEXT_MARGIN, right() - TEXT_MARGIN, y(), bottom() );
    }

    protected final void renderSprite( Canvas canvas, boolean highlighted )
    {
        // Inactive takes precedence: a disabled button shows the disabled sprite even when hovered
        // or focused.
        canvas.sprite( isActive() ? (highlighted ? SPRITE_HIGHLIGHTED : SPRITE) : SPRITE_DISABLED,
            x(), y(), width(), height() );
    }

    @Override
    public boolean mouseClicked( MouseInput input )
    {
        // Needs an active button, a left press and the pointer over it; returning false leaves the
        // event for other widgets.
        if( isActive() && input.isLeft() && isMouseOver( input.x(), input.y() ) )
        {
            press( input.hasShiftDown() );
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed( KeyInput input )
    {
        // Shift held on either a key press or a click is passed on as reverse.
        if( isActive() && input.isSelection() )
        {
            press( input.hasShiftDown() );
            return true;
        }
        return false;
    }

    private void press( boolean reverse )
    {
        // The click sound comes before the action, and this order is shared by both input paths.
        host().playClick();
        onPress( reverse );
    }

    /**
     * Called when the button is pressed; runs the configured callback by
     * default. Subclasses override this to change the behaviour, with
     * {@code reverse} flagging a shift-click.
     *
     * @param reverse whether shift was held
     */
    protected void onPress( boolean reverse )
    {
        onPress.run();
    }

    @Override
    protected void narrateWidget( Narration out )
    {
        Component title = Texts.translatable( "gui.narrate.button", getMessage() );
        if( narrationSuffix != null )
        {
            // With a suffix, the narrated title is rebuilt from an empty text followed by the
            // title, a CommonComponents constant and the suffix, in that order.
            title = Texts.empty().m_7220_( title ).m_7220_( CommonComponents.f_178389_ ).m_7220_( narrationSuffix );
        }

        out.add( Narration.Kind.TITLE, title );
        // Usage hints are narrated only while active, with separate keys for the focused and the
        // merely hovered case.
        if( isActive() )
        {
            out.add( Narration.Kind.USAGE, Texts.translatable(
                isFocused() ? "narration.button.usage.focused" : "narration.button.usage.hovered" ) );
        }
    }

    /**
     * Builds a {@link PushButton}.
     */
    public static final class Builder
    {
        private final Component message;
        private final Runnable onPress;
        /**
         * Position stays at 0,0 and size at the defaults unless bounds is called.
         */
        private int x;
        private int y;
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private @Nullable Component tooltip;
        private @Nullable Component narrationSuffix;

        private Builder( Component message, Runnable onPress )
        {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * Sets the button's bounds.
         */
        public Builder bounds( int x, int y, int width, int height )
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Sets the tooltip shown on hover.
         */
        public Builder tooltip( @Nullable Component tooltip )
        {
            this.tooltip = tooltip;
            return this;
        }

        /**
         * Sets a suffix appended to the narration.
         */
        public Builder narrationSuffix( @Nullable Component narrationSuffix )
        {
            this.narrationSuffix = narrationSuffix;
            return this;
        }

        /**
         * Creates the button.
         */
        public PushButton build()
        {
            PushButton button = new PushButton( x, y, width, height, message, onPress );
            // Tooltip and suffix are set after construction because no constructor takes them; a
            // null tooltip is passed straight through.
            button.setTooltip( tooltip );
            // Assigned directly, which the nesting of Builder inside PushButton permits.
            button.narrationSuffix = narrationSuffix;
            return button;
        }
    }
}
