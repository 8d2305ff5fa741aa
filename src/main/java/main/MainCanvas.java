/*
 * Drives the whole program as one GameCanvas state machine: a Timer schedules a TickTask built
 * with this canvas every 100 ms, and each run() updates the state, draws it and flushes the
 * screen. The states run in order: intro logo (1), second logo (0), splash (2), the first menu
 * (7), then the options menu (3) and the story scene (4) in turn. State 6 is the suspend screen,
 * and state 5 exits the program. Soft-key commands and key presses only set flags and bits, which
 * updateState, the menu and the scene read on the next tick. pause() saves the current state
 * before moving to state 6. Leaving state 6 restores that state and restarts its music, and
 * shutdown() writes the settings to a record store.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance field, and commandAction reads and changes
 * the settings through that field.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
	private Image logo = null;
	/**
	 * Indexed in parallel with commandFired. Only commandAction sets a flag, and clearCommands
	 * resets every flag when the commands are swapped.
	 */
	public Command[] commands;
	public boolean[] commandFired;
	public boolean musicEnabled;
	/**
	 * Always 0, 1 or 2. Command 5 cycles it, setVolume maps it to a player volume, and it is saved
	 * as the third settings byte.
	 */
	public byte volumeLevel = 1;
	public boolean textEnabled;
	/**
	 * Set by pause during a running scene so that leaving the suspend screen can restart the same
	 * track with the same loop count.
	 */
	private byte savedLoopCount;
	private String savedTrackName;
	public static MainCanvas instance;
	public SoundPlayer player;
	/**
	 * One bit per key from keyToMask. Key events set and clear bits, and consumeKey tests and
	 * clears them.
	 */
	private long pressedKeys;
	private boolean running;
	private long frameTime = 0L;
	public Graphics graphics;
	private GameApp midlet;
	private Timer timer;
	private TickTask ticker;
	/**
	 * Time spent suspended is subtracted from every clock reading, so a timed stage does not run
	 * out while paused.
	 */
	private long pauseStart = 0L;
	private long pausedTotal = 0L;
	/**
	 * Set by pause. The end of updateState then forces the suspend screen and releases the player.
	 */
	private boolean stateChangePending = false;
	/**
	 * Stays -10 until the constructor finishes, and pause ignores any call made in that window.
	 */
	public int state = -10;
	public int stage;
	private int previousState;
	private int savedStage;
	private long stateStart = 0L;
	private int frameCounter = 0;
	/**
	 * When pause runs with this flag set, it goes to suspend stage 2. That stage restores the
	 * previous state on the next tick without waiting for a key and without drawing the suspend
	 * box.
	 */
	private boolean switchPending = false;
	public Image image;
	private StoryScene game;
	private MainMenu menu;
	private String[] lines;
	public BitmapFont font;
	public int width;
	public int height;

	/**
	 * Creates all nine commands. Command 5 is labelled from the current volumeLevel, so this must
	 * run after the settings are loaded.
	 */
	private void buildCommands() {
		commands = new Command[9];
		commandFired = new boolean[9];
		commands[0] = new Command(TextResources.soundCommand + " "
				+ TextResources.soundOnCommand + "/"
				+ TextResources.soundOffCommand, Command.SCREEN, 3);
		commands[1] = new Command(TextResources.textLabel, Command.SCREEN, 0);
		commands[3] = new Command(TextResources.menuLabel, Command.BACK, 0);
		commands[4] = new Command(TextResources.exitCommand, Command.EXIT, 0);
		StringBuffer label = new StringBuffer();
		switch (volumeLevel) {
		case 0:
			label.append(TextResources.volumeLabel + " "
					+ TextResources.volumeLowCommand);
			break;
		case 1:
			label.append(TextResources.volumeLabel + " "
					+ TextResources.volumeMediumCommand);
			break;
		case 2:
			label.append(TextResources.volumeLabel + " "
					+ TextResources.volumeHighCommand);
		}
		commands[5] = new Command(label.toString(), Command.SCREEN, 2);
		label.setLength(0);
		commands[6] = new Command(TextResources.backLabel, Command.SCREEN, 1);
		commands[7] = new Command(TextResources.pauseLabel, Command.SCREEN, 4);
		commands[2] = new Command(TextResources.selectLabel, Command.SCREEN, 0);
		commands[4] = new Command(TextResources.exitCommand, Command.EXIT, 0);
		commands[8] = new Command(TextResources.startLabel, Command.SCREEN, 0);
	}

	/**
	 * Does nothing before buildCommands has run, because commands is still null.
	 */
	public final void clearCommands() {
		if (commands != null) {
			for (byte b = 0; b < commands.length; b++) {
				removeCommand(commands[b]);
				commandFired[b] = false;
			}
		}
	}

	/**
	 * Shows Start and Menu.
	 */
	public final void setBackCommands() {
		clearCommands();
		addCommand(commands[8]);
		addCommand(commands[3]);
	}

	/**
	 * Shows the in-game commands: sound, text, volume, menu, back and pause.
	 */
	public final void setGameCommands() {
		clearCommands();
		addCommand(commands[0]);
		addCommand(commands[1]);
		addCommand(commands[5]);
		addCommand(commands[3]);
		addCommand(commands[6]);
		addCommand(commands[7]);
	}

	/**
	 * Shows Exit and Select.
	 */
	public final void setResultCommands() {
		clearCommands();
		addCommand(commands[4]);
		addCommand(commands[2]);
	}

	/**
	 * Shows Menu and Select.
	 */
	public final void setPauseCommands() {
		clearCommands();
		addCommand(commands[3]);
		addCommand(commands[2]);
	}

	/**
	 * While a pause command is in progress, no switch is flagged, so that pause goes to the
	 * suspend screen that waits for a key.
	 */
	private void requestSwitch() {
		if (!commandFired[7]) {
			switchPending = true;
		}
	}

	/**
	 * Runs on the UI thread and mostly sets flags for the tick to act on. Select and sound only
	 * raise their flags. Text flips textEnabled, but only while a scene exists.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == commands[2]) {
			commandFired[2] = true;
		} else {
			if (command == commands[0]) {
				commandFired[0] = true;
				requestSwitch();
				return;
			}
			if (command == commands[1]) {
				commandFired[1] = true;
				if (game != null) {
					instance.textEnabled = !instance.textEnabled;
				}
				requestSwitch();
				return;
			}
			// During a scene, the menu command flags a switch even while a pause is in progress.
			if (command == commands[3]) {
				commandFired[3] = true;
				requestSwitch();
				if (game != null) {
					switchPending = true;
				}
			} else {
				// Goes through a full pause and resume. The pause moves to the suspend screen
				// stage 1, which then waits for fire or key 5.
				if (command == commands[7]) {
					commandFired[7] = true;
					pause();
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
					}
					resume();
					return;
				}
				// Stops the ticking before asking the midlet to exit, so no further frame runs.
				if (command == commands[4]) {
					commandFired[4] = true;
					running = false;
					timer.cancel();
					midlet.exit();
					return;
				}
				// The command is replaced rather than relabelled, because Command labels are
				// fixed. For example, level 2 gives (2 + 1) % 3 = 0, so the command is rebuilt
				// with the low label.
				if (command == commands[5]) {
					commandFired[5] = true;
					requestSwitch();
					instance.removeCommand(instance.commands[5]);
					instance.volumeLevel = (byte) ((instance.volumeLevel + 1) % 3);
					switch (instance.volumeLevel) {
					case 0:
						instance.commands[5] = null;
						instance.commands[5] = new Command(TextResources.volumeLabel + " "
								+ TextResources.volumeLowCommand,
								Command.SCREEN, 2);
						break;
					case 1:
						instance.commands[5] = null;
						instance.commands[5] = new Command(TextResources.volumeLabel + " "
								+ TextResources.volumeMediumCommand,
								Command.SCREEN, 2);
						break;
					case 2:
						instance.commands[5] = null;
						instance.commands[5] = new Command(TextResources.volumeLabel + " "
								+ TextResources.volumeHighCommand,
								Command.SCREEN, 2);
						break;
					}
					instance.addCommand(instance.commands[5]);
				} else {
					if (command == commands[6]) {
						requestSwitch();
						return;
					}
					if (command == commands[8]) {
						commandFired[8] = true;
						requestSwitch();
						return;
					}
				}
			}
		}
	}

	/**
	 * Passing false to the super constructor keeps key events flowing to keyPressed. A failure
	 * while reading the screen or creating the player is ignored, and ticking starts anyway in
	 * state 1, stage 0, with no delay.
	 */
	public MainCanvas(GameApp app) {
		super(false);
		instance = this;
		midlet = app;
		setCommandListener(this);
		try {
			width = getWidth();
			height = getHeight();
			graphics = getGraphics();
			// The screen size is kept in TextWrapper for drawProgress and the menus.
			TextWrapper.screenHeight = (short) height;
			TextWrapper.screenWidth = (short) width;
			player = new SoundPlayer();
			stateChangePending = false;
			collectGarbage();
		} catch (Exception e) {
		}
		state = 1;
		stage = 0;
		running = true;
		ticker = new TickTask(this, this);
		timer = new Timer();
		timer.schedule(ticker, 0L, 100L);
	}

	public final void showNotify() {
		resume();
	}

	public final void hideNotify() {
		pause();
	}

	public final synchronized void resume() {
		running = true;
	}

	/**
	 * Records where the program was and mutes the player. It then moves to suspend stage 2 if a
	 * command caused the hide, otherwise to stage 1, which waits for a key. If the program is
	 * already suspended, only ticking stops; state 5 is left alone unless a switch is pending.
	 */
	public final synchronized void pause() {
		if (state == -10) {
			return;
		}
		running = false;
		if (state == 6) {
			return;
		}
		previousState = state;
		savedStage = stage;
		if (player != null) {
			if ((state == 4) && (stage != 0)) {
				if ((player.trackNames != null) && (player.trackNames[0] != null)) {
					savedTrackName = player.trackNames[0];
					savedLoopCount = (byte) player.loopCount;
				} else {
					savedTrackName = null;
					savedLoopCount = 0;
				}
			}
			musicEnabled = player.soundEnabled;
			player.stop();
			player.soundEnabled = false;
		}
		// A scene that is exiting or all done always gets the suspend screen that waits for a key.
		if ((previousState == 4) && (game != null) && ((game.exiting) || (game.allDone))) {
			switchPending = false;
		}
		if (switchPending) {
			state = 6;
			stage = 2;
		} else if (state != 5) {
			state = 6;
			stage = 1;
			stateChangePending = true;
		}
		// Only the first of several hides sets the start time, so nested pauses are counted once.
		if (pauseStart == 0L) {
			pauseStart = System.currentTimeMillis();
		}
		if ((previousState == 3) || (previousState == 7)) {
			clearCommands();
		}
	}

	/**
	 * Maps the levels 0, 1 and 2 to 15, 60 and 100. Any other value leaves the volume unchanged,
	 * and player errors are ignored.
	 */
	public final void setVolume() {
		switch (volumeLevel) {
		case 0:
			try {
				player.setVolume(15);
			} catch (Exception e) {
			}
			break;
		case 1:
			try {
				player.setVolume(60);
			} catch (Exception e) {
			}
			break;
		case 2:
			try {
				player.setVolume(100);
			} catch (Exception e) {
			}
			break;
		}
	}

	public final void shutdown() {
		try {
			// Settings record: text flag, music flag, volume level
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(textEnabled ? 1 : 0);
			out.writeByte(musicEnabled ? 1 : 0);
			out.writeByte(volumeLevel);
			byte[] data = bytes.toByteArray();
			bytes.reset();
			bytes.close();
			out.close();
			// Record 1 is overwritten when it exists; otherwise the first record is added. If
			// saving fails, the teardown below still runs.
			RecordStore store = RecordStore.openRecordStore("LPIGSSD", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		timer.cancel();
		timer = null;
		ticker = null;
		graphics = null;
		midlet = null;
		instance = null;
		logo = null;
		// The commands are removed from the canvas before their slots are nulled, so removeCommand
		// still receives the objects.
		if (commands != null) {
			clearCommands();
			for (byte b = 0; b < commands.length; b++) {
				commands[b] = null;
			}
			commands = null;
			commandFired = null;
		}
		if (player != null) {
			player.release();
		}
		player = null;
		if (game != null) {
			game.dispose();
			game = null;
		}
		lines = null;
		running = false;
	}

	public final void paint(Graphics g) {
		super.paint(g);
	}

	/**
	 * Advances at most one stage per call and always returns 0. Timed stages compare frameTime
	 * with stateStart, and both leave out the paused time.
	 */
	private int updateState() {
		// A switch flagged by a command that no hide followed is over by the next tick, so a later
		// suspend still shows its text.
		if (state != 6) {
			switchPending = false;
		}
		stateSwitch: switch (state) {
		case 0:
			switch (stage) {
			case 0:
				try {
					logo = Image.createImage("/jlogo.png");
				} catch (IOException e) {
				}
				stateStart = System.currentTimeMillis() - pausedTotal;
				stage = 1;
				break;
			case 1:
				// The logo stays up until at least 1200 ms of unpaused time have passed since
				// stage 0.
				if (frameTime - stateStart >= 1200L) {
					stage = 2;
				}
				break;
			case 2:
				logo = null;
				System.gc();
				Thread.yield();
				state = 2;
				stage = 0;
			}
			break;
		case 1:
			switch (stage) {
			case 0:
				// The font and the wrapped suspend text are needed early, because a hide can occur
				// from the first tick.
				if (font == null) {
					font = new BitmapFont(3);
					lines = TextWrapper.wrapText(TextResources.suspendText, width - 35,
							false, null, font, 1);
				}
				try {
					logo = Image.createImage("/intro_logo.png");
				} catch (IOException e) {
				}
				stateStart = System.currentTimeMillis() - pausedTotal;
				stage = 1;
				break;
			case 1:
				if (frameTime - stateStart >= 2500L) {
					stage = 2;
				}
				break;
			case 2:
				logo = null;
				collectGarbage();
				state = 0;
				stage = 0;
			}
			break;
		case 2:
			switch (stage) {
			case 0:
				try {
					logo = Image.createImage("/splash.jpg");
				} catch (IOException e) {
				}
				// Reads the three bytes in the order shutdown writes them. With no record, the
				// defaults are music on, medium volume and text on. If reading fails, the field
				// values stay as they were.
				try {
					try {
						RecordStore store = RecordStore.openRecordStore("LPIGSSD", true);
						byte[] record;
						if (store.getNumRecords() != 0
								&& (record = store.getRecord(1)) != null) {
							DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(record));
							textEnabled = dataIn.readByte() != 0;
							musicEnabled = dataIn.readByte() != 0;
							volumeLevel = dataIn.readByte();
							store.closeRecordStore();
						} else {
							musicEnabled = true;
							volumeLevel = 1;
							textEnabled = true;
							store.closeRecordStore();
						}
					} catch (Exception e) {
					}
					player.soundEnabled = musicEnabled;
					setVolume();
				} catch (Exception e) {
				}
				player.release();
				String[] tracks = { "game_name.amr" };
				player.init("/", tracks);
				player.prepare(true, false);
				player.play(0, 1);
				stateStart = System.currentTimeMillis() - pausedTotal;
				stage = 1;
				break;
			case 1:
				if (frameTime - stateStart >= 2500L) {
					stage = 2;
				}
				break;
			case 2:
				logo = null;
				// Built here, after the settings are read, so that the volume label matches the
				// loaded level.
				buildCommands();
				collectGarbage();
				state = 7;
				stage = 0;
			}
			break;
		case 7:
			switch (stage) {
			case 0:
				switchPending = false;
				if (font == null) {
					font = new BitmapFont(3);
				}
				player.release();
				String[] tracks = { "menu.mid" };
				player.init("/", tracks);
				player.prepare(true, false);
				if (menu == null) {
					menu = new MainMenu(this, font);
					menu.loadImages();
					menu.buildLanguageMenu();
					drawProgress(100);
				}
				player.play(0, -1);
				stage = 1;
				break;
			case 1:
				// The first menu ends when handleKeys returns true.
				if (menu.handleKeys()) {
					stage = 2;
				}
				break;
			case 2:
				clearCommands();
				// The commands are rebuilt and the suspend text is wrapped again after the first
				// menu, so both read TextResources afresh.
				buildCommands();
				menu.releaseMenus();
				menu = null;
				System.gc();
				Thread.yield();
				collectGarbage();
				state = 3;
				stage = 0;
				lines = TextWrapper.wrapText(TextResources.suspendText, width - 35,
						false, null, font, 1);
			}
			break;
		case 3:
			switch (stage) {
			case 0:
				switchPending = false;
				if (font == null) {
					font = new BitmapFont(3);
				}
				player.release();
				String[] tracks = { "menu.mid" };
				player.init("/", tracks);
				player.prepare(true, false);
				player.soundEnabled = musicEnabled;
				if (menu == null) {
					menu = new MainMenu(this, font);
					menu.loadImages();
					menu.buildOptionsMenu();
					drawProgress(100);
				}
				player.play(0, -1);
				stage = 1;
				break;
			case 1:
				if (menu.update()) {
					stage = 2;
				}
				break;
			case 2:
				// Only menuState 3 starts the scene. Any other result keeps state 3, so stage 0
				// builds a new options menu.
				if (menu.menuState == 3) {
					state = 4;
				}
				menu.releaseMenus();
				menu = null;
				System.gc();
				Thread.yield();
				collectGarbage();
				stage = 0;
			}
			break;
		case 4:
			switch (stage) {
			case 0:
				switchPending = false;
				if (player != null) {
					player.stop();
				}
				// With 0, drawProgress only flushes the screen and collects garbage.
				drawProgress(0);
				if (game != null) {
					game.dispose();
				}
				game = new StoryScene(this);
				stage = 1;
				break;
			case 1:
				// The scene runs until its update returns 1, then the program returns to the
				// options menu.
				if (game.update() == 1) {
					stage = 2;
				}
				break;
			case 2:
				game.dispose();
				game = null;
				state = 3;
				stage = 0;
				collectGarbage();
			}
			break;
		case 5:
			running = false;
			timer.cancel();
			midlet.exit();
			break;
		case 6:
			switch (stage) {
			case 1:
				// Stage 1 waits for a pending switch, fire (16) or key 5 (128). consumeKey clears
				// whichever key bit it finds.
				if ((!switchPending) && (!consumeKey(16L))
						&& (!consumeKey(128L))) {
					break stateSwitch;
				}
				if (commandFired != null) {
					commandFired[7] = false;
				}
				stage = 2;
				break;
			case 2:
				break;
			default:
				break stateSwitch;
			}
			// Leave the suspend screen and restore the interrupted state
			if ((previousState == 3) || (previousState == 7)) {
				if ((menu != null) && (menu.currentMenu == menu.optionsMenu)) {
					setPauseCommands();
				} else if ((previousState == 3) && (menu != null) && (menu.menuState == 2)) {
					setBackCommands();
				} else {
					setResultCommands();
				}
			}
			// For example, a pause at 10000 ms and a resume at 13000 ms add 3000 ms to
			// pausedTotal, so frameTime - stateStart resumes where it stopped.
			if (pauseStart != 0L) {
				pausedTotal += System.currentTimeMillis() - pauseStart;
			}
			pauseStart = 0L;
			state = previousState;
			stage = savedStage;
			// Outside the menus and a running scene, a new player is made, because the suspend
			// step released the old one. The menus always restart their music. A scene restarts
			// its saved track only when the game still exists and its irisSize, endingSequence,
			// allDone, curtainOpen and exiting fields pass the test below.
			if ((state != 3) && (state != 7) && ((state != 4) || (stage == 0))) {
				player = new SoundPlayer();
				player.soundEnabled = musicEnabled;
			} else {
				if (player == null) {
					player = new SoundPlayer();
				}
				try {
					player.soundEnabled = musicEnabled;
					setVolume();
				} catch (Exception e) {
				}
				if ((state == 3) || (state == 7)) {
					String[] tracks = { "menu.mid" };
					player.init("/", tracks);
					player.prepare(true, false);
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
					player.play(0, -1);
				}
				if ((state == 4) && (stage != 0) && (savedTrackName != null) && (game != null)
						&& ((game.irisSize <= 0)
								|| (game.endingSequence && !game.allDone && game.irisSize - 16 > instance.width >> 3))
						&& (!game.curtainOpen || !game.exiting || !game.allDone)) {
					String[] tracks = { savedTrackName };
					player.init("/", tracks);
					player.prepare(true, false);
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
					}
					player.play(0, savedLoopCount);
				}
			}
			switchPending = false;
			stateChangePending = false;
			break;
		}
		// After the canvas was hidden, switch to the suspend screen
		if (stateChangePending) {
			state = 6;
			stage = 1;
			if (player != null) {
				player.release();
				player = null;
			}
			stateChangePending = false;
		}
		return 0;
	}

	/**
	 * The bar width scales with percent. For example, a 240-pixel screen at 50 percent gives 240 *
	 * 50 / 100 = 120 pixels. With height 320 and a 16-pixel font image, the bar top is 160 - 8 =
	 * 152.
	 */
	public final void drawProgress(int percent) {
		// The bar is centred vertically and one font image high. TextWrapper.screenWidth and
		// screenHeight hold the screen width and height set in the constructor.
		int i = (height >> 1) - (font.fontImages[BitmapFont.GAME_FONT].getHeight() >> 1);
		// A zero percent skips the drawing and only flushes.
		if (percent != 0) {
			graphics.setClip(0, 0, width, height);
			graphics.setColor(0);
			graphics.fillRect(0, 0, TextWrapper.screenWidth, TextWrapper.screenHeight);
			graphics.setColor(16768895);
			graphics.fillRect(0, i, TextWrapper.screenWidth * percent / 100,
					font.fontImages[BitmapFont.GAME_FONT].getHeight());
			graphics.setColor(3160063);
			graphics.drawString(TextResources.loadingText, TextWrapper.screenWidth >> 1, i,
					Graphics.HCENTER | Graphics.TOP);
		}
		flushGraphics();
		collectGarbage();
	}

	/**
	 * Performs one frame: update, then draw, then flush. frameTime is taken even while stopped,
	 * and any exception ends only the current frame.
	 */
	public final void run() {
		frameTime = (System.currentTimeMillis() - pausedTotal);
		try {
			if (running) {
				// Collects garbage once every 50 frames.
				if (++frameCounter >= 50) {
					collectGarbage();
					frameCounter = 0;
				}
				updateState();
				switch (state) {

				case 0:
					if ((stage == 1) && (logo != null)) {
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, width, height);
						graphics.drawImage(logo, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				case 1:
					if ((stage == 1) && (logo != null)) {
						graphics.setColor(16777215);
						graphics.fillRect(0, 0, width, height);
						// Subtraction binds before the shift, so this is (height - logoHeight) /
						// 2. For example, 320 and 100 give a top edge of 110.
						graphics.drawImage(logo, width >> 1, height - logo.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
					}
					break;
				case 2:
					if ((stage == 1) && (logo != null)) {
						graphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
					break;
				case 7:
					if (stage == 1) {
						menu.paint();
					}
					break;
				case 3:
					if (stage == 1) {
						menu.paint();
					}
					break;
				case 4:
					if (stage == 1) {
						game.paint(graphics);
					}
					break;
				case 6:
					// Draws two nested rounded boxes, inset 15 and 25 pixels, around the centred
					// text. For example, 5 lines of 12 pixels on a 320-pixel screen give a text
					// top of 130, an outer box at y 115 of height 90, and an inner box at y 125 of
					// height 70.
					if (!switchPending) {
						if (font == null) {
							font = new BitmapFont(3);
						}
						graphics.setColor(14439731);
						graphics.fillRoundRect(15, (height - lines.length * font.lineHeight(1)) / 2 - 15,
								width - 30, lines.length * font.lineHeight(1) + 30, 8, 8);
						graphics.setColor(0);
						graphics.drawRoundRect(15, (height - lines.length * font.lineHeight(1)) / 2 - 15,
								width - 30, lines.length * font.lineHeight(1) + 30, 8, 8);
						graphics.setColor(16777215);
						graphics.fillRoundRect(25, (height - lines.length * font.lineHeight(1)) / 2
								- 5, width - 50, lines.length * font.lineHeight(1) + 10, 8, 8);
						graphics.setColor(0);
						graphics.drawRoundRect(25, (height - lines.length * font.lineHeight(1)) / 2
								- 5, width - 50, lines.length * font.lineHeight(1) + 10, 8, 8);
						font.drawLines(graphics, 1, lines, 0, lines.length, width / 2,
								(height - lines.length * font.lineHeight(1)) / 2, Graphics.HCENTER | Graphics.TOP);
					}
					break;

				}

				flushGraphics();
			}
		} catch (Exception e) {
		}
	}

	public static void collectGarbage() {
		Runtime.getRuntime().gc();
		Thread.yield();
		System.gc();
		Thread.yield();
	}

	/**
	 * Returns true if any bit of mask is held. The bits are cleared except in the menu states with
	 * menuState 2, where keys other than fire and key 5 stay set so that later calls still see
	 * them.
	 */
	final boolean consumeKey(long mask) {
		if ((pressedKeys & mask) != 0L) {
			if (((mask & 0x10) != 0L) || ((mask & 0x80) != 0L)
					|| ((state != 3) && (state != 7)) || (menu == null) || (menu.menuState != 2)) {
				// 0xFFFFFFFF is the int -1, which widens to the long -1L, so the XOR inverts all
				// 64 bits of mask.
				pressedKeys &= (mask ^ 0xFFFFFFFF);
			}
			return true;
		}
		return false;
	}

	public final void keyPressed(int keyCode) {
		pressedKeys |= keyToMask(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		pressedKeys |= keyToMask(keyCode);
	}

	/**
	 * Key repeats re-set the same bit, so a held key stays set until it is released or consumed.
	 */
	public final void keyReleased(int keyCode) {
		pressedKeys &= (keyToMask(keyCode) ^ 0xFFFFFFFF);
	}

	// Maps a key code to its bit in the pressed-key mask
	private final long keyToMask(int keyCode) {
		// Digit keys come first, so KEY_NUM5 yields 128 even where it also reports FIRE.
		switch (keyCode) {
		// The raw codes -6 and -7 share the bits used by GAME_A, GAME_B and the SOFT1 and SOFT2
		// names.
		case -7:
			return 16384L;
		case -6:
			return 8192L;
		case KEY_NUM2:
			return 32768L;
		case KEY_NUM4:
			return 65536L;
		case KEY_NUM6:
			return 131072L;
		case KEY_NUM8:
			return 262144L;
		case KEY_STAR:
			return 4096L;
		case KEY_NUM0:
			return 2048L;
		case KEY_POUND:
			return 1024L;
		case KEY_NUM1:
			return 32L;
		case KEY_NUM3:
			return 64L;
		case KEY_NUM7:
			return 256L;
		case KEY_NUM9:
			return 512L;
		case KEY_NUM5:
			return 128L;
		}
		// Canvas game actions. GAME_A and GAME_B share the soft-key bits.
		switch (getGameAction(keyCode)) {
		case LEFT:
			return 1L;
		case FIRE:
			return 16L;
		case RIGHT:
			return 2L;
		case UP:
			return 4L;
		case DOWN:
			return 8L;
		case GAME_A:
			return 8192L;
		case GAME_B:
			return 16384L;
		}
		// Key names are the last resort. A key matching none of them sets bit 524288.
		String keyName = getKeyName(keyCode);
		if (keyName.equals("SOFT1")) {
			return 8192L;
		}
		if (keyName.equals("SOFT2")) {
			return 16384L;
		}
		if (keyName.equals("SELECT")) {
			return 16L;
		}
		if (keyName.equals("UP")) {
			return 4L;
		}
		if (keyName.equals("DOWN")) {
			return 8L;
		}
		if (keyName.equals("LEFT")) {
			return 1L;
		}
		if (keyName.equals("RIGHT")) {
			return 2L;
		}
		return 524288L;
	}
}
