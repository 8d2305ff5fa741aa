package main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Random           random;
    public Image            image = null;
    public int              frameWidth;
    public int              frameHeight;
    public int              canvasHeight;
    public int              canvasWidth;

    public int              framesLeft;
    public int              centerY = 0;
    
    public int              speed = 4;
    
    public int              frame = 0;
    public int              y = 0;
    public int              x = 0;
    public int              counter = 0;
    public int[]            frameSequence;

    /**
     * x and y are not stored. If the image fails to load, image stays null and frameWidth, frameHeight and centerY
     * stay 0.
     */
    Sprite(final MainCanvas canvas, final String path, int x, int y) {
        this.canvasWidth = canvas.width;
        this.canvasHeight = canvas.height;
        this.random = new Random();
        this.framesLeft = 20;
        this.frameSequence = new int[20];
        try {
            this.image = Image.createImage(path);
            this.frameWidth = this.image.getWidth();
            // the image holds three frames stacked vertically
            this.frameHeight = this.image.getHeight() / 3;
            // Frame 20 px high gives centerY 9.
            this.centerY = (this.frameHeight >> 1) - 1;
        }
        catch (IOException e) {
        }
    }

    /**
     * Draws one frame at (x, y). The frame number comes from frameSequence at the place framesLeft
     * has counted down to, so the frames play in frameSequence order while framesLeft falls.
     */
    public final void draw(final Graphics g) {
        final int frameNumber = this.frameSequence[this.frameSequence.length - this.framesLeft];
        g.setClip(this.x, this.y, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, this.x, this.y - frameNumber * this.frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
    }
}
