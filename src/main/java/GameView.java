/*
 * Runs a MIDP shoot-'em-up screen as one GameCanvas, from intro logo through title menu, options,
 * stage play, name entry, high-score table and the SMS offer screens. A separate thread runs
 * run(), which applies held direction keys to the player position during play and then asks for a
 * frame with repaint() and serviceRepaints(). paint() paces frames to about 46 ms and chooses a
 * screen by the static gameMode, which is both its state and what it moves between. Key callbacks
 * only set boolean flags, which run() and paint() read and often clear so that one press causes
 * one step. During play, position, lives, score and the hit and clear flags are copied into Battle
 * before its update and read back after it, so both sides agree each frame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class GameView extends GameCanvas implements Runnable {

    /**
     * Battle is built with this field's value at that moment, false, because field initializers
     * run in order. run() reads it: while it is true, fire during play pauses the game, and
     * leaving that pause returns from run().
     */
    boolean finished = false;

    /**
     * When true, play stops at stage tick 450, a blinking caption is shown and a lost game ends on
     * the mode 66 screen before the title.
     */
    boolean isTrial = false;

    /**
     * Shared by two counters: the blinking trial caption during play, which wraps after 21 frames,
     * and the mode 66 screen, which leaves after 75 frames. Entering mode 66 resets it to 0.
     */
    int trialTicks = 0;

    // The loop in run() spins on the volatile flags while other threads set them (keys, pause,
    // exit); a plain field could be read once and never again.
    volatile boolean stopped = false;

    /**
     * Length of one fade in frames; the other timings are multiples of it, for example the intro
     * switch at 60 frames and the 15-frame gap between pressing start and the stage loading.
     */
    int transitionFrames = 15;

    /**
     * Holds the five-entry score table read by loadHighScores(), ranked by findRank() and written
     * in name entry.
     */
    SaveStore scoreRecorder = new SaveStore();

    Battle battle = new Battle(finished);

    InputState inputState = new InputState();

    Renderer renderer = new Renderer();

    Board board = new Board();

    TextRenderer textRenderer;

    Image logoImage;

    Image iconsTexture;

    Image[] digitTexture = new Image[10];

    SoundPlayer soundPlayer = new SoundPlayer();

    /**
     * The player position is moved here by run() and handed to battle each play frame, then read
     * back, since Battle may move the player too.
     */
    int playerX = 20;

    int playerY = 20;

    /**
     * Pixels moved per frame for each held direction; at about 46 ms a frame that is roughly 108
     * pixels a second.
     */
    int moveStep = 5;

    int spareX = 0;

    int spareY = 0;

    int centerX;

    int centerY;

    int viewWidth;

    int viewHeight;

    int clipX;

    int clipY;

    boolean doubleBuffered = false;

    int screenWidth;

    int screenHeight;

    int numColors;

    boolean upPressed = false;

    boolean downPressed = false;

    boolean leftPressed = false;

    boolean rightPressed = false;

    volatile boolean firePressed = false;

    boolean starPressed;

    boolean poundPressed;

    /**
     * Counts frames spent moving sideways, from -2 to 2, so updateTilt() can delay the tilted
     * sprite.
     */
    int bankLevel = 0;

    /**
     * Counts fireShots() calls; a volley goes out on each third call and the counter returns to 0.
     */
    int shotTimer = 0;

    /**
     * Toggles between the two volley patterns of weapon levels 2 and 4.
     */
    int shotAlternate = 0;

    /**
     * True until paint() has run its one-time setup branch, which draws no game content.
     */
    boolean firstFrame = true;

    // Set once a frame has been drawn; the game thread clears it before the next update.
    volatile boolean frameDrawn = true;

    /**
     * Set by suspend(), or by fire during play when finished is true; run() then loops without
     * drawing until fire or resume() clears it.
     */
    volatile boolean paused = false;

    /**
     * Frame timing: frameTime is now, lastFrameTime the previous frame; fps is 1000 divided by the
     * gap, and averageFps is the mean over 12 frames.
     */
    long frameTime = 0L;

    long lastFrameTime = 0L;

    long prevFrameTime = 0L;

    int fps = 0;

    int spareCounter = 0;

    int fpsFrameCount = 0;

    int averageFps = 0;

    int fpsSum = 0;

    /**
     * Screen selector read by paint(): 0 intro, 1 title menu, 2 play, 3 options, 4 name entry, 5
     * high scores, 6 SMS offer, 66 trial end screen.
     */
    public static int gameMode;

    /**
     * Frames shown on the intro screen; at 4 × transitionFrames, 60, it moves to the title.
     */
    int loadingTicks = 0;

    /**
     * Frame counter of the title and high-score screens; it drives the menu text fade and the idle
     * switch to the high-score table.
     */
    int menuTextTicks = 0;

    // 9999 means no menu entry has been chosen yet.
    int menuSelectTick = 9999;

    /**
     * Frames since the stage started; reset by each stage load and compared with stageEndTick to
     * end the stage.
     */
    int stageTicks = 0;

    /**
     * Mirrors battle.playerHit; while set, fireShots() adds nothing.
     */
    boolean playerHit = false;

    /**
     * Mirrors battle.stageCleared and is forced true once the clear countdown runs; while set no
     * volleys are added and the stage end leads to the next-level path.
     */
    boolean playerLevelUp = false;

    int levelId = 1;

    /**
     * Number of life icons drawn on the HUD; starts at livesOption × 2.
     */
    int lives = 2;

    int score = 0;

    /**
     * Six digit image indexes for the HUD score, filled by setDigitList().
     */
    int[] digitList = new int[6];

    String[] rankLabels = {"1...", "2...", "3...", "4...", "5..."};

    String[] highScores = new String[5];

    String[] highNames = new String[5];

    /**
     * Stage tick at which the stage ended; 29999 means it has not ended yet. The stage closes
     * transitionFrames ticks after it.
     */
    int stageEndTick = 0;

    /**
     * Read from the settings resource in the constructor; each keeps 0 when the resource can't be
     * read.
     */
    int optionSetFirst;

    int optionSetSecond;

    int optionSetThird;

    int[] optionSets1 = new int[20];

    int[] optionSets2 = new int[20];

    /**
     * Index 0 is "-" and indexes 1 to 26 are the letters, the range name entry cycles through.
     */
    String[] letterList = {"-", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Letter indexes of the three-letter name; entry starts at "A" followed by two "-".
     */
    int[] nameLetters = {1, 0, 0};

    /**
     * Which of the three name slots is being edited, 0 to 2; reaching 3 saves the name.
     */
    int nameCursor = 0;

    int nameTicks = 0;

    /**
     * Table slot returned by findRank() for the last game, or -1 when the score doesn't place.
     */
    int rankSlot = -1;

    /**
     * True when the device screen is larger than 176 × 208; paint() then shifts drawing by the
     * window offsets so the play area is centred.
     */
    boolean letterboxed = false;

    int windowXOffset = 0;

    int windowYOffset = 0;

    mvs midlet;

    Thread thread;

    Display display;

    Font font;

    /**
     * Colours of the title and options entries; the entry under menuCursor gets the pulsing fade
     * colour each frame, the others white.
     */
    int startColor = 0xFFFFFF;

    int optionsColor = 0xFFFFFF;

    int exitColor = 0xFFFFFF;

    int backColor = 0xFFFFFF;

    int difficultyColor = 0xFFFFFF;

    int livesColor = 0xFFFFFF;

    int soundColor = 0xFFFFFF;

    /**
     * Shared by the title menu, 0 to 2, and the options menu, 0 to 3; set to 0 on each switch
     * between them.
     */
    int menuCursor = 0;

    /**
     * Pulse value shared by the menus: it steps by fadeChangeRate each frame through 64, 128, 192,
     * 192, 128, 64, 0 and repeats, and is used as the green and blue (or red and green) part of a
     * colour.
     */
    int fadeValue = 0;

    int fadeChangeRate = 64;

    /**
     * Index 0, 1 or 2 into the lives choices; a new game starts with lives = livesOption × 2, that
     * is 0, 2 or 4 icons, while the options text reads 1, 3 or 5.
     */
    int livesOption = 1;

    /**
     * 0 off, 1 on; changing it calls soundPlayer.disable() or enable().
     */
    int soundOption = 1;

    /**
     * 0, 1 or 2, passed to battle.setup() on each stage load.
     */
    int difficulty = 1;

    /**
     * Which offer mode 6 shows: 1 for extra lives, 2 for the next stage, 3 for the rank check, 0
     * for none.
     */
    public static byte smsPromptType;

    /**
     * Counts play frames only; its value modulo 5 blinks the key hints.
     */
    static int gameFrameCounter;

    int lastKeyCode;

    /**
     * Copies the five stored scores and names into the display arrays; called just before
     * switching to the high-score screen, so that screen shows the table as stored at that moment.
     */
    public void loadHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = "" + scoreRecorder.getScore(i);
            highNames[i] = scoreRecorder.getName(i);
        }
    }

    public GameView(Display display) {
        // Passing false to GameCanvas keeps key events flowing to keyPressed() and keyReleased(),
        // which the flag-based input relies on.
        super(false);

        setFullScreenMode(true);
        gameMode = 0;
        smsPromptType = 0;
        this.display = display;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        try {
            // One 64-byte buffer is reused for each single-byte read.
            byte[] buffer = new byte[64];
            InputStream instr = getClass().getResourceAsStream("/sets/game.set");
            // The first two bytes of the settings file are skipped.
            instr.read(buffer, 0, 2);
            // Each byte widens to int with its sign, so a stored value of 128 or more reads as
            // negative.
            instr.read(buffer, 0, 1);

            optionSetFirst = buffer[0];
            instr.read(buffer, 0, 1);

            optionSetSecond = buffer[0];
            instr.read(buffer, 0, 1);

            optionSetThird = buffer[0];
            // Twenty bytes fill optionSets1, then the next twenty fill optionSets2.
            for (int k = 0; k < 20; k++) {
                instr.read(buffer, 0, 1);

                optionSets1[k] = buffer[0];
            }

            for (int l = 0; l < 20; l++) {
                instr.read(buffer, 0, 1);

                optionSets2[l] = buffer[0];
            }

            instr.close();
        } catch (Exception exception) {
        }
        display.setCurrent(this);
        // The logical screen is fixed at 176 × 208 here, so the checks below only shrink larger
        // values to that window, centring it by half the surplus: a width of 240 would give
        // windowXOffset (240 - 176) / 2 = 32.
        screenWidth = 176;
        screenHeight = 208;
        if (screenWidth > 176) {
            windowXOffset = (screenWidth - 176) / 2;
            letterboxed = true;
            screenWidth = 176;
        }

        if (screenHeight > 208) {
            windowYOffset = (screenHeight - 208) / 2;
            letterboxed = true;
            screenHeight = 208;
        }
        // Board is resized only when the logical size differs from the default 176 × 208.
        if (screenHeight != 208 || screenWidth != 176) {
            board.setSize(screenWidth, screenHeight);
        }
        doubleBuffered = isDoubleBuffered();
        numColors = display.numColors();
        // Centre point used to draw the logo and title images.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // TextRenderer needs the screen size and fade length for its fades and banners.
        textRenderer = new TextRenderer(screenWidth, screenHeight, transitionFrames);
        renderer.setSize(screenWidth, screenHeight);
        try {
            // The digit images are named by digit, /hud/0.png to /hud/9.png, so digitTexture[d]
            // draws digit d. A failed load leaves the remaining images null.
            logoImage = Image.createImage("/intro/tiger.png");
            iconsTexture = Image.createImage("/hud/lives.png");
            for (int i = 0; i < 10; i++) {
                digitTexture[i] = Image.createImage("/hud/" + i + ".png");
            }

        } catch (IOException exception) {
        }
    }

    /**
     * Replaces logoImage with the title picture; on IOException the previous image stays in place.
     */
    public void loadTitleImage() {
        try {
            logoImage = Image.createImage("/intro/title.png");
        } catch (IOException ioe) {
        }
    }

    /**
     * Replaces logoImage when a game starts; on IOException the previous image stays.
     */
    public void loadNullImage() {
        try {
            logoImage = Image.createImage("/intro/null.png");
        } catch (IOException ioe) {
        }
    }

    /**
     * Prepares one stage: images and map first, then inputState from the first layer's map and
     * size as read after loadMap(), then enemies and the player's start point.
     */
    public void loadStage(int level) {
        renderer.loadImages(level);
        renderer.loadMap(level);
        inputState.setup(level, renderer.layerMaps[0], renderer.layerSizes[0]);
        battle.setup(level, difficulty);
        // The player starts centred and a quarter screen below the bottom edge: with 176 × 208
        // that is (88, 260).
        playerX = screenWidth / 2;
        playerY = screenHeight + screenHeight / 4;
        // The start point is kept in battle so the extra-life path of mode 6 can put the player
        // back there.
        battle.startX = playerX;
        battle.startY = playerY;
        battle.playerX = playerX;
        battle.playerY = playerY;
        battle.respawn();
        board.loadStage(level);
    }

    // Tilts the player's ship sprite while it moves sideways.
    public void updateTilt(int axis, int direction) {
        if (renderer.stageType == 1 && axis == 0) {
            if (direction == 1) {
                bankLevel--;
                if (bankLevel < -2) {
                    battle.sprites[4][0].frame = 0;
                    bankLevel = -2;
                } else {
                    battle.sprites[4][0].frame = 1;
                }
            } else if (direction == 2) {
                bankLevel++;
                if (bankLevel > 2) {
                    battle.sprites[4][0].frame = 2;
                    bankLevel = 2;
                } else {
                    battle.sprites[4][0].frame = 1;
                }
            } else {
                bankLevel = 0;
                battle.sprites[4][0].frame = 1;
            }
        }
    }

    /**
     * Called once per play frame; adds volleys every third call as long as the player is neither
     * hit nor past a stage clear.
     */
    public void fireShots() {
        if (playerHit || playerLevelUp) {
            return;
        }
        shotTimer++;
        if (shotTimer >= 3) {
            shotTimer = 0;
            // Patterns by weapon level: 1 one centre object; 2 alternates one centre object with a
            // pair 4 px to each side and 3 px lower; 3 the pair each volley; 4 alternates the pair
            // with centre plus pair; 5 and above centre plus pair each volley.
            if (battle.weaponLevel == 1) {
                battle.addObject(1, 1, playerX, playerY, -1, -1);
            } else if (battle.weaponLevel == 2) {
                shotAlternate++;
                if (shotAlternate >= 2) {
                    battle.addObject(1, 1, playerX - 4, playerY + 3, -1, -1);
                    battle.addObject(1, 1, playerX + 4, playerY + 3, -1, -1);
                    shotAlternate = 0;
                } else {
                    battle.addObject(1, 1, playerX, playerY, -1, -1);
                }
            } else if (battle.weaponLevel == 3) {
                battle.addObject(1, 1, playerX - 4, playerY + 3, -1, -1);
                battle.addObject(1, 1, playerX + 4, playerY + 3, -1, -1);
                shotAlternate = 0;
            } else if (battle.weaponLevel == 4) {
                shotAlternate++;
                if (shotAlternate >= 2) {
                    battle.addObject(1, 1, playerX - 4, playerY + 3, -1, -1);
                    battle.addObject(1, 1, playerX + 4, playerY + 3, -1, -1);
                    shotAlternate = 0;
                } else {
                    battle.addObject(1, 1, playerX, playerY, -1, -1);
                    battle.addObject(1, 1, playerX - 4, playerY + 3, -1, -1);
                    battle.addObject(1, 1, playerX + 4, playerY + 3, -1, -1);
                }
            } else if (battle.weaponLevel >= 5) {
                battle.addObject(1, 1, playerX, playerY, -1, -1);
                battle.addObject(1, 1, playerX - 4, playerY + 3, -1, -1);
                battle.addObject(1, 1, playerX + 4, playerY + 3, -1, -1);
            }
        }
    }

    /**
     * Splits score into decimal digits for the HUD. The last two slots are always 0, so the
     * display reads score × 100: 1234 shows as 123400, the same value passed to findRank. From
     * 10000 on the first slot keeps only its last digit, so the six slots roll over as a counter
     * does and every slot indexes a digit image.
     */
    public void setDigitList() {
        // Example: score 12345 gives thousands 12 kept as 2, then 3, 4, 5 and the two zeros, shown
        // as 234500.
        int thousands = score / 1000;
        int hundreds = (score - 1000 * thousands) / 100;
        int tens = (score - 1000 * thousands - 100 * hundreds) / 10;
        int ones = score - 1000 * thousands - 100 * hundreds - 10 * tens;
        digitList[0] = thousands % 10;
        digitList[1] = hundreds;
        digitList[2] = tens;
        digitList[3] = ones;
        digitList[4] = 0;
        digitList[5] = 0;
    }

    /**
     * Ends the loop in run().
     */
    public void stop() {
        stopped = true;
    }

    public void hideNotify() {
    }

    public void showNotify() {
    }

    /**
     * Draws one frame only when run() has asked for it, that is frameDrawn is false and the game
     * isn't paused; other repaint requests leave the canvas untouched. The chosen screen's timers
     * and menu state advance inside this method, so one paint equals one game tick.
     */
    public void paint(Graphics g) {
        System.out.println("GAME_MODE =" + gameMode);
        if (!paused && !frameDrawn) {
            // The first requested frame only records the clip and, when letterboxed, fills the
            // whole view with a dark red and sets the translation; no game screen is drawn on it.
            if (firstFrame) {
                if (letterboxed) {
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    viewWidth = 176;
                    viewHeight = 208;
                    g.setColor(0x140000);
                    g.fillRect(0, 0, viewWidth, viewHeight);
                    g.translate(windowXOffset, windowYOffset);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    clipX = 0;
                    clipY = 0;
                    viewWidth = 176;
                    viewHeight = 208;
                } else {
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    viewWidth = 176;
                    viewHeight = 208;
                }
                firstFrame = false;
                // Starts the frame clock here so the first measured frame doesn't count from zero.
                lastFrameTime = System.currentTimeMillis();
                frameDrawn = true;
            } else {
                // Each paint call is handed a Graphics with its own origin, so the letterbox shift
                // and clip are set again on every frame.
                if (letterboxed) {
                    g.translate(windowXOffset, windowYOffset);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                frameTime = System.currentTimeMillis();
                long elapsed = frameTime - lastFrameTime;
                // Limit the frame rate to about one frame every 46 ms.
                if (elapsed < 46L) {
                    try {
                        Thread.sleep(46L - elapsed);
                    } catch (Exception ex) {
                    }
                    frameTime = System.currentTimeMillis();
                }
                // Example: a frame that took 30 ms sleeps 16 ms, then measures about 46 ms, giving
                // fps 1000 / 46 = 21. The check avoids dividing by zero when two frames share a
                // millisecond.
                if (frameTime - lastFrameTime != 0L) {
                    fps = 1000 / (int) (frameTime - lastFrameTime);
                }
                // After 12 frames the summed fps values are averaged and the sum starts over.
                prevFrameTime = lastFrameTime;
                lastFrameTime = frameTime;
                fpsFrameCount++;
                fpsSum += fps;
                if (fpsFrameCount == 12) {
                    fpsFrameCount = 0;
                    averageFps = fpsSum / 12;
                    fpsSum = 0;
                }
                // Intro: the logo fades in from tick 0, starts fading out at tick 45, and at tick
                // 60 the title image, title music and title menu take over.
                if (gameMode == 0) {
                    g.setFont(font);
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    textRenderer.setMode(1);
                    textRenderer.fadeIn(g, loadingTicks, 0);
                    textRenderer.fadeOut(g, loadingTicks, transitionFrames * 3);
                    // The title menu starts with menuSelectTick at 9999, meaning nothing chosen,
                    // and both its counters at 0.
                    if (loadingTicks >= transitionFrames * 4) {
                        loadTitleImage();
                        loadingTicks = 0;
                        menuTextTicks = 0;
                        menuSelectTick = 9999;
                        soundPlayer.load(0, "/aud/title.mid");
                        soundPlayer.play(28);
                        gameMode = 1;
                        soundPlayer.enable();
                        textRenderer.setMode(0);
                    }
                    loadingTicks++;
                } else if (gameMode == 1) {
                    g.setFont(font);
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    // Reaching 256 folds back to 192 and reverses, reaching 0 reverses again, so
                    // the pulse never leaves 0 to 192.
                    fadeValue += fadeChangeRate;
                    if (fadeValue == 256) {
                        fadeValue = 192;
                        fadeChangeRate = -64;
                    }
                    if (fadeValue == 0) {
                        fadeChangeRate = 64;
                    }
                    startColor = 0xFFFFFF;
                    optionsColor = 0xFFFFFF;
                    exitColor = 0xFFFFFF;
                    if (menuCursor == 0) {
                        // Red stays full and fadeValue sets green and blue: fadeValue 128 gives
                        // 0xFF8080, so the chosen entry pulses between red and light pink.
                        startColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    if (menuCursor == 1) {
                        optionsColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    if (menuCursor == 2) {
                        exitColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    // Moving the cursor is blocked once an entry has been chosen, so the choice
                    // can't change during its fade-out.
                    if (menuSelectTick == 9999) {
                        if (downPressed) {
                            // Jumping menuTextTicks to 45 on each move also pushes back the idle
                            // switch at tick 120, which then comes 75 frames after the last move.
                            menuTextTicks = 3 * transitionFrames;
                            menuCursor++;
                            if (menuCursor == 3) {
                                menuCursor = 0;
                            }
                            downPressed = false;
                        }
                        if (upPressed) {
                            menuTextTicks = 3 * transitionFrames;
                            menuCursor--;
                            if (menuCursor == -1) {
                                menuCursor = 2;
                            }
                            upPressed = false;
                        }
                    }
                    g.setColor(startColor);
                    g.drawString("开始游戏", viewWidth / 2, viewHeight / 2 + 13, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(optionsColor);
                    g.drawString("游戏选项", viewWidth / 2, viewHeight / 2 + 28, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(exitColor);
                    g.drawString("退出游戏", viewWidth / 2, viewHeight / 2 + 43, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    // Start records the current tick; 15 frames later, when menuTextTicks reaches
                    // menuSelectTick + 15, the new game is set up below. Fire isn't cleared here,
                    // so it stays held until release.
                    if (firePressed && menuSelectTick == 9999 && menuCursor == 0) {
                        menuCursor = 0;
                        menuSelectTick = menuTextTicks;
                    }
                    // Options switches at once to mode 3 with its cursor at the top.
                    if (firePressed && menuSelectTick == 9999 && menuCursor == 1) {
                        menuCursor = 0;
                        gameMode = 3;
                    }
                    // Exit ends run()'s loop, which then runs the shutdown calls.
                    if (firePressed && menuSelectTick == 9999 && menuCursor == 2) {
                        stop();
                    }
                    textRenderer.fadeIn(g, menuTextTicks, 0);
                    textRenderer.fadeOut(g, menuTextTicks, menuSelectTick);
                    // New game: stage 1, weapon level 1, zero experience and score, lives from the
                    // options, all hit and clear flags reset, then play mode with the stage music.
                    if (menuTextTicks == menuSelectTick + transitionFrames) {
                        loadNullImage();
                        levelId = 1;
                        battle.weaponLevel = 1;
                        battle.experience = 0;
                        loadStage(levelId);
                        // 29999 means the stage has not ended, so the end check in play mode can't
                        // match until a real end tick is set.
                        stageEndTick = 29999;
                        lives = livesOption * 2;
                        battle.lives = lives;
                        score = 0;
                        battle.score = score;
                        battle.upgradeTicks = 0;
                        battle.weaponUpgraded = false;
                        playerHit = false;
                        playerLevelUp = false;
                        stageTicks = 0;
                        battle.playerHit = false;
                        battle.stageCleared = false;
                        battle.stageCounter = 0;
                        System.gc();
                        gameMode = 2;
                        textRenderer.setMode(1);
                        // Odd stage numbers use one music file and even ones another.
                        if ((levelId & 1) == 1) {
                            soundPlayer.load(0, "/aud/ue.mid");
                        } else {
                            soundPlayer.load(0, "/aud/e.mid");
                        }
                        soundPlayer.play(28);
                    }
                    menuTextTicks++;
                    // With no choice made, 120 frames on the title (or 75 after a cursor move)
                    // lead to the high-score table; a choice sets menuSelectTick and stops this
                    // switch.
                    if (menuTextTicks == 120 && menuSelectTick == 9999) {
                        loadHighScores();
                        gameMode = 5;
                    }
                } else if (gameMode == 3) {
                    g.setFont(font);
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    fadeValue += fadeChangeRate;
                    if (fadeValue == 256) {
                        fadeValue = 192;
                        fadeChangeRate = -64;
                    }
                    if (fadeValue == 0) {
                        fadeChangeRate = 64;
                    }
                    difficultyColor = 0xFFFFFF;
                    livesColor = 0xFFFFFF;
                    soundColor = 0xFFFFFF;
                    backColor = 0xFFFFFF;
                    if (menuCursor == 0) {
                        difficultyColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    if (menuCursor == 1) {
                        livesColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    if (menuCursor == 2) {
                        soundColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    if (menuCursor == 3) {
                        backColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    }
                    // Up and down flags are cleared after one step so a held key moves the cursor
                    // once, not once a frame.
                    if (downPressed) {
                        menuCursor++;
                        if (menuCursor == 4) {
                            menuCursor = 0;
                        }
                        downPressed = false;
                    }
                    if (upPressed) {
                        menuCursor--;
                        if (menuCursor == -1) {
                            menuCursor = 3;
                        }
                        upPressed = false;
                    }
                    g.setColor(difficultyColor);
                    if (difficulty == 0) {
                        g.drawString("游戏难度: 简单", viewWidth / 2, viewHeight / 2 + 13, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (difficulty == 1) {
                        g.drawString("游戏难度: 一般", viewWidth / 2, viewHeight / 2 + 13, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (difficulty == 2) {
                        g.drawString("游戏难度: 困难", viewWidth / 2, viewHeight / 2 + 13, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setColor(livesColor);
                    if (livesOption == 0) {
                        g.drawString("生命: 1", viewWidth / 2, viewHeight / 2 + 28, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (livesOption == 1) {
                        g.drawString("生命: 3", viewWidth / 2, viewHeight / 2 + 28, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (livesOption == 2) {
                        g.drawString("生命: 5", viewWidth / 2, viewHeight / 2 + 28, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setColor(soundColor);
                    if (soundOption == 0) {
                        g.drawString("声音: 关", viewWidth / 2, viewHeight / 2 + 43, Graphics.HCENTER | Graphics.TOP);
                    }
                    if (soundOption == 1) {
                        g.drawString("声音: 开", viewWidth / 2, viewHeight / 2 + 43, Graphics.HCENTER | Graphics.TOP);
                    }
                    g.setColor(backColor);
                    g.drawString("返 回", viewWidth / 2, viewHeight / 2 + 58, Graphics.HCENTER | Graphics.TOP);
                    // Difficulty stays in 0 to 2 and the lives option in 0 to 2; a press past
                    // either end leaves the value where it was.
                    if (leftPressed && menuCursor == 0) {
                        leftPressed = false;
                        difficulty--;
                        if (difficulty == -1) {
                            difficulty = 0;
                        }
                    }
                    if (rightPressed && menuCursor == 0) {
                        rightPressed = false;
                        difficulty++;
                        if (difficulty == 3) {
                            difficulty = 2;
                        }
                    }
                    if (leftPressed && menuCursor == 1) {
                        leftPressed = false;
                        livesOption--;
                        if (livesOption == -1) {
                            livesOption = 0;
                        }
                    }
                    if (rightPressed && menuCursor == 1) {
                        rightPressed = false;
                        livesOption++;
                        if (livesOption == 3) {
                            livesOption = 2;
                        }
                    }
                    if (leftPressed && menuCursor == 2) {
                        leftPressed = false;
                        soundOption--;
                        if (soundOption == -1) {
                            soundOption = 0;
                        }
                        // Sound is switched on the player right away, not when leaving the menu;
                        // pressing left when already off still calls disable().
                        soundPlayer.disable();
                    }
                    if (rightPressed && menuCursor == 2) {
                        rightPressed = false;
                        soundOption++;
                        if (soundOption == 2) {
                            soundOption = 1;
                        }
                        soundPlayer.enable();
                    }
                    if (firePressed && menuCursor == 3) {
                        firePressed = false;
                        menuCursor = 0;
                        gameMode = 1;
                    }
                } else if (gameMode == 2) {
                    gameFrameCounter++;
                    inputState.update();
                    // The scroll position and step come from inputState each frame and are handed
                    // to the renderer before it draws.
                    renderer.scrollPosition = inputState.position;
                    renderer.scrollStep = inputState.step;
                    renderer.draw(g);
                    battle.lives = lives;
                    battle.score = score;
                    battle.playerHit = playerHit;
                    battle.stageCleared = playerLevelUp;
                    battle.playerX = playerX;
                    battle.playerY = playerY;
                    battle.update();
                    battle.checkCollisions();
                    battle.draw(g);
                    playerX = battle.playerX;
                    playerY = battle.playerY;
                    lives = battle.lives;
                    score = battle.score;
                    playerHit = battle.playerHit;
                    playerLevelUp = battle.stageCleared;
                    // The trial version ends the stage after a fixed time.
                    if (isTrial && stageTicks == 450) {
                        soundPlayer.stop(0);
                        stageEndTick = stageTicks;
                    }
                    // A clearTicks of 0 starts the clear music once; the first value of
                    // getStatus() equal to 1 stops the music. Both record the current tick as the
                    // stage end.
                    if (battle.getStatus() == 1 || battle.clearTicks == 0) {
                        if (battle.clearTicks == 0) {
                            soundPlayer.load(0, "/aud/clear.mid");
                            soundPlayer.play(1);
                        } else {
                            soundPlayer.stop(0);
                        }
                        stageEndTick = stageTicks;
                    }
                    // Once clearTicks leaves -1 it counts up every frame and keeps playerLevelUp
                    // set, so the stage end takes the cleared path.
                    if (battle.clearTicks != -1) {
                        battle.clearTicks++;
                        playerLevelUp = true;
                    }
                    // The player fires automatically each play frame; no key is needed.
                    fireShots();
                    board.update(battle, transitionFrames);
                    // The trial caption swaps every 10 frames: ticks 1 to 10 show one text, 11 to
                    // 20 the other, then the count restarts.
                    if (isTrial) {
                        g.setColor(0xFF0000);
                        trialTicks++;
                        if (trialTicks > 10) {
                            g.drawString("版 本", viewWidth / 2, viewHeight - 16, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            g.drawString("试玩", viewWidth / 2, viewHeight - 16, Graphics.HCENTER | Graphics.TOP);
                        }
                        if (trialTicks > 20) {
                            trialTicks = 0;
                        }
                    }
                    // Health bar of the enemy that was hit last.
                    if (battle.targetIndex != -1) {
                        // The bar stays for 10 frames after targetIndex is set, then hides.
                        // Enemies whose maxHealth is 1 or less get no bar.
                        battle.targetTicks++;
                        if (battle.targetTicks >= 10) {
                            battle.targetTicks = 0;
                            battle.targetIndex = -1;
                        } else {
                            int maxHealth = battle.sprites[0][battle.targetIndex].maxHealth;
                            if (maxHealth > 1) {
                                // Example: maxHealth 40 draws a 40 px black bar centred at x 68 to
                                // 108; health 10 gives a 10 px fill, red because 5 is below 20 / 3
                                // = 6, otherwise yellow.
                                int halfWidth = maxHealth / 2;
                                g.setColor(0);
                                g.fillRect(viewWidth / 2 - halfWidth, 18, halfWidth * 2, 3);
                                int halfHealth = battle.sprites[0][battle.targetIndex].health / 2;
                                if (halfHealth < halfWidth / 3) {
                                    g.setColor(0xFF0000);
                                } else {
                                    g.setColor(0xFFFF00);
                                }
                                g.fillRect(viewWidth / 2 - halfHealth, 19, halfHealth * 2, 1);
                            }
                        }
                    }
                    g.setColor(0);
                    g.fillRect(2, viewHeight - 8, 25, 6);
                    // Experience scaled by 1000 first keeps precision in integer maths: weapon
                    // level 1 and experience 31 give 31000 / 63 = 492, times 25 over 1000 = 12 px;
                    // the bar is full at 25 px when experience reaches 63 × weaponLevel.
                    int experienceWidth = battle.experience * 1000 / (battle.weaponLevel * 63) * 25 / 1000;
                    g.setColor(0x00FF00);
                    g.fillRect(2, viewHeight - 7, experienceWidth, 4);
                    // The upgrade text shows for 20 frames after battle flags an upgrade.
                    if (battle.weaponUpgraded) {
                        battle.upgradeTicks++;
                        if (battle.upgradeTicks >= 20) {
                            battle.upgradeTicks = 0;
                            battle.weaponUpgraded = false;
                        }
                        g.setColor(0xFFFFFF);
                        g.drawString("武器升级!", viewWidth / 2, viewHeight / 2 - 5, Graphics.HCENTER | Graphics.TOP);
                    }
                    // Six score digits 9 px apart along the top edge, then one life icon per life
                    // on the row below.
                    setDigitList();
                    for (int k = 0; k < 6; k++) {
                        g.drawImage(digitTexture[digitList[k]], k * 9, 1, Graphics.LEFT | Graphics.TOP);
                    }
                    for (int l = 0; l < lives; l++) {
                        g.drawImage(iconsTexture, l * 9, 9, Graphics.LEFT | Graphics.TOP);
                    }
                    // The stage banner is passed both tick counts and the cleared flag, so it can
                    // show the stage start and the end of the stage.
                    textRenderer.fadeIn(g, stageTicks, 0);
                    textRenderer.drawStageBanner(g, stageTicks, stageEndTick, playerLevelUp, levelId);
                    // The stage closes 15 frames after its end tick. A cleared stage 4 finishes
                    // the game, another cleared stage leads to the next-stage offer, and a failed
                    // stage returns to the title or to name entry.
                    if (stageTicks == stageEndTick + transitionFrames) {
                        if (playerLevelUp) {
                            if (levelId == 4) {
                                long startTime = System.currentTimeMillis();
                                loadTitleImage();
                                levelId = 1;
                                loadingTicks = 0;
                                menuTextTicks = 0;
                                menuSelectTick = 9999;
                                playerHit = false;
                                playerLevelUp = false;
                                firePressed = false;
                                upPressed = false;
                                downPressed = false;
                                System.gc();
                                textRenderer.setMode(0);
                                // Scores are ranked at 100 times the counter, matching the six
                                // digits the HUD shows.
                                rankSlot = scoreRecorder.findRank(score * 100);
                                // Holds this paint call until 8 s have passed since startTime, so
                                // the final banner stays on screen before the next screen.
                                while (System.currentTimeMillis() - startTime < 8000L) {
                                }
                                if (rankSlot == -1) {
                                    soundPlayer.load(0, "/aud/title.mid");
                                    soundPlayer.play(28);
                                    gameMode = 1;
                                } else {
                                    nameLetters[0] = 1;
                                    nameLetters[1] = 0;
                                    nameLetters[2] = 0;
                                    nameCursor = 0;
                                    nameTicks = 0;
                                    gameMode = 4;
                                }
                            } else {
                                gameMode = 6;
                                smsPromptType = 2;
                            }
                        } else {
                            // Reset to the title: title image back, menu counters restarted, the
                            // choice marker cleared, held fire and up/down flags dropped so they
                            // don't act on the menu, then findRank decides between the title and
                            // name entry.
                            loadTitleImage();
                            levelId = 1;
                            loadingTicks = 0;
                            menuTextTicks = 0;
                            menuSelectTick = 9999;
                            playerHit = false;
                            playerLevelUp = false;
                            firePressed = false;
                            upPressed = false;
                            downPressed = false;
                            System.gc();
                            textRenderer.setMode(0);
                            rankSlot = scoreRecorder.findRank(score * 100);
                            if (rankSlot == -1) {
                                soundPlayer.load(0, "/aud/title.mid");
                                soundPlayer.play(28);
                                gameMode = 1;
                            } else {
                                nameLetters[0] = 1;
                                nameLetters[1] = 0;
                                nameLetters[2] = 0;
                                nameCursor = 0;
                                nameTicks = 0;
                                gameMode = 4;
                            }

                            // In the trial, a lost game goes to the mode 66 screen in place of the
                            // title or name entry.
                            if (isTrial) {
                                trialTicks = 0;
                                gameMode = 66;
                            }
                        }
                    }
                    // The key hints are skipped when gameFrameCounter is a multiple of 5, so they
                    // show on four frames out of five and blink; the clip is widened to the whole
                    // screen first.
                    if (gameFrameCounter % 5 != 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(0x00FF00);
                        g.drawString("按#键增加生命数量", 88, 196, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("按*键退出游戏", 88, 208, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // Star ends the game at once through stop(); pound opens the extra-lives offer
                    // with play suspended in mode 6.
                    if (starPressed) {
                        stop();
                        starPressed = false;
                    }
                    if (poundPressed) {
                        gameMode = 6;
                        smsPromptType = 1;
                        poundPressed = false;
                    }
                    stageTicks++;
                } else if (gameMode == 66) {
                    g.setFont(font);
                    fadeValue += fadeChangeRate;
                    if (fadeValue == 256) {
                        fadeValue = 192;
                        fadeChangeRate = -64;
                    }
                    if (fadeValue == 0) {
                        fadeChangeRate = 64;
                    }
                    g.setColor(40);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int fadeColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    g.setColor(0xFFFFFF);
                    g.setColor(fadeColor);
                    g.drawString("www.studio.example", 64, 76, Graphics.HCENTER | Graphics.TOP);
                    trialTicks++;
                    if (trialTicks >= 75) {
                        trialTicks = 0;
                        gameMode = 1;
                    }
                } else if (gameMode == 4) {
                    g.setFont(font);
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    fadeValue += fadeChangeRate;
                    if (fadeValue == 256) {
                        fadeValue = 192;
                        fadeChangeRate = -64;
                    }
                    if (fadeValue == 0) {
                        fadeChangeRate = 64;
                    }
                    int fadeColor = fadeValue + fadeValue * 256 + 0xFF0000;
                    g.setColor(0xFFFFFF);
                    g.drawString("成绩不错！", viewWidth / 2, screenHeight - 28, Graphics.HCENTER | Graphics.TOP);
                    if (nameCursor == 0) {
                        g.setColor(fadeColor);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(letterList[nameLetters[0]], viewWidth / 2 - 14, screenHeight - 48, Graphics.HCENTER | Graphics.TOP);
                    if (nameCursor == 1) {
                        g.setColor(fadeColor);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(letterList[nameLetters[1]], viewWidth / 2, screenHeight - 48, Graphics.HCENTER | Graphics.TOP);
                    if (nameCursor == 2) {
                        g.setColor(fadeColor);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawString(letterList[nameLetters[2]], viewWidth / 2 + 14, screenHeight - 48, Graphics.HCENTER | Graphics.TOP);
                    if (rightPressed) {
                        // Each letter slot cycles through letterList indexes 0..26, where 0 is "-"
                        // and 1 is "A". Each new slot starts at 1.
                        // Clearing the flag makes one step per press, as on the other menus.
                        rightPressed = false;
                        nameLetters[nameCursor]++;
                        if (nameLetters[nameCursor] > 26) {
                            nameLetters[nameCursor] = 0;
                        }
                    }
                    if (leftPressed) {
                        leftPressed = false;
                        nameLetters[nameCursor]--;
                        if (nameLetters[nameCursor] < 0) {
                            nameLetters[nameCursor] = 26;
                        }
                    }
                    // Fire on the third slot saves the name at rankSlot and moves to the rank
                    // offer with the title music playing; otherwise the next slot starts at "A".
                    if (firePressed) {
                        firePressed = false;
                        nameCursor++;
                        if (nameCursor == 3) {
                            String recordString = letterList[nameLetters[0]] + letterList[nameLetters[1]] + letterList[nameLetters[2]];
                            scoreRecorder.saveRecord(rankSlot, recordString);
                            soundPlayer.load(0, "/aud/title.mid");
                            soundPlayer.play(28);
                            gameMode = 6;
                            smsPromptType = 3;
                            System.gc();
                        } else {
                            nameLetters[nameCursor] = 1;
                        }
                    }
                    textRenderer.fadeIn(g, nameTicks, 0);
                    nameTicks++;
                } else if (gameMode == 5) {
                    g.drawImage(logoImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    fadeValue += fadeChangeRate;
                    if (fadeValue == 256) {
                        fadeValue = 192;
                        fadeChangeRate = -64;
                    }
                    if (fadeValue == 0) {
                        fadeChangeRate = 64;
                    }
                    int rowFade = fadeValue;
                    int rowRate = fadeChangeRate;
                    // Blue stays full and fadeValue sets red and green; each row steps its own
                    // copy of the pulse once more, so the rows shade one after another.
                    g.setColor(255 + fadeValue * 256 + fadeValue * 256 * 256);
                    for (int i = 0; i < 5; i++) {
                        g.drawString(rankLabels[i], 45, viewHeight / 2 - 6 + i * 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(highScores[i], 105, viewHeight / 2 - 6 + i * 10, Graphics.RIGHT | Graphics.TOP);
                        g.drawString(highNames[i], 129, viewHeight / 2 - 6 + i * 10, Graphics.HCENTER | Graphics.TOP);
                        rowFade += rowRate;
                        if (rowFade == 256) {
                            rowFade = 192;
                            rowRate = -64;
                        }
                        if (rowFade == 0) {
                            rowRate = 64;
                        }
                        g.setColor(255 + rowFade * 256 + rowFade * 256 * 256);
                    }

                    // The table leaves after menuTextTicks reaches 225, 105 frames after entering
                    // at 120, or on fire, and returns to the title with the counter at 45 so the
                    // next idle switch is 75 frames away.
                    menuTextTicks++;
                    if (menuTextTicks == 225 || firePressed) {
                        System.gc();
                        firePressed = false;
                        menuTextTicks = 3 * transitionFrames;
                        gameMode = 1;
                    }
                } else if (gameMode == 6) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0x78BAD8);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xFF0000);
                    if (smsPromptType == 1) {
                        g.drawString("按*键可发送短信", 88, 64, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("来增加您的生命数.", 88, 84, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("短信资费: 1元/条.", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("按#键取消并返回游戏", 88, 124, Graphics.HCENTER | Graphics.BOTTOM);
                        if (starPressed) {
                            // A successful send adds a life, puts the player at the stage start
                            // point and adds an object there with addObject(0, -1, ...), then play
                            // resumes.
                            if (sendSms("5550123", "SERVICE_CODE_LIVES,GoodLuck!")) {
                                lives++;
                                battle.playerX = battle.startX;
                                battle.playerY = battle.startY;
                                battle.addObject(0, -1, battle.playerX, battle.playerY, -1, -1);
                                gameMode = 2;
                            } else if (battle.lives >= 0) {
                                gameMode = 2;
                                battle.respawn();
                            } else {
                                battle.playerHit = true;
                                loadTitleImage();
                                levelId = 1;
                                loadingTicks = 0;
                                menuTextTicks = 0;
                                menuSelectTick = 9999;
                                playerHit = false;
                                playerLevelUp = false;
                                firePressed = false;
                                upPressed = false;
                                downPressed = false;
                                System.gc();
                                textRenderer.setMode(0);
                                rankSlot = scoreRecorder.findRank(score * 100);
                                if (rankSlot == -1) {
                                    soundPlayer.load(0, "/aud/title.mid");
                                    soundPlayer.play(28);
                                    gameMode = 1;
                                } else {
                                    nameLetters[0] = 1;
                                    nameLetters[1] = 0;
                                    nameLetters[2] = 0;
                                    nameCursor = 0;
                                    nameTicks = 0;
                                    gameMode = 4;
                                }
                            }
                            starPressed = false;
                            smsPromptType = 0;
                        } else if (poundPressed) {
                            // Declining resumes play with a respawn while lives is above 0; with
                            // none left the game ends with the same title reset.
                            if (lives > 0) {
                                gameMode = 2;
                                battle.respawn();
                            } else {
                                battle.playerHit = true;
                                loadTitleImage();
                                levelId = 1;
                                loadingTicks = 0;
                                menuTextTicks = 0;
                                menuSelectTick = 9999;
                                playerHit = false;
                                playerLevelUp = false;
                                firePressed = false;
                                upPressed = false;
                                downPressed = false;
                                System.gc();
                                textRenderer.setMode(0);
                                rankSlot = scoreRecorder.findRank(score * 100);
                                if (rankSlot == -1) {
                                    soundPlayer.load(0, "/aud/title.mid");
                                    soundPlayer.play(28);
                                    gameMode = 1;
                                } else {
                                    nameLetters[0] = 1;
                                    nameLetters[1] = 0;
                                    nameLetters[2] = 0;
                                    nameCursor = 0;
                                    nameTicks = 0;
                                    gameMode = 4;
                                }
                            }
                            poundPressed = false;
                            smsPromptType = 0;
                        }
                    }
                    // Next-stage offer, shown after clearing stages 1 to 3.
                    if (smsPromptType == 2) {
                        g.drawString("按*键可发送短信", 88, 64, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("来体验下一关卡!", 88, 84, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("短信资费: 1元/条.", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("按#键取消并退出游戏", 88, 124, Graphics.HCENTER | Graphics.BOTTOM);
                        if (starPressed) {
                            // A successful send loads the next stage with its counters and flags
                            // reset and clearTicks back to -1, so the clear countdown doesn't
                            // carry over, then holds this paint call until 8 s have passed before
                            // music and play start.
                            if (sendSms("5550123", "SERVICE_CODE_NEXT,GoodLuck!")) {
                                long startTime = System.currentTimeMillis();
                                levelId++;
                                loadStage(levelId);
                                stageEndTick = 29999;
                                playerHit = false;
                                playerLevelUp = false;
                                stageTicks = 0;
                                battle.playerHit = false;
                                battle.stageCleared = false;
                                battle.stageCounter = 0;
                                battle.clearTicks = -1;
                                System.gc();
                                textRenderer.setMode(1);
                                while (System.currentTimeMillis() - startTime < 8000L) {
                                }
                                if ((levelId & 1) == 1) {
                                    soundPlayer.load(0, "/aud/ue.mid");
                                } else {
                                    soundPlayer.load(0, "/aud/e.mid");
                                }
                                soundPlayer.play(28);
                                gameMode = 2;
                            } else {
                                loadTitleImage();
                                levelId = 1;
                                loadingTicks = 0;
                                menuTextTicks = 0;
                                menuSelectTick = 9999;
                                playerHit = false;
                                playerLevelUp = false;
                                firePressed = false;
                                upPressed = false;
                                downPressed = false;
                                System.gc();
                                textRenderer.setMode(0);
                                rankSlot = scoreRecorder.findRank(score * 100);
                                if (rankSlot == -1) {
                                    soundPlayer.load(0, "/aud/title.mid");
                                    soundPlayer.play(28);
                                    gameMode = 1;
                                } else {
                                    nameLetters[0] = 1;
                                    nameLetters[1] = 0;
                                    nameLetters[2] = 0;
                                    nameCursor = 0;
                                    nameTicks = 0;
                                    gameMode = 4;
                                }
                                if (isTrial) {
                                    trialTicks = 0;
                                    gameMode = 66;
                                }
                            }
                            starPressed = false;
                            smsPromptType = 0;
                        } else if (poundPressed) {
                            loadTitleImage();
                            levelId = 1;
                            loadingTicks = 0;
                            menuTextTicks = 0;
                            menuSelectTick = 9999;
                            playerHit = false;
                            playerLevelUp = false;
                            firePressed = false;
                            upPressed = false;
                            downPressed = false;
                            System.gc();
                            textRenderer.setMode(0);
                            rankSlot = scoreRecorder.findRank(score * 100);
                            if (rankSlot == -1) {
                                soundPlayer.load(0, "/aud/title.mid");
                                soundPlayer.play(28);
                                gameMode = 1;
                            } else {
                                nameLetters[0] = 1;
                                nameLetters[1] = 0;
                                nameLetters[2] = 0;
                                nameCursor = 0;
                                nameTicks = 0;
                                gameMode = 4;
                            }
                            if (isTrial) {
                                trialTicks = 0;
                                gameMode = 66;
                            }
                            poundPressed = false;
                            smsPromptType = 0;
                        }
                    }
                    // Rank offer, reached only after a name is saved in mode 4.
                    if (smsPromptType == 3) {
                        g.drawString("按*键可发送短信", 88, 64, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("来查看您的分数在", 88, 84, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("网络上的排名.", 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("短信资费: 1元/条.", 88, 124, Graphics.HCENTER | Graphics.BOTTOM);
                        g.drawString("按#键取消并退出游戏", 88, 144, Graphics.HCENTER | Graphics.BOTTOM);
                        if (starPressed) {
                            // Sent or not, the offer ends at the title, as # does.
                            sendSms("5550123", "SERVICE_CODE_RANK" + score + "i0i0");
                            loadTitleImage();
                            levelId = 1;
                            loadingTicks = 0;
                            menuTextTicks = 0;
                            menuSelectTick = 9999;
                            playerHit = false;
                            playerLevelUp = false;
                            firePressed = false;
                            upPressed = false;
                            downPressed = false;
                            System.gc();
                            textRenderer.setMode(0);
                            // Both findRank results lead to the title here; the name was saved
                            // already before this offer.
                            rankSlot = scoreRecorder.findRank(score * 100);
                            if (rankSlot == -1) {
                                soundPlayer.load(0, "/aud/title.mid");
                                soundPlayer.play(28);
                                gameMode = 1;
                            } else {
                                nameLetters[0] = 1;
                                nameLetters[1] = 0;
                                nameLetters[2] = 0;
                                nameCursor = 0;
                                nameTicks = 0;
                                gameMode = 1;
                            }
                            starPressed = false;
                            smsPromptType = 0;
                        } else if (poundPressed) {
                            loadTitleImage();
                            levelId = 1;
                            loadingTicks = 0;
                            menuTextTicks = 0;
                            menuSelectTick = 9999;
                            playerHit = false;
                            playerLevelUp = false;
                            firePressed = false;
                            upPressed = false;
                            downPressed = false;
                            System.gc();
                            textRenderer.setMode(0);
                            rankSlot = scoreRecorder.findRank(score * 100);
                            if (rankSlot == -1) {
                                soundPlayer.load(0, "/aud/title.mid");
                                soundPlayer.play(28);
                                gameMode = 1;
                            } else {
                                nameLetters[0] = 1;
                                nameLetters[1] = 0;
                                nameLetters[2] = 0;
                                nameCursor = 0;
                                nameTicks = 0;
                                gameMode = 1;
                            }
                            poundPressed = false;
                            smsPromptType = 0;
                        }
                    }
                    // Two lines and two corner labels at the bottom edge are drawn under any
                    // offer, whatever smsPromptType is.
                    g.drawString("加入qq群12345678", 88, 144, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawString("有机会获取更多游戏!", 88, 162, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawString("是", 13, 208, Graphics.HCENTER | Graphics.BOTTOM);
                    g.drawString("否", 163, 208, Graphics.HCENTER | Graphics.BOTTOM);
                }
                frameDrawn = true;
            }
        }
    }

    /**
     * Sends one text message to the given number through the Wireless Messaging API and reports
     * success. Any Throwable while opening, building or sending marks it failed.
     */
    public boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        boolean sent = true;
        try {
            String address = "sms://" + number;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Throwable throwable) {
            sent = false;
        }
        // The result counts only if the connection also closes cleanly; a failed close, or no
        // connection at all, returns false.
        if (connection != null) {
            try {
                connection.close();
                return sent;
            } catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    /**
     * Sets held-key flags from both the platform game action and the fixed keypad keys 2, 4, 6, 8
     * and 7, so either layout works; a key matching both sets the same flag twice.
     */
    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        switch (getGameAction(keyCode)) {
            case UP:
                upPressed = true;
                break;

            case LEFT:
                leftPressed = true;
                break;

            case RIGHT:
                rightPressed = true;
                break;

            case DOWN:
                downPressed = true;
                break;

            case FIRE:
                firePressed = true;
                break;

            default:
                break;
        }
        // Pound and star have no game action here and are read from the key code only.
        switch (keyCode) {
            case Canvas.KEY_POUND:
                poundPressed = true;
                break;

            case Canvas.KEY_STAR:
                starPressed = true;
                break;

            case Canvas.KEY_NUM2:
                upPressed = true;
                break;

            case Canvas.KEY_NUM4:
                leftPressed = true;
                break;

            case Canvas.KEY_NUM6:
                rightPressed = true;
                break;

            case Canvas.KEY_NUM7:
                firePressed = true;
                break;

            case Canvas.KEY_NUM8:
                downPressed = true;
                break;

            default:
                break;
        }
    }

    /**
     * Clears the same flags keyPressed() sets, so a direction or fire flag stays true only while
     * its key is held, unless a screen cleared it first.
     */
    public void keyReleased(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                upPressed = false;
                break;

            case LEFT:
                leftPressed = false;
                break;

            case RIGHT:
                rightPressed = false;
                break;

            case DOWN:
                downPressed = false;
                break;

            case FIRE:
                firePressed = false;
                break;

            default:
                break;
        }
        switch (keyCode) {
            case Canvas.KEY_POUND:
                poundPressed = false;
                break;

            case Canvas.KEY_STAR:
                starPressed = false;
                break;

            case Canvas.KEY_NUM2:
                upPressed = false;
                break;

            case Canvas.KEY_NUM4:
                leftPressed = false;
                break;

            case Canvas.KEY_NUM6:
                rightPressed = false;
                break;

            case Canvas.KEY_NUM7:
                firePressed = false;
                break;

            case Canvas.KEY_NUM8:
                downPressed = false;
                break;

            default:
                break;
        }
    }

    /**
     * The shutdown at the end of run() goes through midlet; without it that call throws and the
     * exception is swallowed.
     */
    public void setMIDlet(mvs midlet) {
        this.midlet = midlet;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * Game loop. It exits once stop() sets stopped. While paused it spins until fire is pressed.
     * If finished is true it returns at once instead, and the shutdown calls at the bottom are not
     * reached.
     */
    public void run() {
        // Each pass waits for the previous frame: it runs only when paint() has set frameDrawn,
        // then clears it, moves the player and blocks in serviceRepaints() until paint() finishes.
        // Otherwise the loop spins.
        while (!stopped) {
            // While paused the loop only watches fire; pressing it sets frameDrawn so drawing
            // restarts on the next pass.
            if (paused) {
                if (!finished) {
                    if (firePressed) {
                        frameDrawn = true;
                        paused = false;
                    }
                    continue;
                }
                return;
            }
            if (frameDrawn) {
                frameDrawn = false;
                if (gameMode == 2) {
                    // With finished set, fire during play pauses, and as run() then returns from
                    // the paused branch, the game thread ends.
                    if (finished && firePressed) {
                        paused = true;
                    }
                    // Left wins over right and up over down when both are held; each axis moves
                    // moveStep pixels a frame.
                    if (leftPressed) {
                        playerX -= moveStep;
                        updateTilt(0, 1);
                    } else if (rightPressed) {
                        playerX += moveStep;
                        updateTilt(0, 2);
                    } else {
                        updateTilt(0, 0);
                    }
                    if (upPressed) {
                        playerY -= moveStep;
                        updateTilt(1, 1);
                    } else if (downPressed) {
                        playerY += moveStep;
                        updateTilt(1, 2);
                    } else {
                        updateTilt(1, 0);
                    }
                    // X is kept in 0 to screenWidth and Y above 0; hitting an edge drops that
                    // direction's flag, so the key must be pressed again to push on.
                    if (playerX > screenWidth) {
                        playerX = screenWidth;
                        rightPressed = false;
                    }
                    if (playerX < 0) {
                        playerX = 0;
                        leftPressed = false;
                    }
                    // The bottom limit applies only while the scroll is more than 9 short of its
                    // length; near the end playerY may pass the bottom edge, as it starts at 260.
                    if (playerY > screenHeight && battle.scrollPosition < battle.scrollLength - 9) {
                        playerY = screenHeight;
                        downPressed = false;
                    }
                    if (playerY < 0) {
                        playerY = 0;
                        upPressed = false;
                    }
                }
                // serviceRepaints() blocks until paint() has run, so the player moves above don't
                // overlap drawing.
                repaint();
                serviceRepaints();
            }
        }
        // Reached after stop(): clears the display and destroys the MIDlet; any exception here is
        // ignored.
        try {
            display.setCurrent(null);
            midlet.destroyApp(false);
            midlet.notifyDestroyed();
        } catch (Exception exception) {
        }
    }

    /**
     * Setting frameDrawn as well as clearing paused lets run() ask for a frame on its next pass.
     */
    public void resume() {
        frameDrawn = true;
        paused = false;
    }

    /**
     * run() stops asking for frames until fire is pressed or resume() is called.
     */
    public void suspend() {
        paused = true;
    }

    /**
     * Closes the score store and sound player and drops the game objects; paint() and run() use
     * them without null checks, so this fits only once the loop has stopped.
     */
    public void cleanup() {
        scoreRecorder.close();

        soundPlayer.close();
        battle = null;
        inputState = null;
        renderer = null;
        board = null;
        System.gc();
    }
}
