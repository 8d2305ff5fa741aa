/*
 * Every reflective lookup goes through the class loader that start records, so start must run
 * before gameClass, staticField or any helper built on them. Tests drive the game through the
 * emulator's display access: key presses and releases with sleeps between them, and command
 * actions on the canvas. waitUntil polls a condition every 20 ms until a deadline, and
 * waitForState builds on it to wait for the canvas's state and stage fields. Field reads and
 * method calls search up the target's class chain, so inherited members are found too.
 */
package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs main.GameApp in MicroEmulator's headless host, as the phone runs it, and reaches the game's
 * objects, which live in the emulator's MIDlet class loader, by reflection.
 */
final class Emulator {
	/**
	 * These are the character codes of '2', '5' and '8', which are also the values of MIDP's
	 * KEY_NUM2, KEY_NUM5 and KEY_NUM8.
	 */
	static final int KEY_2 = 50, KEY_5 = 53, KEY_8 = 56;

	/**
	 * Set by start; before that Class.forName would not be given the MIDlet's loader, so game
	 * classes could not be found through it.
	 */
	private static ClassLoader gameLoader;

	/**
	 * Like a supplier of a boolean that may throw, so polled lambdas can use the reflective
	 * getters, which throw checked exceptions.
	 */
	interface Condition {
		boolean holds() throws Exception;
	}

	static Object start(String... args) throws Exception {
		// The caller's options go first and the MIDlet class name goes last, so start("--rms",
		// "file") passes {"--rms", "file", "main.GameApp"}.
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "main.GameApp";
		Headless.main(all);
		// The running MIDlet's class was loaded by the loader that holds the game's classes, so
		// that loader is kept for every later lookup.
		gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		// The canvas may not be set yet when Headless.main returns, so this waits up to 10 s for
		// MainCanvas.instance.
		waitUntil("the canvas", 10000, () -> canvasOrNull() != null);
		return canvas();
	}

	static Class<?> gameClass(String name) throws Exception {
		return Class.forName(name, true, gameLoader);
	}

	static Object canvasOrNull() throws Exception {
		return staticField("main.MainCanvas", "instance");
	}

	static Object canvas() throws Exception {
		Object canvas = canvasOrNull();
		if (canvas == null) {
			throw new AssertionError("no MainCanvas");
		}
		return canvas;
	}

	/** The story scene the canvas runs, or null. */
	static Object scene() throws Exception {
		return get(canvas(), "game");
	}

	static Object staticField(String className, String name) throws Exception {
		Field f = gameClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static Field field(Object target, String name) throws Exception {
		// getDeclaredField only sees a class's own fields, so the walk climbs superclasses; the
		// first match from the subclass upward wins, so a subclass field hides a parent field with
		// the same name.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		// Reached only after Object's null superclass ends the walk with no match.
		throw new NoSuchFieldException(name);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target, name).get(target);
	}

	static int getInt(Object target, String name) throws Exception {
		// Casting to Number lets byte, short and int fields all be read as int.
		return ((Number) get(target, name)).intValue();
	}

	static boolean getBoolean(Object target, String name) throws Exception {
		return ((Boolean) get(target, name)).booleanValue();
	}

	/** The description an options item of the menu shows (ON, OFF, LOW...). */
	static Object description(Object menu, String item) throws Exception {
		return get(get(menu, item), "description");
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target, value);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		// A Class target means a static call: the search starts at that class and invoke gets a
		// null receiver. Methods match on name and parameter count only, and the first one found
		// is used. Boxed arguments are unboxed by reflection, so an Integer 200 can reach an int
		// parameter.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses a key and holds it longer than a tick, as a player does. */
	static void key(int keyCode) throws Exception {
		display().keyPressed(keyCode);
		Thread.sleep(250);
		display().keyReleased(keyCode);
		// This pause spaces successive key presses so the next one begins as a separate press.
		Thread.sleep(150);
	}

	/** Picks the canvas's command number index, as the soft keys do. */
	static void command(int index) throws Exception {
		Command command = ((Command[]) get(canvas(), "commands"))[index];
		display().commandAction(command, (Displayable) canvas());
		Thread.sleep(250);
	}

	static String commandLabel(int index) throws Exception {
		return ((Command[]) get(canvas(), "commands"))[index].getLabel();
	}

	/** The sorted labels of the commands the canvas shows. */
	static String commandsShown() throws Exception {
		java.util.List<String> labels = new java.util.ArrayList<String>();
		// getCommands yields the commands currently shown; sorting makes the result independent of
		// the order they were added, for example "Exit, Select".
		for (Object command : (java.util.Vector<?>) call(canvas(), "getCommands")) {
			labels.add(((Command) command).getLabel());
		}
		java.util.Collections.sort(labels);
		return String.join(", ", labels);
	}

	static void waitUntil(String what, long millis, Condition condition) throws Exception {
		// The deadline is fixed once. The condition is checked before the clock, so a condition
		// that already holds returns at once, and a false condition fails only after the deadline
		// has passed.
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static void waitForState(int state, int stage, long millis) throws Exception {
		// canvas() is read again on each poll, and both state and stage must match at the same
		// time.
		waitUntil("state " + state + " stage " + stage, millis,
				() -> getInt(canvas(), "state") == state && getInt(canvas(), "stage") == stage);
	}

	/** Starts the game, picks ENGLISH and waits for the main menu. */
	static Object startInMainMenu(String... args) throws Exception {
		start(args);
		// The 20 s allow for the logos and splash before the language menu; KEY_5 then picks
		// whichever item is selected first.
		waitForState(7, 1, 20000);
		key(KEY_5);
		waitForState(3, 1, 10000);
		return canvas();
	}
}
