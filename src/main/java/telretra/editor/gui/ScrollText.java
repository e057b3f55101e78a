/*
 * Shows a fixed message wrapped to the widget's width minus padding on both sides, scrolled
 * vertically by a ScrollBar placed just past the right edge. Scrolling is drawn by translating the
 * canvas, not by moving the text. The bar is placed once from the wrapped height in the
 * constructor, so the scroll range is fixed after construction.
 */
package telretra.editor.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import telretra.compat.canvas.Canvas;
import telretra.compat.canvas.KeyInput;
import telretra.compat.canvas.MouseInput;
import telretra.compat.canvas.Narration;

/**
 * A read-only text view that scrolls: it wraps its message to its padded width
 * and scrolls the wrapped text within the height given, with a scroll bar just
 * to its right. The viewport is drawn with the standard text-field frame.
 */
public final class ScrollText extends AbstractTelretraWidget
{
    private static final int PADDING = 4;
    private static final int SCROLL_RATE = 9;
    private static final ResourceLocation FRAME = new ResourceLocation( "widget/text_field" );
    private static final ResourceLocation FRAME_FOCUSED = new ResourceLocation( "widget/text_field_highlighted" );

    private final Component message;
    private final WrappedText text;
    private final ScrollBar bar = new ScrollBar( SCROLL_RATE );

    public ScrollText( int x, int y, int width, int height, Component message, Font font )
    {
        super( x, y, width, height );
        this.message = message;
        // E.g. width 200 wraps at 192; the bar's content height adds the padding back at top and
        // bottom, so the maximum scroll is text height + 8 - height.
        this.text = new WrappedText( 0, 0, message, font ).setMaxWidth( width - PADDING * 2 );
        bar.place( x + width, y, height, text.height() + PADDING * 2 );
    }

    @Override
    public boolean isFocusable()
    {
        return true;
    }

    @Override
    protected boolean isInside( double pointX, double pointY )
    {
        // The hit area reaches ScrollBar.WIDTH past right so the bar, drawn outside the widget's
        // width, still gets input.
        return pointX >= x() && pointY >= y() && pointX < right() + ScrollBar.WIDTH && pointY < bottom();
    }

    @Override
    protected void renderWidget( Canvas canvas, int mouseX, int mouseY, float partialTick )
    {
        canvas.sprite( isFocused() ? FRAME_FOCUSED : FRAME, x(), y(), width(), height() );

        // Clipped one pixel inside the frame so the text does not cover its border.
        canvas.clip( x() + 1, y() + 1, right() - 1, bottom() - 1 );

        canvas.push();
        // Scroll the whole text up by translating the pose.
        canvas.translate( 0, (float) -bar.amount() );
        // The text is placed at its unscrolled position each frame; the translation above shifts
        // it up by the scroll amount.
        text.setPosition( x() + PADDING, y() + PADDING );
        text.render( canvas, mouseX, mouseY, partialTick );
        canvas.pop();

        canvas.unclip();

        bar.draw( canvas, mouseX, mouseY );
    }

    // -- input ----------------------------------------------------------------

    @Override
    public boolean mouseClicked( MouseInput input )
    {
        if( bar.press( input ) ) return true;
        // Left clicks in the text area are consumed with no other effect; bounds() leaves out the
        // bar strip that isInside adds.
        return input.isLeft() && bounds().contains( input.x(), input.y() );
    }

    @Override
    public boolean mouseReleased( MouseInput input )
    {
        return bar.release();
    }

    @Override
    public boolean mouseDragged( MouseInput input, double dx, double dy )
    {
        return bar.drag( input, dy );
    }

    @Override
    public boolean mouseScrolled( double x, double y, double horizontal, double vertical )
    {
        // Positive vertical scrolls up, by 9 pixels per notch.
        bar.scrollBy( -vertical );
        return true;
    }

    @Override
    public boolean keyPressed( KeyInput input )
    {
        if( !input.isUp() && !input.isDown() ) return false;
        double before = bar.amount();
        bar.scrollBy( input.isUp() ? -1 : 1 );
        // The key counts as handled only if the amount changed, so arrow keys at the top or bottom
        // limit are left unhandled.
        return Double.compare( bar.amount(), before ) != 0;
    }

    @Override
    protected void narrateWidget( Narration out )
    {
        out.add( Narration.Kind.TITLE, message );
    }
}
