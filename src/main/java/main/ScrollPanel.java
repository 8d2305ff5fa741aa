/*
 * Shows text in a framed box that scrolls line by line, painted from a cached off-screen image.
 * The constructor wraps the text and sizes the view, and update handles the keys each frame. draw
 * repaints the cache only after the scroll changes, then copies it to the canvas.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollPanel
{
    private MainCanvas      canvas;
    private Graphics        g;
    private Image           image;
    private Graphics        imageGraphics;
    private String          text;
    private String[]        lines;
    private boolean         dirty;
    private short           visibleLines;
    private BitmapFont      font;
    private int             fontIndex;
    private short           x;
    private short           y;
    private short           w;
    private short           h;
    private short           textY;
    private short           scroll;
    private short           maxScroll;

    /**
     * Text is wrapped once here with font index 1, so new text needs a new panel.
     */
    public ScrollPanel(final MainCanvas canvas, final BitmapFont font, final int fontIndex, final String text, final short x, final short y, final short w, final short h, final boolean framed) {
        this.dirty = true;
        this.scroll = 0;
        this.canvas = canvas;
        this.g = canvas.graphics;
        this.font = font;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.text = text;
        this.fontIndex = 1;
        this.lines = TextWrapper.wrapText(this.text, this.w, false, null, this.font, this.fontIndex);
        // Leaves half a line plus 6 pixels for margins: h=100 with 12-pixel lines gives
        // (100-6-6)/12 = 7 lines.
        this.visibleLines = (short)((this.h - (this.font.lineHeight(this.fontIndex) >> 1) - 6) / this.font.lineHeight(this.fontIndex));
        if (this.visibleLines >= this.lines.length) {
            // When everything fits, the block is centred vertically: 5 lines of 12 in h=100 start
            // at (100-60)>>1 = 20.
            this.textY = (short)(this.h - this.lines.length * this.font.lineHeight(this.fontIndex) >> 1);
        }
        else {
            this.textY = (short)((this.font.lineHeight(this.fontIndex) >> 1) + 1);
        }
        // Index of the first shown line when scrolled to the bottom: 10 lines with 7 visible gives
        // 3.
        this.maxScroll = (short)((this.lines.length > this.visibleLines) ? (this.lines.length - this.visibleLines) : 0);
        this.image = Image.createImage(this.w, this.h);
        this.imageGraphics = this.image.getGraphics();
        canvas.setBackCommands();
    }
    
    public final boolean update() {
        // Checked before the scroll keys, and the only path that returns true; the fired command
        // flag is cleared so it is not seen again on the next call.
        if (canvas.consumeKey(16L) || canvas.consumeKey(128L) || canvas.commandFired[3]) {
            canvas.commandFired[3] = false;
            canvas.setResultCommands();
            return true;
        }
        if (canvas.consumeKey(8L) || canvas.consumeKey(262144L)) {
            // Clamped at maxScroll, and dirty is raised only when the offset actually moves, so
            // holding a key at the end causes no redraw.
            if (this.scroll + 1 > this.maxScroll) {
                this.scroll = this.maxScroll;
            }
            else {
                this.scroll++;
                this.dirty = true;
            }
            return false;
        }
        else {
            if (canvas.consumeKey(4L) || canvas.consumeKey(32768L)) {
                if (this.scroll - 1 < 0) {
                    this.scroll = 0;
                    return false;
                }
                this.scroll--;
                this.dirty = true;
            }
            return false;
        }
    }
    
    public final void draw() {
        if (this.dirty) {
            this.imageGraphics.setColor(0, 255, 0);
            this.imageGraphics.fillRect(1, 1, this.w - 1, this.h - 1);
            this.imageGraphics.setColor(255, 255, 255);
            this.imageGraphics.fillRect(4, 4, this.w - 7, this.h - 7);
            // Renders visibleLines lines from index scroll, horizontally centred; the borders are
            // drawn afterwards so they overlay the text.
            this.font.drawLines(this.imageGraphics, this.fontIndex, this.lines, this.scroll, this.visibleLines, this.w >> 1, this.textY, Graphics.HCENTER | Graphics.TOP);
            this.imageGraphics.setColor(0, 0, 0);
            this.imageGraphics.drawRect(0, 0, this.w - 1, this.h - 1);
            this.imageGraphics.drawRect(3, 3, this.w - 7, this.h - 7);
            this.dirty = false;
        }
        this.g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void release() {
        // draw uses both, so call this only once the panel is no longer shown.
        this.lines = null;
        this.image = null;
    }
}
