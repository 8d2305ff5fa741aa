/*
 * Plays a scripted cutscene one level at a time. update() runs one tick of a state machine: state
 * 0 is the story, 1 is exit and 2 is closing music. Within state 0, phase 0 loads a level, phase 1
 * plays it and phase 2 switches to the next level. paint() draws only from the fields update
 * leaves behind, so update must run phase 0 before any frame is painted in phase 1. Sprite data is
 * read by loadAnimation into parallel arrays indexed by sprite id. wrapText fills lineBreaks,
 * which the letter painter and the speech-bubble painter both read together with charsShown.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lifecycle: construct with the canvas, call update then paint once per frame, and call dispose at
 * the end. After dispose no other method may be called, because dispose clears the canvas
 * reference.
 */
public final class StoryScene {

    /**
     * Row into every per-level table of LevelData. It changes only in phase 2, where it takes
     * nextLevel.
     */
    private int levelIndex;
    /**
     * Current script step within the level. It indexes spriteActive, frameRefs, drawRefs,
     * textRefs, stepSounds and overlays. It is kept between 0 and the last step, even during the
     * ending.
     */
    private int stepIndex;
    /**
     * Set to levelIndex + 1 when the last step of a level passes, and applied in phase 2.
     */
    private int nextLevel;
    
    //backgroundPos: backgroundPos[0]-x; backgroundPos[1]-y.
    private Image background;
    /**
     * Top-left corner of the background. x is always 0; y bottom-aligns the image to the screen.
     */
    private int[] backgroundPos;
    
    /**
     * Number of sprites in the current level. It is the length of every per-sprite array allocated
     * in phase 0.
     */
    private int spriteCount;
    //spritePos[sprite_id]: 0-x; 1-y.
    private int[][] spritePos;
    //spriteSize[sprite_id]: 0-width; 1-height.
    private int[][] spriteSize;
    //spriteMode[sprite_id].
    private short[] spriteMode;
    //spriteLimit for spritePos[sprite_id][spriteMode[sprite_id]%2].
    private int[] spriteLimit;
    //spriteBound for spritePos[sprite_id][spriteMode[sprite_id]%2].
    private int[] spriteBound;

    /**
     * Images cut by drawRects. A null entry removes that sprite from painting and from the normal
     * update loop.
     */
    private Image[] staticImages;
    /**
     * Sheets cut by hitRects. They are used for constant parts (drawRefs) and for animation
     * frames.
     */
    private Image[] animatedImages;

    //drawRectCount[sprite_id].
    private int[] drawRectCount;
    //hitRectCount[sprite_id].
    private int[] hitRectCount;
    //frameData[sprite_id][anim_id][step_id]: 0-visible; 1-delay.
    private int[][][][] frameData;
    //frameDataCount[sprite_id][anim_id].
    private int[][] frameDataCount;
    //drawRects[sprite_id][rect_id]: 0-source x; 1-source y; 2-offset x; 3-offset y.
    private int[][][] drawRects;
    //hitRects[sprite_id][rect_id]: 0-source x; 1-source y; 2-offset x; 3-offset y.
    private int[][][] hitRects;
    //drawSizes[sprite_id][rect_id]: 0-width; 1-height.
    private int[][][] drawSizes;
    //hitSizes[sprite_id][rect_id]: 0-width; 1-height.
    private int[][][] hitSizes;
    //spriteFrames[sprite_id]: number of animations.
    private int[] spriteFrames;
    //frameSprite[sprite_id][anim_id]: index of the hit rect to draw.
    private int[][] frameSprite;
    //sway[sprite_id]: bobbing counter while walking.
    private int[] sway;
    //frameIndex[sprite_id][anim_id]: current step.
    private int[][] frameIndex;
    //frameTimestamps[sprite_id][anim_id].    
    private long[][] frameTimestamps;
    /**
     * Pixels moved per tick along the sprite's axis. Mode 0 adds it; every other mode subtracts
     * it.
     */
    private int walkSpeed = 3;
    /**
     * True while a sprite enters from spriteBound toward its resting spriteLimit.
     */
    private boolean[] walking;
    /**
     * True while a sprite leaves toward its exit spriteBound. Animation is frozen at frame 0
     * meanwhile.
     */
    private boolean[] finished;
    /**
     * Time the step-delay and text-delay checks measure from. It is reset whenever a sprite
     * arrives, leaves or a step changes.
     */
    private long lastStepTime;
    /**
     * While true, the step timer runs toward the next step. Walking, leaving sprites and untyped
     * text clear it so the script waits.
     */
    private boolean pendingStep;
    /**
     * Set once the last level's steps run out. From then on the curtain closes and the scene moves
     * to state 2.
     */
    public boolean allDone = false;

    //state: 0- story; 1- done; 2- final menu music.
    private int state;
    //phase: 0- resources initialization(loading); 1- playing; 2- switching level.
    private int phase;

    /**
     * Canvas that supplies screen size, font, commands, keys and the sound player.
     */
    private MainCanvas game;
    /**
     * Per-level script tables: sprite names, step activity, frame and draw references, texts,
     * sounds and delays.
     */
    private LevelData levelData;
    /**
     * True while the curtain is rising at the start. update clears it once curtainY passes -20.
     */
    public boolean curtainOpen;
    /**
     * Set by commandFired[3]. It lowers the curtain, then ends the scene in state 1.
     */
    public boolean exiting;
    /**
     * Read from game.textEnabled once, in the constructor.
     */
    private boolean hasLetter;
    /**
     * In state 2 the scene leaves after timeout >> 1, that is 2500 ms.
     */
    private long timeout = 5000;
    /**
     * Time the menu music started in state 2.
     */
    private long startTime;
    /**
     * True after a level's last step. All sprites are updated and the iris closes until the switch
     * to phase 2.
     */
    public boolean endingSequence;
    /**
     * True after a level switch. update shrinks irisSize each tick until it reaches 0, which opens
     * the view.
     */
    private boolean introPause;

    //---Letter
    private Image curtainImage;
    /**
     * Lower edge of the curtain plus 30. drawCurtain covers the screen down to it. Rising
     * subtracts curtainSpeed per tick; closing adds it.
     */
    private int curtainY;
    /**
     * Pixels per tick for both raising and lowering the curtain.
     */
    private int curtainSpeed = 10;
    /**
     * Loaded once and kept across levels until the letter ends; then it is set to null.
     */
    private Image letterImage;
    /**
     * y of the first text line of a letter page.
     */
    private int letterTop;
    /**
     * A line whose top reaches this y starts the page pause instead of being drawn.
     */
    private int letterBottom;
    /**
     * Number of font lines that fit between letterTop and letterBottom. It is the page size used
     * when a key skips forward.
     */
    private int letterLines;
    /**
     * Height of the unrolled part of the letter. It starts at 1 and grows by letterScrollSpeed
     * until the bottom strip meets the screen bottom.
     */
    private int letterY;
    /**
     * Pixels added to letterY per tick while the letter unrolls.
     */
    private int letterScrollSpeed = 10;
    /**
     * Height of the letter image's bottom strip, which is drawn below letterY as the rolled edge.
     */
    private int letterHeight;
    //---Cloud
    private Sprite cloud = null;
    /**
     * Height of sprite 0's static image. It places the cloud's centre at the sprite's lower edge.
     */
    private int cloudOffset = 0;
    /**
     * Time of the last framesLeft decrement. It limits decrements to one per 200 ms.
     */
    private long lastCloudTime = 0;
    /**
     * Once set, sprite 0 on level 12 step 1 no longer moves while leaving.
     */
    private boolean cloudHeld = false;
    //---Letter
    private int lineStart;
    /**
     * First line not drawn when a page filled. The next page starts there after the pause.
     */
    private int lineResume;
    /**
     * True while a full page is shown and waits pauseMillis. Typing stops meanwhile.
     */
    private boolean pauseAfterLine = false;
    /**
     * True once all letter text is shown. After pauseMillis more, update ends the letter.
     */
    private boolean letterDone = false;
    /**
     * Set on a key skip. It lets the first drawn line of the new page bypass the page-full check
     * once.
     */
    private boolean skipLine = false;
    /**
     * True when the letter is fully unrolled. Text is drawn and typed only then.
     */
    private boolean lineRevealed = false;
    /**
     * Length in ms of the page pause and of the wait after the last letter line.
     */
    private int pauseMillis = 5000;
    /**
     * Start of the current letter pause. It is set to 0 on skips, so the next time check passes at
     * once.
     */
    private long pauseStart;
    //---Common
    private boolean flagSwitching = false;
    /**
     * Time of the last flag jump, spaced at least 300 ms apart.
     */
    private long lastFlipTime;
    /**
     * Signed jump for sprite 1. It is subtracted from y and then negated, so y alternates between
     * two heights 15 px apart.
     */
    private int flipStep = 15;
    /**
     * Side of the largest iris square. update sets and shrinks it during the intro; drawIris grows
     * it during the ending.
     */
    public int irisSize;
    //---Bubble text
    private int charsShown;
    /**
     * Number of lines in lineBreaks, written by wrapText.
     */
    private int lineCount;
    /**
     * Pairs of start (inclusive) and end (exclusive) indices, one pair per wrapped line of the
     * current text.
     */
    private int[] lineBreaks;
    /**
     * y of the first bubble text line, 5 px below the bubble top at 10.
     */
    private int lineTopOffset = 15;

    //---Constructor.
    public StoryScene(MainCanvas canvas) {
        game = canvas;
        // Loaded once here and kept across levels. Phase 2 only calls clearFrame on it.
        levelData = new LevelData();
        // The first update runs phase 0 for this level.
        levelIndex = 0;
        // The curtain starts closed and is raised in phase 1 before anything else runs.
        curtainOpen = true;
        // The letter is shown only if game.textEnabled is set at construction. hasLetter turns
        // false once the letter ends, so later levels skip it.
        hasLetter = game.textEnabled;
        exiting = false;
        state = 0;
        phase = 0;
        game.clearCommands();
    }

    /**
     * Drops the previous level's per-sprite arrays so they can be collected before phase 0
     * allocates new ones. Each array is null-checked, so a first call with nothing loaded is
     * harmless. Image arrays, spriteMode, spriteLimit, spriteBound and the rect counts are not
     * touched here. Phase 0 replaces them, and dispose clears the images.
     */
    private void releaseArrays() {
        if (spritePos != null) {
            for (int i = 0; i < spritePos.length; i++) {
                spritePos[i] = null;
            }
            spritePos = null;
        }
        if (spriteSize != null) {
            for (int i = 0; i < spriteSize.length; i++) {
                spriteSize[i] = null;
            }
            spriteSize = null;
        }
        if (frameData != null) {
            for (int i = 0; i < frameData.length; i++) {
                if (frameData[i] != null) {
                    for (int j = 0; j < frameData[i].length; j++) {
                        if (frameData[i][j] != null) {
                            for (int k = 0; k < frameData[i][j].length; k++) {
                                frameData[i][j][k] = null;
                            }
                            frameData[i][j] = null;
                        }
                    }
                    frameData[i] = null;
                }
            }
            frameData = null;
        }
        if (frameDataCount != null) {
            for (int i = 0; i < frameDataCount.length; i++) {
                frameDataCount[i] = null;
            }
            frameDataCount = null;
        }
        if (drawRects != null) {
            for (int i = 0; i < drawRects.length; i++) {
                if (drawRects[i] != null) {
                    for (int j = 0; j < drawRects.length; j++) {
                        drawRects[i] = null;
                    }
                    drawRects[i] = null;
                }
            }
            drawRects = null;
        }
        if (hitRects != null) {
            for (int i = 0; i < hitRects.length; i++) {
                if (hitRects[i] != null) {
                    for (int j = 0; j < hitRects.length; j++) {
                        hitRects[i] = null;
                    }
                    hitRects[i] = null;
                }
            }
            hitRects = null;
        }
        if (drawSizes != null) {
            for (int i = 0; i < drawSizes.length; i++) {
                if (drawSizes[i] != null) {
                    for (int j = 0; j < drawSizes.length; j++) {
                        drawSizes[i] = null;
                    }
                    drawSizes[i] = null;
                }
            }
            drawSizes = null;
        }
        if (hitSizes != null) {
            for (int i = 0; i < hitSizes.length; i++) {
                if (hitSizes[i] != null) {
                    for (int j = 0; j < hitSizes.length; j++) {
                        hitSizes[i] = null;
                    }
                    hitSizes[i] = null;
                }
            }
            hitSizes = null;
        }
        if (frameSprite != null) {
            for (int i = 0; i < frameSprite.length; i++) {
                frameSprite[i] = null;
            }
            frameSprite = null;
        }
        if (frameIndex != null) {
            for (int i = 0; i < frameIndex.length; i++) {
                frameIndex[i] = null;
            }
            frameIndex = null;
        }
        if (frameTimestamps != null) {
            for (int i = 0; i < frameTimestamps.length; i++) {
                frameTimestamps[i] = null;
            }
            frameTimestamps = null;
        }
        spriteFrames = null;
        sway = null;
        walking = null;
        finished = null;
        lineBreaks = null;
        cloud = null;
        // Runs after every reference is cleared, so the freed arrays are already unreachable when
        // collection is requested.
        MainCanvas.collectGarbage();
    }

    //---Parses the configuration file of a sprite
    //and fills corresponding arrays with the values.
    private void loadAnimation(String path, int index) {
        // Reads the .anm resource as big-endian shorts in a fixed order. The order is: x, y,
        // width, height, mode; then a draw-rect count followed by six shorts per rect; then a
        // hit-rect count followed by six shorts per rect; then an animation count. Each animation
        // has a hit-rect index, a step count and one visible/delay pair per step. An IOException
        // stops reading without report, so fields not yet read keep their defaults.
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            //spritePos: [i][0]-x; [i][1]-y; for sprite i.
            spritePos[index] = new int[2];
            spritePos[index][0] = is.readShort();
            spritePos[index][1] = is.readShort();
            //spriteSize: [i][0]-width; [i][1]-height.            
            spriteSize[index] = new int[2];
            spriteSize[index][0] = is.readShort();
            spriteSize[index][1] = is.readShort();

            // For fire, the height comes from the animated sheet. animatedImages[index] must
            // therefore be loaded before this call, which phase 0's load order guarantees.
            if (levelData.spriteNames[levelIndex][index].equals("fire")) {
                spriteSize[index][1] = animatedImages[index].getHeight();
            }
            // Sprites stand on the screen bottom. Example: height 208 and sprite height 60 give y
            // 148.
            spritePos[index][1] = game.height - spriteSize[index][1];

            //Per-resolution position adjustments.
            if (levelData.spriteNames[levelIndex][index].equals("wolf2") && game.width == 208) {
                spritePos[index][0] += 30;
            }

            if (levelData.spriteNames[levelIndex][index].equals("wolf2") && game.width == 132) {
                spritePos[index][0] += 5;
            }

            if (levelData.spriteNames[levelIndex][index].equals("wolf2") && game.width == 320) {
                spritePos[index][0] += 52;
            }

            // At width 320 every sprite except these five names moves 27 px down. Names containing
            // woodhouse get another 12 below, 39 in total.
            if (!levelData.spriteNames[levelIndex][index].equals("fire") && !levelData.spriteNames[levelIndex][index].equals("wolf1") && !levelData.spriteNames[levelIndex][index].equals("wolf2") && !levelData.spriteNames[levelIndex][index].equals("wolf3") && !levelData.spriteNames[levelIndex][index].equals("wolfblow") && game.width == 320) {
                spritePos[index][1] += 27;
            }

            if (levelData.spriteNames[levelIndex][index].indexOf("woodhouse") >= 0 && game.width == 320) {
                spritePos[index][1] += 12;
            }

            //spriteMode: direction of movement.
            //spriteLimit: resting position of a walking sprite.
            //spriteBound: position where a leaving sprite is removed.
            spriteMode[index] = is.readShort();
            // The movement axis is spriteMode % 2: modes 0 and 2 move on x, modes 1 and 3 on y.
            // spriteLimit keeps the file position as the resting point. This first switch sets
            // spriteBound to the off-screen entry point. Example: mode 0 with width 40 gives entry
            // x -40, fully past the left edge.
            switch (spriteMode[index]) {
                case 0:
                    //From left to right.                    
                    spriteLimit[index] = spritePos[index][0];
                    spriteBound[index] = -spriteSize[index][0];
                    break;
                // Mode 1 rests at its y, and its entry and exit point is minus the height, above
                // the top edge.
                case 1:
                    spriteLimit[index] = spritePos[index][1];
                    spriteBound[index] = -spriteSize[index][1];
                    break;
                case 2:
                    //From right to left.
                    spriteLimit[index] = spritePos[index][0];
                    spriteBound[index] = game.width;
                    break;
                case 3:
                    //From bottom to top.
                    spriteLimit[index] = spritePos[index][1];
                    spriteBound[index] = game.height;
                    break;
                default:
                    break;
            }
            // Walking sprites start at the entry point and walk to spriteLimit. Others appear at
            // spriteLimit at once.
            if (levelData.spriteWalks[levelIndex][index]) {
                spritePos[index][spriteMode[index] % 2] = spriteBound[index];
            }
            // Turns spriteBound from the entry point into the exit point for horizontal modes.
            // Mode 0 enters from -width and leaves past the right edge. Mode 2 enters from
            // game.width and leaves past -width. Modes 1 and 3 leave through the same edge they
            // came from.
            switch (spriteMode[index]) {
                case 0:
                    spriteBound[index] = game.width;
                    break;
                case 2:
                    spriteBound[index] = -spriteSize[index][0];
                    break;
                default:
                    break;
            }

            //drawRects[i][r]: 0-source x; 1-source y; 2-offset x; 3-offset y; for sprite i.
            //drawRectCount[i] for sprite i.
            drawRectCount[index] = is.readShort();
            //Allocate the corresponding arrays.
            drawRects[index] = new int[drawRectCount[index]][4];
            drawSizes[index] = new int[drawRectCount[index]][2];
            //Read the values.
            for (int r = 0; r < drawRectCount[index]; r++) {
                drawRects[index][r][0] = is.readShort();
                drawRects[index][r][1] = is.readShort();
                drawRects[index][r][2] = is.readShort();
                drawRects[index][r][3] = is.readShort();
                drawSizes[index][r][0] = is.readShort();
                drawSizes[index][r][1] = is.readShort();
            }

            //hitRects[i][r]: 0-source x; 1-source y; 2-offset x; 3-offset y; for sprite i.
            //hitRectCount[i] for sprite i.
            hitRectCount[index] = is.readShort();
            //Allocate the corresponding arrays.
            if (hitRectCount[index] == 0) {
                //Do nothing.
            } else {
                hitRects[index] = new int[hitRectCount[index]][4];
                hitSizes[index] = new int[hitRectCount[index]][2];
                //Read the values.
                for (int r = 0; r < hitRectCount[index]; r++) {
                    hitRects[index][r][0] = is.readShort();
                    hitRects[index][r][1] = is.readShort();
                    hitRects[index][r][2] = is.readShort();
                    hitRects[index][r][3] = is.readShort();
                    hitSizes[index][r][0] = is.readShort();
                    hitSizes[index][r][1] = is.readShort();

                    // These adjustments sit inside the per-rect loop, so the position shift
                    // repeats for each hit rect. Example at width 208: two hit rects move fire 38
                    // px right and 6 down.
                    if (levelData.spriteNames[levelIndex][index].equals("fire") && game.width == 208) {
                        spritePos[index][0] += 19;
                        spritePos[index][1] += 3;
                        hitSizes[index][r][0] = animatedImages[index].getWidth();
                    }

                    // At width 320 every fire hit rect takes the sheet's full width and a height
                    // of 55, and x shifts 44 px per rect.
                    if (levelData.spriteNames[levelIndex][index].equals("fire") && game.width == 320) {
                        spritePos[index][0] += 44;
                        hitSizes[index][r][0] = animatedImages[index].getWidth();
                        hitSizes[index][r][1] = 55;
                    }
                }
            }

            //Read the animation data sequence.
            //spriteFrames.
            spriteFrames[index] = is.readShort();
            // Each animation names one hit rect (frameSprite) and a list of steps. Each step is a
            // visible flag, where 1 means draw, and a delay in ms.
            if (spriteFrames[index] == 0) {
                //Do nothing.
            } else {
                //Allocate the corresponding arrays.
                frameSprite[index] = new int[spriteFrames[index]];
                frameDataCount[index] = new int[spriteFrames[index]];
                frameData[index] = new int[spriteFrames[index]][][];
                // Timestamps start at 0, so the first delay check in update passes at once, until
                // a step change resets them.
                frameTimestamps[index] = new long[spriteFrames[index]];
                frameIndex[index] = new int[spriteFrames[index]];
                //Read in the animation sequence.
                for (int r = 0; r < spriteFrames[index]; r++) {
                    frameSprite[index][r] = is.readShort();
                    frameDataCount[index][r] = is.readShort();

                    frameData[index][r] = new int[frameDataCount[index][r]][2];
                    for (int p = 0; p < frameDataCount[index][r]; p++) {
                        frameData[index][r][p][0] = is.readShort();
                        frameData[index][r][p][1] = is.readShort();
                    }
                    frameIndex[index][r] = 0;
                }
            }
            // Closing and yielding between sprites spaces out the loading of a level.
            is.close();
            System.gc();
            Thread.yield();
        } catch (IOException e) {
        }
    }

    //---Returns the current state.
    public final int update() {
        //Process key events.
        if (game.commandFired[3]) {
            // Only the first press starts exiting. curtainY -20 puts the curtain just above the
            // top, and the exit branch in phase 1 then lowers it.
            game.clearCommands();
            if (!exiting) {
                exiting = true;
                curtainY = -20;
            }
        } else if (game.commandFired[0]) {
            // Sound toggles and musicEnabled mirrors the player's result. Any exception from the
            // player is ignored, so the flags keep their old values.
            game.commandFired[0] = false;
            try {
                game.player.toggleSound();
                game.musicEnabled = game.player.soundEnabled;
            } catch (Exception e) {
            }
        } else if (game.commandFired[5]) {
            // Cleared before the call, so one press adjusts the volume once.
            game.commandFired[5] = false;
            game.setVolume();
        }

        switch (state) {
            case 0:
                switch (phase) {

                    case 0: {
                        //Resources initialization, loading.
                        try {
                            // The background is the first asset loaded. drawProgress then shows 40
                            // before the sprite loop fills the rest.
                            background = Image.createImage("/" + levelData.backgroundNames[levelIndex] + ".jpg");
                            game.drawProgress(40);
                        } catch (IOException ex) {
                        }

                        // The old level's arrays are released before the new ones are allocated,
                        // so both levels' data are never held at once.
                        releaseArrays();
                        backgroundPos = new int[2];
                        backgroundPos[0] = 0;
                        // Bottom-aligned. A background taller than the screen gets a negative y,
                        // and its top is cut off.
                        backgroundPos[1] = game.height - background.getHeight();
                        spriteCount = levelData.spriteNames[levelIndex].length;
                        staticImages = new Image[spriteCount];
                        animatedImages = new Image[spriteCount];
                        spritePos = new int[spriteCount][];
                        spriteSize = new int[spriteCount][];
                        spriteMode = new short[spriteCount];
                        spriteLimit = new int[spriteCount];
                        spriteBound = new int[spriteCount];
                        drawRectCount = new int[spriteCount];
                        hitRectCount = new int[spriteCount];
                        frameData = new int[spriteCount][][][];
                        frameDataCount = new int[spriteCount][];
                        drawRects = new int[spriteCount][][];
                        hitRects = new int[spriteCount][][];
                        drawSizes = new int[spriteCount][][];
                        hitSizes = new int[spriteCount][][];
                        spriteFrames = new int[spriteCount];
                        frameSprite = new int[spriteCount][];
                        frameIndex = new int[spriteCount][];
                        frameTimestamps = new long[spriteCount][];
                        walking = new boolean[spriteCount];
                        finished = new boolean[spriteCount];
                        sway = new int[spriteCount];
                        // Starting with pendingStep true means the first step's delay is counted
                        // as soon as sprites are allowed to update.
                        pendingStep = true;
                        for (int i = 0; i < spriteCount; i++) {
                            try {
                                // The order static, animated, then .anm is needed, because
                                // loadAnimation reads the animated sheet's size for fire. A failed
                                // image load skips the rest of that sprite, and a null static
                                // image keeps the sprite out of the normal update and paint loops.
                                staticImages[i] = Image.createImage("/" + levelData.spriteNames[levelIndex][i] + "/static.png");
                                // Progress runs from 40 to 100 in three ticks per sprite. Example:
                                // spriteCount 4, i 1, second tick: (5 * 60 / 4) / 3 = 25, shown
                                // as 65. The last tick of the last sprite always gives 100.
                                game.drawProgress(40 + ((i * 3 + 1) * 60 / spriteCount) / 3);
                                animatedImages[i] = Image.createImage("/" + levelData.spriteNames[levelIndex][i] + "/animated.png");
                                game.drawProgress(40 + ((i * 3 + 2) * 60 / spriteCount) / 3);
                                loadAnimation("/" + levelData.spriteNames[levelIndex][i] + "/" + levelData.spriteNames[levelIndex][i] + ".anm", i);
                                game.drawProgress(40 + ((i * 3 + 3) * 60 / spriteCount) / 3);
                                if (levelData.spriteWalks[levelIndex][i]) {
                                    walking[i] = true;
                                    sway[i] = 0;
                                }
                                finished[i] = false;
                            } catch (IOException ex) {
                            }
                        }
                        // The curtain is reloaded at the start or when it must rise. curtainY =
                        // height means fully closed, and phase 1 raises it from there.
                        if (curtainImage == null || curtainOpen) {
                            try {
                                curtainImage = Image.createImage("/curtain.png");
                            } catch (IOException ex) {
                            }
                            curtainY = game.height;
                        }
                        // Only one cloud is built, for sprite 0. The sequence has twenty entries:
                        // six of frame 0, eight of frame 1 and six of frame 2.
                        if (levelIndex == 12 && cloud == null) {
                            lastCloudTime = 0;
                            cloudOffset = staticImages[0].getHeight();
                            cloud = new Sprite(game, "/effects/cloud.png", 20, 3);
                            cloud.frameSequence[0] = 0;
                            cloud.frameSequence[1] = 0;
                            cloud.frameSequence[2] = 0;
                            cloud.frameSequence[3] = 0;
                            cloud.frameSequence[4] = 0;
                            cloud.frameSequence[5] = 0;
                            cloud.frameSequence[6] = 1;
                            cloud.frameSequence[7] = 1;
                            cloud.frameSequence[8] = 1;
                            cloud.frameSequence[9] = 1;
                            cloud.frameSequence[10] = 1;
                            cloud.frameSequence[11] = 1;
                            cloud.frameSequence[12] = 1;
                            cloud.frameSequence[13] = 1;
                            cloud.frameSequence[14] = 2;
                            cloud.frameSequence[15] = 2;
                            cloud.frameSequence[16] = 2;
                            cloud.frameSequence[17] = 2;
                            cloud.frameSequence[18] = 2;
                            cloud.frameSequence[19] = 2;

                            // These fields follow sprite 0's position. Update sets x and y
                            // again while sprite 0 moves vertically.
                            cloud.counter = spritePos[0][1];
                            // x sits one eighth of the frame width left of sprite 0. The y centres
                            // the frame on the sprite's lower edge. Example: y 100, image height
                            // 60, frame height 40 gives cloud.y 140.
                            cloud.x = spritePos[0][0] - (cloud.frameWidth >> 3);

                            cloud.y = spritePos[0][1] - (cloud.frameHeight >> 1) + cloudOffset;
                        }
                        if (hasLetter) {
                            if (letterImage == null) {
                                try {
                                    letterImage = Image.createImage("/letter.jpg");
                                } catch (IOException ex) {
                                }
                            }
                            // The letter restarts rolled up, with no text typed and the first page
                            // selected.
                            letterY = 1;
                            lineRevealed = false;
                            letterDone = false;
                            charsShown = 0;
                            lineResume = 0;
                            lineStart = 0;
                            // letterTop is the y of the first letter line, one eighth of the
                            // height plus 3 from the top. Example: height 208 gives letterTop 29 and
                            // letterBottom 208 - 26 - 10 = 172.
                            letterTop = (game.height >> 3) + 3;
                            letterBottom = game.height - (game.height >> 3) - 10;
                            // The strip of the letter image below letterBottom becomes the moving
                            // rolled edge.
                            letterHeight = letterImage.getHeight() - letterBottom;
                            // Example: letterTop 29, letterBottom 172 and line height 12 give 143
                            // / 12 + 1 = 12 lines per page.
                            letterLines = (letterBottom - letterTop) / game.font.lineHeight(BitmapFont.GAME_FONT) + 1;
                            // Width minus one eighth minus 6. Example: width 176 gives 148 px per
                            // line.
                            wrapText(levelData.letterTexts[0], game.width - (game.width >> 3) - 6);
                        }
                        // Each level starts at step 0 with no ending in progress, and the next
                        // tick moves to playing.
                        stepIndex = 0;
                        endingSequence = false;
                        game.setGameCommands();
                        phase++;
                        break;
                    }
                    case 1:
                        //Play
                        if (introPause) {
                            // During the intro pause the iris opens as irisSize falls by one
                            // per tick. At zero the step sound starts and the pause ends.
                            if (irisSize <= 0) {
                                // The step sound is started here because the intro pause runs
                                // instead of the curtain branch after a level switch.
                                introPause = false;
                                if (levelData.stepSounds[levelIndex][stepIndex] != null && levelData.stepSounds[levelIndex][stepIndex].length != 0) {
                                    game.player.release();
                                    String[] names = {levelData.soundNames[levelData.stepSounds[levelIndex][stepIndex][0]]};
                                    game.player.init("/", names);
                                    game.player.prepare(true, true);
                                    game.player.play(0, levelData.stepSounds[levelIndex][stepIndex][1]);
                                }
                            }
                            irisSize--;
                            // While the iris opens, the rest of the tick is skipped, so sprites
                            // and steps stay frozen. A rising curtain or an exit still fall
                            // through.
                            if (!curtainOpen && !exiting) {
                                break;
                            }
                        }
                        if (curtainOpen) {
                            // The curtain opens after passing -20. Example: height 208 with speed
                            // 10 reaches -22 on the 23rd tick, and the next tick opens it.
                            if (curtainY < -20) {
                                curtainOpen = false;

                                if (levelData.stepSounds[levelIndex][stepIndex] != null && levelData.stepSounds[levelIndex][stepIndex].length != 0) {
                                    game.player.release();
                                    //Don't play the sound for the intro if no letter.
                                    if (levelIndex != 0 || levelData.stepSounds[levelIndex][stepIndex][0] == 0 && hasLetter) {
                                        String[] names = {levelData.soundNames[levelData.stepSounds[levelIndex][stepIndex][0]]};
                                        game.player.init("/", names);
                                        game.player.prepare(true, true);
                                        game.player.play(0, levelData.stepSounds[levelIndex][stepIndex][1]);
                                    }
                                }
                            }
                            curtainY -= curtainSpeed;
                            break;
                        }
                        if (hasLetter) {
                            // Either key advances one page. commandFired[1] skips the whole
                            // letter.
                            if (game.consumeKey(16L) || game.consumeKey(128L) || game.commandFired[1]) {
                                lineStart += letterLines;
                                skipLine = true;
                                if (lineStart < lineCount && !game.commandFired[1]) {
                                    // The new page unrolls again with text typed through the end
                                    // of its first line. Example: letterLines 12 and lineStart 12
                                    // give lineBreaks[25].
                                    charsShown = lineBreaks[2 * lineStart + 1];
                                    letterY = 1;
                                    lineRevealed = false;
                                    pauseAfterLine = false;
                                    letterDone = false;
                                    pauseStart = 0;
                                } else {
                                    game.commandFired[1] = false;
                                    lineRevealed = true;
                                    letterDone = true;
                                    pauseStart = 0;
                                    // lineStart = lineCount draws no lines. pauseStart 0 makes the
                                    // end-of-letter check pass on the next tick, so the letter
                                    // closes at once.
                                    lineStart = lineCount;
                                }
                            }
                            if (!lineRevealed) {
                                letterY += letterScrollSpeed;
                            }
                            // The letter is fully unrolled when its bottom strip reaches the
                            // screen bottom. letterY is clamped there, and text typing starts in
                            // paint.
                            if (letterY + letterHeight >= game.height && !lineRevealed) {
                                letterY = game.height - letterHeight;
                                lineRevealed = true;
                                pauseAfterLine = false;
                                letterDone = false;
                            }
                            // After a full page has waited pauseMillis, the letter rolls up and
                            // unrolls again from lineResume. paint set lineResume and pauseStart
                            // when the page filled.
                            if (lineRevealed && pauseAfterLine && System.currentTimeMillis() - pauseStart > pauseMillis) {
                                letterY = 1;
                                lineRevealed = false;
                                lineStart = lineResume;
                                pauseAfterLine = false;
                            } else {
                                if (lineRevealed && letterDone && System.currentTimeMillis() - pauseStart > pauseMillis) {
                                    // The letter is over for the rest of the scene. No later level
                                    // shows it, because hasLetter is never set again.
                                    hasLetter = false;
                                    letterImage = null;
                                    System.gc();
                                }
                            }
                        }
                        //State
                        if (exiting || allDone) {
                            if (curtainY >= game.height) {
                                if (allDone) {
                                    phase = 2;
                                } else {
                                    state = 1;
                                }
                            }
                            curtainY += curtainSpeed;
                        } else if (hasLetter) {
                            break;
                        } else {
                            //Update the objects
                            long timeNow = System.currentTimeMillis();

                            for (int i = 0; i < spriteCount; i++) {
                                // && binds tighter than ||. During the ending every sprite is
                                // processed, even inactive ones or ones already removed, so
                                // leaving sprites can finish.
                                if (endingSequence || levelData.spriteActive[levelIndex][stepIndex][i] && staticImages[i] != null) {
                                    //Action and walking.
                                    //Animations.                                   
                                    if (!endingSequence) {
                                        if (spriteFrames[i] == 0 || levelData.frameRefs[levelIndex][stepIndex][i] == null) {
                                            //Do nothing.
                                        } else {
                                            //Determine the frame.                                           
                                            for (int j = 0; j < levelData.frameRefs[levelIndex][stepIndex][i].length; j++) {
                                                byte frameNumber = levelData.frameRefs[levelIndex][stepIndex][i][j];
                                                if (walking[i] || finished[i]) {
                                                    //Don't animate
                                                } else {
                                                    if (System.currentTimeMillis() - frameTimestamps[i][frameNumber] > frameData[i][frameNumber][frameIndex[i][frameNumber]][1]) {
                                                        //Change the frame.
                                                        frameIndex[i][frameNumber]++;
                                                        if (frameIndex[i][frameNumber] >= frameDataCount[i][frameNumber]) {
                                                            frameIndex[i][frameNumber] = 0;
                                                        }
                                                        frameTimestamps[i][frameNumber] = timeNow;
                                                    }
                                                }
                                                // Leaving sprites, and every sprite while a typed
                                                // text waits for its step delay, are held on frame
                                                // 0.
                                                if (finished[i] || pendingStep && levelData.textRefs[levelIndex][stepIndex] != null && levelData.textRefs[levelIndex][stepIndex].length != 0) {
                                                    frameIndex[i][frameNumber] = 0;
                                                }
                                            }
                                        }
                                    }
                                    //Walking.
                                    if (walking[i]) {
                                        // Walking blocks the step timer. It is set true again only
                                        // when the sprite arrives.
                                        pendingStep = false;
                                        spritePos[i][spriteMode[i] % 2] += walkSpeed * (spriteMode[i] == 0 ? 1 : -1);
                                        // Bobbing cycles over 12 ticks: 4 px up at count 0 and
                                        // back down at count 6.
                                        sway[i] = (sway[i] + 1) % 12;
                                        if (sway[i] == 0) {
                                            spritePos[i][1] -= 4;
                                        } else {
                                            if (sway[i] == 6) {
                                                spritePos[i][1] += 4;
                                            }
                                        }
                                        // Arrival test: 1000 is added to both sides, and the
                                        // quotient by limit + 1000 flips between 0 and 1 when the
                                        // position crosses the limit. Example: limit 50, mode 0,
                                        // 48 to 51 gives 1048/1050 = 0 and 1051/1050 = 1, so the
                                        // sprite snaps to 50. This needs coordinates above -1000.
                                        if ((spritePos[i][spriteMode[i] % 2] - walkSpeed * (spriteMode[i] == 0 ? 1 : -1) + 1000) / (spriteLimit[i] + 1000) != (spritePos[i][spriteMode[i] % 2] + 1000) / (spriteLimit[i] + 1000)) {
                                            //Reached the limit, change to the animation mode.
                                            spritePos[i][spriteMode[i] % 2] = spriteLimit[i];
                                            lastStepTime = System.currentTimeMillis();
                                            pendingStep = true;
                                            walking[i] = false;
                                        }
                                    } else if (finished[i]) {
                                        // On level 12 step 1, sprite 0 stops moving once cloudHeld
                                        // is set. It waits at its bound while the cloud counts
                                        // down.
                                        if (levelIndex == 12 && stepIndex == 1 && i == 0) {
                                            if (cloudHeld) {
                                                //Do nothing.
                                            } else {
                                                spritePos[i][spriteMode[i] % 2] += walkSpeed * (spriteMode[i] == 0 ? 1 : -1);
                                            }
                                        } else {
                                            spritePos[i][spriteMode[i] % 2] += walkSpeed * (spriteMode[i] == 0 ? 1 : -1);
                                        }
                                        // Vertical leavers do not bob. On level 12 step 1 the
                                        // cloud is moved with sprite 0 each tick.
                                        if (spriteMode[i] == 1 || spriteMode[i] == 3) {
                                            //Vertical movement.
                                            if (levelIndex == 12 && stepIndex == 1 && i == 0) {
                                                cloud.x = spritePos[0][0] - (cloud.frameWidth >> 3);
                                                cloud.y = spritePos[0][1] - (cloud.frameHeight >> 1) + cloudOffset;
                                            }
                                        } else {
                                            sway[i] = (sway[i] + 1) % 12;
                                            if (sway[i] == 0) {
                                                spritePos[i][1] -= 4;
                                            } else {
                                                if (sway[i] == 6) {
                                                    spritePos[i][1] += 4;
                                                }
                                            }
                                        }
                                        //Reached the limit, erase the object.
                                        if ((spritePos[i][spriteMode[i] % 2] - walkSpeed * (spriteMode[i] == 0 ? 1 : -1) + 1000) / (spriteBound[i] + 1000) != (spritePos[i][spriteMode[i] % 2] + 1000) / (spriteBound[i] + 1000)) {
                                            // On level 12 step 1, sprite 0 is held at its bound
                                            // while cloud.framesLeft is at least 2, and framesLeft
                                            // drops by one at most every 200 ms. After that the
                                            // else branch removes it as usual.
                                            if (levelIndex == 12 && stepIndex == 1 && i == 0 && cloud != null && cloud.framesLeft >= 2) {
                                                if (System.currentTimeMillis() - lastCloudTime > 200) {
                                                    cloud.framesLeft--;
                                                    lastCloudTime = System.currentTimeMillis();
                                                }
                                                cloudHeld = true;
                                            } else {
                                                staticImages[i] = null;
                                                animatedImages[i] = null;
                                                lastStepTime = System.currentTimeMillis();
                                                pendingStep = true;
                                                finished[i] = false;
                                            }
                                        }
                                    }
                                }
                            }
                            //Effects.
                            if (!flagSwitching && (levelIndex == 1 || levelIndex == 3) && stepIndex == levelData.stepDelays[levelIndex].length - 1) {
                                flagSwitching = true;
                                lastFlipTime = System.currentTimeMillis();
                            } else {
                                if ((levelIndex != 1 && levelIndex != 3) && stepIndex != levelData.stepDelays[levelIndex].length - 1) {
                                    flagSwitching = false;
                                }
                            }
                            if (flagSwitching) {
                                // The flag is always sprite 1, so these levels need at least two
                                // sprites.
                                int i = 1;
                                if (System.currentTimeMillis() - lastFlipTime >= 300) {
                                    spritePos[i][1] -= flipStep;
                                    flipStep = -flipStep;
                                    lastFlipTime = System.currentTimeMillis();
                                }
                            }
                            //Pending step and next level.
                            if (!endingSequence && levelData.textRefs[levelIndex][stepIndex] != null && levelData.textRefs[levelIndex][stepIndex].length != 0 && !pendingStep && charsShown > levelData.texts[levelIndex][levelData.textRefs[levelIndex][stepIndex][0]].length() - 1 && System.currentTimeMillis() - lastStepTime > 400) {
                                pendingStep = true;
                                lastStepTime = System.currentTimeMillis();
                            }
                            // Column 8 of the iris has side irisSize - 16. Once that exceeds a
                            // cell (width / 8), the screen is black. The switch still waits while
                            // any sprite is leaving. Example: width 176 switches once irisSize
                            // passes 38.
                            if (endingSequence && !allDone && irisSize - 16 > game.width / 8) {
                                phase = 2;
                                for (int i = 0; i < spriteCount; i++) {
                                    if (finished[i]) {
                                        //Animated.
                                        phase = 1;
                                    }
                                }
                            }
                            //Step delays.
                            if (pendingStep && System.currentTimeMillis() - lastStepTime > levelData.stepDelays[levelIndex][stepIndex]) {
                                lastStepTime = System.currentTimeMillis();
                                pendingStep = true;
                                stepIndex++;
                                //Check the conditions. Levels.
                                if (stepIndex == levelData.stepDelays[levelIndex].length) {
                                    // Past the last step. The index is moved back to the last step
                                    // so arrays indexed by stepIndex stay in range during the
                                    // ending, and irisSize 2 starts the closing iris.
                                    game.player.release();

                                    nextLevel = levelIndex + 1;
                                    pendingStep = false;
                                    endingSequence = true;
                                    if (levelIndex == levelData.spriteNames.length - 1) {
                                        allDone = true;
                                    }

                                    irisSize = 2;
                                    stepIndex--;
                                } else {
                                    //Sprites.
                                    long currentTime = System.currentTimeMillis();
                                    // On every new step each animation restarts at step 0, timed
                                    // from now.
                                    for (int i = 0; i < spriteCount; i++) {
                                        if (spriteFrames[i] == 0) {
                                            //Do nothing.
                                        } else {
                                            //Reset all frames.
                                            for (int j = 0; j < frameData[i].length; j++) {
                                                frameTimestamps[i][j] = currentTime;
                                                frameIndex[i][j] = 0;
                                            }
                                        }
                                        if (levelData.spriteStops[levelIndex][i]) {
                                            //The object is no longer needed.
                                            if (stepIndex >= levelData.stepDelays[levelIndex].length - 1 && levelData.spriteActive[levelIndex][levelData.stepDelays[levelIndex].length - 1][i]) {
                                                finished[i] = true;
                                                pendingStep = false;
                                            } else {
                                                if (levelData.spriteActive[levelIndex][stepIndex][i] && !levelData.spriteActive[levelIndex][stepIndex + 1][i]) {
                                                    finished[i] = true;
                                                    pendingStep = false;
                                                }
                                            }
                                        }
                                    }
                                    //Text.
                                    if (levelData.textRefs[levelIndex][stepIndex] == null || levelData.textRefs[levelIndex][stepIndex].length == 0) {
                                        //Do nothing.
                                    } else {
                                        // A step with text waits for the typing before its delay
                                        // counts. The wrap width width - 30 fits inside the bubble
                                        // of width - 20.
                                        pendingStep = false;
                                        charsShown = 0;
                                        wrapText(levelData.texts[levelIndex][levelData.textRefs[levelIndex][stepIndex][0]], game.width - 30);
                                    }
                                    //Sounds.
                                    if (levelData.stepSounds[levelIndex][stepIndex] == null || levelData.stepSounds[levelIndex][stepIndex].length == 0) {
                                        //Do nothing.
                                    } else {
                                        // The previous sound is released before the next one is
                                        // started, so only one plays at a time.
                                        game.player.release();
                                        String[] names = {levelData.soundNames[levelData.stepSounds[levelIndex][stepIndex][0]]};
                                        game.player.init("/", names);
                                        game.player.prepare(true, true);
                                        game.player.play(0, levelData.stepSounds[levelIndex][stepIndex][1]);
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        // All images of the level are dropped before the next level loads, and the
                        // cloud's image is released with it.
                        for (int i = 0; i < spriteCount; i++) {
                            staticImages[i] = null;
                            animatedImages[i] = null;
                        }
                        levelData.clearFrame();
                        if (cloud != null) {
                            cloud.image = null;
                            cloud.random = null;
                            System.gc();
                            Thread.yield();
                            cloud = null;
                        }
                        MainCanvas.collectGarbage();
                        levelIndex = nextLevel;
                        // The next level opens with the iris. The closed size is sized so that the
                        // last column fully covers its cell.
                        introPause = true;
                        irisSize = game.width / 8 + 16; //To adjust so that the screen is hidden.
                        if (allDone) {
                            // After the last level, state 2 starts the menu music. Because phase
                            // is 0, its setup runs on the next tick.
                            state = 2;
                        }
                        phase = 0;
                        game.clearCommands();
                        break;
                }
                break;
            case 1:
                //exit.
                if (game.player != null) {
                    // Each update in state 1 releases the player again.
                    game.player.release();
                }
                break;
            case 2:
                switch (phase) {
                    case 0:
                        //Start the menu music.
                        game.player.release();
                        String[] musicNames = {"menu.mid"};
                        game.player.init("/", musicNames);
                        game.player.prepare(true, true);
                        // The menu music loops; -1 is passed as the count.
                        game.player.play(0, -1);
                        startTime = System.currentTimeMillis();
                        game.setGameCommands();
                        phase = 1;
                        break;
                    case 1:
                        if (exiting) {
                            state = 1;
                        }
                        // >> binds tighter than >, so elapsed time is compared with 2500 ms.
                        if (System.currentTimeMillis() - startTime > timeout >> 1) {
                            //Leave after half the timeout.
                            state = 1;
                        }
                        break;
                    //exit.
                    case 2:
                        state = 1;
                        break;
                }
                break;
        }
        return state;
    }

    /**
     * Draws nothing except in state 0 phase 1 and in state 2 phases 1 and 2. The drawing order is
     * background, sprites, overlays, speech bubble, iris, then curtain or letter, so each layer
     * covers the earlier ones.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                if (phase == 1) {
                    //Background.
                    g.drawImage(background, backgroundPos[0], backgroundPos[1], Graphics.TOP | Graphics.LEFT);
                    //Draw the objects                     
                    for (int i = 0; i < spriteCount; i++) {
                        if (levelData.spriteActive[levelIndex][stepIndex][i] && staticImages[i] != null) {
                            //Draw the sprite.
                            for (int r = 0; r < drawRectCount[i]; r++) {
                                // The clip is the rect's place on screen, and the image is shifted
                                // so the source corner lands on it. Example: position (100,148),
                                // offset (5,20), source (10,0): clip at (105,168) and image at
                                // (95,168).
                                g.setClip(spritePos[i][0] + drawRects[i][r][2], spritePos[i][1] + drawRects[i][r][3], drawSizes[i][r][0], drawSizes[i][r][1]);
                                g.drawImage(staticImages[i], spritePos[i][0] + drawRects[i][r][2] - drawRects[i][r][0], spritePos[i][1] + drawRects[i][r][3] - drawRects[i][r][1], Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, game.width, game.height);

                                //Cloud.
                                if (levelIndex == 12 && stepIndex == 1 && cloud != null && i == 0) {
                                    cloud.draw(g);
                                }
                            }
                            //Draw a constant part.   
                            if (levelData.drawRefs[levelIndex][stepIndex][i] == null) {
                                //Do nothing.
                            } else {
                                // Each entry is a hit-rect index of the animated sheet, shown for
                                // the whole step.
                                for (int r = 0; r < levelData.drawRefs[levelIndex][stepIndex][i].length; r++) {
                                    byte hitNumber = levelData.drawRefs[levelIndex][stepIndex][i][r];
                                    g.setClip(spritePos[i][0] + hitRects[i][hitNumber][2], spritePos[i][1] + hitRects[i][hitNumber][3], hitSizes[i][hitNumber][0], hitSizes[i][hitNumber][1]);
                                    g.drawImage(animatedImages[i], spritePos[i][0] + hitRects[i][hitNumber][2] - hitRects[i][hitNumber][0], spritePos[i][1] + hitRects[i][hitNumber][3] - hitRects[i][hitNumber][1], Graphics.TOP | Graphics.LEFT);
                                    g.setClip(0, 0, game.width, game.height);
                                }
                            }
                            //Draw an animated part.                            
                            if (levelData.frameRefs[levelIndex][stepIndex][i] == null) {
                                //Do nothing.
                            } else {
                                //Find the corresponding frame.                              
                                for (int r = 0; r < levelData.frameRefs[levelIndex][stepIndex][i].length; r++) {
                                    byte frameNumber = levelData.frameRefs[levelIndex][stepIndex][i][r];
                                    // Only steps with visible flag 1 draw. The animation's one hit
                                    // rect is cut from the animated sheet the same way as the draw
                                    // rects.
                                    if (frameData[i][frameNumber][frameIndex[i][frameNumber]][0] == 1) {
                                        //Draw it.                                            
                                        int hitNumber = frameSprite[i][frameNumber];
                                        g.setClip(spritePos[i][0] + hitRects[i][hitNumber][2], spritePos[i][1] + hitRects[i][hitNumber][3], hitSizes[i][hitNumber][0], hitSizes[i][hitNumber][1]);
                                        g.drawImage(animatedImages[i], spritePos[i][0] + hitRects[i][hitNumber][2] - hitRects[i][hitNumber][0], spritePos[i][1] + hitRects[i][hitNumber][3] - hitRects[i][hitNumber][1], Graphics.TOP | Graphics.LEFT);
                                        g.setClip(0, 0, game.width, game.height);
                                    }
                                }
                            }
                        }
                    }
                    //Overlays.
                    if (levelData.overlays[levelIndex][stepIndex] != null) {
                        for (int i = 0; i < levelData.overlays[levelIndex][stepIndex].length; i++) {
                            levelData.drawOverlay(g, levelData.overlays[levelIndex][stepIndex][i]);
                        }
                    }
                    //Bubbles.                         
                    if (levelData.textRefs[levelIndex][stepIndex] == null || levelData.textRefs[levelIndex][stepIndex].length == 0) {
                        //Do nothing.
                    } else {
                        // Without text the bubble is not drawn and the text counts as fully shown
                        // at once, so text steps advance without waiting for typing.
                        if (game.textEnabled) {
                            String text = levelData.texts[levelIndex][levelData.textRefs[levelIndex][stepIndex][0]];
                            //Draw the bubble.
                            g.setColor(0xfbfad4);
                            // The bubble grows with the line count. Example: 3 lines with line
                            // height 12 give a box from y 10 to 56.
                            g.fillRoundRect(10, 10, game.width - 20, lineCount * game.font.lineHeight(BitmapFont.GAME_FONT) + 10, 10, 10);
                            g.setColor(0x000000);
                            g.drawRoundRect(10, 10, game.width - 20, lineCount * game.font.lineHeight(BitmapFont.GAME_FONT) + 10, 10, 10);
                            //pointers
                            for (int i = 1; i < levelData.textRefs[levelIndex][stepIndex].length; i++) {
                                //coordinates of triangle
                                int xBase = spritePos[levelData.textRefs[levelIndex][stepIndex][i]][0] + spriteSize[levelData.textRefs[levelIndex][stepIndex][i]][0] / 2;
                                int yBase = lineCount * game.font.lineHeight(BitmapFont.GAME_FONT) + 19;
                                int yCenter = spritePos[levelData.textRefs[levelIndex][stepIndex][i]][1];
                                if (yCenter < yBase + 10) {
                                    yCenter = yBase + 10;
                                }
                                //pointers + borders.    
                                g.setColor(0xfbfad4);
                                // The tip is at the sprite's top centre, at least 10 px below the
                                // bubble. The base leans toward screen centre, from width/10 to
                                // width/10 + width/20. Example: width 176 and xBase 40 give a base
                                // from 57 to 65.
                                g.fillTriangle(xBase, yCenter, xBase + (xBase < game.width / 2 ? 1 : -1) * game.width / 10, yBase, xBase + (xBase < game.width / 2 ? 1 : -1) * (game.width / 10 + game.width / 20), yBase);
                                g.setColor(0x000000);
                                g.drawLine(xBase, yCenter, xBase + (xBase < game.width / 2 ? 1 : -1) * game.width / 10, yBase + 1);
                                g.drawLine(xBase, yCenter, xBase + (xBase < game.width / 2 ? 1 : -1) * (game.width / 10 + game.width / 20), yBase + 1);
                            }
                            //Draw the text.               
                            for (int i = 0; i < lineCount; i++) {
                                // Each line is centred by its full width, so typed characters do
                                // not shift it. Drawing stops at the line holding charsShown.
                                game.font.drawText(g, BitmapFont.GAME_FONT, text.substring(lineBreaks[2 * i], charsShown > lineBreaks[2 * i + 1] ? lineBreaks[2 * i + 1] : charsShown), (game.width - game.font.textWidth(BitmapFont.GAME_FONT, text.substring(lineBreaks[2 * i], lineBreaks[2 * i + 1]))) / 2, lineTopOffset + i * game.font.lineHeight(BitmapFont.GAME_FONT), Graphics.TOP | Graphics.LEFT);
                                if (charsShown <= lineBreaks[2 * i + 1]) {
                                    break;
                                }
                            }
                            if (charsShown < text.length()) {
                                // One character per painted frame, so typing speed follows the
                                // paint rate.
                                charsShown++;
                            }
                        } else {
                            charsShown = levelData.texts[levelIndex][levelData.textRefs[levelIndex][stepIndex][0]].length();
                        }
                    }
                    //Effects.
                    if (!allDone) {
                        // The iris closes during the ending and opens after a switch. Neither runs
                        // once all levels are done.
                        if (endingSequence) {
                            drawIris(g);
                        }

                        if (introPause) {
                            if (!curtainOpen) {
                                drawIris(g);
                            }
                        }
                    }
                    //Curtain.
                    if (curtainOpen || exiting || allDone) {
                        drawCurtain(g);
                    } else //Letter.
                    if (hasLetter && !game.commandFired[1]) {
                        //Letter part.
                        g.setClip(0, 0, game.width, letterY);
                        g.drawImage(letterImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, letterY, game.width, letterY + letterHeight);
                        g.drawImage(letterImage, 0, letterY - letterImage.getHeight() + letterHeight, Graphics.TOP | Graphics.LEFT);
                        //Text part.                        
                        if (lineRevealed) {
                            String text = levelData.letterTexts[0];
                            //Continuous scrolling.                            
                            for (int i = lineStart; i < lineCount; i++) {
                                // The first line reaching letterBottom ends the page. It becomes
                                // lineResume, and the pause starts for update to time.
                                if (letterTop + (i - lineStart) * game.font.lineHeight(BitmapFont.GAME_FONT) >= letterBottom && !pauseAfterLine && !skipLine) {
                                    lineResume = i;
                                    pauseAfterLine = true;
                                    pauseStart = System.currentTimeMillis();
                                    break;
                                }
                                skipLine = false;
                                game.font.drawText(g, BitmapFont.GAME_FONT, text.substring(lineBreaks[2 * i], charsShown > lineBreaks[2 * i + 1] ? lineBreaks[2 * i + 1] : charsShown), (game.width - game.font.textWidth(BitmapFont.GAME_FONT, text.substring(lineBreaks[2 * i], lineBreaks[2 * i + 1]))) / 2, letterTop + (i - lineStart) * game.font.lineHeight(BitmapFont.GAME_FONT), Graphics.TOP | Graphics.LEFT);
                                if (charsShown <= lineBreaks[2 * i + 1]) {
                                    break;
                                }
                            }
                            if (charsShown < text.length()) {
                                // Typing stops during a page pause and continues on the next page.
                                if (!pauseAfterLine) {
                                    charsShown++;
                                }
                            } else {
                                // When all text is shown, the final pause starts once. update then
                                // ends the letter after pauseMillis.
                                if (!letterDone) {
                                    pauseAfterLine = false;
                                    letterDone = true;
                                    pauseStart = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                    break;
                }
                break;
            case 2:
                //Curtain.
                if (phase == 1 || phase == 2) {
                    drawCurtain(g);
                }
                break;
        }
    }

    /**
     * Fills the screen with 30 px rows of the curtain image from y 0 down, and puts the last row's
     * top at curtainY - 30. Example: curtainY 100 gives rows at 0, 30, 60 and 70. Columns are
     * width / image width + 1, so the right edge is always covered.
     */
    private void drawCurtain(Graphics g) {
        g.setClip(0, 0, game.width, game.height);
        for (int y = 0; y <= curtainY - 30; y += 30) {
            for (int x = 0; x < game.width / curtainImage.getWidth() + 1; x++) {
                g.drawImage(curtainImage, x * curtainImage.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int x = 0; x < game.width / curtainImage.getWidth() + 1; x++) {
            g.drawImage(curtainImage, x * curtainImage.getWidth(), curtainY - 30, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawIris(Graphics g) {
        // The grid has 8 columns across the width. Rows are enough to pass the bottom; example:
        // 176 by 208 gives cells of 22 and 10 rows.
        int rows = game.height / (game.width / 8) + 1;
        g.setColor(0x000000);
        // Squares shrink 2 px per column from irisSize, and each is centred in its cell. The loop
        // stops once a side falls below 2, so small sizes draw fewer columns.
        for (int side = irisSize, col = 0; col < 9; col++) {
            for (int row = 0; row < rows; row++) {
                g.fillRect(col * game.width / 8 + game.width / 16 - side / 2, row * game.width / 8 + game.width / 16 - side / 2, side, side);
            }
            if (side < 2) {
                break;
            }
            side -= 2;
        }
        // Outside the intro the iris grows one pixel per painted frame. update waits for it to
        // exceed the cell size before switching levels.
        if (!introPause) {
            irisSize++;
        }
    }

    //---Wrap text in canvas.
    private void wrapText(String text, int lineWidth) {
        // The scratch buffer holds at most 500 line pairs.
        int[] lines = new int[1000];
        int lastSpace = 0;
        int lineLength = 0;
        lineCount = 1;
        lines[0] = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ') {
                lastSpace = i;
            }
            lineLength = lineLength + game.font.textWidth(BitmapFont.GAME_FONT, text.substring(i, i + 1));
            if (lineLength > lineWidth) {
                lines[2 * lineCount - 1] = lastSpace;
                lines[2 * lineCount] = lastSpace + 1;
                lineLength = game.font.textWidth(BitmapFont.GAME_FONT, text.substring(lastSpace + 1, i + 1));
                lineCount++;
            }
        }
        // The last line always ends at the text's end.
        lines[2 * lineCount - 1] = text.length();
        lineBreaks = new int[2 * lineCount];
        for (int i = 0; i < lineBreaks.length; i++) {
            lineBreaks[i] = lines[i];
        }
        MainCanvas.collectGarbage();
    }

    /**
     * Drops images and level data, then the sprite arrays. The canvas reference is cleared last,
     * because releaseArrays does not use it.
     */
    public final void dispose() {
        background = null;
        if (staticImages != null) {
            for (int i = 0; i < staticImages.length; i++) {
                staticImages[i] = null;
            }
            staticImages = null;
        }
        if (animatedImages != null) {
            for (int i = 0; i < animatedImages.length; i++) {
                animatedImages[i] = null;
            }
            animatedImages = null;
        }
        backgroundPos = null;
        curtainImage = null;
        letterImage = null;
        if (levelData != null) {
            levelData.release();
            levelData = null;
        }
        releaseArrays();
        game = null;
    }
}
