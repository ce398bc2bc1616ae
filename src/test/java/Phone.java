import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless phone, in this JVM, and plays it with keys
 * as a player would. The game keeps its state in static fields: one start a JVM.
 */
final class Phone {

   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;
   static final int CLEAR = -8;
   static GameScreen screen;

   /** Starts the game with the JAD properties given as "Name: value" lines. */
   static void start(String... properties) throws Exception {
      File jad = File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-Name: Quiz\nMIDlet-Version: 1.2.3\nMIDlet-1: Quiz,,GameMIDlet\n");
      for(String line : properties) {
         out.write(line + "\n");
      }
      out.close();
      Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad.getPath(), "GameMIDlet"});
      waitFor("the game screen", () -> MIDletBridge.getCurrentMIDlet() != null
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
      screen = (GameScreen)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   interface Condition {
      boolean holds() throws Exception;
   }

   static void waitFor(String what, Condition condition) throws Exception {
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
      screen.keyPressed(keyCode);
      Thread.sleep(45);
      screen.keyReleased(keyCode);
      Thread.sleep(90);
   }

   static void press(int keyCode, int times) throws Exception {
      for(int i = 0; i < times; i++) {
         press(keyCode);
      }
   }

   static void fire() throws Exception {
      press(Canvas.KEY_NUM5);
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

   /** A static field of the game, private ones included. */
   static Object get(String name) throws Exception {
      for(Class<?> type = GameScreen.class; type != null; type = type.getSuperclass()) {
         try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(screen);
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new NoSuchFieldException(name);
   }

   static int getInt(String name) throws Exception {
      return ((Number)get(name)).intValue();
   }

   static void set(String name, Object value) throws Exception {
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
   }
}
