/*
 * Runs a frame-driven front end for a 130-pixel canvas. updateScreen advances a screenState
 * machine (language choice, loading, logo, splash, menus, staged loading and play) and paintScreen
 * draws the view that matches it. Menu screens are "levels" decoded from a resource of 9-byte
 * headers and 4-byte tile records; loadLevel installs their box geometry, row range and soft-key
 * targets, then updateGame routes soft keys through changeState and selection through
 * confirmAction. Run progress lives in the settings byte array and is written through writeSlot.
 * onLifecycle(0) must run first, because it creates the sound player, slotTable and the random
 * source that the rest relies on.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 extends BaseCanvas {

   /**
    * Set by setScreenState only when the state actually changes.
    */
   boolean needsRedraw;

   /**
    * MIDP Graphics anchor values set in the static block: 17 is TOP|HCENTER, 20 TOP|LEFT, 24
    * TOP|RIGHT and 3 HCENTER|VCENTER.
    */
   static int topCenterAnchor;
   static int topLeftAnchor;
   private static int topRightAnchor;
   private static int textAnchor;
   static int menuSpacing;

   static Image logoImage;
   static final int[] languageIds;
   static final int windowSize;

   static String[] languageNames;
   static int language;
   /**
    * Visible slice of languageNames on the language screen; windowRow is the highlighted row
    * within this slice, and language indexes the full list.
    */
   Vector languageWindow;
   int windowRow = 0;

   static int screenState;
   static int gameState;
   static int gameVariant;
   static int rivalSkill;
   static int mode;
   /**
    * frameTicks is reset by loadLevel and grows by frameDelta each updateGame. idleTicks counts
    * frameDelta since the last accepted direction key and drives key repeat in hasInput.
    */
   static int frameTicks;
   static int idleTicks;
   static int introFrame;
   static int loadFrame;
   static int scrollFrame;
   private static int loadingSteps;
   byte[] saveRecord = null;
   byte[] savedGame = null;
   /**
    * Indices used here: 0 side, 1 variant (negative means none chosen), 7 run flag, 8 saved-game
    * marker, 9 games left, ints at 10 and 14, score int at 18; bytes 18 to 61 are cleared when a
    * finished run restarts.
    */
   byte[] settings = null;

   /**
    * Once any write fails, saveSettings and saveGame stop writing for the rest of the session.
    */
   private static boolean saveFailed;
   /**
    * Set by handleAction and requestSave; flushed when target 107 is handled.
    */
   private static boolean settingsDirty;
   static boolean hasSave;
   static SoundPlayer sound;

   static Image bannerImage;
   static Image bannerTail;
   static Image splashImage;
   static Image tileImage;
   static Sprite[] portraits;
   static Sprite[] sprites;
   /**
    * Three rows of 24 ints created in onLifecycle(0); columns 2 and 3 hold a slot's side and
    * variant.
    */
   static int[][] slotTable;
   static int pickingPlayer;
   static boolean pauseRequested;
   static int playerCount;
   static int returnState;
   private static boolean redrawPending;
   static int flagBits;
   static int hudFlags;
   static int paintedFlags;
   static int inputFlags;
   static boolean hudDirty;
   static int frameDelta;
   static int timer;
   static int pauseTimer;
   static int crossfadeTime;
   /**
    * String ids of the right and left soft-key labels; paintSoftKeys draws only ids above 0, so -1
    * shows nothing.
    */
   private static int currentTarget;
   private static int previousTarget;
   /**
    * Copies of the soft-key targets taken by pauseGame and restored by resumeGame.
    */
   static int savedPrevious;
   static int savedCurrent;
   private static Random random;
   byte[] levelData;
   int moveCount;
   int lastMove;
   int moveIndex;
   int gamesLeft;
   static String[] wrappedLines;
   static int lineCount;
   static int scrollOffset;
   static boolean atListEnd;
   static String currentText;
   static String[] hintLines;
   /**
    * Nine bytes per level: type, kind, first row, last row, packed soft-key labels, left target,
    * right target, an unread byte, then the fire target.
    */
   private static byte[] levelHeaders;
   /**
    * Four bytes per row: icon, label or action, argument, flags. Flag value 1 marks a row drawn by
    * paintTiles.
    */
   static byte[] tileData;
   static int boxLeft;
   private static int boxTop;
   static int boxWidth;
   private static int boxHeight;
   static int levelType;
   static int levelIndex;
   static int cursorSlot;
   static int levelKind;
   /**
    * Row range of the current level in tileData; updateScreen also passes it to wrapLines as the
    * range of text ids.
    */
   static int minRow;
   static int maxRow;
   private static int leftTarget;
   private static int rightTarget;
   private static int downTarget;
   /**
    * True for level kinds 1, 2, 4, 5 and 6. It gives a 150 key-repeat delay instead of 400 and
    * makes up and down scroll the text list.
    */
   static boolean isDialog;
   /**
    * First half of the two-step wrap: wrapLines sets it and returns a placeholder, and the next
    * updateScreen call does the full wrap and clears it.
    */
   private static boolean linesReady;
   private static int savedBoxLeft;
   private static int savedBoxTop;
   private static int savedBoxWidth;
   private static int savedBoxHeight;
   private static int savedScrollOffset;
   private static int savedLineCount;
   public static String version;
   public static boolean confirmPending;
   public static boolean exitPending;
   public static boolean cheatsEnabled;
   public static boolean upHeld;
   public static boolean downHeld;
   public static boolean fireToggle;
   private static boolean needsClear;
   /**
    * Per-line marquee data for paintList: a positive width makes that line scroll through a window
    * of that many characters, with its position in lineScrollPos.
    */
   static int[] lineScrollWidths;
   static int[] lineScrollPos;
   static boolean paused;
   /**
    * Inactivity limit in milliseconds for the play state when demoEnabled is set; a lastInputTime
    * of 0 turns the check off.
    */
   public static long idleLimitMs;
   private static long lastInputTime;
   private static long nowTime;
   private static boolean autoPause;
   private static long pauseStart;
   /**
    * Set by tryFinish when no games remain; paintScreen then shows the final panel, and the next
    * 101 or 108 target restarts the run.
    */
   private static boolean runOver;


   /**
    * Polled once per frame in state 6 until it returns false, which then switches to state 3.
    */
   abstract boolean loadMenuStep(boolean fromPlay);

   /**
    * Polled once per frame in state 4 until it returns false, which then enters play state 5.
    */
   abstract boolean loadPlayStep(boolean active);

   /**
    * Polled in state 1; true moves to state 3 with level 16.
    */
   abstract boolean isLoaded();

   /**
    * updateGame runs handleInput every frame but stops before soft keys and selection until this
    * returns true.
    */
   abstract boolean isReady();

   /**
    * Gate for confirmAction; while false, selection does nothing.
    */
   abstract boolean canInteract();

   abstract void onGameStart();

   abstract void onLoaded();

   abstract void resetGame();

   abstract void prepareLevel();

   abstract void setupLevel();

   abstract void onEnter();

   /**
    * Receives the repeat-filtered direction flags each updateGame; its result is not read here.
    */
   abstract boolean handleInput(boolean up, boolean down, boolean left, boolean right);

   abstract void paintHud(Graphics graphics);

   abstract void paintBox(Graphics graphics, int y, int icon, int label, int tile);

   abstract void paintProgressBar(Graphics graphics, int style, int x, int y, int step, int lastStep);

   abstract void paintBackground(Graphics graphics);

   abstract void paintBody(Graphics graphics);

   abstract void onUpdate();

   abstract void onShow();

   abstract void onHide();

   abstract void openMenu();

   abstract boolean isSelectReady();

   abstract void cleanup();

   abstract void setFlags(boolean primary, boolean secondary, boolean tertiary);

   abstract String labelFor(int value);

   abstract void paintOverlay(Graphics graphics);

   abstract void endPause();

   abstract String[] splitLines(String text);

   abstract void paintPanel(Graphics graphics, boolean full);

   abstract void paintMenu(Graphics graphics);

   public GameScreen2(MIDlet owner) {
      super(owner);
   }


   /**
    * For a positive range the remainder lies strictly inside ±range, so abs yields 0 to range-1
    * without overflow. For example, nextInt -7 with range 3 gives -1, then 1.
    */
   static int randomInt(int range) {
      return Math.abs(random.nextInt() % range);
   }

   /**
    * Entry work for the target state runs before the switch. prepareStateChange and refresh run
    * even when the state is unchanged. Case 3 needs levelHeaders loaded, because it calls
    * loadLevel(0).
    */
   final void setScreenState(int state) {
      switch(state) {
         case 3:
            updateTiles();
            loadLevel(0);
            onGameStart();
            break;
         case 4:
            setTargets(-1, -1);
            break;
         case 5:
            // The first play-state paint clears the whole screen to black once.
            needsClear = true;
            onShow();
            if(demoEnabled) {
               // Restarts the inactivity clock that the play state compares with idleLimitMs.
               lastInputTime = System.currentTimeMillis();
            }
            break;
         case 6:
            setTargets(-1, -1);
            break;
         default:
            break;
      }

      prepareStateChange();
      if(screenState != state) {
         needsRedraw = true;
         screenState = state;
      }

      refresh();
   }

   /**
    * Any index at or past count becomes 0 and any negative index becomes count-1. For count 3,
    * index 3 gives 0 and -1 gives 2.
    */
   static int wrapIndex(int index, int count) {
      if(index >= count) {
         index = 0;
      }

      if(index < 0) {
         index = count - 1;
      }

      return index;
   }

   static void fillBlack(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, 130, 130);
      graphics.fillRect(0, 0, 130, 130);
   }

   /**
    * Adds 270 and subtracts 360 until the angle is at most 360, then uses sinDegrees; for example
    * 0 becomes 270. Input is expected to be non-negative.
    */
   static int cosDegrees(int degrees) {
      for(degrees += 270; degrees > 360; degrees -= 360) {
         ;
      }

      return sinDegrees(degrees);
   }

   static int sinDegrees(int degrees) {
      // The sign comes from the unfolded angle: 0 to 180 is positive. The result uses 256 as 1.0.
      // For example, 90 gives x=402, cube=991, x*x>>8=631, so 402-165+20=257.
      boolean positive = degrees <= 180;
      // fold the angle into the first quadrant
      if(degrees > 90) {
         if(degrees < 270) {
            if(degrees < 180) {
               degrees = 180 - degrees;
            } else {
               degrees -= 180;
            }
         } else {
            degrees = 360 - degrees;
         }
      }

      // Taylor series in 8.8 fixed point, 804 / 180 converts degrees to radians * 256
      int x = degrees * 804 / 180;
      int cube = x * x * x >> 16;
      int result = x + (-cube / 6 + (cube * (x * x >> 8) / 120 >> 8));
      if(positive) {
         return result;
      } else {
         return -result;
      }
   }

   /**
    * percent runs from 0 to 100, and integer division truncates. For example, (0,0) to (100,50) at
    * 30 gives (30,15).
    */
   static int[] interpolatePoint(int startX, int startY, int endX, int endY, int percent) {
      int[] point = new int[2];
      point[0] = startX + percent * (endX - startX) / 100;
      point[1] = startY + percent * (endY - startY) / 100;
      return point;
   }

   /**
    * alpha from 0 to 256 weights first against second per channel; each weighted sum is 256 times
    * the channel, so masking or shifting drops the scale. For example, alpha 128 with 0xFF0000
    * over 0 gives red sum 32640, so 0x7F0000.
    */
   static int blendColor(int first, int second, int alpha) {
      int inverse = 256 - alpha;
      return (0xff0000 & alpha * (first >> 16 & 0xff) + inverse * (second >> 16 & 0xff) << 8)
            + (0xff00 & alpha * (first >> 8 & 0xff) + inverse * (second >> 8 & 0xff))
            + (alpha * (first & 0xff) + inverse * (second & 0xff) >> 8);
   }

   /**
    * Inserts a comma every three digits from the right. For 1234567: position 3 gives "1234,567"
    * (length 8), then position 7 gives "1,234,567".
    */
   static String formatThousands(int value) {
      StringBuffer buffer = new StringBuffer(Integer.toString(value));

      // each inserted comma lengthens the buffer by one
      for(int position = 3; position < buffer.length(); position++, position += 3) {
         buffer.insert(buffer.length() - position, ',');
      }

      return buffer.toString();
   }

   public static void paintSprites(Graphics graphics, Sprite[] list, int start, int last, int x, int y, int frame) {
      int index = 0;

      while(true) {
         if(index > last) {
            return;
         }

         list[index].draw(graphics, x, 12, frame);
         ++index;
      }
   }

   /**
    * Big-endian: 0x01020304 becomes bytes 1, 2, 3, 4 at offset..offset+3. readInt reverses it, and
    * its &255 keeps negative bytes from sign-extending.
    */
   static void writeInt(byte[] data, int offset, int value) {
      for(int index = 3; index >= 0; --index) {
         data[offset + index] = (byte)value;
         value >>= 8;
      }

   }

   final int readInt(byte[] data, int offset) {
      int value = 0;

      for(int index = 0; index < 4; ++index) {
         value = value << 8 | data[offset + index] & 255;
      }

      return value;
   }

   static void playSound(int id) {
      sound.play(id);
   }

   /**
    * Settings always go to slot 1 and the game in progress to slot 0.
    */
   final void saveSettings() {
      if(!saveFailed) {
         saveFailed |= !writeSlot(1, settings);
      }
   }

   /**
    * Writes the game in progress. The saved-game marker in settings[8] is set and saved the first
    * time.
    */
   final void saveGame() {
      cleanup();
      if(!saveFailed) {
         saveFailed |= !writeSlot(0, savedGame);
         if(settings[8] == 0) {
            settings[8] = 1;
            saveSettings();
         }

      }
   }

   /**
    * Resets the run to 5 games with cleared counters and saves. With reload, a fresh variant
    * is picked if none is set.
    */
   final void resetProgress(boolean reload) {
      resetGame();
      // A negative variant lets ensureLevel pick a fresh one on the reload path.
      settings[1] = -1;
      settings[7] = 1;
      moveCount = 0;
      moveIndex = 0;
      settings[10] = 0;
      settings[14] = 0;
      gamesLeft = 5;
      settings[9] = (byte)gamesLeft;
      saveSettings();
      // Makes the next new-game action (action 2 in confirmAction) go to level 25 first.
      hasSave = true;
      if(reload) {
         ensureLevel();
         savedGame = null;
         updateTiles();
      }

   }

   /**
    * Settings are then written when target 107 is handled.
    */
   static void requestSave() {
      settingsDirty = true;
   }

   final void ensureLevel() {
      // A negative variant byte means none has been chosen yet.
      if(settings[1] < 0) {
         randomizeSlots(0);
      }

   }

   /**
    * Ends the start-up: the saved contestant stands in slot 0, with a look picked on the first run.
    */
   final void prepareResources() {
      ensureLevel();
      slotTable[0][2] = settings[0];
      slotTable[0][3] = settings[1];
   }

   /**
    * Picks side 0 or 1 and a variant 0 to 2 that slots 0..slot-1 do not use. With only 3 variants,
    * slot must be at most 2 or the retry loop cannot end. Only slot 0 is copied into settings, and
    * the return value is always null.
    */
   final Sprite[] randomizeSlots(int slot) {
      int side = randomInt(2);
      int variant = randomInt(3);
      // pick a variant that no earlier slot already uses
      boolean taken = true;
      while(taken) {
         taken = false;
         for(int other = 0; other < slot; ++other) {
            if(slotTable[other][3] == variant) {
               taken = true;
               variant = randomInt(3);
            }
         }
      }

      if(slot == 0) {
         settings[0] = (byte)side;
         settings[1] = (byte)variant;
      }

      slotTable[slot][2] = side;
      slotTable[slot][3] = variant;
      return null;
   }

   /**
    * Resource 1030 holds a level count byte, then count*9 header bytes, then tile bytes. For a
    * count of 3, headers are bytes 1 to 27 and tiles start at byte 28.
    */
   final void loadLevelData(int unused) {
      byte[] data = readResource(1030);
      int headerLength = data[0] * 9;
      levelHeaders = new byte[headerLength];

      int index;
      for(index = 1; index < headerLength + 1; ++index) {
         levelHeaders[index - 1] = data[index];
      }

      ++headerLength;
      tileData = new byte[data.length - headerLength];

      for(index = headerLength; index < data.length; ++index) {
         tileData[index - headerLength] = data[index];
      }

      endFrame();
   }

   /**
    * Saves the current box and scroll state into a single save area, so a second call before
    * restoreLayout overwrites it. It then installs a box at 6,18 that is 118 wide with the given
    * height, offset and count.
    */
   static void saveLayout(int left, int top, int width, int height, int offset, int count) {
      savedBoxLeft = boxLeft;
      savedBoxTop = boxTop;
      savedBoxWidth = boxWidth;
      savedBoxHeight = boxHeight;
      savedScrollOffset = scrollOffset;
      savedLineCount = lineCount;
      boxLeft = 6;
      boxTop = 18;
      boxWidth = 118;
      boxHeight = height;
      scrollOffset = offset;
      lineCount = count;
   }

   static void restoreLayout() {
      boxLeft = savedBoxLeft;
      boxTop = savedBoxTop;
      boxWidth = savedBoxWidth;
      boxHeight = savedBoxHeight;
      scrollOffset = savedScrollOffset;
      lineCount = savedLineCount;
   }

   /**
    * Decodes header index*9 into the current level. Box geometry depends on the kind byte, and
    * targets 0 to 99 passed to changeState come here.
    */
   private void loadLevel(int index) {
      refresh();
      frameTicks = 0;
      int offset = index * 9;
      levelIndex = index;
      levelType = levelHeaders[offset];
      cursorSlot = minRow = levelHeaders[offset + 2];
      maxRow = levelHeaders[offset + 3];
      levelKind = levelHeaders[offset + 1];
      leftTarget = levelHeaders[offset + 5];
      rightTarget = levelHeaders[offset + 6];
      downTarget = levelHeaders[offset + 8];
      int kind = levelKind;
      switch(kind) {
      case 0:
      case 2:
         boxLeft = 18;
         boxTop = 35;
         boxWidth = 96;
         boxHeight = 64;
         break;
      case 1:
      case 5:
      case 6:
      case 7:
      case 10:
         boxLeft = 5;
         boxTop = 15;
         boxWidth = 118;
         boxHeight = 99;
         // This is the type byte; a positive type moves the box down by 10 and shortens it to
         // match.
         if(levelHeaders[levelIndex * 9] > 0) {
            boxTop += 10;
            boxHeight -= 10;
         }

         if(kind == 7) {
            --boxTop;
            boxWidth = 72;
         }
         break;
      case 3:
      case 4:
         boxLeft = 16;
         boxTop = 45;
         boxWidth = 96;
         boxHeight = 64;
         break;
      default:
         break;
      }

      // high nibble: left soft key, low nibble: right soft key
      byte targets = levelHeaders[offset + 4];
      // For example, 0x35 gives a left label id of 3 and a right label id of 5.
      setTargets((targets & 240) >> 4, targets & 15);
      setupLevel();
      // Entering a kind-7 level with no games left starts a fresh run of 5 before the tiles are
      // updated.
      if(levelKind == 7) {
         if(gamesLeft == 0) {
            settings[7] = 1;
            moveCount = 0;
            moveIndex = 0;
            writeInt(settings, 10, 0);
            writeInt(settings, 14, 0);
            gamesLeft = 5;
            settings[9] = (byte)gamesLeft;
            saveSettings();
         }

         // Clearing the saved-game marker makes updateTiles point row 0 at action 2 instead of
         // level 7.
         settings[8] = 0;
         updateTiles();
      }

      isDialog = levelKind == 1 || levelKind == 4 || levelKind == 5 || levelKind == 6 || levelKind == 2;
   }

   /**
    * Scans forward for a row whose flags share a bit with mask. When it passes maxRow it returns
    * the start index, so callers such as paintTiles detect the end by equality.
    */
   static int nextTile(int index, int mask) {
      int start = index;

      do {
         ++index;
         if(index > maxRow) {
            return start;
         }
      } while((tileData[(index << 2) + 3] & mask) == 0);

      return index;
   }

   /**
    * Steps back to the nearest earlier row whose flags have value 2 set, returning index unchanged
    * when it would pass minRow.
    */
   static int prevTile(int index, int mask) {
      int start = index;

      do {
         --index;
         if(index < minRow) {
            return start;
         }
      } while((tileData[(index << 2) + 3] & 2) == 0);

      return index;
   }

   /**
    * Targets below 100 load that level; 101 to 115 are commands. keyDown is the state of key 15,
    * which 105/106 and 107 consult.
    */
   private void changeState(int target, boolean unused, boolean keyDown) {
      // Leaving a kind 5 or 6 level by 108 or 0 drops the marquee arrays so the next list paints
      // statically.
      if((levelKind == 5 || levelKind == 6) && (target == 108 || target == 0)) {
        lineScrollWidths = null;
        lineScrollPos = null;
      }

      // After the run is over, 101 or 108 clears bytes 18 to 61 and the counters, and returns to
      // level 2 with a fresh run of 5.
      if(runOver && (target == 108 || target == 101)) {
         for(int index = 18; index < 62; ++index) {
            settings[index] = 0;
         }

         settings[7] = 1;
         moveCount = 0;
         moveIndex = 0;
         writeInt(settings, 10, 0);
         writeInt(settings, 14, 0);
         gamesLeft = 5;
         settings[9] = (byte)gamesLeft;
         saveSettings();
         gameVariant = 0;
         playerCount = 3;
         runOver = false;
         loadLevel(2);
      } else {
         // While exitPending is set, 104 is handled as 112 instead of opening the menu.
         if(exitPending && target == 104) {
            target = 112;
         }

         if(target < 100) {
            loadLevel(target);
         }

         switch(target) {
         case 101:
            confirmAction();
            break;
         case 102:
            // The game in progress is saved only from play state 5 and never when demoEnabled is
            // set. The lifecycle event 3 is then passed on in either case.
            if(!demoEnabled && screenState == 5) {
               saveGame();
            }

            this.onLifecycle(3);
            break;
         case 103:
            prepareLevel();
            resetProgress(true);
            loadLevel(3);
            sound.load(8, 6144, -1, 0);
            if(sound.isEnabled()) {
               sound.play(8);
            }
            break;
         case 104:
            openMenu();
            break;
         case 105:
         case 106:
            // Sound is switched only when key 15 is not down, and the logo state 7 follows.
            if(!keyDown) {
               sound.setEnabled(target == 105);
               sound.play(9);
               setScreenState(7);
            }
            break;
         case 107:
            if(settingsDirty) {
               saveSettings();
            }

            settingsDirty = false;
            // With key 15 down, 107 returns to level 3 or 0; otherwise it clears hasSave and
            // returns to returnState.
            if(keyDown) {
               if(returnState == 3) {
                  loadLevel(3);
               } else {
                  loadLevel(0);
               }
            } else {
               hasSave = false;
               loadLevel(returnState);
            }
            break;
         case 108:
            tryFinish();
            break;
         case 112:
            setFlags(true, false, false);
            break;
         // 113 resets the run and saves, then continues into 114, which enters loading state 4.
         case 113:
            settings[7] = 1;
            settings[9] = 5;
            moveCount = 0;
            moveIndex = 0;
            gamesLeft = 5;
            settings[8] = 0;
            writeInt(settings, 10, 0);
            writeInt(settings, 14, 0);
            saveSettings();
         case 114:
            setScreenState(4);
            break;
         case 115:
            setFlags(true, false, true);
            break;
         default:
            break;
         }

      }
   }

   /**
    * 15 toggles side between 0 and 1, and 18 steps the variant by step modulo 3 (variant 2 plus 1
    * gives 0). 22 rerolls slot 0. Only these three mark the settings dirty.
    */
   final void handleAction(int action, int step) {
      boolean handled = true;
      switch(action) {
      case 15:
         settings[0] = (byte)(1 - settings[0]);
         slotTable[0][2] = settings[0];
         ensureLevel();
         break;
      case 18:
         settings[1] = (byte)wrapIndex(settings[1] + step, 3);
         slotTable[0][3] = settings[1];
         break;
      case 22:
         randomizeSlots(0);
         break;
      default:
         handled = false;
      }

      if(handled) {
         settingsDirty = true;
      }

   }

   /**
    * Reads the action and argument from the selected row. Branches that set neither leave action 0
    * with argument 0, which loads level 0.
    */
   private void confirmAction() {
      if(this.canInteract()) {
         byte action = 0;
         byte argument = 0;
         int offset;
         if(exitPending && demoEnabled) {
            exitPending = false;
            if(demoEnabled && demoUrl != null) {
               GameScreen.openUrl(demoUrl);
            }
            return;
         } else if(cursorSlot == -1 && demoEnabled) {
            if(demoEnabled && demoUrl != null) {
               GameScreen.openUrl(demoUrl);
            }
         } else if(cursorSlot == 21) {
            if(demoEnabled) {
               exitPending = true;
               return;
            }

            offset = cursorSlot << 2;
            action = tileData[offset + 1];
            argument = tileData[offset + 2];
         } else if(cursorSlot == 0) {
            if(!demoEnabled) {
               offset = cursorSlot << 2;
               action = tileData[offset + 1];
               argument = tileData[offset + 2];
            } else {
               // Under demoEnabled, row 0 needs two confirms: the first sets confirmPending, which
               // paintScreen shows as a panel, and only the second acts.
               if(!confirmPending) {
                  confirmPending = true;
                  return;
               }

               confirmPending = false;
               offset = cursorSlot << 2;
               action = tileData[offset + 1];
               argument = tileData[offset + 2];
            }
         } else if(cursorSlot == -2) {
            if(upsellEnabled && upsellUrl != null) {
               GameScreen.openUrl(upsellUrl);
            }
         } else {
            offset = cursorSlot << 2;
            action = tileData[offset + 1];
            argument = tileData[offset + 2];
         }

         switch(action) {
         case 0:
            loadLevel(argument);
            break;
         case 1:
            onEnter();
            break;
         case 2:
            // A pending new run (hasSave) first shows level 25 and returns to level 2. A
            // saved-game marker goes to level 26, otherwise play starts from level 2 with variant
            // 0.
            playerCount = 3;
            if(hasSave) {
               loadLevel(25);
               returnState = 2;
               settingsDirty = true;
            } else if(settings[8] > 0) {
               loadLevel(26);
            } else {
               gameVariant = 0;
               loadLevel(2);
            }
            break;
         case 7:
         case 8:
         case 9:
         case 10:
            if(action == 10) {
               playerCount = 1;
            }

            settings[8] = 0;
            // Actions 7 to 10 map to rivalSkill values 0 to 3.
            rivalSkill = action - 7;
            tryFinish();
            break;
         case 11:
            loadLevel(6);
            if(hasSave) {
               settingsDirty = true;
            }

            // Level 6 returns to state 3 through returnState.
            returnState = 3;
            break;
         case 12:
            openMenu();
            break;
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
            // Actions 15 to 22 go to handleAction with a step of 1.
            handleAction(action, 1);
         default:
         }
      }
   }

   /**
    * Goes to level 19 while games remain; at zero it only sets runOver and leaves the level
    * unchanged.
    */
   private void tryFinish() {
      if(gamesLeft > 0) {
         loadLevel(19);
      } else {
         runOver = true;
      }

   }

   /**
    * A new press counts at once; a held key counts again only after idleTicks exceeds delay.
    * Because updateGame resets idleTicks on any accepted direction, a held key repeats about every
    * delay.
    */
   final boolean hasInput(int mask, int delay) {
      return (this.pressedKeys() & mask) != 0 || (this.heldKeys() & mask) != 0 && idleTicks > delay;
   }

   private void updateGame() {
      int delay;
      if(isDialog) {
         delay = 150;
      } else {
         delay = 400;
      }

      frameTicks += frameDelta;
      boolean up = hasInput(262146, delay);
      boolean down = hasInput(16777280, delay);
      boolean left = hasInput(1048580, delay);
      boolean right = hasInput(4194336, delay);
      // hasInput reads idleTicks before this frame's delta is added.
      idleTicks += frameDelta;
      if(up || down || right || left) {
         idleTicks = 0;
      }

      handleInput(up, down, left, right);
      if(!isReady()) {
         return;
      }

      boolean keyDown = this.isKeyDown((byte)15);
      // The left target is reached only through key 27, the right through confirm, and the fire
      // keys use downTarget. A downTarget of 100 falls back to selecting the row on non-dialog
      // levels.
      if(firePressed(false)) {
         changeState(leftTarget, false, false);
      } else if(isConfirmPressed()) {
         changeState(rightTarget, false, keyDown);
         // A pending demo confirm that is cancelled by the right key resets the cursor and returns
         // to level 0.
         if(confirmPending && demoEnabled) {
            confirmPending = false;
            cursorSlot = -1;
            loadLevel(0);
         }

         if(exitPending && demoEnabled) {
            exitPending = false;
            // Cancelling a demo exit prompt loads the level stored as the current row's argument.
            int offset = cursorSlot << 2;
            loadLevel(tileData[offset + 2]);
         }
      } else {
         boolean fire = this.isKeyPressed((byte)8) || this.isKeyPressed((byte)21);

         if(fire && downTarget != 100) {
            changeState(downTarget, false, false);
         } else if(fire && !isDialog) {
            confirmAction();
         }
      }

      if(isDialog) {
         // In mode 6, dialogs take no scroll input.
         if(mode == 6) {
            return;
         }

         if(up) {
            scrollList(true);
            return;
         }

         if(down) {
            scrollList(false);
         }
      }

   }

   /**
    * Row 0's action depends on the saved-game marker: with a save it loads level 7 (action 0,
    * argument 7), otherwise it uses the new-game action 2.
    */
   private void updateTiles() {
      if(settings[8] > 0) {
         tileData[1] = 0;
         tileData[2] = 7;
      } else {
         tileData[1] = 2;
      }

   }

   /**
    * Each pass searches again from the start, so replacement must not contain search or the loop
    * never ends.
    */
   private static String replaceAll(String text, String search, String replacement) {
      for(int index = text.indexOf(search); index != -1; index = text.indexOf(search)) {
         text = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + search.length())).toString();
      }

      return text;
   }

   /**
    * Wraps strings first..last to boxWidth minus an 8-pixel margin. Id -1 is currentText, 61 has no
    * text and is skipped, 62 is the version text, and 144 is the info text. The first call in
    * state 3 only returns a one-line placeholder and sets linesReady. updateScreen then repeats the
    * call to do the full wrap.
    * capacity must exceed the number of lines produced.
    */
   final String[] wrapLines(int first, int last, int capacity) {
      if(!linesReady && screenState == 3) {
         linesReady = true;
         hintLines = null;
         lineCount = 1;
         scrollOffset = 0;
         atListEnd = false;
         String[] single = new String[1];
         single[0] = loadString(133);
         return single;
      }

      hintLines = null;
      String[] lines = new String[capacity];
      int lineIndex = 0;

      for(int textId = first; textId <= last; ++textId) {
         String text;
         if(textId == -1) {
            text = currentText;
         } else if(textId == 62) {
            text = (new StringBuffer()).append(loadString(79)).append("\n").append(loadString(39)).append(version).toString();
         } else if(textId == 61) {
            continue;
         } else if(textId == 144) {
            text = (new StringBuffer()).append(optionThree).append("\n").append("\n").append(infoText).append("\n").append("\n").toString();
         } else {
            text = loadString(textId);
         }

         if(textId == 72) {
            text = replaceAll(text, "LSK", loadString(44));
            text = replaceAll(text, "RSK", loadString(45));
         } else if(textId == 68 && levelIndex == 30) {
            text = replaceAll(text, loadString(13), loadString(148));
         }

         int length = text.length();
         int lineStart = 0;
         int position = 0;
         // A 4-pixel margin on each side of the box.
         int maxWidth = boxWidth - 4 - 4;

         while(lineStart < length) {
            boolean newline = false;

            // The width is checked before each character is added, so the scan can stop one
            // character past the fit. The break search below then steps back.
            for(int width = 0; width <= maxWidth && position < length; ++position) {
               char ch = text.charAt(position);
               if(ch == '\n') {
                  newline = true;
                  break;
               }

               width += this.charWidth(ch);
            }

            // For "AB CD" with one-pixel characters and maxWidth 2, the scan stops at 3. The last
            // space is at 2, giving the line "AB", and the next line starts at 3 with "CD".
            if(position < length && text.charAt(position) == ' ' && position > 0) {
               --position;
            }

            // break after a newline, at the end, or at the last space or full stop that fits
            int lineEnd;
            if(newline) {
               lineEnd = position;
            } else if(position == length) {
               lineEnd = length - 1;
            } else if((lineEnd = Math.max(text.lastIndexOf(' ', position), text.lastIndexOf('.', position - 1))) == -1) {
               lineEnd = Math.min(position, length - 1);
            } else if(lineEnd < lineStart) {
               lineEnd = position - 1;
            }

            lines[lineIndex] = text.substring(lineStart, lineEnd + 1).trim();
            position = lineStart = lineEnd + 1;
            ++lineIndex;
         }
      }

      // In these play states the list gets a trailing blank line.
      if(screenState == 5 && (gameState == 6 || gameState == 8 || gameState == 13)) {
         lines[lineIndex++] = "";
      }

      lineCount = lineIndex;
      scrollOffset = 0;
      atListEnd = false;
      linesReady = false;
      endFrame();
      return lines;
   }

   /**
    * Down stops at the last line, or as soon as paintList has reported the end as visible.
    */
   private static void scrollList(boolean up) {
      if(up) {
         if(scrollOffset > 0) {
            --scrollOffset;
         }
      } else if(scrollOffset < lineCount - 1 && !atListEnd) {
         ++scrollOffset;
      }

   }

   /**
    * Short lists are centred vertically; long lists start at boxTop, shift left by 2 and get a
    * scroll bar. Each paint advances the marquees and recomputes atListEnd for scrollList.
    */
   final void paintList(Graphics graphics, String[] lines) {
      graphics.setClip(0, boxTop, 130, boxHeight);
      this.selectFont(0, false);
      int lineHeight = this.fontHeight();
      // For example, boxHeight 64 with 3 lines of 12 gives spare 29, so the text starts 14 pixels
      // below boxTop.
      int spare = boxHeight - lineCount * lineHeight + 1;
      int shift;
      if(spare < 0) {
         shift = -2;
      } else {
         shift = 1;
      }

      int y = boxTop;
      if(!(spare < 0)) {
         y = boxTop + (spare >> 1);
      }

      if(paused && (levelIndex == 11 || levelIndex == 30 || levelIndex == 10)) {
         y = boxTop;
      }

      int line;
      for(line = scrollOffset; line < lineCount && y < boxTop + boxHeight; ++line) {
         if(lines[line] != null) {
            int anchor = topCenterAnchor;
            if(hintLines != null) {
               anchor = topLeftAnchor;
            }

            // Centred text uses the box middle; with hint lines the text is left-aligned and the
            // hint is right-aligned at the box edge.
            int x = boxLeft + shift + (hintLines == null ? (boxWidth - 4) / 2 + 1 : 0);
            if(lineScrollWidths != null && lineScrollWidths[line] > 0) {
               // scroll a long line through a window of lineScrollWidths[line] characters
               String shown;
               if(lineScrollPos[line] >= 0 && lineScrollPos[line] + lineScrollWidths[line] <= lines[line].length()) {
                  shown = lines[line].substring(lineScrollPos[line], lineScrollPos[line] + lineScrollWidths[line]);
               } else if(lineScrollPos[line] < 0) {
                  shown = lines[line].substring(0, lineScrollWidths[line]);
               } else {
                  shown = lines[line].substring(lines[line].length() - lineScrollWidths[line], lines[line].length());
               }

               // The position advances one character per paint. Once the window runs 10 past the
               // end it restarts at -10, and negative positions hold the head visible for 10
               // paints.
               ++lineScrollPos[line];
               if(lineScrollPos[line] + lineScrollWidths[line] > lines[line].length() + 10) {
                  lineScrollPos[line] = -10;
               }

               this.drawText(graphics, shown, x, y, anchor);
            } else {
               this.drawText(graphics, lines[line], x, y, anchor);
            }

            if(hintLines != null && hintLines[line] != null) {
               this.drawText(graphics, hintLines[line], boxLeft + shift + boxWidth, y, topRightAnchor);
            }
         }

         y += lineHeight;
      }

      if(line == lineCount) {
         atListEnd = true;
      } else {
         atListEnd = false;
      }

      resetClip(graphics);
      if(spare < 0) {
         // The bar spans the visible rows in proportion. For example, boxHeight 99, 20 lines and
         // rows 5 to 12 shown give 98*5/20=24 to 98*13/20=63 below boxTop.
         int barTop = (boxHeight - 1) * scrollOffset / lineCount + boxTop;
         int barBottom = (boxHeight - 1) * line / lineCount + boxTop;
         if(barBottom - barTop == boxHeight - 1) {
            atListEnd = true;
         } else {
            graphics.setColor(4474111);
            graphics.setClip(boxLeft + boxWidth - 4, barTop, 3, barBottom - barTop);
            graphics.fillRect(boxLeft + boxWidth - 4, barTop, 3, barBottom - barTop);
            graphics.setColor(11184810);
            graphics.setClip(boxLeft + boxWidth - 4 - 1, boxTop, 5, boxHeight - 1 + 1);
            graphics.drawRect(boxLeft + boxWidth - 4 - 1, boxTop, 4, boxHeight - 1);
         }
      } else {
         atListEnd = true;
      }
   }

   static boolean isFlagSet(int mask) {
      return (hudFlags & mask) != 0;
   }

   static boolean isPaintedFlagSet(int mask) {
      return (paintedFlags & 16) != 0;
   }

   static boolean isUnitFlagSet(int mask) {
      return (flagBits & mask) != 0;
   }

   /**
    * The guard keeps a second call from overwriting the saved soft-key targets with the pause
    * level's own targets.
    */
   private void pauseGame() {
      if(!paused) {
         sound.stop();
         paused = true;
         hudDirty = true;
         savedPrevious = previousTarget;
         savedCurrent = currentTarget;
         loadLevel(5);
         onHide();
      }
   }

   /**
    * Restores the pre-pause soft keys and forces a HUD repaint. It also moves lastInputTime
    * forward by the paused span so the idle limit ignores the pause.
    */
   final void resumeGame() {
      if(paused) {
         paused = false;
         endPause();
         previousTarget = savedPrevious;
         currentTarget = savedCurrent;
         redrawPending = true;
         hudFlags |= 1;
         nowTime = System.currentTimeMillis();
         lastInputTime += nowTime - pauseStart;
         pauseStart = 0L;
      }
   }

   /**
    * Index 0 uses string 100; others use string 101 followed by index+1, so index 2 shows "3".
    */
   static String formatLevelName(int index) {
      return index == 0?loadString(100):(new StringBuffer()).append(loadString(101)).append(index + 1).toString();
   }

   /**
    * Draws rows flagged 1 from minRow, one line each, centred when every row of the range would
    * fit. The loop ends when nextTile returns the same row.
    */
   final void paintTiles(Graphics graphics) {
      int y = boxTop;
      this.selectFont(0, false);
      int lineHeight = this.fontHeight();
      int totalHeight = (maxRow - minRow + 1) * lineHeight;
      // On the pause level the block is also raised by half its row count of lines.
      if(paused && levelIndex == 5) {
         int rows = maxRow - minRow + 1;
         y += lineHeight / 2;

         for(int row = rows / 2; row > 0; --row) {
            y -= lineHeight;
         }
      }

      if(totalHeight < boxHeight) {
         y += boxHeight - totalHeight >> 1;
      }

      int tile = minRow;
      int previous;

      do {
         previous = tile;
         int offset = tile << 2;
         byte label = tileData[offset + 1];
         byte flags = tileData[offset + 3];
         byte icon = tileData[offset];
         if((flags & 1) != 0) {
            this.paintBox(graphics, y, icon, label, tile);
            y += lineHeight;
         }

         tile = nextTile(tile, 1);
      } while(previous != tile);

   }

   /**
    * Restricts drawing to the top 120 pixels, above the soft-key bar drawn at y 120.
    */
   static void clipToViewport(Graphics graphics) {
      graphics.setClip(0, 0, 130, 120);
      graphics.clipRect(0, 0, 130, 120);
   }

   /**
    * Repeats tileImage across the bar and draws the left and right label strings; clearing
    * redrawPending stops further redraws until the targets change.
    */
   private void paintSoftKeys(Graphics graphics) {
      graphics.setClip(0, 0, 130, 130);

      int width = tileImage.getWidth();
      for(int x = 0; x < 130; x += width) {
         graphics.drawImage(tileImage, x, 120, topLeftAnchor);
      }

      this.selectFont(0, false);
      int left = previousTarget;
      int right = currentTarget;
      if(left > 0) {
         this.drawText(graphics, loadString(left), 2, 118, topLeftAnchor);
      }

      if(right > 0) {
         this.drawText(graphics, loadString(right), 128, 118, topRightAnchor);
      }

      redrawPending = false;
   }

   static void setTargets(int left, int right) {
      redrawPending = true;
      currentTarget = right;
      previousTarget = left;
   }

   /**
    * Key 27 always counts; keys 8 and 21 count only when allowFire is true.
    */
   final boolean firePressed(boolean allowFire) {
      return this.isKeyPressed((byte)27) || allowFire && (this.isKeyPressed((byte)8) || this.isKeyPressed((byte)21));
   }

   private boolean isConfirmPressed() {
      return this.isKeyPressed((byte)29) || this.isKeyPressed((byte)15);
   }

   /**
    * Order matters: special cursor and demo keys first, then frameDelta, then any deferred text
    * wrap, and only then dispatch on screenState.
    */
   public final void updateScreen() {
      if(cheatsEnabled) {
         if(this.isKeyDown((byte)3)) {
            upHeld = true;
            downHeld = false;
         } else if(this.isKeyDown((byte)10)) {
            upHeld = false;
            downHeld = true;
         } else if(this.isKeyDown((byte)16)) {
            fireToggle = !fireToggle;
         }
      }

      // Row 6 answers only fire (level 2) or confirm (level 0), and no state logic runs that
      // frame.
      if(cursorSlot == 6) {
         if(this.firePressed(true)) {
            loadLevel(2);
            return;
         }

         if(this.isConfirmPressed()) {
            loadLevel(0);
            return;
         }
      }

      if(demoEnabled && this.isConfirmPressed() && autoPause) {
         autoPause = false;
         cursorSlot = 0;
         setFlags(true, false, false);
         setScreenState(6);
         loadLevel(returnState);
         lastInputTime = 0L;
         return;
      }

      if(demoEnabled && this.firePressed(true) && autoPause) {
         lastInputTime = 0L;
         if(demoEnabled && demoUrl != null) {
            GameScreen.openUrl(demoUrl);
         }
      }

      frameDelta = this.elapsedTime();
      // Second half of the two-step wrap started by wrapLines in state 3.
      if(linesReady) {
         wrappedLines = this.wrapLines(minRow, maxRow, 256);
      }

      preUpdate();
      // A state of 0 or below switches to a frame delay of 35 and the language screen.
      if(screenState <= 0) {
         setFrameDelay(35);
         this.setScreenState(8);
         return;
      }

      if(screenState == 1) {
         if(this.isLoaded()) {
            this.setScreenState(3);
            loadLevel(16);
            onLoaded();
            bannerImage = null;
            bannerTail = null;
         }
         return;
      }

      if(screenState == 8) {
         if(this.isSelectReady()) {
            setTargets(6, 0);
            // Fire accepts the highlighted language, drops the list objects and starts loading
            // state 1.
            if(this.firePressed(true)) {
               languageNames = null;
               languageWindow = null;
               windowRow = 0;
               introFrame = 0;
               this.setScreenState(1);
               return;
            }

            if((this.isKeyPressed((byte)1) || this.isKeyPressed((byte)18)) && language > 0) {
               // languageWindow is a visible window over languageNames. Stepping past its edge
               // slides the window; otherwise only windowRow moves.
               if(languageNames[language].equals(languageWindow.firstElement())) {
                  languageWindow.removeElementAt(languageWindow.size() - 1);
                  languageWindow.insertElementAt(languageNames[language - 1], 0);
               } else {
                  --windowRow;
               }

               --language;
               return;
            }

            if((this.isKeyPressed((byte)6) || this.isKeyPressed((byte)24)) && language < languageIds.length - 1) {
               if(languageNames[language].equals(languageWindow.lastElement())) {
                  languageWindow.removeElementAt(0);
                  languageWindow.addElement(languageNames[language + 1]);
               } else {
                  ++windowRow;
               }

               ++language;
            }
         }
         return;
      }

      if(screenState == 4) {
         if(!this.loadPlayStep(true)) {
            this.setScreenState(5);
         }
         return;
      }

      if(screenState == 6) {
         if(!this.loadMenuStep(true)) {
            this.setScreenState(3);
            loadLevel(returnState);
            if(levelIndex != 16) {
               endPause();
            }
         }
         return;
      }

      // The logo stays for 3000 units of frameDelta, then the splash for another 3000. The timer
      // is zeroed between them, so the splash count starts in the same frame.
      if(screenState == 7 && (timer += frameDelta) >= 3000) {
         this.setScreenState(2);
         timer = 0;
         logoImage = null;
         sound.release(9);
      }

      if(screenState == 2 && (timer += frameDelta) >= 3000) {
         this.setScreenState(3);
         sound.play(8);
         loadLevel(0);
         splashImage = null;
      }

      if(screenState == 3) {
         this.updateGame();
         return;
      }

      if(screenState == 5) {
         // While paused the clock is frozen at pauseStart. Otherwise, exceeding idleLimitMs since
         // the last input forces an automatic pause with mode 10.
         if(demoEnabled) {
            nowTime = System.currentTimeMillis();
            if(paused) {
               if(pauseStart == 0L) {
                  pauseStart = nowTime;
               }
            } else if(nowTime - lastInputTime > idleLimitMs && lastInputTime != 0L) {
               autoPause = true;
               paused = true;
               mode = 10;
            }
         }

         // While paused, the pause menu runs through updateGame; otherwise a confirm with the
         // pause label (target 7) showing opens it.
         hudFlags = inputFlags;
         if(paused) {
            this.updateGame();
            return;
         }

         if(currentTarget == 7 && this.isConfirmPressed()) {
            pauseGame();
            return;
         }

         this.onUpdate();
      }
   }

   /**
    * Paints the view for the current state. Soft keys are drawn over it when the targets changed
    * or the background was repainted.
    */
   public final void paintScreen(Graphics graphics) {
      if(cursorSlot == 6) {
         return;
      }
      if(suspended) {
         return;
      }

      paintedFlags = 0;
      hudDirty = this.needsBackground();
      if(screenState <= 0) {
         fillBlack(graphics);
         graphics.setColor(16777215);
         graphics.drawString("...", 65, 55, 17);
         return;
      }

      if(screenState == 1) {
         if(introFrame <= 0) {
            return;
         }

         fillBlack(graphics);
         // The banner and its tail are drawn side by side, with the banner centred; the bar shows
         // introFrame-1 out of loadingSteps-1.
         int x = 130 - bannerImage.getWidth() >> 1;
         int y = 130 - bannerImage.getHeight() >> 1;
         graphics.drawImage(bannerImage, x, y, topLeftAnchor);
         graphics.drawImage(bannerTail, x + bannerImage.getWidth(), y, topLeftAnchor);
         paintProgressBar(graphics, 3, 65, 97, introFrame - 1, loadingSteps - 1);
         return;
      }

      if(screenState == 8) {
         fillBlack(graphics);
         paintMenu(graphics);
         // Once tileImage exists, the language screen falls through so the soft-key bar is drawn
         // over it.
         if(tileImage == null) {
            return;
         }
      }

      if(screenState == 7) {
         fillBlack(graphics);
         graphics.drawImage(logoImage, 130 - logoImage.getWidth() >> 1, 130 - logoImage.getHeight() >> 1, 0);
      } else if(screenState == 2) {
         fillBlack(graphics);
         graphics.drawImage(splashImage, 65, 65, 3);
      } else {
         clipToViewport(graphics);
         if(screenState == 4) {
            paintBackground(graphics);
         } else if(screenState == 6) {
            paintBody(graphics);
         } else if(screenState == 3) {
            paintHud(graphics);
            if(runOver) {
               paintPanel(graphics, true);
               this.selectFont(0, false);
               String title = loadString(66);
               int y;
               // A title 124 pixels or wider that contains a space is split in two by splitLines;
               // the score line starts four font heights below 46.
               if(this.stringWidth(title) >= 124 && title.indexOf(" ") != -1) {
                  String[] parts = splitLines(title);
                  this.drawText(graphics, parts[0], 65, 46, textAnchor);
                  this.drawText(graphics, parts[1], 65, 46 + this.fontHeight(), textAnchor);
                  y = 46 + (this.fontHeight() << 2);
               } else {
                  this.drawText(graphics, title, 65, 46, textAnchor);
                  y = 46 + (this.fontHeight() << 2);
               }

               // The score is the int stored at settings[18], rendered by labelFor.
               String score = labelFor(readInt(settings, 18));
               String prefix = (new StringBuffer()).append(loadString(149)).append(" ").toString();
               if(this.stringWidth((new StringBuffer()).append(prefix).append(score).toString()) >= 124) {
                  this.drawText(graphics, prefix, 65, y, textAnchor);
                  this.drawText(graphics, score, 65, y + this.fontHeight(), textAnchor);
               } else {
                  this.drawText(graphics, (new StringBuffer()).append(prefix).append(score).toString(), 65, y, textAnchor);
               }

               setTargets(3, 0);
            }

            if(confirmPending) {
               paintPanel(graphics, true);
               this.selectFont(0, false);
               this.drawText(graphics, loadString(142), 65, 54, textAnchor);
               if(this.stringWidth(infoText) >= 124 && infoText.indexOf(" ") != -1) {
                  String[] parts = splitLines(infoText);
                  this.drawText(graphics, parts[0], 65, 77 - (this.fontHeight() >> 1), topCenterAnchor);
                  this.drawText(graphics, parts[1], 65, 77 + (this.fontHeight() >> 1), topCenterAnchor);
               } else {
                  this.drawText(graphics, infoText, 65, 77, textAnchor);
               }

               setTargets(1, 2);
            }
         } else if(screenState == 5) {
            if(needsClear) {
               fillBlack(graphics);
               needsClear = false;
            }

            // Merges input flags into the HUD flags; flag 1 outside pause forces the soft-key bar
            // to repaint.
            hudFlags |= inputFlags;
            if(isFlagSet(1) && !paused) {
               hudDirty = true;
            }

            paintOverlay(graphics);
            if(exitPending || autoPause) {
               paintPanel(graphics, false);
               this.selectFont(0, false);
               this.drawText(graphics, loadString(145), 65, 53, textAnchor);
               String message = loadString(146);
               if(this.stringWidth(message) >= 124 && message.indexOf(" ") != -1) {
                  String[] parts = splitLines(message);
                  this.drawText(graphics, parts[0], 65, 73 - (this.fontHeight() >> 1), topCenterAnchor);
                  this.drawText(graphics, parts[1], 65, 73 + (this.fontHeight() >> 1), topCenterAnchor);
               } else {
                  this.drawText(graphics, message, 65, 73, topCenterAnchor);
               }

               setTargets(1, 13);
            } else if(paused) {
               paintHud(graphics);
            }
         }

         if(redrawPending || hudDirty) {
            paintSoftKeys(graphics);
         }

         // When demoEnabled lacks demoUrl or upsellEnabled lacks upsellUrl, the frame is painted,
         // the thread waits 200 ms and the MIDlet is ended.
         if(demoEnabled && demoUrl == null) {
            try {
               Thread.sleep(200L);
            } catch (InterruptedException e) {
               ;
            }

            midlet.notifyDestroyed();
         } else if(upsellEnabled && upsellUrl == null) {
            try {
               Thread.sleep(200L);
            } catch (InterruptedException e) {
               ;
            }

            midlet.notifyDestroyed();
         }

      }
   }

   /**
    * Returns whether the write succeeded; a false result sets saveFailed in saveSettings and
    * saveGame.
    */
   protected abstract boolean writeSlot(int slot, byte[] data);

   /**
    * Each storage access is followed by endFrame, like the other slow steps here.
    */
   public final byte[] loadBytes(int slot) {
      byte[] data = super.loadBytes(slot);
      endFrame();
      return data;
   }

   public final boolean saveBytes(int slot, byte[] data) {
      boolean saved = super.saveBytes(slot, data);
      endFrame();
      return saved;
   }

   /**
    * Event 0 builds the shared sound player, slot table and random source. Event 1 pauses play
    * when the pause label is showing, or stops sound in menus, and sets suspended so paintScreen
    * draws nothing. Event 5 calls endPause. Every event then reaches the base class.
    */
   public final void onLifecycle(int event) {
      if(event == 0) {
         sound = new SoundPlayer(this, 10);
         slotTable = new int[3][24];
         setFrameDelay(16);
         setViewHeight(120);
         random = new Random();
      } else if(event == 1) {
         if(screenState == 5 && currentTarget == 7) {
            pauseGame();
         } else if(screenState == 3) {
            sound.stop();
         }

         suspended = true;
      } else if(event == 5) {
         endPause();
      }

      super.onLifecycle(event);
   }

   static {
      topCenterAnchor = 17;
      topLeftAnchor = 20;
      topRightAnchor = 24;
      textAnchor = 3;
      menuSpacing = 6;
      language = 0;
      languageIds = new int[]{0, 1, 2, 3, 4};
      windowSize = languageIds.length;
      screenState = 0;
      rivalSkill = 0;
      introFrame = 0;
      loadFrame = 0;
      scrollFrame = 0;
      // Progress-bar length used while the loading state is drawn.
      loadingSteps = 6;
      flagBits = 0;
      timer = 0;
      currentTarget = -1;
      previousTarget = -1;
      savedPrevious = 0;
      savedCurrent = 0;
      levelKind = -1;
      isDialog = false;
      linesReady = false;
      version = "1.0.0";
      confirmPending = false;
      exitPending = false;
      cheatsEnabled = false;
      upHeld = false;
      downHeld = false;
      fireToggle = false;
      // Sixty seconds of inactivity before the automatic pause.
      idleLimitMs = 60000L;
      lastInputTime = 0L;
      nowTime = 0L;
      autoPause = false;
      pauseStart = 0L;
      runOver = false;
   }
}
