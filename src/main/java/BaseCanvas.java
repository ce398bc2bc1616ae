import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: the frame loop, keys, bitmap text, resources, animation layers and the
 * record-store saves. The game draws into a 130x130 buffer that keeps what was painted, so a frame
 * may repaint only the parts that changed.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

   static MIDlet midlet;
   static BitmapFont[] fonts;
   static int wapType;
   static boolean demoEnabled;
   static boolean upsellEnabled;
   static String demoUrl;
   static String upsellUrl;
   static String infoText;
   static String optionOne;
   static String optionTwo;
   static String optionThree;
   static String flashText;
   // The 95-px bars of drawCrossfade are placed by their middle.
   static int imageAnchor = Graphics.VCENTER | Graphics.LEFT;
   static boolean suspended;

   private static String[] strings;
   private static Hashtable animations = new Hashtable();
   private static Vector keptAnimations = new Vector();
   /**
    * Up to 32 layers; every layer index must be below 32.
    */
   private static int[][] layerSequence = new int[32][];
   private static int[] layerTime = new int[32];
   /**
    * A driven layer moves only by advanceTimer; preUpdate skips it.
    */
   private static boolean[] layerDriven = new boolean[32];

   /**
    * Kept between frames, so whatever a frame does not repaint stays on screen.
    */
   private final Image buffer = Image.createImage(130, 130);
   private final Graphics frameGraphics = buffer.getGraphics();
   private Thread loop;
   private int frameDelay;
   private int viewHeight = 130;
   private long lastTick;
   private int lastElapsed;
   private boolean repaintRequested = true;
   private boolean fullPaint;
   private int downKeys;
   private int newPresses;
   private int newReleases;
   private int pressed;
   private int held;
   private int released;
   private BitmapFont font;
   private boolean alternateFont;

   BaseCanvas(MIDlet owner) {
      midlet = owner;
      setFullScreenMode(true);
   }

   abstract void updateScreen();

   abstract void paintScreen(Graphics graphics);

   /**
    * Event 0 starts the frame loop, 1 suspends, 5 resumes and repaints, 3 ends the program.
    */
   public void onLifecycle(int event) {
      if(event == 0) {
         lastTick = System.currentTimeMillis();
         loop = new Thread(this);
         loop.start();
      } else if(event == 5) {
         suspended = false;
         refresh();
      } else if(event == 3) {
         loop = null;
         midlet.notifyDestroyed();
      }
   }

   public void run() {
      // Ends once loop no longer names this thread, as after event 3.
      while(loop == Thread.currentThread()) {
         long start = System.currentTimeMillis();
         // Key events lock the same object, so each press is taken once. held adds newPresses, so
         // a key pressed and released between frames still counts as held for one frame.
         synchronized(this) {
            pressed = newPresses;
            released = newReleases;
            held = downKeys | newPresses;
            newPresses = 0;
            newReleases = 0;
         }

         updateScreen();
         // Read after updateScreen, so a refresh() asked for while updating repaints this frame in
         // full.
         fullPaint = repaintRequested;
         repaintRequested = false;
         paintScreen(frameGraphics);
         repaint();
         serviceRepaints();
         // Sleeps out the rest of frameDelay, at least 1 ms: with 50 ms, a 20 ms frame sleeps 30
         // and a 70 ms frame sleeps 1.
         long wait = frameDelay - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(Math.max(1L, wait));
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   protected void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, getWidth(), getHeight());
      // Centres the buffer over black: on a 176x208 screen its top left is at 23, 39.
      graphics.drawImage(buffer, getWidth() - 130 >> 1, getHeight() - 130 >> 1, Graphics.TOP | Graphics.LEFT);
   }

   protected void hideNotify() {
      onLifecycle(1);
   }

   protected void showNotify() {
      onLifecycle(5);
   }

   /**
    * Key bits: the game actions up 1, left 2, right 5, down 6 and fire 8, '*' 3, '#' 10, clear
    * 15, the digits 0-9 16 to 25, left soft key 27, right soft key 29.
    */
   static int keyBits(int keyCode, int gameAction) {
      int bits = 0;
      if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         // Shift binds looser than +, so KEY_NUM5 gives bit 21.
         bits = 1 << 16 + keyCode - KEY_NUM0;
      } else if(keyCode == KEY_STAR) {
         bits = 1 << 3;
      } else if(keyCode == KEY_POUND) {
         bits = 1 << 10;
      } else if(keyCode == -6) {
         // Soft keys and clear return without any game-action bit.
         return 1 << 27;
      } else if(keyCode == -7) {
         return 1 << 29;
      } else if(keyCode == -8) {
         return 1 << 15;
      }

      // The game-action constants are themselves the bit numbers. A digit that maps to a game
      // action sets both bits.
      if(gameAction == UP || gameAction == LEFT || gameAction == RIGHT || gameAction == DOWN || gameAction == FIRE) {
         bits |= 1 << gameAction;
      }

      return bits;
   }

   private int keyBits(int keyCode) {
      int action = 0;
      try {
         action = getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
         ;
      }

      return keyBits(keyCode, action);
   }

   protected synchronized void keyPressed(int keyCode) {
      int bits = keyBits(keyCode);
      newPresses |= bits;
      downKeys |= bits;
   }

   protected synchronized void keyReleased(int keyCode) {
      int bits = keyBits(keyCode);
      newReleases |= bits;
      // newPresses stays set, so a press released before the next frame still counts as pressed
      // there.
      downKeys &= ~bits;
   }

   final int pressedKeys() {
      return pressed;
   }

   final int heldKeys() {
      return held;
   }

   final int releasedKeys() {
      return released;
   }

   final boolean isKeyPressed(byte bit) {
      return (pressed & 1 << bit) != 0;
   }

   final boolean isKeyDown(byte bit) {
      return (held & 1 << bit) != 0;
   }

   /**
    * Drops the presses of this frame, so that the press that changed the state does not act again
    * in the new one.
    */
   final void prepareStateChange() {
      pressed = 0;
   }

   /**
    * Milliseconds since the previous call, once a frame.
    */
   final int elapsedTime() {
      long now = System.currentTimeMillis();
      // Call once a frame, before preUpdate, which steps the layers by this value.
      lastElapsed = (int)(now - lastTick);
      lastTick = now;
      return lastElapsed;
   }

   /**
    * After a slow step the clock starts again, so the step does not count as play time.
    */
   final void endFrame() {
      lastTick = System.currentTimeMillis();
   }

   final void setFrameDelay(int ms) {
      frameDelay = ms;
   }

   final void setViewHeight(int height) {
      viewHeight = height;
   }

   final void resetClip(Graphics graphics) {
      graphics.setClip(0, 0, 130, viewHeight);
   }

   /**
    * Asks for a full repaint on the next frame.
    */
   final void refresh() {
      repaintRequested = true;
   }

   final boolean needsBackground() {
      return fullPaint;
   }

   /**
    * Moves every animation layer that the game does not advance itself by the frame's time.
    */
   final void preUpdate() {
      for(int layer = 0; layer < layerSequence.length; ++layer) {
         if(!layerDriven[layer]) {
            step(layer, lastElapsed);
         }
      }
   }

   // --- resources

   static byte[] readResource(int id) {
      // A missing resource or a failed read gives null.
      InputStream stream = BaseCanvas.class.getResourceAsStream("/res/" + id);
      if(stream == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[1024];
         for(int read = stream.read(chunk); read > 0; read = stream.read(chunk)) {
            out.write(chunk, 0, read);
         }

         stream.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * A string block is UTF-8 text with string id i on line i.
    */
   static void selectBlock(int id) {
      String text;
      try {
         // A missing block gives null here and is rethrown naming the id.
         text = new String(readResource(id), "UTF-8");
      } catch (Exception e) {
         throw new RuntimeException("string block " + id);
      }

      Vector lines = new Vector();
      int start = 0;
      // Only lines ended by '\n' are kept: text after the last one is dropped, and a '\r' stays in
      // its line.
      for(int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
         lines.addElement(text.substring(start, end));
         start = end + 1;
      }

      strings = new String[lines.size()];
      lines.copyInto(strings);
   }

   static String loadString(int id) {
      return strings[id];
   }

   static Image loadSprite(int id) {
      byte[] data = readResource(id);
      return Image.createImage(data, 0, data.length);
   }

   /**
    * A sheet: a frame count, then for each frame six shorts (x, y, width, height of its part of
    * the sheet, and the anchor point inside it), then the sheet's PNG.
    */
   static Sprite[] loadSprites(int id) {
      byte[] data = readResource(id);
      try {
         DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
         Sprite[] frames = new Sprite[in.readShort()];
         // Two bytes of count and twelve per frame come before the PNG, so five frames put it at
         // byte 62.
         int header = 2 + frames.length * 12;
         Image sheet = Image.createImage(data, header, data.length - header);
         for(int index = 0; index < frames.length; ++index) {
            frames[index] = new Sprite(sheet, in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readShort());
         }

         return frames;
      } catch (Exception e) {
         throw new RuntimeException("sprite sheet " + id);
      }
   }

   // --- animation layers

   /**
    * An animation: a sequence count, then each sequence as a frame count and, per frame, its index
    * in the sheet (byte) and its time in ms (short). A sequence whose times add up to 0 stands
    * still.
    */
   static int[][] preloadSprite(int anim) {
      int[][] sequences = (int[][])animations.get(new Integer(anim));
      if(sequences == null) {
         try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readResource(anim)));
            // Stored flat as frame, time, frame, time, so three frames make six ints. Counts and
            // indexes are at most 255, times at most 65535 ms.
            sequences = new int[in.readUnsignedByte()][];
            for(int seq = 0; seq < sequences.length; ++seq) {
               sequences[seq] = new int[in.readUnsignedByte() * 2];
               for(int index = 0; index < sequences[seq].length; ++index) {
                  sequences[seq][index] = index % 2 == 0 ? in.readUnsignedByte() : in.readUnsignedShort();
               }
            }
         } catch (Exception e) {
            throw new RuntimeException("animation " + anim);
         }

         animations.put(new Integer(anim), sequences);
      }

      return sequences;
   }

   /**
    * A kept animation stays loaded through clearCache.
    */
   static void setSpriteVisible(int anim, boolean keep) {
      Integer key = new Integer(anim);
      keptAnimations.removeElement(key);
      if(keep) {
         keptAnimations.addElement(key);
      }
   }

   /**
    * Frees the animations that are neither kept nor listed. Layers playing them go on.
    */
   static void clearCache(int[] keep) {
      // The ids are copied first, so the table is not changed while it is being enumerated.
      Vector ids = new Vector();
      for(java.util.Enumeration keys = animations.keys(); keys.hasMoreElements(); ) {
         ids.addElement(keys.nextElement());
      }

      for(int index = 0; index < ids.size(); ++index) {
         Integer id = (Integer)ids.elementAt(index);
         boolean listed = keptAnimations.contains(id);
         for(int other = 0; keep != null && other < keep.length; ++other) {
            listed |= keep[other] == id.intValue();
         }

         if(!listed) {
            // Layers hold their own reference to the sequence, so they play on.
            animations.remove(id);
         }
      }
   }

   static void setSpriteState(int layer, int anim, int sequence) {
      layerSequence[layer] = preloadSprite(anim)[sequence];
      layerTime[layer] = 0;
   }

   static void clearLayers() {
      for(int layer = 0; layer < layerSequence.length; ++layer) {
         layerSequence[layer] = null;
         layerTime[layer] = 0;
         layerDriven[layer] = false;
      }
   }

   /**
    * Moves the layer on by ms. False once its sequence has come to its end; it then starts again.
    * From then on the game advances the layer itself, until the layers are cleared.
    */
   static boolean advanceTimer(int layer, int ms) {
      layerDriven[layer] = true;
      return step(layer, ms);
   }

   private static boolean step(int layer, int ms) {
      int[] sequence = layerSequence[layer];
      int total = 0;
      for(int index = 1; sequence != null && index < sequence.length; index += 2) {
         total += sequence[index];
      }

      if(total == 0) {
         // A standing sequence gives true; an empty layer gives false.
         return sequence != null;
      }

      int time = layerTime[layer] + ms;
      // Times 100, 100, 100 make 300: at 250, another 100 ms gives 350, which is stored as 50 and
      // returns false.
      layerTime[layer] = time % total;
      return time < total;
   }

   /**
    * Draws the current frame of the layer out of the set.
    */
   static void drawSpriteFrame(Graphics graphics, Sprite[] set, int layer, int x, int y, int flags) {
      int[] sequence = layerSequence[layer];
      if(sequence == null || sequence.length == 0) {
         return;
      }

      int index = 0;
      // The last frame is never passed. With times 100, 100, 100, time 150 shows the second frame.
      for(int time = layerTime[layer]; index < sequence.length - 2 && time >= sequence[index + 1]; index += 2) {
         time -= sequence[index + 1];
      }

      // set must hold every frame index the sequence names.
      set[sequence[index]].draw(graphics, x, y, flags);
   }

   /**
    * Draws every frame of a decoration set, each at its own anchor.
    */
   final void drawSprites(Sprite[] set) {
      for(int index = 0; set != null && index < set.length; ++index) {
         // Drawn at 0, 0, unmirrored, into the frame buffer, so each frame is placed only by its
         // anchor values.
         set[index].draw(frameGraphics, 0, 0, 0);
      }
   }

   // --- text

   final void selectFont(int index, boolean alternate) {
      font = fonts[index];
      alternateFont = alternate;
   }

   final int stringWidth(String text) {
      int width = 0;
      for(int index = 0; index < text.length(); ++index) {
         width += font.charWidth(text.charAt(index));
      }

      return width;
   }

   final int charWidth(char ch) {
      return font.charWidth(ch);
   }

   final int fontHeight() {
      return font.height;
   }

   final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      if((anchor & Graphics.HCENTER) != 0) {
         // Rounds down: a 41-px string starts 20 px left of x.
         x -= stringWidth(text) >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         x -= stringWidth(text);
      }

      if((anchor & Graphics.VCENTER) != 0) {
         y -= font.height >> 1;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         y -= font.height;
      }

      for(int index = 0; index < text.length(); ++index) {
         x += font.drawChar(graphics, text.charAt(index), x, y, alternateFont);
      }
   }

   // --- drawing

   static void fillHorizontalGradient(Graphics graphics, int x, int y, int width, int height, int from, int to) {
      for(int step = 0; step < width; ++step) {
         graphics.setColor(mix(from, to, step, width));
         graphics.fillRect(x + step, y, 1, height);
      }
   }

   static void fillVerticalGradient(Graphics graphics, int x, int y, int width, int height, int from, int to) {
      for(int step = 0; step < height; ++step) {
         graphics.setColor(mix(from, to, step, height));
         graphics.fillRect(x, y + step, width, 1);
      }
   }

   private static int mix(int from, int to, int step, int steps) {
      int color = 0;
      for(int shift = 0; shift <= 16; shift += 8) {
         int start = from >> shift & 255;
         int end = to >> shift & 255;
         // Dividing by steps - 1 makes the last step land exactly on to; max guards a single step.
         // From 0 to 255 over 6 columns gives 0, 51, 102, 153, 204, 255.
         color |= start + (end - start) * step / Math.max(1, steps - 1) << shift;
      }

      return color;
   }

   static void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   // --- saves: one record store a slot

   public byte[] loadBytes(int slot) {
      try {
         RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
         try {
            // Record 1 of store slot<n> holds the slot. A missing or empty store, or any failure,
            // gives null.
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         return null;
      }
   }

   public boolean saveBytes(int slot, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
         try {
            if(store.getNumRecords() > 0) {
               // Overwrites record 1 once it exists; the first save adds it.
               store.setRecord(1, data, 0, data.length);
            } else {
               store.addRecord(data, 0, data.length);
            }
         } finally {
            store.closeRecordStore();
         }

         // Any failure, null data included, gives false.
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
