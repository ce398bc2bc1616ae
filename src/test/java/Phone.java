import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless phone, in this JVM, and plays it with keys
 * as a player would. The phone loads the game's classes itself, as it does a jar, so each start is
 * a fresh program; the test reads the game's fields by name. Record stores are files in the folder
 * target/phone-home, new for each test class: a second start in the same class is a restart.
 */
final class Phone {

   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int CLEAR = -8;
   static final File HOME = new File("target/phone-home");
   static Canvas screen;
   /**
    * Only the first start in this JVM clears the home folder and sets user.home, so later starts
    * find the record stores already written.
    */
   private static boolean started;

   /** Starts the game with the JAD properties given as "Name: value" lines. */
   static void start(String... properties) throws Exception {
      if(!started) {
         deleteAll(HOME);
         // Set before the phone starts, so the "--rms file" stores are created under HOME.
         System.setProperty("user.home", HOME.getAbsolutePath());
         started = true;
      }
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      // The version 1.2.3 is what RulesTest expects at the end of the wrapped text.
      out.write("MIDlet-Name: Quiz\nMIDlet-Version: 1.2.3\nMIDlet-1: Quiz,,GameMIDlet\n");
      for(String line : properties) {
         out.write(line + "\n");
      }
      out.close();
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      // A restart waits until the earlier game has been destroyed, then 300 ms more, before a
      // second phone starts.
      if(before != null && before.getClass().getName().equals("GameMIDlet")) {
         waitFor("the program before to end", () -> ended(before));
         Thread.sleep(300);
      }
      Headless.main(new String[]{"--rms", "file", "--propertiesjad", jad.getPath(), "GameMIDlet"});
      // Requiring a MIDlet other than the earlier one keeps screen from being the old game's
      // Canvas.
      waitFor("the game screen", () -> MIDletBridge.getCurrentMIDlet() != before
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Canvas);
      screen = (Canvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   /** True once the MIDlet has told the phone that it is done. */
   static boolean ended(MIDlet midlet) throws Exception {
      // Reads MicroEmulator's private "destroyed" flag of MIDlet by reflection.
      Field destroyed = MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      return destroyed.getBoolean(midlet);
   }

   /** Ends the running game as the phone does, so that the next start is a restart. */
   static void stop() throws Exception {
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      // destroyApp is protected, hence reflection; true makes the end unconditional.
      Method destroy = MIDlet.class.getDeclaredMethod("destroyApp", boolean.class);
      destroy.setAccessible(true);
      destroy.invoke(midlet, true);
   }

   /**
    * Children go first because File.delete fails on a folder that is not empty; listFiles gives
    * null for a plain or missing file, and the loop then does nothing.
    */
   private static void deleteAll(File file) {
      File[] children = file.listFiles();
      for(int i = 0; children != null && i < children.length; i++) {
         deleteAll(children[i]);
      }
      file.delete();
   }

   /** Chooses the language on the list, answers the sound question and waits for the main menu. */
   static void toMainMenu(int language, boolean sound) throws Exception {
      waitFor("the language list", () -> getInt("screenState") == 8 && getInt("introFrame") > 4);
      // The list starts at the first language, so language counts the downs.
      press(Canvas.KEY_NUM8, language);
      press(LEFT_SOFT);
      waitForLevel(16);
      // The left soft key answers yes to sound.
      press(sound ? LEFT_SOFT : RIGHT_SOFT);
      waitForLevel(0);
   }

   /** Waits for the menu level to show. */
   static void waitForLevel(int level) throws Exception {
      waitFor("menu level " + level, () -> getInt("screenState") == 3 && getInt("levelIndex") == level);
   }

   /** From the main menu: Play (choosing the contestant the first time), then the game type. */
   static void newGame(int type) throws Exception {
      press(LEFT_SOFT);
      // Level 25, the contestant page, shows only when no contestant is chosen yet.
      waitFor("the contestant or the game types", () -> getInt("levelIndex") == 25 || getInt("levelIndex") == 2);
      if(getInt("levelIndex") == 25) {
         press(LEFT_SOFT);
         waitForLevel(2);
      }
      press(Canvas.KEY_NUM8, type);
      press(LEFT_SOFT);
      waitFor("play", () -> getInt("screenState") == 5);
   }

   /** Waits for the play state (gameState) to show. */
   static void waitForState(int state) throws Exception {
      waitFor("play state " + state, () -> getInt("screenState") == 5 && getInt("gameState") == state);
   }

   /** From the round's start (state 0) to the board with the pick open (state 3). */
   static void toBoard() throws Exception {
      // Each fire moves play one state on, from 0 to 3.
      waitForState(0);
      fire();
      waitForState(1);
      fire();
      waitForState(2);
      fire();
      waitForState(3);
   }

   /** Player 0 picks the cell, buzzes in and gives the right or a wrong response. */
   static void answer(int col, int row, boolean right) throws Exception {
      // These loops have no time limit, so col and row must be ones the cursor can reach.
      while(getInt("selectedCol") != col) {
         right();
      }
      while(getInt("selectedRow") != row) {
         down();
      }
      // Fire picks (state 4), buzzes in (state 5) and opens the responses (state 6).
      fire();
      waitForState(4);
      fire();
      waitForState(5);
      fire();
      waitForState(6);
      choose(right);
   }

   /** No cell of the board is a special one. */
   static void noSpecialCells() throws Exception {
      set("specialCellA", -1);
      set("specialCellB", -1);
   }

   /** Moves to the right response, or to a wrong one, and confirms it. */
   static void choose(boolean right) throws Exception {
      byte[] order = (byte[])get("answerOrder");
      int choice = 0;
      // An entry of 0 marks the right response: for order {2, 0, 1}, right picks 1 and wrong picks
      // 0. With no match the index runs off the array.
      while((order[choice] == 0) != right) {
         choice++;
      }
      press(Canvas.KEY_NUM8, choice);
      fire();
      // States 6 and 20 both show the responses; any other state means the choice was judged.
      waitFor("the response judged", () -> getInt("gameState") != 6 && getInt("gameState") != 20);
   }

   /** The sound that was asked for last, -1 when none plays. */
   static int playing() throws Exception {
      return getInt(get("sound"), "current");
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, Condition condition) throws Exception {
      // Polls every 20 ms for up to 20 s; an AssertionError makes JUnit report a failure, not an
      // error.
      long end = System.currentTimeMillis() + 20000;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         Thread.sleep(20);
      }
   }

   /** Presses and releases a key; returns after the game has run two frames with it. */
   static void press(int keyCode) throws Exception {
      // The key is held 45 ms so a frame sees it down; the 90 ms after lets the game act before
      // the next key.
      key("keyPressed", keyCode);
      Thread.sleep(45);
      key("keyReleased", keyCode);
      Thread.sleep(90);
   }

   /** A press and release within one frame. */
   static void tap(int keyCode) throws Exception {
      // Both events land before the next frame, checking that a short press is not lost.
      key("keyPressed", keyCode);
      key("keyReleased", keyCode);
      Thread.sleep(90);
   }

   static void press(int keyCode, int times) throws Exception {
      for(int i = 0; i < times; i++) {
         press(keyCode);
      }
   }

   private static void key(String event, int keyCode) throws Exception {
      // keyPressed and keyReleased are protected on Canvas; invoking them reaches the game's
      // overrides.
      Method method = Canvas.class.getDeclaredMethod(event, int.class);
      method.setAccessible(true);
      method.invoke(screen, keyCode);
   }

   static void fire() throws Exception {
      press(Canvas.KEY_NUM5);
   }

   static void down(int times) throws Exception {
      press(Canvas.KEY_NUM8, times);
   }

   static void up() throws Exception {
      press(Canvas.KEY_NUM2);
   }

   static void down() throws Exception {
      press(Canvas.KEY_NUM8);
   }

   static void left() throws Exception {
      press(Canvas.KEY_NUM4);
   }

   static void right() throws Exception {
      press(Canvas.KEY_NUM6);
   }

   private static Field field(Class<?> type, String name) throws Exception {
      // getDeclaredField sees one class only, so the search climbs the superclasses and returns
      // the nearest match.
      for(; type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }

   /** A field of the game screen, private and static ones included. */
   static Object get(String name) throws Exception {
      // For a static field Field.get ignores the instance.
      return field(screen.getClass(), name).get(screen);
   }

   static Object get(Object owner, String name) throws Exception {
      return field(owner.getClass(), name).get(owner);
   }

   static int getInt(String name) throws Exception {
      // Number covers byte, short and int fields alike.
      return ((Number)get(name)).intValue();
   }

   static int getInt(Object owner, String name) throws Exception {
      return ((Number)get(owner, name)).intValue();
   }

   static boolean is(String name) throws Exception {
      return (Boolean)get(name);
   }

   static boolean is(Object owner, String name) throws Exception {
      return (Boolean)get(owner, name);
   }

   static void set(String name, Object value) throws Exception {
      // The value is unboxed and widened to the field's type; an Integer put into a byte field
      // throws.
      field(screen.getClass(), name).set(screen, value);
   }

   /** The player's [index] value of slotTable: 12 score, 13 answer, 15 bid. */
   static int slot(int player, int index) throws Exception {
      return ((int[][])get("slotTable"))[player][index];
   }

   /** Calls a method of the game screen by name. */
   static Object call(String name, Object... arguments) throws Exception {
      for(Class<?> type = screen.getClass(); type != null; type = type.getSuperclass()) {
         for(Method method : type.getDeclaredMethods()) {
            // Matches by name and argument count only; the first such method found is called,
            // whatever its parameter types.
            if(method.getName().equals(name) && method.getParameterTypes().length == arguments.length) {
               method.setAccessible(true);
               return method.invoke(screen, arguments);
            }
         }
      }
      throw new NoSuchMethodException(name);
   }
}
