/*
 * Shows the children of a LinearBox through a fixed-height viewport: the content is moved up by
 * the scroll amount and drawn clipped to the panel, while a ScrollBar on the right edge holds and
 * clamps that amount. Input goes to the bar first. After that, clicks and wheel events reach the
 * child under the pointer, while releases, drags and keys go only to the focused child. Focus is
 * kept as an index into the child list: offerFocus chooses a candidate into pending, setFocused
 * commits it, and the next render scrolls it into view when keyboard navigation is in use.
 * setContent resets all this state, and arrange re-lays out the content and resizes the panel.
 */
package telretra.editor.gui;

import java.util.List;

import org.jspecify.annotations.Nullable;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.FocusMove;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;
import telretra.compat.canvas.TelretraWidget;

/**
 * A scrollable column of widgets: it scrolls a {@link LinearBox} within a
 * fixed-height viewport, with a scroll bar when the content exceeds its height,
 * and supports click and tab focus across the children (scrolling a focused
 * child into view).
 */
public final class ScrollPanel extends AbstractTelretraWidget
{
    private static final int SCROLLBAR_SPACING = 4;
    private static final int SCROLL_RATE = 10;
    /**
     * Index meaning no child, shared by focused, pending and preferred.
     */
    private static final int NONE = -1;

    private final ScrollBar bar = new ScrollBar( SCROLL_RATE );
    private LinearBox content;
    private int minWidth;

    /**
     * focused is the child holding focus, pending the one chosen by offerFocus and awaiting
     * setFocused, and preferred a one-shot choice for the next entry from outside.
     */
    private int focused = NONE;
    private int pending = NONE;
    private int preferred = NONE;
    /**
     * Set when focus moves; the scroll itself is deferred to render, which can ask the canvas
     * whether keyboard navigation is in use.
     */
    private boolean reveal;

    public ScrollPanel( LinearBox content, int height )
    {
        super( 0, 0, 0, height );
        this.content = content;
        // An initial layout at 0,0 gives valid width and scroll before the owner places the panel.
        arrange( 0, 0 );
    }

    /** Sets the minimum width of the content area, applied on the next {@link #arrange(int, int)}. */
    public void setMinWidth( int minWidth )
    {
        this.minWidth = minWidth;
    }

    /** Lays the content out and places the panel at {@code (x, y)}, with the scroll bar to the right. */
    public void arrange( int x, int y )
    {
        content.arrange();
        setPosition( x, y );
        // Width is the content width (at least minWidth) plus the gap and bar; height keeps its
        // constructor value. E.g. content 200, minWidth 0: 200 + 4 + 6 = 210.
        setSize( Math.max( content.width(), minWidth ) + SCROLLBAR_SPACING + ScrollBar.WIDTH, height() );
        // Re-applies the current amount so it is clamped to the new content height and the content
        // is moved to match.
        setScroll( scroll() );
    }

    /** Replaces the content with {@code content}, reset to the top. */
    public void setContent( LinearBox content )
    {
        this.content = content;
        focused = NONE;
        pending = NONE;
        preferred = NONE;
        reveal = false;
        // Cancels any drag from the old content before the amount goes back to the top.
        bar.release();
        bar.set( 0.0 );
        arrange( x(), y() );
    }

    public List<AbstractTelretraWidget> children()
    {
        return content.children();
    }

    public double scroll()
    {
        return bar.amount();
    }

    /** Scrolls to {@code amount} (moving the content by the inverse). */
    public void setScroll( double amount )
    {
        // The bar is placed again on every call so its maximum reflects the current size and
        // content height before clamping; the content then moves up by the clamped amount, cut to
        // whole pixels.
        bar.place( right() - ScrollBar.WIDTH, y(), height(), content.height() );
        bar.set( amount );
        content.setPosition( x(), y() - (int) bar.amount() );
    }

    public int maxScroll()
    {
        return bar.max();
    }

    /** Prefers {@code child} the next time this panel is tabbed into. */
    public void preferFocus( AbstractTelretraWidget child )
    {
        // indexOf gives -1 for a widget that is not a child, which equals NONE and so clears the
        // preference.
        preferred = content.children().indexOf( child );
    }

    // -- rendering ---------------------------------------------------------------

    @Override
    protected void renderWidget( Canvas canvas, int mouseX, int mouseY, float partialTick )
    {
        if( reveal )
        {
            reveal = false;
            // The flag is cleared even when no reveal happens, so a mouse-driven focus change
            // never scrolls on a later frame.
            if( canvas.keyboardNavigation() ) revealFocused();
        }

        // Every child is rendered; those outside the viewport are simply clipped.
        canvas.clip( x(), y(), right(), bottom() );
        for( AbstractTelretraWidget child : content.children() )
        {
            child.render( canvas, mouseX, mouseY, partialTick );
        }
        canvas.unclip();

        bar.draw( canvas, mouseX, mouseY );
    }

    private void revealFocused()
    {
        if( focused == NONE ) return;
        AbstractTelretraWidget child = content.children().get( focused );
        // Scrolls so the child ends SCROLL_RATE pixels inside the edge it crossed. E.g. panel top
        // 100, child y 80, scroll 50: topDelta is -20, giving setScroll(50 - 20 - 10) = 20.
        int topDelta = child.y() - y();
        int bottomDelta = child.bottom() - bottom();
        if( topDelta < 0 ) setScroll( scroll() + topDelta - SCROLL_RATE );
        else if( bottomDelta > 0 ) setScroll( scroll() + bottomDelta + SCROLL_RATE );
    }

    // -- input -------------------------------------------------------------------

    @Override
    public boolean mouseClicked( MouseInput input )
    {
        // The bar has first claim; children are then tested in list order, and the first one that
        // handles the click wins.
        if( bar.press( input ) ) return true;
        List<AbstractTelretraWidget> children = content.children();
        for( int i = 0; i < children.size(); i++ )
        {
            AbstractTelretraWidget child = children.get( i );
            if( child.isMouseOver( input.x(), input.y() ) && child.mouseClicked( input ) )
            {
                // A click handled by a non-focusable child clears focus inside the panel.
                focus( child.isFocusable() ? i : NONE );
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased( MouseInput input )
    {
        if( bar.release() ) return true;
        // Releases go to the focused child, not to the child under the pointer.
        return focused != NONE && content.children().get( focused ).mouseReleased( input );
    }

    @Override
    public boolean mouseDragged( MouseInput input, double dx, double dy )
    {
        if( bar.drag( input, dy ) )
        {
            // drag changes only the amount, so the content has to be moved here to follow it.
            content.setPosition( x(), y() - (int) bar.amount() );
            return true;
        }
        return focused != NONE && content.children().get( focused ).mouseDragged( input, dx, dy );
    }

    @Override
    public boolean mouseScrolled( double x, double y, double horizontal, double vertical )
    {
        for( AbstractTelretraWidget child : content.children() )
        {
            if( child.isMouseOver( x, y ) && child.mouseScrolled( x, y, horizontal, vertical ) ) return true;
        }
        // Reached when no child under the pointer handled the wheel, and the event is always
        // reported as handled. Positive vertical lowers the amount by 10 pixels per notch.
        setScroll( scroll() - vertical * SCROLL_RATE );
        return true;
    }

    @Override
    public boolean keyPressed( KeyInput input )
    {
        return focused != NONE && content.children().get( focused ).keyPressed( input );
    }

    // -- focus -------------------------------------------------------------------

    @Override
    public boolean isFocusable()
    {
        return true;
    }

    @Override
    public boolean isFocused()
    {
        return focused != NONE;
    }

    @Override
    public boolean offerFocus( FocusMove move )
    {
        // Horizontal moves never enter the panel, nor does any move while it is inactive; pending
        // is cleared so an old candidate cannot be committed later.
        if( !isActive() || move == FocusMove.LEFT || move == FocusMove.RIGHT )
        {
            pending = NONE;
            return false;
        }

        boolean forward = move == FocusMove.NEXT || move == FocusMove.DOWN;
        List<AbstractTelretraWidget> children = content.children();
        // The preference applies only when entering from outside and is used up even if that child
        // cannot take focus, in which case the normal search below runs.
        if( focused == NONE && preferred != NONE )
        {
            int wanted = preferred;
            preferred = NONE;
            if( children.get( wanted ).isFocusable() && children.get( wanted ).isActive() )
            {
                pending = wanted;
                return true;
            }
        }

        int step = forward ? 1 : -1;
        // Entering from outside starts at the first child going forward or the last going back;
        // otherwise the search starts next to the focused child. E.g. focused 2 and UP checks 1,
        // then 0, and returns false if neither can take focus.
        int start = focused == NONE ? (forward ? 0 : children.size() - 1) : focused + step;
        for( int i = start; i >= 0 && i < children.size(); i += step )
        {
            if( children.get( i ).isFocusable() && children.get( i ).isActive() )
            {
                pending = i;
                return true;
            }
        }

        pending = NONE;
        return false;
    }

    @Override
    public void setFocused( boolean hasFocus, @Nullable FocusMove via )
    {
        // Only a focus move with a pending candidate commits it, while setFocused(true, null)
        // leaves the focused child as it is.
        if( hasFocus && via != null && pending != NONE )
        {
            focus( pending );
            reveal = true;
        }
        else if( !hasFocus )
        {
            focus( NONE );
        }
    }

    /** Focuses {@code child} directly, revealing it next render. */
    public void focus( AbstractTelretraWidget child )
    {
        int index = content.children().indexOf( child );
        if( index >= 0 )
        {
            focus( index );
            reveal = true;
        }
    }

    private void focus( int index )
    {
        // The previous child is unfocused only when it differs, so focusing the same index again
        // does not turn it off.
        if( focused != NONE && focused != index ) content.children().get( focused ).setFocused( false, null );
        focused = index;
        if( index != NONE ) content.children().get( index ).setFocused( true, null );
    }

    // -- narration ---------------------------------------------------------------

    @Override
    public TelretraWidget.Priority narrationPriority()
    {
        TelretraWidget.Priority best = TelretraWidget.Priority.NONE;
        for( AbstractTelretraWidget child : content.children() )
        {
            // Reports the highest priority among the children, so the panel is narrated whenever
            // any child is.
            if( child.narrationPriority().compareTo( best ) > 0 ) best = child.narrationPriority();
        }
        return best;
    }

    @Override
    protected void narrateWidget( Narration out )
    {
        AbstractTelretraWidget best = null;
        for( AbstractTelretraWidget child : content.children() )
        {
            // Narrates only the single highest-priority child; on a tie the earliest in the list
            // is kept.
            if( child.narrationPriority() != TelretraWidget.Priority.NONE
                && (best == null || child.narrationPriority().compareTo( best.narrationPriority() ) > 0) )
            {
                best = child;
            }
        }
        if( best != null ) best.narrate( out );
    }
}
