/*
 * Builds and runs the start screens: a language chooser and a main menu with an options submenu,
 * both as MenuItem trees laid out with the menu font. loadImages must run first, because layout
 * places everything below the logo through the static TextWrapper fields. Each frame, update or
 * handleKeys consumes keys and commands from the MainCanvas to move the selection, enter a submenu
 * or act on an item. paint then draws the background, logo, header, items, descriptions and an
 * animated cursor. Help and about open a ScrollPanel in the MENU_MESSAGE state, which frees the
 * cursor images until the panel closes.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {
	private MainCanvas app;
	private Graphics g;
	private Image background;
	/**
	 * Cursor animation: cursorIndex is the image shown, frame counts paints before it moves, and
	 * animDirection is +1 or -1.
	 */
	private byte cursorIndex = 0;
	static final byte MENU_SELECT = 0;
	static final byte MENU_ANIMATION = 1;
	static final byte MENU_MESSAGE = 2;
	
	/**
	 * MENU_SELECT drives the item list and MENU_MESSAGE the scroll panel; activateItem also sets 3
	 * when the game is started.
	 */
	public byte menuState = MENU_SELECT;
	private byte frame = 0;
	private byte animDirection = 1;
	private Image[] cursorImages;
	private ScrollPanel messagePanel;
	private BitmapFont mainMenuFonts;
	private MenuItem startGame, textOption, soundOption, volumeOption,
			helpItem, aboutItem;
	// never assigned, always null
	private MenuItem exitGame;
	public MenuItem optionsMenu;
	public MenuItem currentMenu;
	// never assigned, only cleared on release
	private MenuItem mainMenuItem, languageMainMenu;
	/**
	 * menuItemsX and menuItemsY are the list origin that every item's posX and posY are added to;
	 * optionsXOffset is the description column, measured from menuItemsX.
	 */
	private short menuItemsX, menuItemsY, optionsXOffset, headerX, headerY;
	/**
	 * Indexed by an item's depth, which buildLanguageMenu sets to its position, so the nth
	 * language label loads the nth file here.
	 */
	private static String[] langFiles = new String[] { "/lang_en.cfg", "/lang_es.cfg", "/lang_fr.cfg", "/lang_gr.cfg", "/lang_it.cfg"};

	public MainMenu(MainCanvas owner, BitmapFont font) {
		mainMenuFonts = font;
		app = owner;
		g = app.graphics;
	}

	public final void buildLanguageMenu() {
		app.setResultCommands();

		// The root has no name, so paint draws no header for it; each label item is created with
		// the root as parent and is read back through its children.
		mainMenuItem = new MenuItem(null, null, null, null);
		new MenuItem(mainMenuItem, "ENGLISH", null, null);
		new MenuItem(mainMenuItem, "ESPAÑOL", null, null);
		new MenuItem(mainMenuItem, "FRANÇAIS", null, null);
		new MenuItem(mainMenuItem, "DEUTSCH", null, null);
		new MenuItem(mainMenuItem, "ITALIANO", null, null);

		currentMenu = mainMenuItem;
		currentMenu.selectFirst(0);
		mainMenuItem.children.trimToSize();
		MenuItem elem, largestItem = null;
		byte nrElements;
		short height = 0, maxLength = 0, longestText;
		nrElements = (byte) mainMenuItem.children.size();
		short spacing = (short) mainMenuFonts.lineHeight(BitmapFont.MENU_FONT);
		for (byte i = 0; i < nrElements; i++) {
			elem = (MenuItem) mainMenuItem.children.elementAt(i);
			// handleKeys uses depth as the index into langFiles.
			elem.depth = i;
			elem.posX = 0;
			// Rows are one menu line height apart, starting 1 pixel down; height ends as the item
			// count times that spacing.
			elem.posY = (short) (i * spacing + 1);
			height += spacing;
			longestText = (short) mainMenuFonts.textWidth(
					BitmapFont.MENU_FONT, elem.name);
			if (longestText > maxLength) {
				largestItem = elem;
				maxLength = longestText;
			}
		}
		
		// This is the top of the area below the logo: logo top (logoY), plus logo height
		// (logoHeight), plus 4. loadImages sets both values.
		short y = (short) (TextWrapper.logoY + TextWrapper.logoHeight + 4);
		// Centers the widest label on half of TextWrapper.screenWidth, then adds 5. All items share this
		// left edge, so shorter labels stay left-aligned with it.
		menuItemsX = (short)((TextWrapper.screenWidth >> 1) - (mainMenuFonts.textWidth(BitmapFont.MENU_FONT, largestItem.name) >> 1)+ 5);
		// Centers the list's total height between y and TextWrapper.screenWidth. For example, y = 80,
		// screenWidth = 240 and height = 110 give 80 + 80 - 55 = 105.
		menuItemsY = (short)(y + (TextWrapper.screenWidth - y) / 2 - (height / 2));
	}

	/**
	 * Builds the main menu (start, options, help, about) and the options submenu. The submenu's
	 * three toggles show the current text, sound and volume settings in their descriptions.
	 */
	public final void buildOptionsMenu() {
		
		app.setResultCommands();

		mainMenuItem = new MenuItem(null, null, null, null);
		startGame = new MenuItem(mainMenuItem, TextResources.startGameLabel,
				null, null);
		optionsMenu = new MenuItem(mainMenuItem, TextResources.optionsLabel,
				null, null);
		helpItem = new MenuItem(mainMenuItem, TextResources.helpLabel,
				null, null);
		aboutItem = new MenuItem(mainMenuItem, TextResources.aboutLabel,
				null, null);
		

		
		
		// Descriptions start out showing the current setting, and activateItem rewrites them each
		// time the setting flips.
		if (app.textEnabled == false)
			textOption = new MenuItem(optionsMenu, TextResources.textHeader,
				TextResources.soundOffText, null);
		else
			textOption = new MenuItem(optionsMenu, TextResources.textHeader,
				TextResources.soundOnText, null);
		
		if (app.musicEnabled == false)
			soundOption = new MenuItem(optionsMenu, TextResources.soundHeader,
				TextResources.soundOffText, null);
		else
			soundOption = new MenuItem(optionsMenu, TextResources.soundHeader,
				TextResources.soundOnText, null);
		
		// Any level outside 0..2 shows the medium text but leaves app.volumeLevel unchanged.
		switch (app.volumeLevel) {
			case 0:				
				volumeOption = new MenuItem(optionsMenu,
						TextResources.volumeHeader, TextResources.volumeLowText, null);
				break;
			case 1:
				volumeOption = new MenuItem(optionsMenu,
						TextResources.volumeHeader, TextResources.volumeMediumText, null);
				break;
			case 2:
				volumeOption = new MenuItem(optionsMenu,
						TextResources.volumeHeader, TextResources.volumeHighText, null);
				break;
			default:
				volumeOption = new MenuItem(optionsMenu,
						TextResources.volumeHeader, TextResources.volumeMediumText, null);
				break;
		}
		currentMenu = mainMenuItem;
		currentMenu.selectFirst(0);
		
		mainMenuItem.children.trimToSize();
		optionsMenu.children.trimToSize();
		
		MenuItem elem, largestItem = null;
		byte nrElements;
		short height = 0, maxLength = 0, longestText;
		nrElements = (byte) mainMenuItem.children.size();
		short spacing = (short) mainMenuFonts.lineHeight(BitmapFont.MENU_FONT);
		for (byte i = 0; i < nrElements; i++) {
			elem = (MenuItem) mainMenuItem.children.elementAt(i);
			elem.posX = 0;
			elem.posY = (short) (i * spacing + 1);
			height += spacing;
			longestText = (short) mainMenuFonts.textWidth(
					BitmapFont.MENU_FONT, elem.name);
			if (longestText > maxLength) {
				largestItem = elem;
				maxLength = longestText;
			}
		}

		// The options labels count too, so one left edge, set by the longest label in either list,
		// serves both menus.
		for (byte i = 0; i < optionsMenu.children.size(); i++) {
			elem = (MenuItem) optionsMenu.children.elementAt(i);
			longestText = (short) mainMenuFonts.textWidth(
					BitmapFont.MENU_FONT, elem.name);
			if (longestText > maxLength) {
				largestItem = elem;
				maxLength = longestText;
			}
		}
		
		short y = (short) (TextWrapper.logoY + TextWrapper.logoHeight + 4);
		menuItemsX = (short) ((TextWrapper.screenWidth >> 1) - (mainMenuFonts.textWidth(BitmapFont.MENU_FONT, largestItem.name) >> 1)+ 5);
		// Same centring as in the language menu, moved 3 pixels lower.
		menuItemsY = (short)(y + (TextWrapper.screenWidth - y) / 2 - height / 2 + 3);
		
		// Descriptions start 10 pixels before the end of the widest label, measured from
		// menuItemsX.
		optionsXOffset = (short)(maxLength - 10);
		nrElements = (byte) optionsMenu.children.size();
		for (byte i = 0; i < nrElements; i++) {
			elem = (MenuItem) optionsMenu.children.elementAt(i);
			// Since spacing equals the line height, posY reduces to i times the line height plus
			// 1. With a line height of 22 the rows sit at 1, 23 and 45, 15 pixels left of the main
			// items.
			elem.posX = -15;
			elem.posY = (short) ((i + 1)
					* mainMenuFonts.lineHeight(BitmapFont.MENU_FONT) + 1 - spacing);
		}
		if (exitGame == null)
			return;
		exitGame.posX = (short) ((TextWrapper.screenWidth >> 1) - (mainMenuFonts.textWidth(BitmapFont.MENU_FONT, exitGame.name) >> 1)- menuItemsX);
		exitGame.posY = (short) (((MenuItem) optionsMenu.children
				.elementAt(optionsMenu.children.size() - 2)).posY
				+ (mainMenuFonts.lineHeight(BitmapFont.MENU_FONT) << 1));
		int h = menuItemsY + exitGame.posY + 2;
		if (h >= TextWrapper.screenHeight)
			exitGame.posY -= (short) (h - TextWrapper.screenHeight);
	}
	
	/**
	 * An existing array is reused; if one image fails to load, it and the images after it stay
	 * null.
	 */
	private void loadCursors() {
		if (cursorImages == null)
			cursorImages = new Image[4];

		try {
			cursorImages[0] = Image.createImage("/cursor0.png");
			cursorImages[1] = Image.createImage("/cursor1.png");
			cursorImages[2] = Image.createImage("/cursor2.png");
			cursorImages[3] = Image.createImage("/cursor3.png");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Drops the four cursor images and asks for a collection, so their memory can be reused while
	 * a message panel is open.
	 */
	private void freeCursors() {
		if (cursorImages != null) {
			cursorImages[0] = null;
			cursorImages[1] = null;
			cursorImages[2] = null;
			cursorImages[3] = null;
			cursorImages = null;
			System.gc();
			Thread.yield();
		}
	}
	
	/**
	 * app.image must load successfully, because logoHeight takes its height and layout uses it as the
	 * top of the menu area. Call this before building a menu.
	 */
	public final void loadImages() {

		try {
			background = Image.createImage("/menu.jpg");
			app.image = Image.createImage("/mlogo.png");
		} catch (Exception ex) {

		}
		// Logo and header are both centred horizontally on the canvas width.
		TextWrapper.logoX = (short) (app.width >> 1);
		TextWrapper.logoY = 22;
		TextWrapper.logoHeight = (short) app.image.getHeight();		
		loadCursors();
		headerX = (short) (app.width >> 1);		
	}

	/**
	 * mainMenuItem must be set, since its children are read without a check; the item tree is
	 * cleared before the references are dropped.
	 */
	public final void releaseMenus() {
		background = null;
		app.image = null;
		freeCursors();

		if (mainMenuItem.children != null)
			mainMenuItem.clearAll();
		mainMenuItem.children = null;
		startGame = null;
		mainMenuItem = null;
		optionsMenu = null;
		helpItem = null;
		languageMainMenu = null;
		soundOption = null;
		volumeOption = null;
		exitGame = null;
		System.gc();
		Thread.yield();
	}

	/**
	 * Input for the language menu. Confirming an item loads that language's strings and returns
	 * true, and command slot 4 sets app.state to 5 and returns true. The other key codes move the
	 * selection. Exceptions are swallowed and give false.
	 */
	public final boolean handleKeys() {
		try {			
			if (app.consumeKey(16L) || app.consumeKey(128L)
					|| app.commandFired[2]) {
				app.commandFired[2] = false;
				MenuItem item = currentMenu.getSelected();
				
				if (item.depth < langFiles.length) {
					app.clearCommands();
					TextResources.loadStrings(langFiles[item.depth]);
					return true;
				}
			}
			if (app.commandFired[4]) {
				app.clearCommands();
				app.state = 5;
				return true;
			} else if (app.consumeKey(8L) || app.consumeKey(262144L))
				currentMenu.selectNext();
			else if (app.consumeKey(4L) || app.consumeKey(32768L))
				currentMenu.selectPrevious();
		} catch (Exception e) {
		}
		return false;		
	}
	

	/**
	 * Replaces any open panel, draws and flushes the background once before the new panel is
	 * built, and frees the cursors; update reloads them when the panel closes.
	 */
	private void showMessage(String msg) {
		if (messagePanel != null) {
			messagePanel.release();
			messagePanel = null;
			System.gc();
			Thread.yield();
		}

		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		app.flushGraphics();
		freeCursors();
		
		short y = (short)(TextWrapper.logoY + TextWrapper.logoHeight + 10);
		// The panel is three quarters of TextWrapper.screenWidth wide and is centered on half of it.
		short width = (short) (TextWrapper.screenWidth - (TextWrapper.screenWidth >> 2));
		// Height is the space from y to the bottom, less one line and 4 pixels, cut to whole lines
		// plus 2. For example, screenHeight 320, y 92 and line height 22 give 202, which is 9
		// lines, so 200.
		short height = (short) (TextWrapper.screenHeight - y - mainMenuFonts.lineHeight(BitmapFont.MENU_FONT)-4);
		height = (short) (height / mainMenuFonts.lineHeight(BitmapFont.MENU_FONT) * mainMenuFonts.lineHeight(BitmapFont.MENU_FONT)+2);
		messagePanel = new ScrollPanel(app,
										mainMenuFonts, 
										1, 
										msg, 
										(short)((TextWrapper.screenWidth >> 1) - (width >> 1)), 
										y, 
										(short) width,
										(short) height, 
										false);
		menuState = MENU_MESSAGE;
	}
	
	/**
	 * Returns true only for start game and exit. The toggles and volume change a setting and its
	 * description in place, and help and about open a panel; all of these return false.
	 */
	private boolean activateItem(MenuItem item) {
		
		if (item == startGame) {
			app.clearCommands();
			menuState = 3;
			return true;
		}

		if (item == textOption) {
			app.textEnabled = !app.textEnabled;
			if (app.textEnabled == false)
				item.description = TextResources.soundOffText;
			else
				item.description = TextResources.soundOnText;
		
		} else if (item == soundOption) {
			app.musicEnabled = !app.musicEnabled;
			if (app.musicEnabled == false)
				item.description = TextResources.soundOffText;
			else
				item.description = TextResources.soundOnText;
			// A failure in the player is ignored, so the setting and its description still flip.
			try
			{
				app.player.toggleSound();
			}catch(Exception e){}
			
		} else if (item == volumeOption) {
			app.removeCommand(app.commands[5]);
			// Volume cycles 0, 1, 2, 0. Each level sets the player volume to 15, 60 or 100 and
			// rebuilds command slot 5 with the matching label, after the old command was removed
			// from the canvas above.
			app.volumeLevel = (byte) ((app.volumeLevel + 1) % 3);
			
			switch (app.volumeLevel) {
			case 0:
				item.description = TextResources.volumeLowText;				
				try
				{
					app.player.setVolume(15);
				}catch(Exception e){}
				app.commands[5] = null;
				System.gc();
				app.commands[5] = new Command(TextResources.volumeLabel + " " + TextResources.volumeLowCommand, Command.SCREEN, 2);
				break;
			case 1:
				item.description = TextResources.volumeMediumText;
				try
				{
					app.player.setVolume(60);
				}catch(Exception e){}
				app.commands[5] = null;
				System.gc();
				app.commands[5] = new Command(TextResources.volumeLabel + " " + TextResources.volumeMediumCommand, Command.SCREEN, 2);
				break;
			case 2:
				item.description = TextResources.volumeHighText;
				try
				{
					app.player.setVolume(100);
				}catch(Exception e){}
				app.commands[5] = null;
				System.gc();
				app.commands[5] = new Command(TextResources.volumeLabel + " " + TextResources.volumeHighCommand, Command.SCREEN, 2);
				break;
			default:
			}
			
		} else if (item == helpItem) {
			showMessage(TextResources.helpText);
			
		} else if (item == aboutItem) {
			showMessage(TextResources.aboutText);
			
		} else if (item == exitGame) {
			app.state = 5;
			return true;
		}	
		return false;
	}
	
	/**
	 * One frame of menu logic. It returns true only when activateItem starts the game or exits, or
	 * when command slot 4 sets app.state to 5. Any exception sets app.state to 5 and returns
	 * false.
	 */
	public final boolean update() {
		try {
			switch (menuState) {
				case MENU_SELECT:
					// Command slot 3 goes back from a submenu to the top menu.
					if (app.commandFired[3]) {
						app.commandFired[3] = false;
						currentMenu = mainMenuItem;
						app.setResultCommands();
					}

					if (app.consumeKey(16L) || app.consumeKey(128L)
							|| app.commandFired[2]) {
						app.commandFired[2] = false;
						MenuItem item = currentMenu.getSelected();
						// Entering the options submenu switches the canvas to its pause command
						// set.
						if(item == optionsMenu)
							app.setPauseCommands();
						// A named submenu gets its header placed just below the logo, and its
						// first item is selected on entry.
						if (item.children != null) {
							if(item.name != null)
								headerY = (short)(TextWrapper.logoY + TextWrapper.logoHeight + 1);
							currentMenu = item;
							currentMenu.selectFirst(0);
							return false;							
						} else if (item.next != null) {
							app.commandFired[3] = false;
							app.setResultCommands();
							currentMenu = item.next;
							return false;
						} else if(activateItem(item))
							return true;
						
					} else if (app.commandFired[4]) {
						app.commandFired[4] = false;
						app.state = 5;
						return true;
					} else if (app.consumeKey(8L) || app.consumeKey(262144L))
						currentMenu.selectNext();
					else if (app.consumeKey(4L) || app.consumeKey(32768L))
						currentMenu.selectPrevious();
					break;
				case MENU_MESSAGE:
					// The panel closes when its own update reports it is done or when command slot
					// 8 fires. Slot 8 goes on to start the game; otherwise the list returns with
					// its cursors reloaded.
					if (messagePanel.update() || app.commandFired[8]) {
						messagePanel.release();
						messagePanel = null;
						System.gc();
						Thread.yield();
						if(app.commandFired[8]) {
							app.commandFired[8] = false;
							return activateItem(startGame);
						}
						else
						{							
							loadCursors();
							menuState = MENU_SELECT;
						}
					}
					break;
				case MENU_ANIMATION:
					break;
				default:
			}
		} catch (Exception e) {
			app.state = 5;
		}
		return false;
	}
	
	public final void paint() {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(app.image, TextWrapper.logoX, TextWrapper.logoY, Graphics.TOP | Graphics.HCENTER);
		
		// While a message is open, only the background, logo and panel are drawn; cursorImages is
		// null then, so the list must not be painted.
		if(menuState == MENU_MESSAGE && messagePanel != null) {
			messagePanel.draw();
			return;
		}
		
		// Only named menus get a header, so the root menu shows none.
		if(currentMenu.name != null)
			mainMenuFonts.drawText(g, BitmapFont.MENU_FONT, currentMenu.name, headerX, headerY, Graphics.HCENTER | Graphics.TOP);
		
		MenuItem item;
		for (byte i = 0; (currentMenu.children != null)
				&& (i < currentMenu.children.size()); i++) {
			item = (MenuItem) currentMenu.children.elementAt(i);
			if (item.selected)
			{				
				// The cursor image changes on every second paint and bounces between the ends,
				// showing each end twice: 0, 1, 2, 3, 3, 2, 1, 0, 0, 1 and so on.
				frame++;
				if(frame > 1)
				{
					frame=0;
					cursorIndex += animDirection;
					if(cursorIndex >= cursorImages.length)
					{
						cursorIndex = (byte)(cursorImages.length - 1);
						animDirection = (byte)-animDirection;
					}
					else if(cursorIndex < 0)
					{
						cursorIndex = 0;
						animDirection = (byte)-animDirection;
					}	
				}
				// The cursor is right-anchored 3 pixels left of the label and 8 pixels up, so it
				// sits just before the text.
				g.drawImage(cursorImages[cursorIndex], menuItemsX + item.posX - 3, menuItemsY
						+ item.posY - 8, Graphics.TOP | Graphics.RIGHT);
				}

			mainMenuFonts.drawText(g, BitmapFont.MENU_FONT, item.name, menuItemsX + item.posX,
					menuItemsY + item.posY, Graphics.TOP | Graphics.LEFT);
			// Descriptions line up in one column at optionsXOffset, on the same row as their
			// label.
			if (item.description != null) {
					mainMenuFonts.drawText(g, BitmapFont.MENU_FONT, item.description, menuItemsX
							+ optionsXOffset, menuItemsY + item.posY,
							Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
