package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The story's levels as StoryScene plays them: the sprites of each level, its background, and per
 * step the delay, the active sprites, their animation and hit-rect numbers, the bubble, the sound
 * and the overlays. The texts come from the chosen language file.
 */
public final class LevelData {
	private static final boolean T = true;
	private static final boolean F = false;
	// Animation 0 (or hit rect 0) of a sprite's .anm file.
	private static final byte[] A = { 0 };

	public String[][] spriteNames = {
			{ "mother", "pig1", "pig2", "pig3" },
			{ "strawhouse", "pig1" },
			{ "strawhouse", "wolf1" },
			{ "wolfblow", "pig1", "strawhouse" },
			{ "woodhouse", "pig2" },
			{ "woodhouse", "wolf2" },
			{ "wolfblow", "pig2", "woodhouse" },
			{ "brickhouse", "pig3", "pig1", "pig2" },
			{ "brickhouse", "wolf3" },
			{ "wolfblow", "brickhouse" },
			{ "brickhouse", "wolf1" },
			{ "fire", "pig3", "pig1", "pig2" },
			{ "wolfup", "fire", "pig3" } };

	// Walking sprites walk in at step 0; stopping sprites leave after the last step they are
	// active in.
	public boolean[][] spriteWalks = {
			{ F, F, F, F }, { F, T }, { F, T }, { F, F, F }, { F, T }, { F, T }, { F, F, F },
			{ F, F, T, T }, { F, T }, { F, F }, { F, T }, { F, F, F, F }, { F, F, F } };
	public boolean[][] spriteStops = {
			{ F, T, T, T }, { F, F }, { F, F }, { F, T, T }, { F, F }, { F, F }, { F, T, T },
			{ F, F, F, F }, { F, F }, { F, F }, { F, F }, { F, F, F, F }, { T, F, F } };

	public String[] backgroundNames = { "home", "field", "field", "field", "forest", "forest",
			"forest", "hill", "hill", "hill", "hill", "inside", "inside" };

	// Milliseconds each step is held; the length is the level's step count.
	public int[][] stepDelays = {
			{ 600, 600, 600, 600 }, { 500, 500, 1500 }, { 500, 500, 500 }, { 500, 500, 500, 500 },
			{ 500, 500, 1500 }, { 500, 500, 500 }, { 500, 500, 500, 500 }, { 500, 500, 500 },
			{ 500, 500, 500 }, { 500, 500, 500 }, { 500, 1000 }, { 500, 500, 800 },
			{ 500, 500, 1000 } };

	public boolean[][][] spriteActive = {
			{ { T, T, T, T }, { T, T, T, T }, { T, T, T, T }, { T, T, T, T } },
			{ { T, T }, { T, T }, { T, T } },
			{ { T, T }, { T, T }, { T, T } },
			{ { T, T, T }, { T, T, T }, { T, T, T }, { T, T, F } },
			{ { T, T }, { T, T }, { T, T } },
			{ { T, T }, { T, T }, { T, T } },
			{ { T, T, T }, { T, T, T }, { T, T, T }, { T, T, F } },
			{ { T, T, T, T }, { T, T, T, T }, { T, T, T, T } },
			{ { T, T }, { T, T }, { T, T } },
			{ { T, T }, { T, T }, { T, T } },
			{ { T, T }, { T, T } },
			{ { T, T, T, T }, { T, T, T, T }, { T, T, T, T } },
			{ { T, T, T }, { T, T, T }, { F, T, T } } };

	public byte[][][][] frameRefs = {
			{ { null, null, null, null }, { A, null, null, null }, { null, A, A, A }, { null, A, A, A } },
			{ { null, A }, { null, A }, { null, A } },
			{ { null, A }, { null, A }, { null, A } },
			{ { A, null, null }, { A, null, null }, { A, A, null }, { A, A, null } },
			{ { null, A }, { null, A }, { null, A } },
			{ { null, A }, { null, A }, { null, A } },
			{ { A, null, null }, { A, null, null }, { A, A, null }, { A, A, null } },
			{ { null, A, A, A }, { null, A, A, A }, { null, A, null, null } },
			{ { null, A }, { null, A }, { null, A } },
			{ { A, null }, { A, null }, { A, null } },
			{ { null, A }, { null, A } },
			{ { A, null, null, null }, { A, A, null, null }, { A, null, A, A } },
			{ { A, A, null }, { A, A, null }, { null, A, A } } };

	// Hit rects drawn from the animated image without animating: the fire's glow.
	public byte[][][][] drawRefs = {
			{ { null, null, null, null }, { null, null, null, null }, { null, null, null, null }, { null, null, null, null } },
			{ { null, null }, { null, null }, { null, null } },
			{ { null, null }, { null, null }, { null, null } },
			{ { null, null, null }, { null, null, null }, { null, null, null }, { null, null, null } },
			{ { null, null }, { null, null }, { null, null } },
			{ { null, null }, { null, null }, { null, null } },
			{ { null, null, null }, { null, null, null }, { null, null, null }, { null, null, null } },
			{ { null, null, null, null }, { null, null, null, null }, { null, null, null, null } },
			{ { null, null }, { null, null }, { null, null } },
			{ { null, null }, { null, null }, { null, null } },
			{ { null, null }, { null, null } },
			{ { A, null, null, null }, { A, null, null, null }, { A, null, null, null } },
			{ { null, A, null }, { null, A, null }, { null, A, null } } };

	// [0] the text's number in texts[level], then the sprites the bubble points at.
	public byte[][][] textRefs = {
			{ null, { 0, 0 }, { 1, 1, 3 }, null },
			{ null, { 0, 1 }, null },
			{ null, { 0, 1 }, { 1, 0 } },
			{ null, { 0, 0 }, null, null },
			{ null, { 0, 1 }, null },
			{ null, { 0, 1 }, { 1, 0 } },
			{ null, { 0, 0 }, null, null },
			{ null, { 0, 2, 3 }, { 1, 1 } },
			{ null, { 0, 1 }, { 1, 0 } },
			{ null, { 0, 0 }, { 1, 0 } },
			{ null, null },
			{ null, { 0, 1 }, { 1, 2, 3 } },
			{ null, null, { 0, 2 } } };

	public String[][] texts;
	public String[] letterTexts;

	public String[] soundNames = { "intro.wav", "steps.wav", "blow.wav", "fire.wav" };
	// [0] a number in soundNames, [1] the loop count.
	private static final byte[] INTRO = { 0, 1 }, STEPS = { 1, 1 }, BLOW = { 2, 1 }, FIRE = { 3, 1 };
	public byte[][][] stepSounds = {
			{ INTRO, null, null, null }, { null, null, null }, { STEPS, null, null },
			{ null, BLOW, null, null }, { null, null, null }, { STEPS, null, null },
			{ null, BLOW, null, null }, { null, null, null }, { STEPS, null, null },
			{ null, BLOW, null }, { STEPS, null }, { FIRE, null, null }, { null, FIRE, null } };

	private String[] overlayNames = { "/smoke.png", "/steam.png" };
	private Image[] overlayImages = new Image[2];
	public byte[][][] overlays = {
			{ null, null, null, null }, { null, null, null }, { null, null, null },
			{ null, null, null, null }, { null, null, null }, { null, null, null },
			{ null, null, null, null }, { null, null, null }, { null, null, null },
			{ null, null, null }, { null, { 0 } }, { null, null, { 1 } }, { null, { 0 }, null } };

	public LevelData() {
		// The chosen language file's story block: the letter, then one group of bubbles a level.
		letterTexts = TextResources.stringList;
		texts = TextResources.stringGroups;
	}

	/**
	 * Draws overlay id over the scene, centred at the top; its image is loaded on first use.
	 */
	public final void drawOverlay(Graphics g, int id) {
		if (overlayImages[id] == null) {
			try {
				overlayImages[id] = Image.createImage(overlayNames[id]);
			} catch (IOException e) {
				return;
			}
		}
		g.drawImage(overlayImages[id], MainCanvas.instance.width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Drops what the level just played loaded: its overlay images.
	 */
	public final void clearFrame() {
		for (int i = 0; i < overlayImages.length; i++) {
			overlayImages[i] = null;
		}
	}

	public final void release() {
		clearFrame();
		overlayImages = null;
		spriteNames = null;
		spriteWalks = null;
		spriteStops = null;
		backgroundNames = null;
		stepDelays = null;
		spriteActive = null;
		frameRefs = null;
		drawRefs = null;
		textRefs = null;
		texts = null;
		letterTexts = null;
		stepSounds = null;
		overlays = null;
	}
}
