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
    public int              ch;
    public int              cw;

    public int              capacity;
    public int              centerY = 0;
    
    public int              speed = 4;
    
    public int              frame = 0;
    public int              tick = 0;
    public int              phase = 0;
    public int              counter = 0;
    public int[]            buffer;

    /**
     * x and y are not stored. If the image fails to load, image stays null and frameWidth, frameHeight and centerY
     * stay 0.
     */
    Sprite(final MainCanvas canvas, final String path, int x, int y) {
        this.cw = canvas.width;
        this.ch = canvas.height;
        this.random = new Random();
        this.capacity = 20;
        this.buffer = new int[20];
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
     * Draws one frame at (phase, tick). The frame number comes from buffer at the place capacity
     * has counted down to, so the frames play in buffer order while capacity falls.
     */
    public final void draw(final Graphics g) {
        final int frameNumber = this.buffer[this.buffer.length - this.capacity];
        g.setClip(this.phase, this.tick, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, this.phase, this.tick - frameNumber * this.frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, this.cw, this.ch);
    }
}
