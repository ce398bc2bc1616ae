/*
 * Runs a quiz game for up to three players on a 130-pixel-wide screen, along with its loading
 * screens, menu carousel and language list. Loading runs one step per call in isLoaded,
 * loadPlayStep, loadMenuStep and isSelectReady. Each of these counts its own frame field and ends
 * with endFrame, and paintBackground, paintBody and paintMenu draw progress from the same
 * counters. A stage lives on a board of 15 cells, 3 columns by 5 rows, held in cellStates.
 * updateGame reads keys and timers for the current gameState and moves on through enterState,
 * which resets per-state timers and sets flagBits and hudFlags so that paintOverlay redraws only
 * what changed. Per-player numbers sit in rows of slotTable, rival play comes from random delays
 * and success rolls, cleanup and onShow write and read one 354-byte savedGame layout, and setFlags
 * adds finished games into the 62-byte settings block.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameScreen2 {

    /**
     * Play-screen sprite sets, filled one per step by loadPlayStep and set to null again by
     * prepareLevel, so they exist only between those two calls; titleSprites gives the cell covers
     * and the negative-score backdrop in paintOverlay.
     */
    private Sprite[] titleSprites;
    /**
     * Side columns drawn by drawFrame2, and overlay edges drawn for flags 32 and 64.
     */
    private Sprite[] menuSprites;
    /**
     * End caps of the answer box in drawButton and the two button sprites under messages.
     */
    private Sprite[] iconSprites;
    private Sprite[] buttonSprites;
    private Sprite[] arrowSprites;
    /**
     * Bottom bar sprites 13 and 14, drawn by paintOverlay and fillPanelBackground.
     */
    private Sprite[] bottomBarSprites;
    /**
     * Two 124 x 2 strips holding the same two colours in opposite order, built in loadPlayStep
     * step 4; drawCrossfade alternates them along the top and bottom panel edges.
     */
    private static Image gradientImageA;
    private static Image gradientImageB;
    /**
     * The matching 2 x 95 strips for the left and right edges, swapped by drawCrossfade every 1200
     * ms.
     */
    private static Image barImageV;
    private static Image barImageH;

    /**
     * The human's final place, 1..3: set by states 23 and 24 and passed to setFlags, where only 1
     * counts as a win.
     */
    private static int rankIndex;
    /**
     * Starts at -1 for a new game and is raised by startNewStage: 0 and 1 are board stages and 2
     * is the final question. It also scales baseScore and picks card and category indexes.
     */
    private static int stageIndex;
    /**
     * Board cursor, column 0..2 and row 0..4; cellState, setCell and isSpecialSelected combine the
     * two as the key col + row * 3.
     */
    private static int selectedCol;
    private static int selectedRow;
    /**
     * Cell the cursor just left. prevCol -1 means no title slide is running, and paintOverlay uses
     * both values to fade the old highlight.
     */
    private static int prevCol;
    private static int prevRow;
    /**
     * Cell before prevCol/prevRow, repainted once by paintOverlay to clear its highlight; lastCol
     * is then set to -1.
     */
    private static int lastCol;
    private static int lastRow;
    /**
     * Selection index whose meaning depends on gameState: answer 0..3 in states 6 and 20, button 0
     * or 1 in states 5, 12, 13 and 18, and position in rankOrder in state 21.
     */
    private static int choiceIndex;
    /**
     * Vertical animation of the selection box: slideBox moves currentBoxY from fromBoxY to toBoxY
     * over 200 ms, timed by boxAnimTime.
     */
    private static int currentBoxY;
    private static int fromBoxY;
    private static int toBoxY;
    private static int boxAnimTime;
    /**
     * Player who answers or whose result is shown; 0 is the human and 1..2 are rivals.
     */
    private static int activePlayer;
    /**
     * Per-rival buzz time in ms, filled by rollDelays; 500000 means the rival will not answer,
     * because it lies far beyond the 6600 ms window. Slot 0 is never filled.
     */
    private static int[] roundDelays = new int[3];
    /**
     * Permutation of 0..3 that maps each answer position on screen to a cardDetails index; the
     * position holding 0 is the correct answer.
     */
    private static byte[] answerOrder = new byte[4];
    /**
     * Set when a pick is locked in. The states then wait 200 ms of pauseTimer before acting on it,
     * so the player can see the highlight.
     */
    private static boolean choiceMade;
    /**
     * True once a special cell has been found, so the stake becomes the bid in
     * slotTable[pickingPlayer][15] instead of the cell value.
     */
    private static boolean specialBid;
    /**
     * Copy of the pick owner taken by enterState; rival turns skip cursor input in states 3, 12
     * and 13.
     */
    private static boolean rivalPicks;
    /**
     * Wrapped lines of the current message, their count and the first visible line; textBlocked
     * keeps atListEnd from the last paint so that scrolling down stops at the end.
     */
    private static String[] messageLines;
    private static int messageCount;
    private static int messageIndex;
    private static boolean textBlocked;
    /**
     * Value last passed to setFlag: 1 highlights the picking player's score, 2 the active
     * player's, and 0 neither.
     */
    private static int lastSource;
    /**
     * Question texts parsed by onShow: 7 category names and 31 cards, each card with a title, a
     * subtitle and four answers.
     */
    private static String[] stageNames = new String[7];
    private static String[] cardTitles = new String[31];
    private static String[][] cardDetails = new String[31][4];
    private static String[] cardSubtitles = new String[31];
    /**
     * Cells left to open in the current stage, 15 or 5 in variant 2; state 1 also uses it as the
     * countdown of cells still to uncover.
     */
    private static int remainingMoves;
    /**
     * One state per cell, indexed col + row * 3: 2 is covered, 1 is open for picking and shows its
     * value, 3 is a found special cell and 0 is used.
     */
    private static byte[] cellStates = new byte[15];
    /**
     * Cell keys of the special cells; specialCellB is -1 when a stage has only one.
     */
    private static int specialCellA;
    private static int specialCellB;
    /**
     * Key repeat of the bid screen: the more steps a held direction has made, the shorter
     * streakThreshold, the ms between steps.
     */
    private static int streakCount;
    private static int streakThreshold;
    /**
     * Per player, whether the final result has been drawn. It is saved and restored, so nextPlayer
     * does not roll a rival twice.
     */
    private static boolean[] playerDone = new boolean[3];
    /**
     * Per player, whether the final result was already added to the score in state 21; cleanup
     * takes that change back before saving.
     */
    private static boolean[] playerRevealed = new boolean[3];
    /**
     * Player indexes ordered from worst rank to best by computeRanks, so the leader comes last.
     */
    private static int[] rankOrder = new int[3];
    /**
     * Number of players with a positive score, counted by computeRanks.
     */
    private static int activePlayers;
    /**
     * Title bar text, set through setStatus.
     */
    private static String statusText;
    /**
     * Category reveal of state 2: animIndex is the column being shown, and animPhase cycles 0
     * (empty box), 1 (name shown) and 2 (box slides out).
     */
    private static int animPhase;
    private static int animIndex;
    /**
     * Milliseconds since the cursor changed cell, capped at 300; drives the title slide and the
     * fade from the old to the new highlight.
     */
    private static int slideProgress;
    /**
     * Colour set of drawButton: 0 neutral, 1 for a correct pick and 2 for a wrong one.
     */
    private static int buttonStyle;
    /**
     * Centre x of a title too wide for the bar, moved left each frame by drawTitleBar.
     */
    private static int scrollX;
    /**
     * flagBits as of the last paintOverlay call; enterState compares it with the new flags to
     * decide what to redraw.
     */
    private static int lastFlags;
    /**
     * Centre x of the three score columns in the bottom band.
     */
    private static int[] columnX = {
        22, 64, 106
    };
    private static Image unusedImage;
    private static Sprite[] spriteSetA;
    private static Sprite[] spriteSetB;
    private static Sprite[] spriteSetC;
    private static Sprite[] spriteSetD;
    /**
     * Read cursor into levelData for readLine; onShow starts it at moveCount.
     */
    private static int readPos;
    private static int unusedCounter;
    /**
     * Counts paintHud calls; paintBackdrop hides flashText on every tenth count so it flickers.
     */
    private static int frameCounter;
    /**
     * Frame counter of the blinking upsell entry in paintHud.
     */
    private static int blinkCounter = 0;

    /**
     * fonts[0] is filled by isSelectReady, fonts[1] by isLoaded and fonts[2] by loadPlayStep.
     */
    public GameScreen(MIDlet midlet) {
        super(midlet);
        fonts = new BitmapFont[3];
    }

    /**
     * Puts the shared menu sprite layers back on their idle frames; called at start-up and
     * whenever the screen returns to the menu.
     */
    private void resetMenuLayers() {
        setSpriteState(3, 1028, 0);
        setSpriteState(5, 1024, 0);
        setSpriteState(6, 1024, 1);
        setSpriteState(7, 1025, 2);
        setSpriteState(10, 1026, 0);
        setSpriteState(9, 1025, 1);
    }

    /**
     * Hands the URL to the platform and then ends the MIDlet. Sounds stop and both URL fields are
     * cleared first, and any exception skips the rest without a report.
     */
    public static void openUrl(String url) {
        if (url != null) {
            sound.stopAll();
            try {
                demoUrl = null;
                upsellUrl = null;
                midlet.platformRequest(url);
                try {
                    // Short pause between the platform request and notifyDestroyed.
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
                midlet.notifyDestroyed();
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Runs one start-up step per call, counted by introFrame, and returns true only after the last
     * one. Each step ends with endFrame, so the caller can paint progress between steps.
     */
    final boolean isLoaded() {
        switch (introFrame) {
            case 0:
                bannerImage = loadSprite(1042);
                bannerTail  = loadSprite(1041);
                preloadSprite(1028);
                setSpriteVisible(1028, true);
                setSpriteState(3, 1028, 0);
                sprites = loadSprites(1036);
                break;

            case 1: {
                // Selects the string block of the chosen language and loads that language's
                // question data into levelData.
                selectBlock(5120 + language);
                levelData = readResource(7168 + language);
                loadLevelData(1030);
                readResource(1029);
                // Optional application properties: a cheat switch, and a wap type whose value 2
                // turns on reading of the demo and upsell settings below.
                if(midlet.getAppProperty("Glu-Cheats-Enable") != null)
                    cheatsEnabled = (midlet.getAppProperty("Glu-Cheats-Enable").toLowerCase().equals("true"));
                if(midlet.getAppProperty("Glu-Wap-Type") != null)
                    wapType = Integer.parseInt(midlet.getAppProperty("Glu-Wap-Type"));
                if(wapType == 2) {
                    demoUrl = midlet.getAppProperty("Glu-Demo-URL");
                    upsellUrl = midlet.getAppProperty("Glu-Upsell-URL");
                    
                    if(midlet.getAppProperty("Glu-Demo-Play-Limit") != null) {
                        Integer.parseInt(midlet.getAppProperty("Glu-Demo-Play-Limit"));
                    }
                    
                    if(midlet.getAppProperty("ms-demoDuration") != null) {
                        idleLimitMs = Long.parseLong(midlet.getAppProperty("ms-demoDuration"));
                    }
                 
                    // The signup text holds a two-letter marker "xx" that is replaced by the demo
                    // length in seconds. When the marker starts the text, the number simply takes
                    // its place. Otherwise the character before the marker and the last character
                    // of the text are dropped, and a space goes before the number; idleLimitMs
                    // 90000 gives 90.
                    String signupText = loadString(144);
                    int index;
                    if(((index = signupText.indexOf("xx")) == 0))
                        infoText = String.valueOf(idleLimitMs / 1000) + signupText.substring(2);
                    else
                        infoText = signupText.substring(0, index - 1) + " " + String.valueOf(idleLimitMs / 1000) + signupText.substring(index + 2, signupText.length() - 1);
                    
                    
                    if(midlet.getAppProperty("Glu-Demo-Enabled") != null)
                        demoEnabled = (midlet.getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true"));
                    
                    if(midlet.getAppProperty("Glu-Upsell-Enabled") != null)
                        upsellEnabled = (midlet.getAppProperty("Glu-Upsell-Enabled").toLowerCase().equals("true"));
                    
                    // Menu labels and the flashing banner text for the demo are read only when the
                    // demo is enabled.
                    if(demoEnabled == true) {
                        optionOne = loadString(141);
                        loadString(145);
                        flashText = loadString(147);
                        loadString(146);
                        optionThree = loadString(142);
                    }
                    
                    if(upsellEnabled == true)
                        optionTwo = loadString(143);
                }
                    
                if(midlet.getAppProperty("MIDlet-Version") != null)
                    version = midlet.getAppProperty("MIDlet-Version");
                break;
            }

            case 2:
                // saveRecord holds both stored blocks. readChunk cuts out the 354-byte game at
                // offset 0 and the 62-byte settings at offset 354, and it returns null when there
                // is no record.
                saveRecord = loadBytes(language);
                savedGame = readChunk(0);
                settings = readChunk(1);
                // A missing record becomes 416 zero bytes, the two block lengths added, so later
                // writeSlot calls have a buffer to copy into.
                if (saveRecord == null) {
                    saveRecord = new byte[416];
                }
                if (settings == null) {
                    resetProgress(false);
                }
                // settings[1] == -1 sets hasSave, which makes setupLevel call requestSave for
                // level kind 7.
                if (settings[1] == -1) {
                    hasSave = true;
                }
                
                // Text read positions and the games-left count come back from settings offsets 10,
                // 14 and 9, where onShow writes them.
                moveCount = readInt(settings, 10);
                gamesLeft = settings[9];
                moveIndex = readInt(settings, 14);
                break;

            case 3:
                // Menu art: spriteSetA gives arrow sprites 5 and 6, spriteSetD the card frames and
                // spriteSetC the score backing.
                portraits = loadSprites(4096);
                preloadSprite(1024);
                preloadSprite(1025);
                preloadSprite(1026);
                setSpriteVisible(1024, true);
                setSpriteVisible(1025, true);
                setSpriteVisible(1026, true);
                splashImage = loadSprite(1044);
                logoImage = loadSprite(2050);
                tileImage = loadSprite(1043);
                spriteSetA = loadSprites(1032);
                spriteSetD = loadSprites(1033);
                spriteSetC = loadSprites(1034);
                resetMenuLayers();
                fonts[1] = new BitmapFont("font_main_menu");
                break;
                
            // Waits here while loadMenuStep still has steps to load.
            case 4:
                if (loadMenuStep(false))
                    return false;
                break;

            case 5:
            {
                prepareResources();
                
                // Language 4 switches currencySymbol to the euro sign, which insertValue and
                // labelFor then place in every amount.
                if (language == 4) {
                    char[] currency = {'\u20ac'};
                    currencySymbol = new String(currency);
                }
                break;
            }
            
            // Past the last step the method keeps returning true and no longer advances
            // introFrame.
            default:
                endFrame();
                return true;
        }
        introFrame++;
        endFrame();
        return false;
    }

    // Reads one UTF-8 entry terminated by a newline or '|'
    private static String readLine(byte[] data) {
        // Every entry, the last one included, is expected to end in a newline or '|'. Bytes are
        // compared one at a time, and this finds the terminator because in UTF-8 neither character
        // appears inside a multi-byte sequence.
        int len;
        char ch;
        for (len = 0; (ch = (char) data[readPos + len]) != '\n' && ch != '|'; len++) {
        }
        // result stays null if decoding throws, and readPos still moves past the entry so the next
        // read stays aligned.
        String result = null;
        try {
            result = new String(data, readPos, len, "UTF-8");
        } catch (Exception ex) {
        }
        readPos += len + 1;
        return result;
    }

    /**
     * Loads the play screen one step per call through loadFrame. It returns true while steps
     * remain and false past step 12, after clearing the cache; paintBackground shows the progress
     * out of 13.
     */
    final boolean loadPlayStep(boolean active) {
        switch (loadFrame) {
            case 0:
                unusedImage = null;
                spriteSetB = null;
                sound.stopAll();
                sound.stop(8);
                scrollFrame = 0;
                clearLayers();
                resetMenuLayers();
                // Fresh answer table, filled again by onShow.
                cardDetails = new String[31][4];
                // settings[8] is 0 when no game is saved, and the settings are written at this
                // point in that case.
                if (settings[8] == 0) {
                    saveSettings();
                }
                break;

            case 1:
                titleSprites = loadSprites(3081);
                break;

            case 2: {
                // The score font image is replaced by a recoloured copy: the PNG bytes are read
                // whole, and ImageDecoder.recolor maps them with the given foreground and
                // background colours.
                fonts[2] = new BitmapFont("font_score");
                int[] foreground1 = {
                    595020
                };
                int[] background1 = {
                    6684672
                };
                BitmapFont font = fonts[2];
                try {
                    InputStream stream = null;
                    ByteArrayOutputStream buffer = null;
                    try {
                        // The leading slash makes the resource path absolute from the root of the
                        // class path, whichever class resolves it.
                        stream = font.name.getClass()
                                .getResourceAsStream("/" + font.name + ".gtf.png");
                        buffer = new ByteArrayOutputStream();
                        int read;
                        while ((read = stream.read()) != -1) {
                            buffer.write(read);
                        }
                        font.image = ImageDecoder.recolor(buffer.toByteArray(), foreground1, background1);
                    } finally {
                        buffer.close();
                        stream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
            }

            case 3:
                menuSprites = loadSprites(3082);
                break;

            case 4:
                // A and B hold the same gradient in opposite directions, and so do the two
                // vertical bars, so two strips laid end to end form one continuous run for
                // drawCrossfade.
                gradientImageA = Image.createImage(124, 2);
                fillHorizontalGradient(gradientImageA.getGraphics(), 0, 0, 124, 2, 3634895, 2482);
                gradientImageB = Image.createImage(124, 2);
                fillHorizontalGradient(gradientImageB.getGraphics(), 0, 0, 124, 2, 2482, 3634895);
                barImageV = Image.createImage(2, 95);
                fillVerticalGradient(barImageV.getGraphics(), 0, 0, 2, 95, 2482, 3634895);
                barImageH = Image.createImage(2, 95);
                fillVerticalGradient(barImageH.getGraphics(), 0, 0, 2, 95, 3634895, 2482);
                break;

            case 5:
                iconSprites = loadSprites(3085);
                break;

            case 6:
                buttonSprites = loadSprites(3083);
                break;

            case 7:
                arrowSprites = loadSprites(3084);
                break;

            case 8:
                bottomBarSprites = loadSprites(3086);
                break;

            case 9:
            case 10:
                break;

            case 11: {

                // Play-screen sprite layers and their start frames; the answer box starts in its
                // neutral style.
                preloadSprite(3072);
                preloadSprite(3075);
                preloadSprite(3073);
                preloadSprite(3074);
                preloadSprite(3076);
                setSpriteState(5, 1024, 0);
                setSpriteState(6, 1024, 1);
                setSpriteState(20, 3075, 1);
                setSpriteState(21, 3075, 2);
                setSpriteState(22, 1026, 1);
                setSpriteState(23, 3073, 0);
                setSpriteState(19, 3075, 0);
                buttonStyle = 0;
                setSpriteState(14,3076, 1);
                break;
            }
            case 12:
                // Sound ids 1..7 are the play-screen effects; prepareLevel stops the same seven
                // ids.
                sound.registerSound(1, 6145, 1, 0);
                sound.registerSound(2, 6146, 1, 0);
                sound.registerSound(3, 6147, 1, 0);
                sound.registerSound(4, 6148, 1, 0);
                sound.registerSound(5, 6149, 1, 0);
                sound.registerSound(6, 6151, 1, 0);
                sound.registerSound(7, 6152, 1, 0);
                break;

            default:
                clearCache(null);
                endFrame();
                return false;

        }
        loadFrame++;
        endFrame();
        return true;
    }

    /**
     * Drops the play-screen sprites and the score font, stops sounds 1..7 and resets loadFrame, so
     * the next loadPlayStep starts again from step 0.
     */
    final void prepareLevel() {
        titleSprites = null;
        fonts[2] = null;
        menuSprites = null;
        bottomBarSprites = null;
        iconSprites = null;
        buttonSprites = null;
        arrowSprites = null;
        sound.stop(1);
        sound.stop(2);
        sound.stop(3);
        sound.stop(4);
        sound.stop(5);
        sound.stop(6);
        sound.stop(7);
        loadFrame = 0;
        endFrame();
    }

    /**
     * Loads the menu one step per call through scrollFrame and returns true while steps remain;
     * paintBody shows the progress out of 9. With fromPlay set, step 0 first unloads the play
     * screen.
     */
    final boolean loadMenuStep(boolean fromPlay) {

        switch (scrollFrame) {

            case 0:
                if (fromPlay) {
                    prepareLevel();
                    clearLayers();
                    resetMenuLayers();
                }
                break;

            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
                break;

            case 4:
                spriteSetB = loadSprites(2048);
                break;

            case 6:
                setSpriteState(8, 1025, 0);
                break;

            case 8:
                // Sound 8 is registered with -1 where every other sound uses 1; endPause and
                // onEnter start it.
                sound.registerSound(8, 6144, -1, 0);
                sound.registerSound(9, 6153, 1, 0);
                break;

            default:
                return false;
        }
        // scrollFrame counts the loadMenuStep steps, and the default returns false once all are
        // done.
        scrollFrame++;
        endFrame();
        return true;
    }

    /**
     * Fills settings with 62 zero bytes, the length of settings chunk 1.
     */
    final void resetGame() {
        settings = new byte[62];
        for (int i = 0; i < 62; i++) {
            settings[i] = 0;
        }
    }

    /**
     * True for mode 0 and below and for modes 6, 9, 10, 11, 14 and 15; false for the sliding and
     * transition modes such as 1, 2, 7 and 8.
     */
    final boolean isReady() {
        if (mode <= 0
                || mode == 9
                || mode == 6
                || mode == 14
                || mode == 15
                || mode == 10
                || mode == 11) {
            return true;
        }
        return false;
    }

    /**
     * Menu input. tileData holds four bytes per entry: [0] the label string id, [1] the action and
     * [3] flag bits, where 0x2 marks an entry that can be selected. cursorSlot -1 is the demo
     * entry and -2 the upsell entry, placed around the real entries.
     */
    final boolean handleInput(boolean upPressed, boolean downPressed, boolean leftPressed, boolean rightPressed) {

        int oldSlot;
        int offset;

        // Mode 11 is a settings list: left and right pass the entry's action with -1 or +1 to
        // handleAction and flash the matching arrow.
        if (mode == 11) {
            offset = cursorSlot << 2;
            byte action = tileData[offset + 1];

            if (leftPressed && !isDialog) {
                handleAction(action, -1);
                setSpriteState(5, 1024, 2);
            } else if (rightPressed && !isDialog) {
                handleAction(action, 1);
                setSpriteState(6, 1024, 3);
            } else {
                animateArrows();
            }
        }
        
        // Mode 0 is the idle carousel: left moves to the previous entry and starts slide mode 2,
        // right to the next and mode 1. With upsell enabled, -2 sits between entries 0 and 1, and
        // with the demo enabled, left from entry 0 reaches -1.
        if (mode == 0) {
            
            oldSlot = cursorSlot;

            if (leftPressed && !confirmPending && !exitPending) {
                if (cursorSlot == 0) {
                    if (demoEnabled == true) {
                        cursorSlot = -1;
                        setMode(2);
                    } else if (upsellEnabled == true && demoEnabled == false) {
                        cursorSlot = prevTile(cursorSlot, 2);
                        if (oldSlot != cursorSlot) {
                            setMode(2);
                        }
                    }
                } else if (cursorSlot == 1) {
                    if (upsellEnabled == true) {
                        cursorSlot = -2;
                        setMode(2);
                    } else if (demoEnabled == true && upsellEnabled == false) {
                        cursorSlot = prevTile(cursorSlot, 2);
                        if (oldSlot != cursorSlot) {
                            setMode(2);
                        }
                    } else {
                        cursorSlot = prevTile(cursorSlot, 2);
                        if (oldSlot != cursorSlot) {
                            setMode(2);
                        }
                    }
                } else if (cursorSlot == -2) {
                    if (upsellEnabled)
                        cursorSlot = 0;
                    setMode(2);
                } else {
                    cursorSlot = prevTile(cursorSlot, 2);
                    if (oldSlot != cursorSlot) {
                        setMode(2);
                    }
                }
            }

            if (rightPressed && !confirmPending && !exitPending) {
                if (cursorSlot == -2) {
                    cursorSlot = 1;
                    setMode(1);
                } else {
                    if (cursorSlot == 0) {
                        if (upsellEnabled == true) {
                            cursorSlot = -2;
                            setMode(1);
                        } else {
                            cursorSlot = nextTile(cursorSlot, 2);
                        }
                    } else {
                        cursorSlot = nextTile(cursorSlot, 2);
                    }
                }
                if (oldSlot != cursorSlot) {
                    setMode(1);
                }
            }
        } else if (mode == 2 || mode == 1) {
            animateArrows();
            if (frameTicks >= 500) {
                setMode(0);
            }
        } else if (mode == 7 || mode == 8) {
            if (frameTicks >= 500) {
                switch (levelKind) {
                    case 0:
                        setMode(0);
                        break;
                    case 1:
                    case 5:
                    case 6:
                        setMode(9);
                        break;
                    case 2:
                        setMode(6);
                        break;
                    case 7:
                        setMode(11);
                        break;
                    case 10:
                        setMode(10);
                        break;
                }
            }
        }
        
        // List level kinds move the cursor with up and down in every mode.
        if (levelKind == 3 || levelKind == 7 || levelKind == 10) {
            if (upPressed) {
                cursorSlot = prevTile(cursorSlot, 2);
            } else if (downPressed) {
                cursorSlot = nextTile(cursorSlot, 2);
            }
        }
        return false;
    }

    /**
     * Puts each arrow layer back on its idle frame once advanceTimer returns false for it, ending
     * the flash started by a key press.
     */
    private void animateArrows() {
        if (!advanceTimer(5, frameDelta)) {
            setSpriteState(5, 1024, 0);
        }
        if (!advanceTimer(6, frameDelta)) {
            setSpriteState(6, 1024, 1);
        }
    }

    /**
     * Enters the mode for the current levelKind and prepares its content; kinds 1, 2 and 4 wrap
     * the text rows from minRow to maxRow into wrappedLines.
     */
    final void setupLevel() {
        switch (levelKind) {
            case 0:
                setMode(0);
                // A cursor on an entry without flag 0x2 moves on to the next one. With the demo
                // enabled and the cursor at 0 or below, it ends on the demo entry -1.
                if (cursorSlot > 0) {
                        if ((tileData[(cursorSlot << 2) + 3] & 0x2) == 0) {
                            cursorSlot = nextTile(cursorSlot, 2);
                        }
                        return;
                } else if (demoEnabled == true) {
                    cursorSlot = 0;
                    if ((tileData[(cursorSlot << 2) + 3] & 0x2) == 0) {
                        cursorSlot = nextTile(cursorSlot, 2);
                    }
                    cursorSlot = -1;
                    return;
                } else {
                    if ((tileData[(cursorSlot << 2) + 3] & 0x2) == 0) {
                        cursorSlot = nextTile(cursorSlot, 2);
                        return;
                    }
                }
                break;

            case 1:
                setMode(9);
                selectFont(0, false);
                wrappedLines = wrapLines(minRow, maxRow, 256);
                return;

            case 2:
                setMode(6);
                selectFont(0, false);
                wrappedLines = wrapLines(minRow, maxRow, 256);
                return;

            case 3:
                setMode(14);
                if ((tileData[(cursorSlot << 2) + 3] & 0x2) == 0) {
                    cursorSlot = nextTile(cursorSlot, 2);
                    return;
                }
                break;

            case 4:
                setMode(15);
                selectFont(0, false);
                wrappedLines = wrapLines(minRow, maxRow, 256);
                return;

            case 5:
                // Statistics list: labels from strings 80..86 on the left and values from settings
                // on the right, read at the offsets setFlags writes. These are 18 total winnings,
                // 22/26 multi-player wins and games, 30 and 34 best scores, 38/42 right and given
                // answers, 46/50 special cells answered right and found, and 54/58 finals answered
                // right and played.
                hintLines = new String[7];
                
                for (int i = 0; i < 7; i++) {
                    wrappedLines[i] = BaseCanvas.loadString(80 + i);
                }
                hintLines[0] = labelFor(readInt(settings, 18));
                hintLines[1] = new StringBuffer().append(readInt(settings, 22)).append("/").append(readInt(settings, 26)).toString();
                hintLines[2] = labelFor(readInt(settings, 30));
                hintLines[3] = labelFor(readInt(settings, 34));
                hintLines[4] = new StringBuffer().append(readInt(settings, 38)).append("/").append(readInt(settings, 42)).toString();
                hintLines[5] = new StringBuffer().append(readInt(settings, 46)).append("/").append(readInt(settings, 50)).toString();
                hintLines[6] = new StringBuffer().append(readInt(settings, 54)).append("/").append(readInt(settings, 58)).toString();
                lineCount = 7;
                scrollOffset = 0;
                atListEnd = false;
                
                // With cheats on and fireToggle set, every value shows a fixed figure instead.
                if((cheatsEnabled == true) && (fireToggle == true)) {
                    String cheatText = labelFor(-999999);
                    
                    hintLines[0] = cheatText;
                    hintLines[1] = "190/190";
                    hintLines[2] = cheatText;
                    hintLines[3] = cheatText;
                    hintLines[4] = "190/190";
                    hintLines[5] = "190/190";
                    hintLines[6] = "190/190";
                }
                // A label too wide for the space left of its value gets the length of its longest
                // fitting prefix in lineScrollWidths and a scroll start of -10. For example, a
                // value 40 px wide leaves 124 - 40 - 5 = 79 px for the label.
                lineScrollWidths = new int[7];
                lineScrollPos = new int[7];
                for (int i = 0; i < 7; i++) {
                    if ((wrappedLines[i] != null) && (hintLines[i] != null)) {
                        selectFont(0, false);
                        int availWidth = 124 - stringWidth(hintLines[i]) - 5;
                        if (stringWidth(wrappedLines[i]) > availWidth) {
                            for (int j = wrappedLines[i].length() - 1; j >= 0; j--) {
                                if (stringWidth(wrappedLines[i].substring(0, j)) <= availWidth) {
                                    lineScrollWidths[i] = j;
                                    lineScrollPos[i] = -10;
                                    break;
                                }
                            }
                        }
                    }
                }
                setMode(9);
                return;

            case 6:
                buildStageMenu();
                setMode(9);
                return;

            case 7:
                setMode(11);
                // With hasSave set, requestSave is called and the method returns straight away.
                if (hasSave) {
                    requestSave();
                    return;
                }
                break;

            case 8:
                setScreenState(4);
                return;

            case 9:
                setScreenState(4);
                break;

            case 10:
                setMode(10);
                return;
        }
    }

    /**
     * Applies the side effects of entering a mode, then restarts frameTicks, from which every 500
     * ms slide and transition counts. Modes 0 and 6 set hudFlags to 4 when coming from mode 8 and
     * to 2 otherwise.
     */
    private void setMode(int newMode) {
        switch (newMode) {
            case 0:
            case 6:
                if (mode == 8) {
                    hudFlags = 4;
                } else {
                    hudFlags = 2;
                }
                break;
            case 1:
                setSpriteState(6, 1024, 3);
                break;
            case 2:
                setSpriteState(5, 1024, 2);
                break;
            case 14:
                refresh();
                break;
        }
        frameTicks = 0;
        mode = newMode;
    }

    final boolean canInteract() {
        if (mode == 0 && mode == 11 && mode == 14) {
            return false;
        }
        return true;
    }

    final void onHide() {
        setMode(14);
    }

    final void openMenu() {
        resumeGame();
    }

    final void onGameStart() {
        setMode(0);
    }

    final void onLoaded() {
        setMode(6);
    }

    /**
     * Draws the centred card: two 50 x 64 gradient halves meeting at x shift + 65, with frame
     * sprite 7 at yOffset; shift 0 centres it on the 130 px screen.
     */
    private void drawCardPair(Graphics g, int shift, int yOffset) {
        fillHorizontalGradient(g, shift + 15, yOffset - 35, 50, 64, 2130667, 2927335);
        fillHorizontalGradient(g, shift + 65, yOffset - 35, 50, 64, 2927335, 2130667);
        drawSpriteFrame(g, spriteSetD, 7, shift + 65, yOffset, 0);
    }

    /**
     * Loading screen of loadPlayStep; when needsRedraw is set it skips the backdrop once and
     * clears the flag.
     */
    final void paintBackground(Graphics g) {
        if (needsBackground()) {
            if (needsRedraw) {
                needsRedraw = false;
            } else {
                paintBackdrop(g);
            }
        }
        fillHorizontalGradient(g, 5, 17, 62, 99, 2130667, 2927335);
        fillHorizontalGradient(g, 65, 17, 64, 99, 2927335, 2130667);
        drawSpriteFrame(g, spriteSetD, 9, 1, -30, 0);
        selectFont(0, false);
        drawText(g, BaseCanvas.loadString(77), 65, 40, topCenterAnchor);
        paintProgressBar(g, 3, 65, 80, loadFrame, 13);
    }

    /**
     * Loading screen of loadMenuStep, with scrollFrame counted against its 9 steps.
     */
    final void paintBody(Graphics g) {
        if (needsBackground()) {
            if (needsRedraw) {
                needsRedraw = false;
            } else {
                paintBackdrop(g);
            }
        }
        
        drawCardPair(g, 0, 65);
        selectFont(0, false);
        drawText(g, BaseCanvas.loadString(77), 65, 65 - fontHeight(), topCenterAnchor);
        paintProgressBar(g, 3, 65, 65 + fontHeight(), scrollFrame, 9);
    }

    // Progress bar: the middle segment is repeated in proportion to step / lastStep
    final void paintProgressBar(Graphics g, int style, int x, int y, int step, int lastStep) {
        drawSpriteFrame(g, sprites, 3, 65, y, 0);
        Sprite segment = sprites[1];
        // Filled length is step / lastStep of 59 px, in whole segments. For example, step 6 of 13
        // with 3 px segments gives 6 * 59 / 13 / 3 = 9 segments.
        int count = step * 59 / lastStep / segment.width;
        // Segments start 29 px left of the centre, and sprite 2 closes the filled part where the
        // last segment ends.
        x -= 29;
        for (int i = 0; i < count; i++) {
            segment.draw(g, x, y, 0);
            x += segment.width;
        }
        sprites[2].draw(g, x, y, 0);
    }

    /**
     * Paints the menu screens. Modes 0..11 draw the backdrop, the card carousel or a panel with
     * the level title, and the entry labels; modes 12..16 draw the card sliding in or out with
     * tiles or a list.
     */
    final void paintHud(Graphics g) {
        if (mode < 0) {
            return;
        }
        if (mode >= 0 && mode <= 11) {
            int screenWidth = 130;
            frameCounter++;
            boolean shouldUpdate = true;
            hudDirty = shouldUpdate;
            if (shouldUpdate) {
                paintBackdrop(g);
            } else if (isFlagSet(2) || mode == 3 || mode == 2 || mode == 1 || mode == 7) {
                g.setColor(3429050);
                g.fillRect(0, 31, screenWidth, 72);
                hudFlags = 0;
            } else if (isFlagSet(4) || mode == 8) {
                g.setColor(3429050);
                g.fillRect(0, 10, screenWidth, 110);
                hudFlags = 0;
            }
            // Slide offset in pixels, 130 over 500 ms; frameTicks 250 gives 65.
            int scaledFrame = screenWidth * frameTicks / 500;
            
            if(mode != 5) {
                
                // Carousel arrows show only where a neighbour exists: left above minRow or on the
                // upsell entry, right below maxRow. On entry 0 with the demo enabled both arrows
                // show.
                if(mode < 6 && mode != 3) {
                    if(cursorSlot == 0 && demoEnabled == true) {
                        drawSpriteFrame(g, spriteSetA, 5, 10, 57, 0);
                        drawSpriteFrame(g, spriteSetA, 6, 117, 57, 0);
                    } else {
                        if(cursorSlot > minRow || cursorSlot == -2)
                            drawSpriteFrame(g, spriteSetA, 5, 10, 57, 0);

                        if(cursorSlot < maxRow)
                            drawSpriteFrame(g, spriteSetA, 6, 117, 57, 0);
                    }
                }
                if(mode <= 6) {
                    // Mode 1 moves both cards left, the old one out and the new one in from x 130;
                    // mode 2 mirrors this to the right.
                    if(mode == 1) {
                        drawCardPair(g, -scaledFrame, 70);
                        drawCardPair(g, screenWidth - scaledFrame, 70);
                    } else if (mode == 2) {
                        drawCardPair(g, scaledFrame, 70);
                        drawCardPair(g, scaledFrame - screenWidth, 70);
                    } else
                        drawCardPair(g, 0, 70);
                    
                    // Mode 3 flips the card over 600 ms. phase runs 0..255, shade is 256 at both
                    // ends and 0 halfway, and halfHeight = shade * 64 / 512 shrinks the card to a
                    // line and back; phase 64 gives shade 128, halfHeight 16 and sideOffset 5.
                    if (mode == 3) {
                        fillHorizontalGradient(g, 15, 35, 50, 64, 545206, 797785);
                        fillHorizontalGradient(g, 65, 35, 50, 64, 797785, 545206);
                        int phase = 255 * frameTicks / 600;
                        int shade = Math.abs(phase - 128) << 1;
                        int halfHeight = shade * 64 >> 9;
                        int topY = 67 - halfHeight;
                        int bottomY = halfHeight + 67;
                        int sideOffset;
                        if (phase < 128) {
                            sideOffset = phase * 10 >> 7;
                        } else {
                            // Past halfway the side offset turns negative, so the skew changes
                            // direction as the card turns.
                            sideOffset = -((256 - phase) * 10) >> 7;
                        }
                        g.setColor(blendColor(2927077, 2127262, shade));
                        fillTriangle(g, sideOffset + 15, topY, 115 - sideOffset, topY, 15 - sideOffset, bottomY);
                        fillTriangle(g, 15 - sideOffset, bottomY, 115 - sideOffset, topY, sideOffset + 115, bottomY);
                    }
                } else {
                    // Modes 7..11 show a panel with the level title, left out in mode 8; modes 10
                    // and 11 add the tiles, and 11 also a portrait.
                    fillHorizontalGradient(g, 5, 23, 62, 92, 2130667, 2927335);
                    fillHorizontalGradient(g, 66, 23, 63, 92, 2927335, 2130667);
                    drawSpriteFrame(g, spriteSetD, 8, 1, -30, 0);
                    selectFont(0, false);
                    if(mode != 8) {
                        drawText(g, BaseCanvas.loadString(levelType), 66, 13, topCenterAnchor);
                    }
                    if(mode == 11) {
                        drawPortrait(g, 0, 100, 75);
                        drawSpriteFrame(g, spriteSetC, 10, 100, 75, 0);
                        paintTiles(g);
                    } else if(mode == 10) {
                        paintTiles(g);
                    }
                }
                
                drawSprites(spriteSetB);
                String centerLabel = null;
                String leftLabel = null;
                String rightLabel = null;
                // During a slide cursorSlot already points at the new entry, so leftLabel
                // (cursorSlot + 1) and rightLabel (cursorSlot - 1) hold the entry sliding out. The
                // entries -1 and -2 use the demo and upsell texts.
                if (!isDialog) {
                    if (cursorSlot == -1) {
                        centerLabel = optionOne;
                        leftLabel = optionThree;
                        rightLabel = "";
                    } else if (cursorSlot == 0) {
                        if (demoEnabled == true && upsellEnabled == true) {
                            centerLabel = optionThree;
                            leftLabel = optionTwo;
                            rightLabel = optionOne;
                        } else if (demoEnabled == true && upsellEnabled == false) {
                            centerLabel = optionThree;
                            leftLabel = cardName(1);
                            rightLabel = optionOne;
                        } else if (demoEnabled == false && upsellEnabled == true) {
                            centerLabel = cardName(cursorSlot);
                            leftLabel = optionTwo;
                            rightLabel = cardName(cursorSlot - 1);
                        } else {
                            centerLabel = cardName(cursorSlot);
                            leftLabel = cardName(cursorSlot + 1);
                            rightLabel = cardName(cursorSlot - 1);
                        }
                    } else if (cursorSlot == -2) {
                        centerLabel = optionTwo;
                        leftLabel = cardName(1);
                        rightLabel = optionThree;
                        if(demoEnabled == false) {
                            rightLabel = cardName(0);
                        }
                    } else if (cursorSlot == 1) {
                        if (upsellEnabled == true) {
                            centerLabel = cardName(cursorSlot);
                            leftLabel = cardName(cursorSlot + 1);
                            rightLabel = optionTwo;
                        } else if (upsellEnabled == false && demoEnabled == true) {
                            centerLabel = cardName(cursorSlot);
                            leftLabel = cardName(cursorSlot + 1);
                            rightLabel = optionThree;
                        } else {
                            centerLabel = cardName(cursorSlot);
                            leftLabel = cardName(cursorSlot + 1);
                            rightLabel = cardName(cursorSlot - 1);
                        }
                    } else {
                        centerLabel = cardName(cursorSlot);
                        leftLabel = cardName(cursorSlot + 1);
                        rightLabel = cardName(cursorSlot - 1);
                    }
                }
                int centerX = 65;
                switch (mode) {
                    case 0:
                        // The upsell entry blinks
                        if(centerLabel == optionTwo && upsellEnabled == true) {
                            // The label shows while blinkCounter is under 10 and hides from 10 to
                            // 15. After the first round the counter restarts at 1, giving 9 frames
                            // shown and 6 hidden.
                            if(blinkCounter < 10)
                                drawCenteredText(g, centerLabel, centerX);
                            else
                                drawCenteredText(g, "", centerX);
                            if(blinkCounter >= 15)
                                blinkCounter = 0;
                            blinkCounter++;
                            return;
                        }
                        drawCenteredText(g, centerLabel, centerX);
                        return;
                    case 1:
                        // The old label slides out to the left, and the new one follows 130 px
                        // behind it.
                        drawCenteredText(g, rightLabel, centerX - scaledFrame);
                        drawCenteredText(g, centerLabel, centerX + screenWidth - scaledFrame);
                        break;
                    case 2:
                        drawCenteredText(g, leftLabel, scaledFrame + centerX);
                        drawCenteredText(g, centerLabel, scaledFrame - centerX);
                        return;
                    case 6:
                    case 9:
                        selectFont(0, false);
                        paintList(g, wrappedLines);
                        return;
                    case 11:
                        return;
                }
                return;
            }
            // Mode 5 shows a wait screen whose bar cycles every 2000 ms: frameTicks % 2000 / 20
            // runs 0..99 out of 100.
            drawCardPair(g, 0, 70);
            selectFont(0, false);
            drawText(g, BaseCanvas.loadString(78), 65, 40, topCenterAnchor);
            paintProgressBar(g, 3, 65, 80, Math.abs(frameTicks % 2000) / 20, 100);
        } else if (mode >= 12 && mode <= 16) {
            // Modes 12 and 13 slide the card in from the left or out to the right over 500 ms,
            // with offsetx 65 as the centre.
            int offsetx = 65;
            if(mode == 12) {
                offsetx = -65 + frameTicks * 130 / 500;
            } else if (mode == 13) {
                offsetx = 65 + frameTicks * 130 / 500;
            }
            drawCardPair(g, offsetx - 65, 71);

            if (mode == 14) {
                paintTiles(g);
                return;
            }
            if(mode == 15) {
                selectFont(0, false);
                paintList(g, wrappedLines);
            }
        }
    }

    /**
     * Draws one menu entry at y, centred in the box from boxLeft; suffixType 1 adds the sound on
     * or off text. The entry under cursorSlot gets arrows at the text edges for level kind 7, and
     * otherwise 11 px outside them with the two sprites swapped.
     */
    final void paintBox(Graphics g, int y, int stringId, int suffixType, int slot) {
        String str = loadString(stringId);
        selectFont(0, false);
        if (suffixType == 1) {
            str = str + (sound.isEnabled() ? loadString(35) : loadString(36));
        }
        int centerX = boxLeft + (boxWidth >> 1);
        if (slot == cursorSlot) {
            int half = stringWidth(str) >> 1;
            int left = centerX - half;
            int right = centerX + half;
            if (levelKind == 7) {
                drawSpriteFrame(g, spriteSetA, 5, left, y, 0);
                drawSpriteFrame(g, spriteSetA, 6, right, y, 0);
            } else {
                drawSpriteFrame(g, spriteSetA, 6, left - 11, y, 0);
                drawSpriteFrame(g, spriteSetA, 5, right + 11, y, 0);
            }
        }
        drawText(g, str, centerX, y, topCenterAnchor);
    }

    /**
     * Label of carousel entry index, or empty outside minRow..maxRow; entries with action 1 get
     * the current sound state added.
     */
    private static String cardName(int index) {
        if (index < minRow || index > maxRow) {
            return "";
        }
        String name = loadString(tileData[index << 2]);
        if (tileData[(index << 2) + 1] == 1) {
                if (sound.isEnabled())
                    name = name + loadString(37);
                else
                    name = name + loadString(38);
        }
        return name;
    }

    /**
     * Clears the 130 x 120 screen; with the demo enabled, flashText is drawn on nine of every ten
     * paintHud frames.
     */
    private void paintBackdrop(Graphics g) {
        g.setColor(3429050);
        g.fillRect(0, 0, 130, 120);
        
        if(demoEnabled == true) {
            selectFont(0, false);
            if(frameCounter % 10 != 0) {
                drawText(g, flashText, 65, 6, topCenterAnchor);
            }
        }
    }

    /**
     * Carousel label: one line at y 56 when under 100 px wide or without a space, otherwise split
     * by splitLines onto y 42 and 70.
     */
    private void drawCenteredText(Graphics g, String text, int x) {
        selectFont(1, false);
        int width = stringWidth(text);
        if (width < 100 || text.indexOf(" ") == -1) {
            drawText(g, text, x, 56, topCenterAnchor);
        } else {
            String[] parts = splitLines(text);
            drawText(g, parts[0], x, 42, topCenterAnchor);
            drawText(g, parts[1], x, 70, topCenterAnchor);
        }
    }

    /**
     * Restarts sound after a pause: none while paused on screen state 5, sound 8 on screen state 3
     * unless levelIndex is 16, and sound 6 in the final question states 19 and 20.
     */
    final void endPause() {
        if (paused && screenState == 5) {
            return;
        }
        if (screenState == 3 && levelIndex != 16) {
            playSound(8);
            return;
        }
        if (gameState == 19 || gameState == 20) {
            playSound(6);
        }
    }

    /**
     * Toggles sound. From idle mode 0 it also starts the flip of mode 3, and when sound is now on
     * it plays sound 8 in mode 10 and sound 4 elsewhere.
     */
    final void onEnter() {
        if (mode == 0) {
            setMode(3);
        }
        sound.setEnabled(!sound.isEnabled());
        if (sound.isEnabled() && mode == 10) {
            playSound(8);
        } else if (sound.isEnabled()) {
            playSound(4);
        }
    }

    /**
     * force true makes enterState run the entry actions (sounds, score changes, saving) and record
     * the new gameState; onShow passes false to rebuild a restored state's display without
     * repeating them.
     */
    private void enterStateWithSound(int state) {
        enterState(state, true);
    }

    /**
     * Switches the game to state: clears per-state timers and choices, then sets the status text,
     * message, flagBits and redraw bits for the new state.
     */
    private void enterState(int state, boolean force) {
        timer = 0;
        pauseTimer = 0;
        crossfadeTime = 0;
        choiceMade = false;
        
        // A non-zero pickingPlayer means a rival holds the pick for this question.
        rivalPicks = pickingPlayer != 0;
        choiceIndex = 0;
        slideProgress = 0;
        inputFlags = 0;
        
        // Stake of the current question: a found special cell uses the picker's bid and any other
        // cell baseScore(selectedRow). Stage 1, row 2 gives 3 * 200 * 2 = 1200.
        int stake = specialBid ? slotTable[pickingPlayer][15] : baseScore(selectedRow);
        if (gameState == 20) {
            sound.stopAll();
        }
        // gameState still holds the previous state here; leaving the uncovering of state 1 starts
        // the cursor on the top-left cell.
        if (gameState == 1) {
            selectedCol = 0;
            selectedRow = 0;
        }

        switch (state) {

        // 0: stage intro with the stage banner sprite; updateGame leaves it on fire or after 3 s.
        case 0:
            setTargets(93, 7);
            setFlag(0);
            setStatus(BaseCanvas.loadString(129));
            flagBits = 0x80;
            setSpriteState(24, 3074, stageIndex);
           break;

        // 1: the covered cells are uncovered one by one.
        case 1:

            if (force) {
                playSound(1);
            }
            flagBits = 0x400;
            hudFlags = 0x120;
            setFlag(0);
            setStatus(loadString(97 + stageIndex));
        break;

        // 2: category names are shown in turn, and variant 2 has its own heading.
        case 2:
            setTargets(93, 7);
            setSpriteState(24, 3074, stageIndex);
            setFlag(0);
            animPhase = 0;
            animIndex = 0;
            flagBits = 0x200;
            if (gameVariant == 2) {
                setStatus(BaseCanvas.loadString(130));
            } else {
                setStatus(BaseCanvas.loadString(131));
            }
        break;

        // 3: a cell is picked. With force, an empty board ends the stage, or the game in variant
        // 2; otherwise the cursor moves to an open cell, and a rival picker chooses at once.
        case 3:
            flagBits = 0x400;
            hudFlags = 0x20;
            setStatus(cardTitleOf(selectedCol));
            setTargets(rivalPicks ? -1 : 1, 7);
            setFlag(1);
            if (force) {
                prevCol = -1;
                specialBid = false;
                if (remainingMoves <= 0) {
                    if (gameVariant == 2) {
                        enterStateWithSound(23);
                    } else {
                        startNewStage();
                    }
                    return;
                }
                findSelection();
                if (rivalPicks) {
                    randomSelect();
                    choiceMade = true;
                }
            }
        break;

        // 4: short zoom from the opened cell; row 4 also sets extra bits in inputFlags.
        case 4:
            setFlag(0);
            setTargets(93, 7);
            flagBits = 0x408;
            
            if ((selectedRow == 4)) {
                inputFlags |= 0x100;
                inputFlags |= 0x20;
                inputFlags |= 0x40;
            }
        break;

        // 5: the question is shown and players may buzz. With force, when nobody can still answer,
        // it goes straight to state 14.
        case 5:

            if (force) {
                if (allPlayersDone()) {
                    enterStateWithSound(14);
                    return;
                }
            }
            setFlag(0);
            // The human may buzz only while slotTable[0][13] is negative, that is before answering
            // this question; flag 0x40 then adds the two buttons that paintOverlay draws.
            boolean canBuzz = slotTable[0][13] < 0;

            setTargets(canBuzz ? 1 : -1, 7);
            setStatus(cardTitleOf(selectedCol));
            showMessage(cardTitle(selectedCol, selectedRow));
            setSpriteState(13, 3076, 0);
            flagBits = 0x23;
            if (canBuzz) {
                flagBits |= 0x40;
            }
        break;

        // 6 and 20: the four answers are shown, and 20 is the final question.
        case 20:
        case 6: {

            // With force in stages 0 and 1, a rival answerer has the result rolled at once, and a
            // wrong rival gets a wrong answer nobody has given yet.
            if (force) {
                if (stageIndex < 2 && activePlayer > 0) {
                    if (rollSuccess()) {
                        enterStateWithSound(7);
                        return;
                    }
                    slotTable[activePlayer][13] = pickUnusedWrongAnswer();
                    enterStateWithSound(8);
                    return;
                }
                // Rivals that would answer late answer faster
                for (int i = 1; i < playerCount; i++) {
                    // For example, a delay of 5800 ms becomes 580 ms, while 500000 stays, so
                    // rivals who never answer still do not.
                    if (roundDelays[i] > 500 && roundDelays[i] != 500000) {
                        roundDelays[i] /= 10;
                    }
                }
            }
            if (state != 20) {
                setFlag(2);
            }
            // The answer box starts on answer 0 at y 18, and each further answer sits 19 px lower.
            toBoxY = currentBoxY = fromBoxY = 18;
            setTargets(1, 7);
            int cost = specialBid ? slotTable[pickingPlayer][15] : baseScore(selectedRow);
            if (state == 20) {
                    cost = slotTable[0][15];
            }
            setStatus(cardSubtitle(selectedCol, selectedRow)
                            + insertNumber(BaseCanvas.loadString(112), cost));
            buttonStyle = 0;
            setSpriteState(13, 3076, 0);
            flagBits = 0x26;
            break;
        }

        // 7: correct answer. With force, the answerer becomes the picker and wins the stake.
        case 7: {
            String stakeText = labelFor(stake);
            if (force) {
                playSound(4);
                
                pickingPlayer = activePlayer;
                addScore(activePlayer, stake);
            }
            setStatus(cardTitleOf(selectedCol));
            setFlag(2);
            setTargets(8, 7);
            flagBits = 0x21;
            showMessage(
                            formatLevelName(activePlayer) + loadString(activePlayer == 0 ? 106 : 107)
                                            + cardSubtitle(selectedCol, selectedRow) + "... " + cardDetail(selectedCol, selectedRow, 0)
                                            + "\n\n"
                                            + formatLevelName(activePlayer) + loadString(activePlayer == 0 ? 110 : 134)
                                            + stakeText + ".");
        break;
        }

        // 8: wrong answer. With force, the answerer loses the stake; for a special cell the right
        // answer is shown as well.
        case 8: {
            String stakeText = labelFor(stake);
            if (force) {
                playSound(5);
                addScore(activePlayer, -stake);
            }
            setStatus(cardTitleOf(selectedCol));
            setFlag(2);
            setTargets(8, 7);
            flagBits = 0x21;
            String givenAnswer = cardDetail(selectedCol, selectedRow, slotTable[activePlayer][13]);
            String rightAnswer = specialBid ? 
                              loadString(104) + cardSubtitle(selectedCol, selectedRow) + "... "
                                              + cardDetail(selectedCol, selectedRow, 0) + "\n\n"
                            : "";
            showMessage(formatLevelName(activePlayer) + loadString(activePlayer == 0 ? 108 : 109)
                            + cardSubtitle(selectedCol, selectedRow) + "... " + givenAnswer + "\n\n" + rightAnswer
                            + formatLevelName(activePlayer) + loadString(activePlayer == 0 ? 111 : 135)
                            + stakeText + ".\n");
        break;
        }

        // 9: special cell found. With force, the picker becomes the answerer and the rivals place
        // their bids.
        case 9: {

            if (force) {
                specialBid = true;
                activePlayer = pickingPlayer;
                assignStakesAi();
            }
            flagBits = 0x400;
            setCell(selectedCol, selectedRow, (byte) 3);
            setStatus(BaseCanvas.loadString(127));
            break;
        }

        // 10: the special cell is marked used and its sound plays; flags 0x500 include 0x100,
        // which paints the spinning card of drawWheel.
        case 10: {

            if (force) {
                setCell(selectedCol, selectedRow, (byte) 0);
            }
            playSound(3);
            flagBits = 0x500;
            inputFlags = 288;
        break;
        }

        case 11:
            flagBits = 0x80;
            setSpriteState(24, 3074, 0x3);
        break;

        // 12 and 18: bid entry, 12 for a special cell and 18 for the final question. A rival
        // picker's bid is only announced.
        case 12:
        case 18: {
            buttonStyle = 0;
            fromBoxY = currentBoxY = toBoxY = 47;
            if (rivalPicks && state == 12) {
                flagBits = 33;
                setTargets(93, 7);
                showMessage(formatLevelName(pickingPlayer)
                                + insertNumber(
                                                loadString(activePlayer == 0 ? 0x7a
                                                                : 0x89),
                                                slotTable[pickingPlayer][15]));
            } else {
                    setSpriteState(5, 1024, 0);
                    setSpriteState(6, 1024, 1);
                
                setStatus(cardTitleOf(selectedCol));
                if (state == 18) {
                        setFlag(0);
                }
                flagBits = 0x30;
                setTargets(1, 7);
                streakCount = 0;
                streakThreshold = 200;
                
                // The human's bid starts at 5 for a special cell and at 0 for the final, the
                // lowest bids updateGame allows.
                slotTable[0][15] = 0;
                if (state == 12) {
                    slotTable[0][15] = 5;
                }
            }
            break;
        }

        // 13: question after the bid; a rival answerer gets no buttons, because 64 is taken out of
        // 0x63.
        case 13:
            setStatus(cardTitleOf(selectedCol));
            showMessage(cardTitle(selectedCol, selectedRow));
            setSpriteState(13, 3076, 0);
            flagBits = 0x63;
            if (rivalPicks) {
                flagBits -= 64;
                setTargets(93, 7);
            } else {
                setTargets(96, 7);
            }
        break;

        // 14: nobody answered right, and the correct answer is shown, with a different intro for a
        // special cell.
        case 14: {
            setStatus(cardTitleOf(selectedCol));
            setFlag(0);
            setTargets(8, 7);
            flagBits = 33;
            String statementIntro = isSpecialSelected() ? BaseCanvas.loadString(103)
                            : BaseCanvas.loadString(0x66);
            String challengeHeadline = BaseCanvas.loadString(104);
            showMessage(statementIntro + challengeHeadline + " " + cardSubtitle(selectedCol, selectedRow) + "... "
                            + cardDetail(selectedCol, selectedRow, 0));
            break;
        }

        // 15: final intro. With force, cells (1,2) and (1,3) are covered and the cursor is placed
        // on (1,2).
        case 15: {

            if (force) {
                setCell(0x1, 2, (byte) 2);
                setCell(0x1, 3, (byte) 2);
                selectedCol = 0x1;
                selectedRow = 0x2;
            }

            setFlag(0x2);
            setTargets(93, 7);
            flagBits = 0x400;
            hudFlags = 0x120;

            setStatus(BaseCanvas.loadString(0x63));
            break;
        }

        // 16 and 17: further final intro screens; 17 shows the final category name from
        // stageNames[6].
        case 16: {

            setFlag(0x2);
            flagBits = 0x408;
            break;
        }

        case 17: {
            setFlag(0x2);

            setStatus(BaseCanvas.loadString(0x71));
            showMessage(stageNames[0x6]);
            flagBits = 0x21;
            setTargets(8, 7);
            break;
        }

        // 19: final question text from card 30, with the answer buttons.
        case 19: {
            setFlag(0x0);
            setTargets(0x1, 0x07);
            showMessage(cardTitles[0x1e]);
            setStatus(cardTitleOf(0));
            setSpriteState(0xd, 0xc04, 0x0);
            flagBits = 0x63;
            break;
        }

        // 21: final results are revealed one player at a time in rankOrder, worst first, starting
        // with choiceIndex 0.
        case 21: {
            setFlag(0x2);
            hudFlags |= 0x1;
            setStatus(stageNames[6]);
            setTargets(0x8, 0x7);
            flagBits = 0x21;
            choiceIndex = 0;
            computeRanks();
            playerRevealed = new boolean[3];
            nextPlayer();
            break;
        }

        // 23: game over. rankIndex is 1 plus the rivals with a strictly higher score, so ties
        // share the better place, and strings 118.. give the place text.
        case 23: {

            setTargets(8, -1);
            flagBits = 33;
            setStatus(BaseCanvas.loadString(128));
            rankIndex = 1;
            for (int i = 1; i < playerCount; i++) {
                if (slotTable[i][12] > slotTable[0][12]) {
                    rankIndex++;
                }
            }
            String rankNote = "";
            if (playerCount > 1) {
                rankNote = BaseCanvas.loadString(125)
                                + BaseCanvas.loadString(118 + rankIndex - 1) + "\n\n";
            }
            showMessage(rankNote + BaseCanvas.loadString(124) + labelFor(slotTable[0][12])
                            + ".");
            break;
        }

        // 24: game over before the final, reached when the score is 0 or less; rankIndex 3 makes
        // the game count as lost.
        case 24: {
            rankIndex = 3;
            setTargets(8, -1);
            flagBits = 33;
            setStatus(BaseCanvas.loadString(128));
            showMessage(BaseCanvas.loadString(100) + BaseCanvas.loadString(126));
            break;
        }
        }

        // Compares the flags of the last painted state, lastFlags, with the new ones and marks HUD
        // areas in hudFlags: entering 0x400 adds 0x140, leaving 0x2 adds 0x80, leaving any of 0x15
        // calls refresh, and leaving any of 0x295 adds 0x10.
        if (isUnitFlagSet(0x400)) {
            hudFlags |= 0x140;
        } else if ((lastFlags & 0x2) != 0 && !isUnitFlagSet(0x2)) {
            hudFlags |= 0x80;
        }

        if ((lastFlags & 0x15) != 0 && !isUnitFlagSet(0x15)) {
            refresh();
        } else if ((lastFlags & 0x295) != 0 && !isUnitFlagSet(0x295)) {
            hudFlags |= 0x10;
        }
        if (force) {
            gameState = state;
            // Without the demo flag, the game is saved every 5 picks, except at the very start of
            // stage 0 where 15 picks remain.
            if (!BaseCanvas.demoEnabled && gameState == 3 && remainingMoves % 5 == 0
                    && (stageIndex != 0 || remainingMoves != 15)) {
                saveGame();
            }
        }
    }

    /**
     * Records which score to highlight and marks its column for redraw with bit 512 << player.
     * Passing 0 also redraws the column highlighted by the previous call, so its mark is cleared.
     */
    private static void setFlag(int flagValue)
    {
        if (flagValue != 0)
        {
            if (flagValue == 2)
            {
                hudFlags |= 512 << activePlayer;
            }
            else
            {
                hudFlags |= 512 << pickingPlayer;
            }
        }
        else if (lastSource != 0)
        {
            if (lastSource == 2)
            {
                hudFlags |= 512 << activePlayer;
            }
            else
            {
                hudFlags |= 512 << pickingPlayer;
            }
        }
        lastSource = flagValue;
    }

    /**
     * Advances every game timer by the frame time before the state logic runs.
     */
    final void onUpdate() {
        timer += frameDelta;
        pauseTimer += frameDelta;
        crossfadeTime += frameDelta;

        // Sprite layer 13 animates only while flag 0x2 is set; layers 19 and 20 always animate.
        if (isUnitFlagSet(0x2)) {
            advanceTimer(0xd, frameDelta);
        }

        advanceTimer(19, frameDelta);
        advanceTimer(20, frameDelta);

        // crossfadeTime stays in 0..2399 and drives the 1200 ms half-cycles of drawCrossfade.
        if (crossfadeTime > 2400) {
            crossfadeTime -= 2400;
        }

        idleTicks += frameDelta;
        updateGame();
    }

    /**
     * Per-frame game logic: reads the four directions, then handles the current gameState, usually
     * leaving through enterStateWithSound.
     */
    private void updateGame() {

        // Each mask covers more than one key code, so other keys for the same direction count
        // alike; any direction resets idleTicks.
        boolean upPressed = hasInput(262146, 400);
        boolean downPressed = hasInput(16777280, 400);
        boolean leftPressed = hasInput(1048580, 400);
        boolean rightPressed = hasInput(4194336, 400);

        if (upPressed || downPressed || leftPressed || rightPressed) {
            idleTicks = 0;
        }

        switch(gameState) {

            case 0:
                // The final stage goes through intro states 15..17 instead of uncovering cells.
                if (firePressed(true) || timer >= 3000) {
                    if (stageIndex == 2) {
                        enterStateWithSound(15);
                    } else {
                        enterStateWithSound(1);
                    }
                    return;
                }
                break;

            case 1:
                // Fire uncovers every cell at once, and variant 2 uses only the middle column (i %
                // 3 == 1); remainingMoves -1 then leaves the state.
                if (firePressed(true)) {
                    for (int i = 0; i < 15; i++) {
                        if (gameVariant == 2 && (i % 3 != 1)) {
                            continue;
                        }
                        cellStates[i] = 1;
                    }
                    remainingMoves = -1;
                } else if (timer > 130) {
                    if (remainingMoves > 0) {
                        timer -= 130;
                        int choice = randomInt(remainingMoves);
                        for (int i = 0;; i++) {
                            int cell = i;
                            if (gameVariant == 2) {
                                cell = i * 3 + 1;
                            }
                            if (cellStates[cell] == 2 && --choice < 0) {
                                selectedCol = cell % 3;
                                selectedRow = cell / 3;
                                cellStates[cell] = 1;
                                break;
                            }
                        }
                    }
                    remainingMoves--;
                }
                // The count is set back to the cells to open in the stage: 15, or 5 in variant 2.
                if (remainingMoves < 0) {
                    remainingMoves = 15;
                    if (gameVariant == 2) {
                        remainingMoves = 5;
                    }
                    enterStateWithSound(2);
                    return;
                }
                break;

            // Category reveal: phase 0 waits 1000 ms before the first name and 300 ms before later
            // ones, phase 1 shows the name for 1500 ms, and phase 2 slides it out over 600 ms. It
            // ends after the third name, or after the first in variant 2.
            case 2: {
                boolean complete = false;
                if (animPhase == 0) {
                    if (timer > 300 && animIndex > 0 || timer > 1000) {
                        timer = 0;
                        animPhase = 1;
                    }
                } else if (animPhase == 1) {
                    if (timer > 1500) {
                        if (animIndex == 2 || gameVariant == 2) {
                            complete = true;
                        }
                        timer = 0;
                        animPhase = 2;
                    }
                } else if (animPhase == 2 && timer > 600) {
                    timer = 0;
                    animIndex++;
                    animPhase = 0;
                }
                if (complete || firePressed(true)) {
                    enterStateWithSound(3);
                    return;
                }
                break;
            }

            case 3: {
                // While the title slide runs, slideProgress grows up to 300; once it reaches 300
                // the slide ends and bit 0x8 is set in hudFlags.
                if (prevCol >= 0) {
                    if (slideProgress >= 300) {
                        slideProgress = 0;
                        prevCol = -1;
                        hudFlags |= 0x8;
                    }
                    slideProgress += frameDelta;
                    slideProgress = Math.min(300, slideProgress);
                }

                // A rival picker thinks for 1000 ms, or less if fire is pressed; from 800 ms the
                // pick shows as locked.
                if (rivalPicks) {
                    if (timer <= 1000 && !firePressed(true)) {
                        if (timer >= 800) {
                            choiceMade = true;
                        }
                        return;
                    }
                    openCell();
                    return;
                }

                int oldCol = selectedCol;
                int oldRow = selectedRow;

                // A locked human pick opens after 200 ms.
                if (choiceMade) {
                    if (pauseTimer > 200) {
                        openCell();
                        return;
                    }
                    break;
                }

                moveSelection(upPressed, downPressed, leftPressed, rightPressed);
                setStatus(cardTitleOf(selectedCol));

                // A move keeps the old cell for the slide and fade, and lastCol/lastRow keep the
                // cell before it when that differs, so paintOverlay can clear its highlight.
                if (oldCol != selectedCol || oldRow != selectedRow) {
                    setStatus(cardTitleOf(selectedCol));
                    slideProgress = 0;
                    if (prevCol != selectedCol || prevRow != selectedRow) {
                        lastCol = prevCol;
                        lastRow = prevRow;
                    }

                    prevCol = oldCol;
                    prevRow = oldRow;
                }
                // Only an open cell, state 1, can be picked.
                if (firePressed(true) && cellState(selectedCol, selectedRow) == 1) {
                    choiceMade = true;
                    pauseTimer = 0;
                    return;
                }
                break;
            }

            case 4: {
                // Fire or 750 ms of zoom moves to the question, and updateGame runs once more in
                // the same frame so state 5 starts at once.
                if (!firePressed(true) && timer <= 750 || gameState != 4) {
                    break;
                }
                enterStateWithSound(5);
                prepareStateChange();
                updateGame();
                return;
            }

            case 5: {
                if (choiceMade) {
                    if (pauseTimer >= 200) {
                        playSound(2);
                        enterStateWithSound(6);
                        return;
                    }
                    break;
                }

                // The buzz window is 6600 ms. A rival due by then takes the question; otherwise
                // nobody answered, and state 14 shows the answer.
                if (timer > 6600) {
                    if (pickNextPlayer()) {
                        return;
                    }
                    playSound(7);
                    enterStateWithSound(14);
                    return;
                }
                // Fire on button 0 buzzes in and locks the human as answerer. On button 1 the
                // human passes: [13] = 4 marks no answer, and adding 10000 to timer ends the
                // window on the next frame.
                if (firePressed(true) && slotTable[0][13] < 0) {
                    if (choiceIndex == 0) {
                        activePlayer = 0;
                        choiceMade = true;
                        pauseTimer = 0;
                        return;
                    }
                    slotTable[0][13] = 4;
                    timer += 10000;
                    return;
                }
                if (leftPressed) {
                    choiceIndex = 0;
                    return;
                }
                if (rightPressed) {
                    choiceIndex = 1;
                    return;
                }
                if (upPressed) {
                    scrollList(true);
                    return;
                }
                if (downPressed) {
                    scrollList(false);
                    return;
                }
                // Each frame, a rival whose delay has passed may take the question.
                if (pickNextPlayer()) {
                    return;
                }
                break;
            }

            case 6:
            case 20: {
                // After the 200 ms pause the pick is scored: [17] counts answers, [18] right
                // answers, [20] the picker's right special cells and [21] a right final answer.
                if (choiceMade) {
                    if (pauseTimer >= 200) {

                        sound.stopAll();
                        int prev = pickingPlayer;
                        if (gameState == 20) {
                            prev = 0;
                            pickingPlayer = 0;
                            activePlayer = 0;
                        }
                        slotTable[activePlayer][17]++;
                        if (answerOrder[choiceIndex] == 0) {

                            slotTable[activePlayer][18]++;

                            if (isSpecialSelected()) {
                                slotTable[pickingPlayer][20]++;
                            }

                            if (stageIndex == 2) {
                                slotTable[prev][21] = 1;
                            }
                        }

                        // The answer given is kept in [13]: 0 for right, 1..3 for the index of the
                        // wrong answer.
                        byte result = answerOrder[choiceIndex];
                        slotTable[activePlayer][13] = result;
                        if (gameState == 20) {
                            enterStateWithSound(21);
                            break;
                        }
                        // With cheats enabled, holding down turns a right answer wrong and holding
                        // up turns a wrong answer right.
                        if (result == 0) {
                            if (!cheatsEnabled || !downHeld) {
                                enterStateWithSound(7);
                                break;
                            }
                        } else if (cheatsEnabled && upHeld) {
                            enterStateWithSound(7);
                            break;
                        }
                        enterStateWithSound(8);
                        return;
                    }
                    break;
                }

                int oldChoice = choiceIndex;
                // Timeout at 6600 ms: the stake is lost except in the final, and [13] = 4 marks no
                // answer. A special cell then shows the answer, and any other cell goes back to
                // state 5 for the remaining players.
                if (timer > 6600 && !choiceMade) {
                    int score = !isSpecialSelected() && stageIndex != 2
                                    ? baseScore(selectedRow) : slotTable[pickingPlayer][15];
                    setStatus(cardSubtitle(selectedCol, selectedRow)
                                    + insertNumber(BaseCanvas.loadString(112), score));
                    if (gameState != 20) {
                        addScore(activePlayer, -score);
                    }
                    slotTable[activePlayer][13] = 4;
                    // In the final, a timeout goes to the results with choiceIndex -1.
                    if (gameState == 20) {
                        choiceIndex = -1;
                        enterStateWithSound(21);
                        return;
                    }
                    if (isSpecialSelected()) {
                        enterStateWithSound(14);
                        playSound(7);
                        return;
                    }
                    enterStateWithSound(5);
                    prepareStateChange();
                    updateGame();
                    playSound(7);
                    return;
                }

                if (firePressed(true)) {
                    choiceMade = true;
                    pauseTimer = 0;
                    currentBoxY = toBoxY;
                    // answerOrder[choiceIndex] == 0 means the picked answer is correct, and the
                    // box style shows right or wrong.
                    if (answerOrder[choiceIndex] == 0) {
                        buttonStyle = 1;
                    } else {
                        buttonStyle = 2;
                    }
                } else if (upPressed) {
                    // Up and down wrap over the four answers, and the box then slides to 18 + 19 *
                    // choiceIndex, for example y 56 for answer 2.
                    choiceIndex = wrapIndex(choiceIndex - 1, 4);
                } else if (downPressed) {
                    choiceIndex = wrapIndex(choiceIndex + 1, 4);
                } else {
                    slideBox();
                }

                if (choiceIndex != oldChoice) {
                    fromBoxY = currentBoxY;
                    toBoxY = 18 + choiceIndex * 19;
                    boxAnimTime = 0;
                }
                return;
            }

            case 7:
            case 14:
                // 7 and 14: fire goes back to picking a cell, and up and down scroll the message.
                if (firePressed(true)) {
                    enterStateWithSound(3);
                }
                if (upPressed) {
                    scrollList(true);
                    return;
                }
                if (downPressed) {
                    scrollList(false);
                    return;
                }

                break;

            case 8:
                // After a wrong answer, fire leads on: a special cell goes back to picking, a
                // question nobody can still answer shows its answer, and otherwise the buzz window
                // opens again at once for the others.
                if (firePressed(true)) {
                    if (isSpecialSelected()) {
                        enterStateWithSound(3);
                    } else if (allPlayersDone()) {
                        enterStateWithSound(14);
                    } else {
                        enterStateWithSound(5);
                        prepareStateChange();
                        updateGame();
                    }
                }
                if (upPressed) {
                    scrollList(true);
                    hudFlags |= 0x1000;
                    return;
                }
                if (downPressed) {
                    scrollList(false);
                    hudFlags |= 0x1000;
                    return;
                }

                break;

            // 9, 10 and 11 run the special cell animation for 1000, 1000 and 3000 ms, and fire
            // skips ahead to the bid.
            case 9:
                if (firePressed(true)) {
                    enterStateWithSound(12);
                    setCell(selectedCol, selectedRow, (byte) 0);
                    return;
                } else if (timer > 1000) {
                    enterStateWithSound(10);
                    return;
                }
                break;

            case 10:
                if (firePressed(true)) {
                    enterStateWithSound(12);
                    return;
                } else if (timer >= 1000) {
                    enterStateWithSound(11);
                    return;
                }
                break;

            case 11:
                if (firePressed(true) || timer >= 3000) {
                    enterStateWithSound(12);
                    return;
                }
                break;

            case 12:
            case 18: {

                // A rival's bid is shown for 1000 ms or until fire, and then its question appears.
                if (gameState == 12 && rivalPicks) {
                   if (timer <= 1000 && !firePressed(true)) {
                       break;
                   }
                   enterStateWithSound(13);
                   return;
                }
                // Bid limits: a special bid lies in 5..max(1000 * (stage + 1), score) and a final
                // bid in 0..score. For example, stage 1 with a score of 800 allows up to 2000.
                int minBid = 0;
                int maxBid = slotTable[0][12];
                if (gameState == 12) {
                    minBid = 5;
                    maxBid = Math.max((stageIndex + 1) * 1000, maxBid);
                }
                if (choiceIndex == 0) {
                    // Holding a direction repeats the step, faster the longer it is held
                    boolean decrease = leftPressed | ((pressedKeys() & 0x100004) != 0 && timer >= streakThreshold);
                    boolean increase = rightPressed | ((pressedKeys() & 0x400020) != 0 && timer >= streakThreshold);
                    if ((releasedKeys() & 0x500024) != 0) {
                        timer = 0;
                        streakThreshold = 200;
                        streakCount = 0;
                    }
                    if (decrease || increase) {
                        int currentBid = slotTable[0][15];
                        // stepMultiplier counts the repeat intervals that have passed, so a late
                        // frame still makes all due steps, and timer keeps the rest.
                        int stepMultiplier = timer / streakThreshold;
                        timer %= streakThreshold;
                        stepMultiplier = Math.max(1, stepMultiplier);
                        // After 3, 8, 15 and 30 steps the interval drops to 150, 100, 60 and 30
                        // ms.
                        if (++streakCount >= 3) {
                            streakThreshold = 150;
                        }
                        if (streakCount >= 8) {
                            streakThreshold = 100;
                        }
                        if (streakCount >= 15) {
                            streakThreshold = 60;
                        }
                        if (streakCount >= 30) {
                            streakThreshold = 30;
                        }
                        // Steps snap to hundreds: from 250 one step up gives 300 and one step down
                        // gives 200, and from 5 one step up gives 100.
                        if (decrease) {
                            currentBid -= (stepMultiplier * 100) - (currentBid % 100);
                        }
                        if (increase) {
                            currentBid += (stepMultiplier * 100) - (currentBid % 100);
                        }
                        
                        slotTable[0][15] = Math.min(Math.max(currentBid, minBid), maxBid);
                        return;
                    }
                }

                if (upPressed && choiceIndex != 0) {
                    choiceIndex = 0;
                    // The selection box slides between y = 47 and y = 71 over 200 ms through
                    // slideBox.
                    fromBoxY = 71;
                    toBoxY = 47;
                    boxAnimTime = 0;
                    return;
                }
                if (downPressed && choiceIndex != 1) {
                    choiceIndex = 1;
                    fromBoxY = 47;
                    toBoxY = 71;
                    boxAnimTime = 0;
                    return;
                }
                // Fire confirms the bid, and button 1 bids the maximum. The final bid leads to
                // state 19 and a special bid to its question in state 13.
                if (firePressed(true)) {
                    if (choiceIndex == 1) {
                            slotTable[0][15] = maxBid;
                    }
                    if (gameState == 18) {
                        if (sound.isEnabled()) {
                            playSound(6);
                        }
                        enterStateWithSound(19);
                        return;
                    }
                    enterStateWithSound(13);
                    return;
                }
                slideBox();
                return;
            }

            // Question after a bid: fire or 6600 ms leads to the answer list.
            case 13: {
                if (firePressed(true) || timer >= 6600) {
                    enterStateWithSound(6);
                    return;
                }
                if (leftPressed) {
                    choiceIndex = 0;
                    return;
                }
                if (rightPressed) {
                    choiceIndex = 1;
                    return;
                }
                if (upPressed) {
                    scrollList(true);
                    return;
                }
                if (downPressed) {
                    scrollList(false);
                    return;
                }
                break;
            }

            // 15 to 17 are final intro screens, the first two lasting 750 ms.
            case 15:
                if (firePressed(true) || timer >= 750) {
                    enterStateWithSound(16);
                    return;
                }
                break;

            case 16:
                if (firePressed(true) || timer >= 750) {
                    enterStateWithSound(17);
                    return;
                }
                break;

            case 17:
                if (firePressed(true)) {
                    enterStateWithSound(18);
                    return;
                }
                break;

            // No return follows the state change, so a direction pressed in the same frame still
            // scrolls.
            case 19:
                if (firePressed(true) || timer > 6600) {
                    enterStateWithSound(20);
                }

                if (upPressed) {
                    scrollList(true);
                    return;
                } else if (downPressed) {

                    scrollList(false);
                    return;
                }
                break;

            // Each fire reveals the next player in rankOrder, and after the last one state 23
            // shows the outcome.
            case 21: {

                if (firePressed(true)) {
                    if (++choiceIndex >= playerCount) {
                        enterStateWithSound(23);
                    } else {
                        nextPlayer();
                    }
                    hudFlags |= 0x1;
                }
                if (upPressed) {
                    scrollList(true);
                    return;
                }
                if (downPressed) {
                    scrollList(false);
                    return;
                }
                break;
            }

            // Game over: only first place, rankIndex 1, counts as a win in the saved statistics.
            case 23:
            case 24: {
                if (firePressed(true)) {
                    setFlags(false, rankIndex == 1, false);
                }
                break;
            }
        }
    }

    /**
     * Scrolls the message by one line, stopping at the top and, through textBlocked, once the last
     * line is visible. hudFlags is set to 1 alone, which drops other pending bits.
     */
    private static void scrollList(boolean dirUp) {
        if (dirUp) {
            if (messageIndex > 0) {
                messageIndex--;
            }
        } else if (messageIndex < messageCount - 1 && !textBlocked) {
            messageIndex++;
        }
        hudFlags = 1;
    }

    /**
     * Returns -1 for any cell off the 3 x 5 board, and -1 never equals an open state, so searches
     * that step outside find nothing there.
     */
    private static int cellState(int col, int row) {
        if (col < 0 || col >= 3 || row < 0 || row >= 5) {
            return -1;
        }
        return cellStates[col + row * 3];
    }

    /**
     * col and row must be on the 3 x 5 board.
     */
    private static void setCell(int col, int row, byte state) {
        cellStates[col + row * 3] = state;
    }

    /**
     * Changes a player's score in [12], which may go negative, and marks that score column for
     * redraw.
     */
    private static void addScore(int player, int amount) {
        slotTable[player][12] += amount;
        hudFlags |= 512 << player;
    }

    /**
     * Card index is 15 * stage + 5 * col + row: stage 0 uses cards 0..14, stage 1 uses 15..29 and
     * the final uses card 30, while variant 2 uses row alone. Stage 1, column 2, row 3 gives 28.
     */
    private static String cardTitle(int col, int row) {
        if (gameVariant == 2) {
            return cardTitles[row];
        }
        if (stageIndex == 2) {
            return cardTitles[30];
        }
        return cardTitles[15 * stageIndex + col * 5 + row];
    }

    /**
     * Category name: stageNames 0..5 hold three categories for each board stage and 6 holds the
     * final; variant 2 uses entry 0.
     */
    private static String cardTitleOf(int col) {
        if (gameVariant == 2) {
            return stageNames[0];
        }
        if (stageIndex == 2) {
            return stageNames[6];
        }
        return stageNames[3 * stageIndex + col];
    }

    /**
     * Answer text idx of the same card that cardTitle picks.
     */
    private static String cardDetail(int col, int row, int idx) {
        if (gameVariant == 2) {
            // idx 0 is the correct answer's text and 1..3 are the wrong ones, matching the values
            // stored in answerOrder.
            return cardDetails[row][idx];
        }
        if (stageIndex == 2) {
            return cardDetails[30][idx];
        }
        return cardDetails[15 * stageIndex + col * 5 + row][idx];
    }

    private static String cardSubtitle(int col, int row) {
        if (gameVariant == 2) {
            return cardSubtitles[row];
        }
        if (stageIndex == 2) {
            return cardSubtitles[30];
        }
        return cardSubtitles[15 * stageIndex + col * 5 + row];
    }

    /**
     * Moves currentBoxY linearly to toBoxY over 200 ms: from 18 to 56 at 100 ms gives 37.
     */
    private static void slideBox() {
        if ((boxAnimTime += frameDelta) > 200) {
            currentBoxY = toBoxY;
            return;
        }
        currentBoxY = fromBoxY + (toBoxY - fromBoxY) * boxAnimTime / 200;
    }

    /**
     * With one cell left or none, the cursor stays put. Up and down wrap through the column until
     * they meet an open cell, and the selected cell is itself open, so that loop ends.
     */
    private void moveSelection(boolean up, boolean down, boolean left, boolean right) {
        if (remainingMoves <= 1) {
            return;
        }
        if (left || right) {
            int delta = 1;
            if (left) {
                delta = -1;
            }
            // Switch column, then search outward from the current row for an open cell
            while (true) {
                selectedCol = wrapIndex(selectedCol + delta, 3);
                // Search order from row r: r, then r-1 and r+1, then r-2 and r+2, and so on;
                // selectedRow is put back to r after each pair, and a column with no open cell
                // passes on to the next.
                for (int i = 0; i <= 4; i++) {
                    selectedRow -= i;
                    if (cellState(selectedCol, selectedRow) == 1) {
                        return;
                    }
                    selectedRow += i * 2;
                    if (cellState(selectedCol, selectedRow) == 1) {
                        return;
                    }
                    selectedRow -= i;
                }
            }
        }
        if (up || down) {
            int delta = 1;
            if (up) {
                delta = -1;
            }
            do {
                selectedRow = wrapIndex(selectedRow + delta, 5);
            } while (cellState(selectedCol, selectedRow) != 1);
        }
    }

    /**
     * Special cells are stored as keys col + row * 3.
     */
    private static boolean isSpecialSelected() {
        int key = selectedCol + selectedRow * 3;
        return key == specialCellA || key == specialCellB;
    }

    /**
     * Someone can still answer while a player has no answer yet ([13] < 0) and is either the human
     * or a rival with a real delay; rivals set to 500000 do not count.
     */
    private static boolean allPlayersDone() {
        for (int p = 0; p < playerCount; p++) {
            if (slotTable[p][13] < 0 && (p == 0 || roundDelays[p] < 500000)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the picked cell: one cell fewer is left, all answers are cleared to -1, the answers
     * are shuffled and new rival delays are rolled. A special cell adds to the picker's [19] and
     * leads to state 9; any other cell is marked used and leads to state 4.
     */
    private void openCell() {
        remainingMoves--;
        for (int p = 0; p < playerCount; p++) {
            slotTable[p][13] = -1;
        }
        shuffleOrder();
        rollDelays();
        if (isSpecialSelected()) {
            slotTable[pickingPlayer][19]++;
            enterStateWithSound(9);
            return;
        }
        setCell(selectedCol, selectedRow, (byte) 0);
        enterStateWithSound(4);
    }

    /**
     * Swaps each position with a random one; answerOrder must already hold each of 0..3 once, so
     * it stays a permutation.
     */
    private static void shuffleOrder() {
        for (int i = 0; i < 4; i++) {
            int other = randomInt(4);
            byte temp = answerOrder[i];
            answerOrder[i] = answerOrder[other];
            answerOrder[other] = temp;
        }
    }

    /**
     * Wraps text into the 118 x 79 message box at (6, 18) and shows it from its first line;
     * saveLayout and restoreLayout keep the current layout around wrapLines.
     */
    private void showMessage(String text) {
        hudFlags |= 0x1000;
        currentText = text;
        selectFont(0, false);
        
        saveLayout(6, 18, 118, 79, 0, 0);
        messageLines = wrapLines(-1, -1, 16);
        messageCount = lineCount;
        messageIndex = 0;
        restoreLayout();
    }

    /**
     * Reveals the final result of rankOrder[choiceIndex]. A rival not yet done rolls success now,
     * and its stored answer 1..3 names a wrong answer. A rival already done reuses [14], and the
     * human succeeds only with answer 0, while 4 or -1 means no answer.
     */
    private void nextPlayer() {
        activePlayer = rankOrder[choiceIndex];
        int roll = slotTable[activePlayer][13];
        boolean success = false;
        if (activePlayer > 0) {
            if (!playerDone[activePlayer]) {
                success = rollSuccess();
                roll = 1 + randomInt(3);
                slotTable[activePlayer][13] = roll;
            } else if (slotTable[activePlayer][14] != 1) {
                success = (roll == 0);
            } else {
                success = true;
            }
        } else if (roll >= 0 && roll < 4) {
            success = (roll == 0);
        }
        String originator = formatLevelName(activePlayer);
        String headline;
        // A player with no money left gets a plain message and no score change.
        if (slotTable[activePlayer][12] <= 0) {
            headline = originator + loadString(activePlayer == 0 ? 126 : 139);
        } else if (success) {
            // [14] records the outcome, 1 for a win and 0 for a loss, so cleanup can take back the
            // bid applied here.
            slotTable[activePlayer][14] = 1;
            addScore(activePlayer, slotTable[activePlayer][15]);
            headline = (activePlayer == 0) ? (originator + loadString(106))
                            : (originator + loadString(107));
            headline = headline + cardSubtitles[30] + "... " + cardDetail(0, 0, 0);
            headline = headline + "\n"
                            + formatLevelName(activePlayer)
                            + insertValue(
                                            loadString(activePlayer == 0 ? 0x79 : 0x88),
                                            formatThousands(slotTable[activePlayer][15]))
                            + loadString(activePlayer == 0 ? 123 : 138)
                            + labelFor(slotTable[activePlayer][12]);
        } else {
            slotTable[activePlayer][14] = 0;
            addScore(activePlayer, -slotTable[activePlayer][15]);
            // Only an answer 1..3 names the wrong answer; no answer at all uses strings 132 or
            // 140.
            if (roll >= 0 && roll < 4) {
                headline = (activePlayer == 0) ? (originator + loadString(0x6c))
                                : (originator + loadString(0x6d));
                headline = headline + cardSubtitles[30] + "... ";
                if (roll < 4 && roll > 0) {
                    headline = headline + cardDetail(0, 0, roll);
                }
            } else {
                headline = originator + loadString(activePlayer == 0 ? 132 : 140);
            }
            headline = headline + "\n\n"
                            + formatLevelName(activePlayer)
                            + insertValue(
                                            loadString(activePlayer == 0 ? 121 : 136),
                                            formatThousands(slotTable[activePlayer][15]))
                            + loadString(activePlayer == 0 ? 123 : 138)
                            + labelFor(slotTable[activePlayer][12])
                            + ".";
        }
        
        // Marks this player revealed, so cleanup can undo the score change if the game is
        // left mid-reveal.
        playerDone[activePlayer] = true;
        playerRevealed[activePlayer] = true;
        showMessage(headline);
    }

    /**
     * Ends the game screen. toMenu leaves a running game and keeps or drops the save; otherwise
     * the game is over, and its statistics are added to settings, which writeSlot stores as chunk
     * 1.
     */
    final void setFlags(boolean toMenu, boolean won, boolean resume) {
        if (toMenu) {
            // The saved game is discarded when leaving with the demo flag on. Otherwise the game
            // is saved instead.
            if (demoEnabled) {
                clearSaveData();
            } else {
                saveGame();
            }
            if (resume) {
                returnState = 4;
            } else {
                returnState = 0;
            }
        } else {
            clearSaveData();
            int bestOffset;
            // Multi-player games of variant 0 count games played at 26 and wins at 22 and keep
            // their best score at 30; all other games keep it at 34.
            if (gameVariant == 0 && playerCount > 1) {
                writeInt(settings, 26, readInt(settings, 26) + 1);
                if (won) {
                    writeInt(settings, 22, readInt(settings, 22) + 1);
                }
                bestOffset = 30;
            } else {
                bestOffset = 34;
            }
            int score = slotTable[0][12];
            if (won) {
                if (score > readInt(settings, bestOffset)) {
                    writeInt(settings, bestOffset, score);
                }
                // Total winnings at 18 grow only by the score of a won game.
                writeInt(settings, 18, readInt(settings, 18) + score);
            }
            // Answer statistics: 42 answered, 38 right, 50 special cells found and 46 special
            // cells answered right.
            writeInt(settings, 42, readInt(settings, 42) + slotTable[0][17]);
            writeInt(settings, 38, readInt(settings, 38) + slotTable[0][18]);
            writeInt(settings, 50, readInt(settings, 50) + slotTable[0][19]);
            writeInt(settings, 46, readInt(settings, 46) + slotTable[0][20]);
            // A game that reached the final outcome, state 23, counts at 58, and at 54 as well
            // when the final was answered right.
            if (gameState == 23) {
                writeInt(settings, 58, readInt(settings, 58) + 1);
                if (slotTable[0][21] > 0) {
                    writeInt(settings, 54, readInt(settings, 54) + 1);
                }
            }
            writeSlot(1, settings);
            returnState = 18;
        }
        setScreenState(6);
    }

    /**
     * Moves to the next stage, taking stageIndex from -1 to 0 for a new game, and sets up its
     * board.
     */
    private void startNewStage() {
        if (++stageIndex > 0) {

            if (stageIndex == 1) {
                // The leader after stage 0 picks first in stage 1. rankOrder lists the leader last.
                computeRanks();
                pickingPlayer = rankOrder[playerCount - 1];
            }

            // Snapshot of the human's score at the end of each stage, [22] after stage 0 and [23]
            // after stage 1; buildStageMenu uses them to split winnings by stage.
            slotTable[0][0x16 + stageIndex - 1] = slotTable[0][0xc];
        }

        // Without money the human cannot enter the final, and state 24 ends the game.
        if (stageIndex == 2 && slotTable[0][0xc] <= 0) {
            enterStateWithSound(0x18);
            return;
        }

        remainingMoves = 15;
        // Special cells lie at keys 6..14, rows 2..4. Stages 0 and 2 keep one, with B = -1, and
        // stage 1 draws a second, different one.
        specialCellB = specialCellA = 6 + randomInt(9);
        selectedCol = 0;
        selectedRow = 0;

        while (specialCellA == specialCellB) {

            if (stageIndex == 1) {
                specialCellB = 6 + randomInt(9);
                continue;
            }
            specialCellB = -1;
        }

        // Variant 2 plays only the middle column: five cells and a special cell at 7, 10 or 13.
        if (gameVariant == 2) {
            selectedCol = 1;
            remainingMoves = 5;
            specialCellA = 7 + 3 * randomInt(3);
        }

        // Board stages start with every cell covered; in the final every cell is used until state
        // 15 covers the two final cells.
        for (int c = 0; c < 0xf; c++) {

            if (stageIndex < 2) {
                cellStates[c] = 2;
            } else {
                cellStates[c] = 0;
            }
        }

        enterStateWithSound(0);
        computeRanks();
        assignStakes();
    }

    /**
     * Rank is 1 plus the number of strictly higher scores, so ties share a rank and the next rank
     * is skipped. rankOrder lists ranks 3 down to 1, higher indexes first within a rank; scores
     * 500, 500 and 200 give ranks 1, 1 and 3 and rankOrder 2, 1, 0.
     */
    private static void computeRanks() {

        activePlayers = 0;
        for (int i = 0; i < playerCount; i++) {

            if (slotTable[i][12] > 0) {
                activePlayers++;
            }

            int rank = 1;

            for (int j = 0; j < playerCount; j++) {

                if (slotTable[i][12] < slotTable[j][12]) {
                    rank++;
                }
            }
            slotTable[i][16] = rank;
        }

        int idx = 0;
        for (int rank = 3; rank >= 1; rank--) {

            for (int i = playerCount - 1; i >= 0; i--) {

                if (slotTable[i][16] == rank) {
                    rankOrder[idx++] = i;
                }
            }
        }
    }

    /**
     * Starts the game screen: resets timers, parses the question texts for this game, and then
     * either restores the saved game or starts a new one.
     */
    final void onShow() {
        sound.stopAll();
        timer = 0;
        pauseTimer = 0;
        crossfadeTime = 0;
        paused = false;
        statusText = "";
        lastSource = 0;
        scrollX = 130;

        // settings[8] > 0 means a saved game exists in savedGame, and it is restored below.
        if (settings[8] > 0) {
            gameVariant = savedGame[3];
        } else {
            // A new game starts reading where the last one stopped.
            moveCount = moveIndex;
        }

        unusedCounter = 0;

        if (levelData == null) {
            levelData = readResource(7168 + language);
            endFrame();
        }
                
        byte[] buffer = levelData;
        readPos = moveCount;
        int stageNameIdx = 0;
        int cardIdx = 0;
        int groupPos = 5;
        
        // Each stage name is followed by five cards: title, subtitle and four answers
        for (int n = 0; n < 38; n++) {
            if (groupPos < 5) {
                cardTitles[cardIdx] = readLine(buffer);
                cardSubtitles[cardIdx] = readLine(buffer);
                for (int k = 0; k < 4; k++) {
                    cardDetails[cardIdx][k] = readLine(buffer);
                }
                cardIdx++;
                groupPos++;
            } else {
                stageNames[stageNameIdx] = readLine(buffer);
                stageNameIdx++;
                groupPos = 0;
            }
        }
        

        // moveIndex becomes the end of what this game read, so the next new game reads fresh
        // questions; variant 2 does not move it.
        if (gameVariant != 2) {
            moveIndex = readPos;
        }

        // Both read positions and gamesLeft are written into settings so they survive a restart.
        writeInt(settings, 10, moveCount);
        writeInt(settings, 14, moveIndex);
        settings[9] = (byte) gamesLeft;

        playerDone[2] = false;
        playerDone[1] = false;
        playerDone[0] = false;

        // The restore mirrors the byte layout written by cleanup. Any change to one must
        // be made to both.
        if (settings[8] > 0) {

            stageIndex = savedGame[0];
            pickingPlayer = savedGame[1];
            gameState = savedGame[2];
            gameVariant = savedGame[3];
            playerCount = savedGame[4];
            specialCellA = savedGame[5];
            specialCellB = savedGame[6];
            remainingMoves = savedGame[7];
            selectedCol = savedGame[8];
            selectedRow = savedGame[9];
            choiceIndex = savedGame[10];
            activePlayer = savedGame[11];
            choiceMade = savedGame[12] == 1;
            flagBits = savedGame[13];
            specialBid = savedGame[15] == 1;
            lastSource = savedGame[18];
            
            // Restored values from bytes 16 and 17 go back through setTargets.
            setTargets(savedGame[16], savedGame[17]);
            pauseTimer = readInt(savedGame, 38);
            prevCol = selectedCol;
            prevRow = selectedRow;

            System.arraycopy(savedGame, 19, answerOrder, 0, 4);
            System.arraycopy(savedGame, 23, cellStates, 0, 15);

            // Each player takes 24 ints plus one done flag, which is 100 bytes starting at 54.
            // Three players end at 354, the size of savedGame.
            int pos = 54;
            for (int p = 0; p < 3; p++) {

                for (int k = 0; k < 24; k++) {
                    slotTable[p][k] = readInt(savedGame, pos);
                    pos += 4;
                }
                playerDone[p] = readInt(savedGame, pos) == 1;
                pos += 4;
            }
            // force false redraws the saved state without repeating its sounds, score changes or
            // save.
            enterState(gameState, false);
            computeRanks();
            rollDelays();
            assignStakes();
            return;
        }

        // New game: the answer order starts as 0..3 before it is shuffled.
        for (int n = 0; n < 4; n++) {
            answerOrder[n] = (byte) n;
        }

        shuffleOrder();
        savedGame = new byte[354];
        
        stageIndex = -1;
        // Player 0's per-game values [12]..[23] start again; the look in [2] and [3] stays.
        for (int k = 12; k < 24; k++) {
            slotTable[0][k] = 0;
        }

        for (int p = 1; p < playerCount; p++) {

            for (int k = 0; k < 24; k++) {
                slotTable[p][k] = 0;
            }

            // Per-rival traits. [9] is 15 * rivalSkill plus 0..10 and lowers answer delay and
            // raises the success chance. [10] is 40 + 10 * rivalSkill plus 0..10 and is the
            // percent chance of answering at all. For example, rivalSkill 1 gives [9] in 15..25
            // and [10] in 50..60.
            slotTable[p][9] = 15 * rivalSkill + randomInt(11);
            slotTable[p][10] = 40 + 10 * rivalSkill + randomInt(11);

            if (p > 0) {
                randomizeSlots(p);
            }
        }
        // The human picks first in stage 0.
        pickingPlayer = 0;
        // One use of gamesLeft is spent per new game, and the count is stored at settings[9].
        gamesLeft--;
        settings[9] = (byte) gamesLeft;
        startNewStage();
        saveSettings();
        
        // Only when the demo flag is off is the game saved at its start.
        if(!BaseCanvas.demoEnabled)
            saveGame();
        
    }
    
    /**
     * Sets the title bar text and marks it for redraw with bit 0x8.
     */
    private static void setStatus(String text) {
        statusText = text;
        hudFlags |= 0x8;
    }

    /**
     * Cell value: 200 per row step, multiplied by stage + 1. Row 4 in stage 1 gives 5 * 200 * 2 =
     * 2000.
     */
    private static int baseScore(int row) {
        return (row + 1) * 200 * (stageIndex + 1);
    }

    /**
     * Puts the cursor on an open cell: first at or below the current row in the same column, else
     * the first open cell scanning columns 0..2 and rows 0..4 in each. With no open cell the
     * cursor stays.
     */
    private void findSelection() {
        for (int i = selectedRow; i < 5; i++) {
            if (cellState(selectedCol, i) == 1) {
                selectedRow = i;
                setStatus(cardTitleOf(selectedCol));
                return;
            }
        }

        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 5; c++) {
                if (cellState(r, c) == 1) {
                    selectedCol = r;
                    selectedRow = c;
                    setStatus(cardTitleOf(r));
                    return;
                }
            }
        }
    }

    /**
     * Drops the saved game; settings[8] 0 tells onShow and loadPlayStep that none exists.
     */
    private void clearSaveData() {
        savedGame = null;
        settings[8] = 0;
    }

    /**
     * Writes the running game into a fresh 354-byte savedGame, the layout that onShow reads back.
     */
    final void cleanup() {
        
        savedGame = new byte[354];

        // Byte layout: 0..18 scalar state, 19..22 answer order, 23..37 cells, 38..41 pauseTimer,
        // and 54..353 the three player records. Values are cast to byte, so each scalar must fit
        // in -128..127.
        savedGame[0] = (byte) stageIndex;
        savedGame[1] = (byte) pickingPlayer;
        savedGame[2] = (byte) gameState;
        savedGame[3] = (byte) gameVariant;
        savedGame[4] = (byte) playerCount;
        savedGame[5] = (byte) specialCellA;
        savedGame[6] = (byte) specialCellB;
        savedGame[7] = (byte) remainingMoves;
        savedGame[8] = (byte) selectedCol;
        savedGame[9] = (byte) selectedRow;
        savedGame[10] = (byte) choiceIndex;
        savedGame[11] = (byte) activePlayer;
        savedGame[12] = (byte) (choiceMade ? 1 : 0);
        savedGame[13] = (byte) flagBits;
        savedGame[14] = 0;
        savedGame[15] = (byte) (specialBid ? 1 : 0);
        savedGame[16] = (byte) GameScreen2.savedPrevious;
        savedGame[17] = (byte) savedCurrent;
        savedGame[18] = (byte) lastSource;

        writeInt(savedGame, 38, pauseTimer);
        System.arraycopy(answerOrder, 0, savedGame, 19, 4);
        System.arraycopy(cellStates, 0, savedGame, 23, 15);

        int pos = 54;
        for (int p = 0; p < 3; p++) {

            // Undo the score change of a result that is already shown but not yet confirmed
            if (gameState == 21 && playerRevealed[p]) {

                // A shown win is taken back from the score and a shown loss is added back, the
                // loss only while the score is not negative; the restored reveal applies the
                // result again through nextPlayer.
                if (slotTable[p][14] == 1 && playerRevealed[p]) {
                    slotTable[p][12] -= slotTable[p][15];
                    playerRevealed[p] = false;
                } else if (playerRevealed[p] && slotTable[p][12] >= 0 && slotTable[p][14] == 0) {
                    slotTable[p][12] += slotTable[p][15];
                    playerRevealed[p] = false;
                }
            }

            for (int k = 0; k < 24; k++) {
                writeInt(savedGame, pos, slotTable[p][k]);
                pos += 4;
            }
            writeInt(savedGame, pos, playerDone[p] ? 1 : 0);
            pos += 4;
        }
    }
    
    /**
     * Formats an amount with the currency symbol, and a negative value gets a leading minus: -1200
     * becomes "-$" joined by insertValue with formatThousands(1200).
     */
    final String labelFor(int value) {
        String label;
        int amount = Math.abs(value);
        String symbol = currencySymbol;
        if (value < 0) {
            symbol = new StringBuffer().append("-").append(currencySymbol).toString();
        }
        String formatedAmount = formatThousands(amount);
        label = insertValue(symbol, formatedAmount);
        return label;
    }

    /**
     * Builds the stage summary list from labels 87..92, dropping the two rival lines for one
     * player. The values are the total, each rival's score, stage 0 winnings ([22]), the stage 1
     * gain ([23] - [22]) and the final gain (total - [23]); [22] 1000, [23] 2500 and a total of
     * 4000 give 1000, 1500 and 1500.
     */
    private void buildStageMenu() {
        hintLines = new String[6];
        int idx = 0;
        for (int i = 0; i < 6; i++) {
                if ((playerCount <= 1) && ((i == 1) || (i == 2))) {
                        continue;
                }
                wrappedLines[idx] = BaseCanvas.loadString(i + 0x57);
                idx++;
        }
        int highStake = slotTable[0][22];
        int sum = slotTable[0][23] - highStake;
        int total = slotTable[0][12];
        int pos = 0;
        
        hintLines[pos++] = labelFor(total);
        
        if (playerCount > 1) {
                hintLines[pos++] = labelFor(slotTable[1][12]);
                hintLines[pos++] = labelFor(slotTable[2][12]);
        }
        
        hintLines[pos++] = labelFor(highStake);
        hintLines[pos++] = labelFor(sum);
        hintLines[pos] = labelFor((total - highStake) - sum);
        lineCount = playerCount > 1 ? 6 : 4;
        scrollOffset = 0;
        atListEnd = false;
        // The cheat display also sets gamesLeft to 0.
        if (cheatsEnabled && fireToggle) {
            int k = 0;
            String sItemCurrency = labelFor(-999999);
            hintLines[k++] = sItemCurrency;
            if (playerCount > 1) {
                hintLines[k++] = sItemCurrency;
                hintLines[k++] = sItemCurrency;
            }
            hintLines[k++] = sItemCurrency;
            hintLines[k++] = sItemCurrency;
            hintLines[k] = sItemCurrency;
            gamesLeft = 0;
        }
        // Same label fitting as the statistics list in setupLevel.
        lineScrollWidths = new int[6];
        lineScrollPos = new int[6];
        for (int i = 0; i < 6; i++) {
                if ((wrappedLines[i] == null) || (hintLines[i] == null)) {
                        continue;
                }
                selectFont(0, false);
                int availWidth = 124 - stringWidth(hintLines[i]) - 5;
                if (stringWidth(wrappedLines[i]) > availWidth) {
                        for (int j = wrappedLines[i].length() - 1; j >= 0; j--) {
                                if (stringWidth(wrappedLines[i].substring(0, j)) <= availWidth) {
                                        lineScrollWidths[i] = j;
                                        lineScrollPos[i] = -10;
                                        break;
                                }
                        }
                }
        }
    }

    /**
     * A rival picker takes a random open cell in 20 of 100 rolls, the k-th open cell in column
     * order; otherwise it keeps the cell findSelection chose.
     */
    private void randomSelect() {
        if (randomInt(100) >= 80) {
            int pick = randomInt(remainingMoves);
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 5; c++) {
                    if (cellState(r, c) == 1 && --pick < 0) {
                        selectedCol = r;
                        selectedRow = c;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Final bids for rivals not yet done. A rival in first place bids 2 * other + 1 - own, where
     * other is the score at rankOrder[1], so a right answer leaves it above double that score;
     * 3000 against 1200 bids 2401. When that score is 0 or less it bids own * [10] / 40, and the
     * bid is kept within 0..own.
     */
    private static void assignStakes() {

        for (int i = 1; i < playerCount; i++) {

            if (playerDone[i]) {
                continue;
            }
            if (slotTable[i][16] == 1) {

                int second = rankOrder[1];
                int myScore = slotTable[i][12];
                int topScore = slotTable[second][12];

                if (topScore > 0) {
                    slotTable[i][15] = (topScore << 1) + 1 - myScore;
                } else {
                    slotTable[i][15] = myScore * slotTable[i][10] / 40;
                }

                slotTable[i][15] = Math.min(slotTable[i][12], Math.max(0, slotTable[i][15]));
                continue;
            }
            // Other rivals bid everything, nothing, or random hundreds below their score, each
            // with equal chance.
            int roll = randomInt(3);

            if (roll == 0) {
                slotTable[i][15] = slotTable[i][12];
            } else if (roll == 1) {
                slotTable[i][15] = 0;
            } else {
                int max = slotTable[i][12] / 100;

                if (max == 0) {
                    slotTable[i][15] = 0;
                    continue;
                }
                slotTable[i][15] = randomInt(max) * 100;
            }
        }
    }

    /**
     * Rival bids on a special cell. At or below the base of 1000 * (stage + 1), a rival bids the
     * base or random hundreds below it; above it, a rival bids everything, the minimum 5, or
     * random hundreds below its score.
     */
    private static void assignStakesAi() {

        for (int i = 1; i < playerCount; i++) {

            int baseScore = (stageIndex + 1) * 1000;
            if (slotTable[i][12] <= baseScore) {
                if (randomInt(2) == 0) {
                    slotTable[i][15] = baseScore;
                } else {
                    slotTable[i][15] = randomInt(baseScore / 100) * 100;
                }
            } else {
                int roll = randomInt(3);

                if (roll == 0) {
                    slotTable[i][15] = slotTable[i][12];
                } else if (roll == 1) {
                    slotTable[i][15] = 5;
                } else {
                    int max = slotTable[i][12] / 100;
                    slotTable[i][15] = randomInt(max) * 100;
                }
            }
        }
    }

    /**
     * Each rival answers this question with chance ([10] + 1) in 100, after 5000 ms plus up to
     * 1599 ms scaled by (100 - [9]) percent; [9] 20 gives 5000..6279 ms. A rival who will not
     * answer gets 500000.
     */
    private static void rollDelays() {

        for (int i = 1; i < playerCount; i++) {

            int role = slotTable[i][9];
            int rest = slotTable[i][10];

            if (randomInt(100) <= rest) {
                roundDelays[i] = 5000 + randomInt(1600) * (100 - role) / 100;
            } else {
                roundDelays[i] = 500000;
            }
        }
    }

    /**
     * Returns true when a rival's delay has passed and it has not answered yet. With no pick
     * locked, the first such rival by index becomes the answerer; otherwise the method only
     * reports that a rival is due.
     */
    private static boolean pickNextPlayer() {
        int chosen = -1;
        int bestTime = 0;

        for (int i = 1; i < playerCount; i++) {

            int t = roundDelays[i];
            if (t > timer || slotTable[i][13] >= 0 || chosen >= 0 && t >= bestTime) {
                continue;
            }
            chosen = i;
            bestTime = t;
            if (!choiceMade) {
                activePlayer = i;
                choiceMade = true;
                pauseTimer = 0;
                return true;
            }
        }
        if (chosen >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Chance in percent is skill [9] + 75 - 5 * (stage + row), with 8 in place of stage + row in
     * the final, capped at 95. Skill 20 in stage 1, row 4 gives 20 + 75 - 25 = 70.
     */
    private static boolean rollSuccess() {
        int role = slotTable[activePlayer][9];
        int dist = stageIndex + selectedRow;

        if (stageIndex >= 2) {
            dist = 8;
        }

        int chance = Math.min(95, role + 75 - dist * 5);
        int roll = randomInt(100);

        if (roll < chance) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws wrong answers 1..3 until it finds one that no player's [13] holds.
     */
    private static int pickUnusedWrongAnswer() {

        while (true) {
            int target = 1 + randomInt(3);
            boolean ok = true;

            for (int i = 0; i < playerCount; i++) {
                if (slotTable[i][13] == target) {
                    ok = false;
                }
            }

            if (ok) {
                return target;
            }
        }
    }

    
    /**
     * Paints the game screen over the frame; hudFlags bits choose which parts are redrawn, and
     * hudDirty forces all of them.
     */
    final void paintOverlay(Graphics g) {

        // A paused mode 12 or 13 forces a full repaint.
        hudDirty |= (mode == 13 || mode == 12) && paused;

        if (paused && !hudDirty) {
            return;
        }

        if (hudDirty) {
            hudFlags = 16777215;
        }

        clipToViewport(g);
        // Flags of this paint, compared by the next enterState.
        lastFlags = flagBits;

        if (isFlagSet(16)) {

            if (!hudDirty) {
                g.setClip(0, 0, 130, Layout.bandY + 30);
            }

            drawFrame2(g);
            paintedFlags |= 16;

        } else {

            if (isFlagSet(64)) {

                menuSprites[3].draw(g, 0, 12, 0);
                menuSprites[3].draw(g, 130, 12, 2);
            }

            if (isFlagSet(32)) {

                paintSprites(g, menuSprites, 0, 2, 0, 12, 0);
                paintSprites(g, menuSprites, 0, 2, 130, 12, 2);
            }

            if (isFlagSet(128)) {
                g.setClip(0, 112, 130, 8);
                drawFrame2(g);
            }
        }

        if (isUnitFlagSet(1024)) {

            g.setColor(0);
            g.fillRect(0, 110, 130, 20);
            refresh();
        }

        clipToViewport(g);

        // Title slide while picking: frame runs 0..130 over 300 ms, its sign set by the direction
        // of the column change and reversed for a wrap between columns 0 and 2.
        if (gameState == 3 && prevCol >= 0 && prevCol != selectedCol) {

            int frame = 130 * slideProgress / 300;

            if (prevCol < selectedCol) {
                frame = -frame;
            }

            if (Math.abs(prevCol - selectedCol) > 1) {
                frame = -frame;
            }

            drawTitleBar(g, cardTitleOf(prevCol), frame, true);
            drawTitleBar(g, statusText, frame - 130, true);

            if (frame > 0) {
                drawTitleBar(g, cardTitleOf(prevCol), frame, true);
                drawTitleBar(g, statusText, frame - 130, true);
            } else {
                drawTitleBar(g, cardTitleOf(prevCol), frame, true);
                drawTitleBar(g, statusText, frame + 130, true);
            }

        } else {
            drawTitleBar(g, statusText, 0, true);
        }

        if (!isUnitFlagSet(0x15)) {

            int drawY = Layout.bandY;

            if (!isPaintedFlagSet(16)) {
                g.setClip(0, drawY, 130, 30);
                drawFrame2(g);
                clipToViewport(g);
            }

            // Score band: portrait and score of each player in its column, with a backdrop sprite
            // and the second font style for negative scores. The score named by lastSource gets a
            // box, drawn as a white rectangle when the text is at least as wide as the backing
            // sprite.
            for (int p = 0; p < 3; p++) {
                if (p < playerCount) {
                    g.setClip(0, drawY, 130, 30);
                    drawPortrait(g, p, columnX[p], Layout.rowY);
                    clipToViewport(g);
                }
                if (hudDirty || isFlagSet(512 << p)) {
                    drawSpriteFrame(g, spriteSetC, 10, columnX[p], Layout.rowY, 0);
                    if (p < playerCount) {
                        int score = slotTable[p][12];
                        String scoreText = labelFor(score);
                        int cx = columnX[p];
                        if (score >= 0) {
                            selectFont(2, false);
                            drawText(g, scoreText, cx, Layout.rowY, topCenterAnchor);
                        } else {
                            titleSprites[6].draw(g, cx, Layout.rowY - 4, 0);
                            selectFont(2, true);
                            drawText(g, scoreText, columnX[p], Layout.rowY, topCenterAnchor);
                        }
                        if ((lastSource == 1 && pickingPlayer == p)
                                        || (lastSource == 2 && activePlayer == p)) {
                            if (stringWidth(scoreText) >= spriteSetC[0].width) {
                                g.setColor(16777215);
                                int W = stringWidth(scoreText) + 2;
                                short H = spriteSetC[1].height;
                                g.drawRect(cx - (W >> 1), Layout.rowY - 2, W, H);
                            } else {
                                drawSpriteFrame(g, spriteSetC, 22, cx, Layout.rowY, 0);
                            }
                        }
                    }
                }
            }
        }

        // Board cells are 34 x 12 starting at (13, 13), and without a full repaint only the
        // selected, previous and last cells are redrawn. anim maps slideProgress 0..300 onto
        // 0..256 for the highlight fade, so 150 ms gives 128.
        if (isUnitFlagSet(1024)) {
            selectFont(0, false);
            if (prevCol < 0) {
                slideProgress = 300;
            }
            int anim = (Math.min(300, slideProgress) << 8) / 300;
            for (int c = 0; c < 3; c++) {
                int x = 13 + c * 34;
                for (int r = 0; r < 5; r++) {
                    
                    if (!hudDirty && !isFlagSet(256)) {
                        if (!(c == prevCol && r == prevRow) && !(c == selectedCol && r == selectedRow) && !(c == lastCol && r == lastRow)) {
                            continue;
                        }
                    }
                    
                    int y = 13 + r * 12;
                    int x1 = x + 1;
                    int x2 = x + 34 - 1;
                    int y2 = y + 12 - 1;
                    
                    drawHorizLines(g, x1, x2, y, 5088958);
                    drawHorizLines(g, x1, x2, y2 - 1, 5066061);
                    drawHorizLines(g, x1, x2, y2, 0);
                    g.setColor(265398);
                    g.fillRect(x1, y + 1, 33, 9);
                    g.setColor(0);
                    g.drawLine(x, y, x, y2);
                    g.drawLine(x2 + 1, y, x2 + 1, y2);
                    if (gameState == 3) {
                        if (c == selectedCol && r == selectedRow) {
                            drawSlot(g, x, y, anim);
                            if (choiceMade) {
                                g.setColor(2927335);
                                g.fillRect(x + 3, y + 2, 29, 7);
                            }
                        } else {
                            if (c == prevCol && r == prevRow && slideProgress < 300) {
                                drawSlot(g, x, y, 256 - anim);
                            }
                        }
                    }
                    // Open cells show their value. Covered and special cells get a cover sprite
                    // whose frame depends on the stage, and stages 1 and 2 replace the special
                    // frame 4.
                    int ns = cellState(c, r);
                    if (ns == 1) {
                        drawText(g, insertNumber(currencySymbol, baseScore(r)), x + 17, y, topCenterAnchor);
                        continue;
                    }
                    if (ns == 2 || ns == 3) {
                        titleSprites[3].draw(g, x, 13 + r * 12, 0);
                        int idx = 0;

                        if (ns == 3) {
                            idx = 4;
                        }
                        if (stageIndex == 1) {
                            idx = 1;
                        } else if (stageIndex == 2) {
                            idx = 2;
                        }
                        titleSprites[idx].draw(g, x, 13 + r * 12, 0);
                    }
                }
            }
            // The last cell needs only one repaint.
            lastCol = -1;
        }

        // At most one panel is drawn, in this priority: the spinning card, a message, the answer
        // list, the bid panel, the arrows box or the category reveal.
        if (isUnitFlagSet(256)) {
            drawWheel(g);
        } else if (isUnitFlagSet(1) || (gameState == 8 && isFlagSet(4096))) {
            drawPanelFrame(g, 1, true, !isFlagSet(4096));
            // Flag 64 shows buttons under the message and shortens the text box from 79 to 67 px.
            // States 13 and 19 show one button, and choiceIndex swaps the sprites to mark the
            // selected one.
            if (isUnitFlagSet(64)) {
                saveLayout(6, 18, 118, 67, messageIndex, messageCount);
                boolean isMenu = (gameState == 13 || gameState == 19);
                boolean swap = (choiceIndex != 0 && ! isMenu);
                int spriteA = swap ? 21 : 20;
                int spriteB = swap ? 20 : 21;
                drawSpriteFrame(g, iconSprites, spriteA, 35, 96, 0);
                if (!isMenu) {
                    drawSpriteFrame(g, iconSprites, spriteB, 95, 96, 0);
                }
                selectFont(0, false);
                drawText(g, BaseCanvas.loadString(96), 35, 93, topCenterAnchor);

                if (!isMenu) {
                    drawText(g, BaseCanvas.loadString(95), 95, 93, topCenterAnchor);
                }

            } else {
                saveLayout(6, 18, 118, 79, messageIndex, messageCount);
            }
            // While paused, messages of the question states are not drawn.
            if (isFlagSet(4096) && (! paused || ((gameState != 6) && (gameState != 5) && (gameState != 13) && (gameState != 19) && (gameState != 20)))) {
                paintList(g, messageLines);
                textBlocked = atListEnd;
            }
            restoreLayout();
            refresh();
        } else if (isUnitFlagSet(4)) {
            drawPanelFrame(g, 1, true, false);
            selectFont(0, false);
            if (!paused) {
                drawButton(g, currentBoxY);
                int y = 18;
                // Four answers at y 18, 37, 56 and 75, each taken through answerOrder. The final
                // takes them from cardDetail(0, 0, ...), which is card 30 in stage 2.
                for (int idx = 0; idx < 4; idx++) {
                    String label;
                    if (gameState == 20) {
                        label = cardDetail(0, 0, answerOrder[idx]);
                    } else {
                        label = cardDetail(selectedCol, selectedRow, answerOrder[idx]);
                    }
                    drawTwoLineText(g, label, y);
                    y += 19;
                }
            }
        } else if (isUnitFlagSet(16)) {
            paintResult(g);
        } else if (isUnitFlagSet(128)) {
            drawArrows(g, 1);
        } else if (isUnitFlagSet(512)) {
            String label = stageNames[(stageIndex * 3) + animIndex];
            if (animPhase == 0) {
                drawArrows(g, 1);
            } else if (animPhase == 1) {
                drawTitleBox(g, 1, label);
            } else {
                // Phase 2 slides the title box out to the left over 600 ms while the empty box
                // comes in from the right; timer 300 gives offset -65.
                int offset = -130 * timer / 600;
                drawArrows(g, offset + 130);
                drawTitleBox(g, offset, label);
            }
        }
        clipToViewport(g);
        if (isUnitFlagSet(8)) {
            drawCursor(g);
        }
        if (isUnitFlagSet(2))
            drawSpriteFrame(g, bottomBarSprites, 13, 0, 112, 0);
    }

    private static void drawHorizLines(Graphics g, int x1, int x2, int y, int color) {
        g.setColor(color);
        g.drawLine(x1, y, x2, y);
    }

    private void drawHorizLines2(Graphics g, int x, int y, int color) {
        drawHorizLines(g, x, x + 130, y, color);
    }

    // Splits the text at the space nearest to its middle
    final String[] splitLines(String text) {

        // Width is summed per character. mid is the first space where the running width reaches
        // half the total, and left is the space before it; the earlier space is used when its
        // running width exceeds what remains after mid. The second part keeps the leading space.
        int total = stringWidth(text);
        String[] words = new String[2];
        int left = 0;
        int mid = 0;
        int spaces = 0;
        int right = 0;
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            width += charWidth(ch);
            if (ch == ' ') {

                if (width >= (total >> 1)) {
                    right = total - width;
                    mid = i;
                    break;
                }
                spaces = width;
                left = i;
            }
        }

        if (spaces > right) {
            words[0] = text.substring(0, left);
            words[1] = text.substring(left, text.length());
        } else {
            words[0] = text.substring(0, mid);
            words[1] = text.substring(mid, text.length());
        }

        return words;
    }

    /**
     * Draws the 130 x 13 title bar at x with its bevel lines and the title centred on it.
     */
    private void drawTitleBar(Graphics g, String title, int x, boolean redraw) {
        drawHorizLines2(g, x, 0, 5329233);
        drawHorizLines2(g, x, 1, 0);
        drawHorizLines2(g, x, 2, 5088958);
        drawHorizLines2(g, x, 11, 0);
        drawHorizLines2(g, x, 12, 5066061);
        g.setColor(265398);
        g.fillRect(x + 1, 3, 128, 8);
        g.setColor(0);
        g.drawLine(x, 0, x, 12);
        g.drawLine(x + 129, 0, x + 129, 12);
        selectFont(0, false);
        int width;
        if ((width = stringWidth(title)) > 122) {
            // Titles too wide for the bar scroll as a ticker
            if (scrollX + width / 2 < 0) {
                scrollX = 130 + width / 2;
            }
            drawText(g, title, scrollX, 1, topCenterAnchor);
            // The ticker moves left by frameDelta / 32 px per frame and, once its right end has
            // passed the left edge, starts again with its left end at x 130.
            scrollX -= frameDelta >> 5;
            return;
        }
        drawText(g, title, x + 65, 1, topCenterAnchor);
    }

    /**
     * Clears the 130 x 130 screen to black and draws the menu sprite columns on both sides, using
     * transform 2 on the right.
     */
    private void drawFrame2(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 130, 130);

        paintSprites(g, menuSprites, 0, 5, 1, 12, 0);
        paintSprites(g, menuSprites, 0, 5, 129, 12, 2);
    }

    /**
     * Portrait index 6 * [2] + 2 * [3] picks a pair of layered sprites, so [2] 1 and [3] 2 give
     * sprites 10 and 11.
     */
    private static void drawPortrait(Graphics g, int player, int x, int y) {

        int idx = (2 * slotTable[player][3]) + (6 * slotTable[player][2]);
        portraits[idx].draw(g, x, y, 0);
        portraits[idx + 1].draw(g, x, y, 0);
    }

    /**
     * Zoom from the picked cell toward the area (0, 12)-(130, 111): progress is timer as a percent
     * of 750 ms, and each corner goes through interpolatePoint with it. The black border grows
     * from 1 to 3 px as progress * 4 / 100 with a light band of equal width inside, so timer 375
     * gives progress 50 and 2 px.
     */
    private void drawCursor(Graphics g) {
        int progress = timer * 100 / 750;
        int x1 = 13 + selectedCol * 34;
        int x2 = 13 + selectedCol * 34 + 34;
        int y1 = 13 + selectedRow * 12;
        int y2 = 13 + selectedRow * 12 + 12;
        int[] p1 = interpolatePoint(x1, y1, 0, 12, progress);
        int[] p2 = interpolatePoint(x2, y2, 130, 111, progress);

        g.setColor(2482);
        g.fillRect(p1[0], p1[1], p2[0] - p1[0], p2[1] - p1[1]);
        int thickness = Math.min(3, Math.max(1, progress * 4 / 100));

        g.setColor(0);
        for (int i = 0; i < thickness; i++) {
            g.drawRect(p1[0] + i, p1[1] + i, p2[0] - p1[0] - i * 2, p2[1] - p1[1] - i * 2);
        }

        g.setColor(7137279);

        for (int i = thickness; i < thickness << 1; i++) {
            g.drawRect(p1[0] + i, p1[1] + i, p2[0] - p1[0] - i * 2, p2[1] - p1[1] - i * 2);
        }
    }

    /**
     * Fills a quad as the two triangles (1, 2, 4) and (4, 2, 3).
     */
    private void drawTriangles(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        fillTriangle(g, x1, y1, x2, y2, x4, y4);
        fillTriangle(g, x4, y4, x2, y2, x3, y3);
    }

    /**
     * Over 1000 ms the picked cell becomes a card that turns once (angle 0..360) while it moves to
     * the panel: its left edge goes to x 2, its right edge to 124 and its centre line to y 55,
     * while the radius grows from 6 to 33. offsetX and offsetY are the sine and cosine times the
     * radius shifted right by 8 bits.
     */
    private void drawWheel(Graphics g) {

        g.setClip(0, 13, 130, 60);
        
        int angle = timer * 360 / 1000;
        int radius = 6 + timer * 27 / 1000;
        int offsetX = sinDegrees(angle) * radius >> 8;
        int offsetY = cosDegrees(angle) * radius >> 8;
        int widthFactor = offsetX / 3;
        int roleX1 = 13 + selectedCol * 34;
        int roleX2 = 13 + selectedCol * 34 + 34;
        int roleY1 = 13 + selectedRow * 12 + 6;

        int x0 = roleX1 + timer * (2 - roleX1) / 1000;
        int x1 = roleX2 + timer * (124 - roleX2) / 1000;

        int y0 = roleY1 + timer * (55 - roleY1) / 1000;
        int y1 = y0 - offsetY;
        int y2 = y0 + offsetY;

        int lx0 = x0 - widthFactor;
        int rx0 = x0 + widthFactor;
        int lx1 = x1 + widthFactor;
        int rx1 = x1 - widthFactor;

        int vertical = y2 - y1;
        // Points 38/256, about 15 percent, of the way in along each edge mark the inner face,
        // which gets the second colour and the black outline.
        int tlx0 = lx0 + ((lx1 - lx0) * 38 >> 8);
        int trx0 = lx1 + ((lx0 - lx1) * 38 >> 8);
        int blx0 = rx0 + ((rx1 - rx0) * 38 >> 8);
        int brx0 = rx1 + ((rx0 - rx1) * 38 >> 8);
        int tlx1 = lx0 + ((rx0 - lx0) * 38 >> 8);
        int trx1 = rx0 + ((lx0 - rx0) * 38 >> 8);
        int blx1 = lx1 + ((rx1 - lx1) * 38 >> 8);
        int brx1 = rx1 + ((lx1 - rx1) * 38 >> 8);

        int ty = y1 + (vertical * 38 >> 8);
        int by = y2 - (vertical * 38 >> 8);

        // Brightness is 255 at 0, 180 and 360 degrees and 0 at 90 and 270, changing linearly in
        // between.
        int brightness;
        if (angle < 90) {
            brightness = 255 - (angle * 255 / 90);
        } else if (angle < 180) {
            brightness = (angle - 90) * 255 / 90;
        } else if (angle < 270) {
            int a = angle - 180;
            brightness = 255 - (255 * a / 90);
        } else {
            int a = angle - 270;
            brightness = a * 255 / 90;
        }

        g.setColor(blendColor(1199600, 1064117, brightness));
        drawTriangles(g, lx0, y1, lx1, y1, blx1, ty, tlx1, ty);
        drawTriangles(g, trx1, by, brx1, by, rx1, y2, rx0, y2);
        g.setColor(blendColor(16756992, 16743680, brightness));
        drawTriangles(g, tlx1, ty, blx1, ty, brx1, by, trx1, by);
        g.setColor(0);
        g.drawLine(tlx1, ty, blx1, ty);
        g.drawLine(trx1, by, brx1, by);
        g.drawLine(tlx0, y1, blx0, y2);
        g.drawLine(trx0, y1, brx0, y2);
        clipToViewport(g);
    }

    /**
     * With flag 0x20, draws gradient strips along the four edges of the 124 x 95 panel at (2 +
     * shift, 15). trimH1 runs from 62 down to -62 during each 1200 ms half, two strips sit end to
     * end 124 px apart (95 px vertically), and they swap images in the second half; the bottom and
     * left copies use mirrored positions.
     */
    private static void drawCrossfade(Graphics g, int shift) {
        if (isUnitFlagSet(0x20)) {

            g.setClip(2 + shift, 15, 124, 95);

            int trimH1 = 62 - 124 * crossfadeTime / 1200;
            int trimV1 = 47 - 95 * crossfadeTime / 1200;
            int growH1;
            int growH2;
            int growV1;
            int growV2;
            Image imgH1;
            Image imgH2;
            Image imgV1;
            Image imgV2;
            if (crossfadeTime < 1200) {
                growH1 = trimH1;
                growH2 = trimH1 + 124;
                growV1 = trimV1;
                growV2 = trimV1 + 95;
                imgH1 = gradientImageA;
                imgH2 = gradientImageB;
                imgV1 = barImageV;
                imgV2 = barImageH;
            } else {
                growH1 = trimH1 + 124;
                growH2 = trimH1 + 248;
                growV1 = trimV1 + 95;
                growV2 = trimV1 + 190;
                imgH1 = gradientImageB;
                imgH2 = gradientImageA;
                imgV1 = barImageH;
                imgV2 = barImageV;
            }

            g.drawImage(imgH1, shift + 2 + growH1, 15, topCenterAnchor);
            g.drawImage(imgH2, shift + 2 + growH2, 15, topCenterAnchor);
            g.drawImage(imgV1, shift + 124, growV1 + 15, imageAnchor);
            g.drawImage(imgV2, shift + 124, growV2 + 15, imageAnchor);
            g.drawImage(imgH2, shift + 126 - growH1, 108, topCenterAnchor);
            g.drawImage(imgH1, shift + 126 - growH2, 108, topCenterAnchor);
            g.drawImage(imgV2, shift + 2, 108 - growV1, imageAnchor);
            g.drawImage(imgV1, shift + 2, 108 - growV2, imageAnchor);
        }
    }

    /**
     * Two nested rectangles, black outside and grey inside, h pixels tall from y 13.
     */
    private static void drawSlotFrame(Graphics g, int shift, int h) {
        g.setColor(0);
        g.drawRect(shift, 13, 127, h);
        g.setColor(2171169);
        g.drawRect(shift + 1, 14, 125, h - 2);
    }

    /**
     * Wide fills the 120 x 91 area at (shift + 4, 17) and, unless flag 0x2 is set, adds bottom bar
     * sprite 14; narrow fills 130 x 61 at (shift + 2, 15).
     */
    private void fillPanelBackground(Graphics g, int shift, boolean wide) {

        g.setColor(2482);

        if (wide) {
            g.fillRect(shift + 4, 17, 120, 91);
        } else {
            g.fillRect(shift + 2, 15, 130, 61);
        }

        if (wide && !isUnitFlagSet(0x2)) {
                drawSpriteFrame(g, bottomBarSprites, 14, shift, 112, 0);
        }
    }

    /**
     * When hasSprites is false, paints the wide panel background and its border first; the moving
     * edge strips are drawn either way, at shift 1.
     */
    private void drawPanelFrame(Graphics g, int shift, boolean fade, boolean hasSprites) {
        if (!hasSprites) {
            fillPanelBackground(g, 1, true);
            drawSlotFrame(g, 1, 98);
        }
        drawCrossfade(g, 1);
    }

    /**
     * 63 px high box used for category titles and the arrows box.
     */
    private void drawBoxFrame(Graphics g, int shift, boolean fill, boolean fade) {
        if (fill) {
            fillPanelBackground(g, shift, false);
        }
        drawSlotFrame(g, shift, 63);
        drawCrossfade(g, shift);
    }

    /**
     * Empty box with the banner sprites; shift moves the whole box, as in the category slide.
     */
    private void drawArrows(Graphics g, int shift) {
        drawBoxFrame(g, shift, false, false);
        clipToViewport(g);
        drawSpriteFrame(g, buttonSprites, 23, shift, 13, 0);
        drawSpriteFrame(g, arrowSprites, 24, shift, 13, 0);
    }

    /**
     * Fits one answer into its 19 px row: a single line at y + 4 when narrower than 116 px,
     * otherwise two lines at y - 1 and y + 8.
     */
    private void drawTwoLineText(Graphics g, String text, int y) {

        int width = stringWidth(text);

        if (width < 116) {
            drawText(g, text, 65, y + 4, topCenterAnchor);
            return;
        }

        String[] parts = splitLines(text);
        drawText(g, parts[0], 65, y - 1, topCenterAnchor);
        drawText(g, parts[1], 65, y + 8, topCenterAnchor);
    }

    /**
     * Answer highlight from y - 3, 24 px tall and 106 wide between x 12 and 117, with mirrored
     * bevel lines at top and bottom. Styles 0, 1 and 2 change the colours and end sprites, and
     * only the neutral style adds marker sprite 19 at currentBoxY.
     */
    private void drawButton(Graphics g, int y) {
        y -= 3;
        int shadow = 2240960;
        int light = 5295866;
        int face;
        int accentTop, accentBottom, edgeColor;

        if (buttonStyle == 0) {
                
            face = 0;
            accentTop = 2246905;
            accentBottom = 733432;
            edgeColor = 9720;
        } else if (buttonStyle == 1) {
                
            face = 1;
            accentTop = 11400445;
            accentBottom = 8777724;
            edgeColor = accentBottom;
        } else {

            face = 2;
            accentTop = 16158065;
            accentBottom = 15539236; 
            edgeColor = accentBottom;
        }
        iconSprites[face].draw(g, 65, y, 0);
        iconSprites[face].draw(g, 65, y, 2);
        drawHorizLines(g, 12, 117, y, shadow);
        drawHorizLines(g, 12, 117, y + 1, light);
        drawHorizLines(g, 12, 117, y + 2, accentTop);
        drawHorizLines(g, 12, 117, y + 3, accentBottom);
        g.setColor(edgeColor);
        g.fillRect(12, y + 4, 106, 17);
        y += 24;
        drawHorizLines(g, 12, 117, y, shadow);
        drawHorizLines(g, 12, 117, y - 1, light);
        drawHorizLines(g, 12, 117, y - 2, accentTop);
        drawHorizLines(g, 12, 117, y - 3, accentBottom);
        if (buttonStyle == 0) {
            drawSpriteFrame(g, iconSprites, 19, 65, currentBoxY, 0);
        }
    }

    /**
     * Bid panel: the amount line at y 47 with an arrow on each side and the limit line at y 71.
     * The left arrow hides at the minimum bids 0 and 5 and the right arrow at the maximum, where
     * total matches maxBid of updateGame, including max(1000 * (stage + 1), score) in state 12.
     */
    private void paintResult(Graphics g) {
        drawPanelFrame(g, 1, true, false);
        selectFont(0, false);
        drawButton(g, currentBoxY);
        drawText(g, BaseCanvas.loadString(114), 65, 23, topCenterAnchor);

        int claim = slotTable[0][15];
        int total = slotTable[0][12];

        if (gameState == 12) {
            total = Math.max((stageIndex + 1) * 1000, total);
        }
        
        String claimText = insertValue(BaseCanvas.loadString(115),
                        formatThousands(claim));

        drawTwoLineText(g, claimText, 47);

        int half = stringWidth(claimText) >> 1;

        if (claim != 0 && claim != 5) {
                drawSpriteFrame(g, spriteSetA, 5, 65 - half, 51, 0);
        }

        if (total != claim) {
                drawSpriteFrame(g, spriteSetA, 6, half + 65, 51, 0);
        }

        String unreleasedText = insertValue(
            BaseCanvas.loadString((gameState == 18) ? 116 : 117),
                            formatThousands(total)) + ")";
        
        drawTwoLineText(g, unreleasedText, 71);
    }

    /**
     * Box with a category title, split onto two lines when wider than 122 px.
     */
    private void drawTitleBox(Graphics g, int shift, String text) {

        clipToViewport(g);
        drawBoxFrame(g, shift, true, false);
        selectFont(0, false);

        if (stringWidth(text) > 122) {

            String[] parts = splitLines(text);
            drawText(g, parts[0], 65 + shift, 29, topCenterAnchor);
            drawText(g, parts[1], 65 + shift, 45, topCenterAnchor);
        } else {
                drawText(g, text, 65 + shift, 40, topCenterAnchor);
        }
    }

    /**
     * bright comes from the fade in paintOverlay, rising for the new cell and falling for the old
     * one, and each colour pair is mixed by blendColor with it.
     */
    private void drawSlot(Graphics g, int x, int y, int bright) {
        
        x++;
        g.setColor(blendColor(16777215, 3318214, bright));
        g.drawLine(x + 1, y, x + 33 - 2, y);
        g.drawLine(x + 1, y + 11 - 1, x + 33 - 2, y + 11 - 1);
        g.drawLine(x, y + 1, x, y + 11 - 2);
        g.drawLine(x + 33 - 1, y + 1, x + 33 - 1, y + 11 - 2);
        
        g.setColor(blendColor(3318214, 331701, bright));
        g.drawRect(x + 1, y + 1, 30, 8);
        g.setColor(blendColor(9720, 331701, bright));
        g.fillRect(x + 2, y + 2, 29, 7);
    }

    /**
     * Loads the language menu one step per introFrame and returns true once done; step 1 reads
     * every language name and keeps the first windowSize of them in languageWindow for display.
     */
    final boolean isSelectReady() {
        switch (introFrame) {
        case 0:
            break;
        case 1:
            selectBlock(5125);
            languageNames = new String [languageIds.length];
            languageWindow = new Vector();
            for (int i=0; i < languageIds.length; i++) {
                languageNames[i] = BaseCanvas.loadString(languageIds[i]);

                if (i < windowSize)
                    languageWindow.addElement(languageNames[i]);
            }
            break;
        case 2:
            spriteSetA = loadSprites(1032);
            spriteSetD = loadSprites(1033);
            break;
        case 3:
            tileImage = loadSprite(1043);
            break;
        case 4:
            BaseCanvas.fonts[0] = new BitmapFont("font_normal");
            break;
        default:
            return true;
        }
        introFrame ++;
        return false;
    }

    /**
     * Until loading ends, draws a bar 65 / (5 - introFrame) - 1 px wide, 12 px at step 0 up to 64
     * at step 4. After that it draws the visible window of language names in a panel sized from
     * the frame sprites, with arrows around the row at windowRow.
     */
    final void paintMenu(Graphics g) {

        if (introFrame <= 4) {

            fillBlack(g);
            g.setColor(2130667);
            g.drawRect(33, 61, 65, 8);
            g.setColor(2927335);
            g.fillRect(34, 62, (65/(4-introFrame+1)) - 1, 7);
            return;
        }
        
        Vector labels = languageWindow;
        paintBackdrop(g);
        // + binds before <<, so this is twice the sum of the two widths.
        int xTotal = spriteSetD[11].width + spriteSetD[12].width << 1;
        int yTotal = spriteSetD[9].height + spriteSetD[10].height +  spriteSetD[13].height;
        int xStart = (130 - xTotal) >> 1;
        int yStart = (130 - yTotal) >> 1;        
        fillHorizontalGradient(g, xStart, yStart, xTotal >> 1, yTotal, 2130667, 2927335);
        fillHorizontalGradient(g, xStart + (xTotal >> 1), yStart, xTotal >> 1, yTotal, 2927335, 2130667);
        selectFont(0, false);
        for (int i=0; i < labels.size(); i++) {
            int x = 65 - (stringWidth((String)labels.elementAt(i)) >> 1);
            int y = (yStart + 8) + ((i) * 12);
            // Names that fall outside the panel area are skipped.
            if (x > xStart && x < xStart + xTotal && y > yStart && y < yStart + yTotal) {
                drawText(g, (String)labels.elementAt(i), x, y, 0);
                if (windowRow == i) {
                    int off = 2 * spriteSetA[0].width;
                    spriteSetA[0].draw(g, x - off, y + 6, 0);
                    spriteSetA[0].draw(g, x + stringWidth((String)labels.elementAt(i)) + off, y + 6, 2);
                }
            }
        }
        int x1 = ((130 - xTotal) >> 1) + 49;
        int y1 = (130 - yTotal) >> 1;
        spriteSetD[11].draw(g, x1, y1, 0);
        spriteSetD[12].draw(g, x1, y1, 0);
        spriteSetD[13].draw(g, x1, y1, 0);
        spriteSetD[9].draw(g, x1 - 44, y1, 0);
        spriteSetD[10].draw(g, x1 - 44, y1 - 2, 0);
        spriteSetD[6].draw(g, x1, y1 - 4, 0);
        spriteSetD[7].draw(g, x1, y1 - 4, 0);
        spriteSetD[8].draw(g, x1, y1 - 4, 0);
        int x2 = ((130 - xTotal) >> 1) + 49;
        spriteSetD[11].draw(g, x2, y1, 2);
        spriteSetD[12].draw(g, x2, y1, 2);
        spriteSetD[13].draw(g, x2, y1, 2);
        spriteSetD[9].draw(g, x2 + 44, y1, 2);
        spriteSetD[10].draw(g, x2 + 44, y1 - 2, 2);
        spriteSetD[6].draw(g, x2, y1 - 4, 2);
        spriteSetD[7].draw(g, x2, y1 - 4, 2);
        spriteSetD[8].draw(g, x2, y1 - 4, 2);
    }
    
    /**
     * Draws the large panel: two gradient halves and a border of repeated frame sprites, each side
     * drawn again at x 95 or at the right edge with transform 2.
     */
    final void paintPanel(Graphics g, boolean option) {
        if (option)
            paintBackdrop(g);
        fillHorizontalGradient(g, 4, 23, 62, 104, 2130667, 2927335);
        fillHorizontalGradient(g, 65, 23, 65, 104, 2927335, 2130667);
            
        g.setClip(0, 23, 130, 104);
        int x1 = 0;
        for (int i = 0; i < 3; i++) {
            spriteSetD[1].draw(g, x1 + 4, 23, 0);
            x1 += spriteSetD[1].width;
        }

        int x2 = 0;
        for (int i = 0; i < 3; i++) {
            spriteSetD[2].draw(g, x2 + 4, 115, 0);
            x2 += spriteSetD[2].width;
        }
        
        int y1 = spriteSetD[4].height;
        for (int i = 0; i < 4; i++) {
            spriteSetD[3].draw(g, 0, y1 + 23, 0);
            y1 += spriteSetD[3].height;
        }

        spriteSetD[4].draw(g, 0, 23, 0);
        spriteSetD[5].draw(g, 0, 113, 0);

        int x3 = 95;
        for (int i = 0; i < 3; i++) {
            spriteSetD[1].draw(g, x3 + 4, 23, 2);
            x3 += spriteSetD[1].width;
        }

        int x4 = 95;
        for (int i = 0; i < 3; i++) {
            spriteSetD[2].draw(g, x4 + 4, 115, 2);
            x4 += spriteSetD[2].width;
        }

        int right = 130 - spriteSetD[3].width;
        int y2 = spriteSetD[4].height;
        for (int i = 0; i < 4; i++) {
            spriteSetD[3].draw(g, right + 4, y2 + 23, 2);
            y2 += spriteSetD[3].height;
        }
        
        int corner = 130 - spriteSetD[3].width;
        spriteSetD[4].draw(g, corner + 4, 23, 2);
        spriteSetD[5].draw(g, corner + 4, 113, 2);
    }
    
    // Places the value next to the currency marker in the template
    private static String insertValue(String value, String insert) {
        // The value goes right before the currency marker when language is 4, and right after
        // it otherwise. For example, "$" with "1,200" becomes "$1,200". A template without the
        // marker is returned unchanged.
        int idx = value.indexOf(currencySymbol);
        if (language == 4) {
            if (idx >= 0) {
                value = (value.substring(0, idx) + insert) + value.substring(idx);
            }
        } else if (idx >= 0) {
                if ((value.length() - 1) == idx) {
                value = value + insert;
            } else {
                value = (value.substring(0, idx + 1) + insert) + value.substring(idx + 1);
            }
        }
        return value;
    }

    /**
     * For example, a template holding currencySymbol with amount 600 gives the symbol followed by
     * 600, or 600 before it for language 4.
     */
    private String insertNumber(String str, int amount) {
        return insertValue(str, Integer.toString(amount));
    }

    /**
     * Copies block index out of saveRecord, at the offset and length in dataOffsets and
     * dataLengths, into a new array; returns null when no record is loaded.
     */
    private byte[] readChunk(int index) {
        if (saveRecord == null) {
            return null;
        }
        byte[] chunk = new byte[dataLengths[index]];
        System.arraycopy(saveRecord, dataOffsets[index], chunk, 0, chunk.length);
        endFrame();
        return chunk;
    }

    
    /**
     * Copies block slot back into saveRecord and writes the whole record; b must hold at least
     * dataLengths[slot] bytes.
     */
    public final boolean writeSlot(int slot, byte[]b) {

        System.arraycopy(b, 0, saveRecord, dataOffsets[slot], dataLengths[slot]);
        return saveBytes(language, saveRecord);
    }
    
    /**
     * Replaced by the euro sign in isLoaded for language 4; insertValue searches templates for it.
     */
    private static String currencySymbol = "$";
    /**
     * Block layout of saveRecord: the game at offset 0 with 354 bytes and the settings at 354 with
     * 62, 416 in total.
     */
    private static int[] dataOffsets = {0, 354};
    private static int[] dataLengths = {354, 62};
}
