/*
 * Turns text off, goes back with command 3, moves up to the first item with KEY_2 and plays the
 * story. Polling every 20 ms for up to 10 minutes while state is 4, it records each new
 * levelIndex, and at level 12, step 1, it records the cloud's framesLeft. Levels must run 0 to 12
 * in order; framesLeft must reach at least 2 while sprite 0's image is present and cloudHeld, and
 * be 1 once the image is gone.
 */
package main;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StoryTest {
	@Test
	public void withTextOffEveryLevelPlaysAndTheCloudHoldsSpriteZeroOnTheLast() throws Exception {
		Object canvas = Emulator.startInMainMenu();
		Emulator.key(Emulator.KEY_8);
		Emulator.key(Emulator.KEY_5);
		Emulator.key(Emulator.KEY_5);
		assertFalse(Emulator.getBoolean(canvas, "textEnabled"));
		Emulator.command(3);
		Emulator.key(Emulator.KEY_2);
		Emulator.key(Emulator.KEY_5);
		Emulator.waitForState(4, 1, 10000);

		List<Integer> levels = new ArrayList<Integer>();
		int heldCapacity = 0;
		int capacityWhenRemoved = -1;
		long end = System.currentTimeMillis() + 600000;
		while (Emulator.getInt(canvas, "state") == 4 && System.currentTimeMillis() < end) {
			Object game = Emulator.scene();
			if (game != null) {
				int level = Emulator.getInt(game, "levelIndex");
				// Only a change of level is recorded, so each level appears once; values of 13 or
				// more are left out.
				if (level < 13 && (levels.isEmpty() || levels.get(levels.size() - 1) != level)) {
					levels.add(level);
				}
				Object cloud = Emulator.get(game, "cloud");
				Object[] images = (Object[]) Emulator.get(game, "staticImages");
				// LevelData marks sprite 0 of level 12 as stopping and inactive in its last step,
				// so its image is expected to go during step 1.
				if (level == 12 && cloud != null && images != null && Emulator.getInt(game, "stepIndex") == 1) {
					if (images[0] != null && Emulator.getBoolean(game, "cloudHeld")) {
						heldCapacity = Math.max(heldCapacity, Emulator.getInt(cloud, "framesLeft"));
					} else if (images[0] == null && capacityWhenRemoved < 0) {
						capacityWhenRemoved = Emulator.getInt(cloud, "framesLeft");
					}
				}
			}
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), levels);
		assertTrue("the cloud held sprite 0", heldCapacity >= 2);
		assertEquals(1, capacityWhenRemoved);
		Emulator.waitForState(3, 1, 10000);
	}
}
