package telretra.editor.gui;

import net.minecraft.resources.ResourceLocation;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.MouseInput;

/**
 * The vertical scrollbar drawn by {@link ScrollText} and {@link ScrollPanel}: a
 * scroller sprite dragged down a track, tracking an offset over a content area.
 */
final class ScrollBar
{
    static final int WIDTH = 6;

    private static final int SCROLLER_MIN_HEIGHT = 32;
    private static final int SCROLLER_MARGIN = 8;
    private static final ResourceLocation SCROLLER = new ResourceLocation( "widget/scroller" );
    private static final ResourceLocation BACKGROUND = new ResourceLocation( "widget/scroller_background" );

    private final int rate;
    private double amount;
    private boolean dragging;
    private int x, top, height;
    private int contentHeight;

    ScrollBar( int rate )
    {
        this.rate = rate;
    }

    /** Places the bar at {@code (x, top)}: content spans {@code contentHeight}, shown over {@code height}. */
    void place( int x, int top, int height, int contentHeight )
    {
        this.x = x;
        this.top = top;
        this.height = height;
        this.contentHeight = contentHeight;
        set( amount );
    }

    double amount()
    {
        return amount;
    }

    void set( double amount )
    {
        // Keeps amount within [0, max()]; when the content fits, max() is 0 and so is amount.
        this.amount = Math.max( 0.0, Math.min( amount, max() ) );
    }

    int rate()
    {
        return rate;
    }

    void scrollBy( double notches )
    {
        set( amount + notches * rate );
    }

    int max()
    {
        return Math.max( 0, contentHeight - height );
    }

    private int scrollerHeight()
    {
        // At least 1, so empty content never divides by zero.
        int tall = Math.max( 1, contentHeight );
        // Scroller length follows the visible fraction. E.g. height 100 over content 400 gives 25,
        // raised to the 32 minimum; the minimum also wins over the height - 8 cap.
        int proportional = (int) ((float) (height * height) / tall);
        return Math.max( SCROLLER_MIN_HEIGHT, Math.min( proportional, height - SCROLLER_MARGIN ) );
    }

    private int scrollerY()
    {
        // Integer maths on the truncated amount. E.g. amount 150, height 100, scroller 32, max
        // 300: 150 * 68 / 300 = 34 below top.
        return max() == 0 ? top : Math.max( top, (int) amount * (height - scrollerHeight()) / max() + top );
    }

    boolean isOver( double mouseX, double mouseY )
    {
        return mouseX >= x && mouseX <= x + WIDTH && mouseY >= top && mouseY < top + height;
    }

    void draw( Canvas canvas, int mouseX, int mouseY )
    {
        if( max() == 0 ) return;
        canvas.sprite( BACKGROUND, x, top, WIDTH, height );
        canvas.sprite( SCROLLER, x, scrollerY(), WIDTH, scrollerHeight() );
        if( isOver( mouseX, mouseY ) )
        {
            canvas.cursor( dragging ? Canvas.Cursor.RESIZE_VERTICAL : Canvas.Cursor.HAND );
        }
    }

    /** Begins a drag if the bar was pressed; returns whether it consumed the input. */
    boolean press( MouseInput input )
    {
        // Every press resets dragging; a drag only starts when there is something to scroll.
        dragging = max() > 0 && input.isLeft() && isOver( input.x(), input.y() );
        return dragging;
    }

    /** Drags the scroller; returns whether it consumed the input. */
    boolean drag( MouseInput input, double dy )
    {
        if( !dragging ) return false;
        // Dragging above or below the track snaps to the start or the end.
        if( input.y() < top ) set( 0.0 );
        else if( input.y() > top + height ) set( max() );
        else
        {
            double most = Math.max( 1, max() );
            // Converts pointer pixels to content pixels, never below 1. E.g. max 300 over a
            // 68-pixel track moves about 4.4 per pixel.
            double scale = Math.max( 1.0, most / (height - scrollerHeight()) );
            set( amount + dy * scale );
        }
        return true;
    }

    /** Ends a drag; returns whether one was in progress. */
    boolean release()
    {
        boolean was = dragging;
        dragging = false;
        return was;
    }
}
