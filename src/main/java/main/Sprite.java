package main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Sprite
{
    public Random           random;
    public Image            img = null;
    public int              fw;
    public int              fh;
    public int              ch;
    public int              cw;

    public int              valueCount;
    public int              centerY = 0;
    
    public int              speed = 4;
    
    public int              frame = 0;
    public int              timer = 0;
    public int              state = 0;
    public int              count = 0;
    public int[]            values;

    /**
     * x and y are not stored. If the image fails to load, img stays null and fw, fh and centerY
     * stay 0.
     */
    Sprite(final MainCanvas canvas, final String path, int x, int y) {
        this.cw = canvas.cw;
        this.ch = canvas.ch;
        this.random = new Random();
        this.valueCount = 20;
        this.values = new int[20];
        try {
            this.img = Image.createImage(path);
            this.fw = this.img.getWidth();
            // the image holds three frames stacked vertically
            this.fh = this.img.getHeight() / 3;
            // Frame 20 px high gives centerY 9.
            this.centerY = (this.fh >> 1) - 1;
        }
        catch (IOException e) {
        }
    }
}
