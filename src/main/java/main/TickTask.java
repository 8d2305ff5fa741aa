/*
 * Timer task that forwards each tick to the target canvas's run method; owner is ignored.
 */
package main;

import java.util.TimerTask;

final class TickTask extends TimerTask
{
    private MainCanvas canvas;

    public TickTask(final MainCanvas owner, final MainCanvas target) {
        this.canvas = target;
    }

    public final void run() {
        this.canvas.run();
    }
}
