/*
 * Runs the MIDlet lifecycle around one MainCanvas: the first start builds and shows it, pauses and
 * later starts are forwarded to it, and destroy clears the screen and shuts it down.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameApp extends MIDlet {
    
    private static MainCanvas gameScreen=null;
    
    private Display display;
    
    protected void startApp() {
        display = Display.getDisplay(this);
        // No current screen marks the first launch; later starts after a pause resume the existing
        // canvas.
        if (display.getCurrent() == null) {
            gameScreen=new MainCanvas(this);
            try {
                display.setCurrent(gameScreen);
            } catch (Exception e) {
            }
        } else {
            gameScreen.resume();
        }
    }

    protected void pauseApp() {
        gameScreen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        Display display = Display.getDisplay(this);
        if (display != null) {
            display.setCurrent(null);
        }

        if(gameScreen!=null)
            gameScreen.shutdown();
        gameScreen=null;
        System.gc();
    }
    
    public final void exit() {
        try {
            // Teardown runs before notifyDestroyed, because the platform does not call destroyApp
            // after notifyDestroyed.
            destroyApp(true);
            notifyDestroyed();
            gameScreen=null;
            System.gc();
            Thread.yield();
        } catch (Exception e) {
        }
    }
    
}
