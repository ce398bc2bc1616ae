/*
 * Starts one game of type 3 once for the whole class, then checks game rules by calling game code
 * directly. It covers how key codes map to input bits, how a PNG is recoloured, how amounts are
 * formatted, how ranks are computed, the saved-game layout and message wrapping. All tests share
 * that one running game and write slotTable and other fields by name, so each test sets the values
 * it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the running game. */
public class RulesTest {

   /**
    * Runs once before every test in the class; type 3 starts with a single player.
    */
   @BeforeClass
   public static void startGame() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.newGame(3);
   }

   @Test
   public void keysSetTheBitsTheGameReads() throws Exception {
      // a digit key sets its own bit and, where it is one, its game action's: the masks of hasInput
      assertEquals(0x40002, BaseCanvas.keyBits(Canvas.KEY_NUM2, Canvas.UP));
      assertEquals(0x1000040, BaseCanvas.keyBits(Canvas.KEY_NUM8, Canvas.DOWN));
      assertEquals(0x100004, BaseCanvas.keyBits(Canvas.KEY_NUM4, Canvas.LEFT));
      assertEquals(0x400020, BaseCanvas.keyBits(Canvas.KEY_NUM6, Canvas.RIGHT));
      assertEquals(1 << 8 | 1 << 21, BaseCanvas.keyBits(Canvas.KEY_NUM5, Canvas.FIRE));
      // A key with game action 0 gives only its own bit, for example bit 27 for the left soft key,
      // -6.
      assertEquals(1 << 16, BaseCanvas.keyBits(Canvas.KEY_NUM0, 0));
      assertEquals(1 << 27, BaseCanvas.keyBits(-6, 0));
      assertEquals(1 << 29, BaseCanvas.keyBits(-7, 0));
      assertEquals(1 << 15, BaseCanvas.keyBits(-8, 0));
      assertEquals(1 << 3, BaseCanvas.keyBits(Canvas.KEY_STAR, 0));
      assertEquals(1 << 10, BaseCanvas.keyBits(Canvas.KEY_POUND, 0));
      // without the cheat property key 0 changes nothing
      Phone.tap(Canvas.KEY_NUM0);
      assertFalse(Phone.is("fireToggle"));
   }

   @Test
   public void recolourChangesThePaletteColourOnly() throws Exception {
      InputStream in = getClass().getResourceAsStream("/font_score.gtf.png");
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      for(int b = in.read(); b >= 0; b = in.read()) {
         png.write(b);
      }
      // Swaps the palette colour 0x0913CC for 0x660000; the loop then demands that no opaque pixel
      // keeps the old colour and that at least one fully opaque pixel has the new one.
      Image image = ImageDecoder.recolor(png.toByteArray(), new int[]{0x0913CC}, new int[]{0x660000});
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      boolean red = false;
      for(int pixel : pixels) {
         // Passes when the colour differs or the alpha is 0, so fully transparent pixels may keep
         // the old RGB.
         assertTrue((pixel & 0xffffff) != 0x0913CC || pixel >>> 24 == 0);
         red |= pixel == 0xff660000;
      }
      assertTrue(red);
   }

   @Test
   public void amountsAreFormattedWithTheCurrency() throws Exception {
      // A comma goes after every three digits counted from the right; 100 has none.
      assertEquals("1,234,567", Phone.call("formatThousands", 1234567));
      assertEquals("100", Phone.call("formatThousands", 100));
      assertEquals("$1,200", Phone.call("labelFor", 1200));
      // The minus sign comes before the dollar sign.
      assertEquals("-$50", Phone.call("labelFor", -50));
      // The value appears right after the dollar sign in the text.
      assertEquals("Bet $300 now", Phone.call("insertValue", "Bet $ now", "300"));
   }

   @Test
   public void ranksShareTiesAndTheFinalIsRevealedFromTheLastPlace() throws Exception {
      int[][] slots = (int[][])Phone.get("slotTable");
      // Players score 500, 500 and -100: the tie shares rank 1, and the last player gets rank 3,
      // not 2.
      Phone.set("playerCount", 3);
      slots[0][12] = 500;
      slots[1][12] = 500;
      slots[2][12] = -100;
      Phone.call("computeRanks");
      assertEquals(1, slots[0][16]);
      assertEquals(1, slots[1][16]);
      assertEquals(3, slots[2][16]);
      // rankOrder lists players from last place to first.
      assertArrayEquals(new int[]{2, 1, 0}, (int[])Phone.get("rankOrder"));
      assertEquals(2, Phone.getInt("activePlayers"));
   }

   @Test
   public void theSavedGameLayoutHoldsTheStateAndEachPlayersRecord() throws Exception {
      Phone.set("stageIndex", 1);
      Phone.set("remainingMoves", 9);
      ((int[][])Phone.get("slotTable"))[2][12] = 12345;
      Phone.call("cleanup");
      // cleanup fills savedGame with 354 bytes: byte 0 holds stageIndex and byte 7 holds
      // remainingMoves.
      byte[] saved = (byte[])Phone.get("savedGame");
      assertEquals(354, saved.length);
      assertEquals(1, saved[0]);
      assertEquals(9, saved[7]);
      // Player records start at byte 54 and take 100 bytes each, with slot k stored as an int at
      // 4k, so player 2's slot 12 is at 54 + 200 + 48 = 302.
      assertEquals(12345, Phone.call("readInt", saved, 54 + 2 * 100 + 12 * 4));
      // a final win already revealed is taken out of the saved score once, however often it is saved
      int[][] slots = (int[][])Phone.get("slotTable");
      // Score 1300 with slot 14 set and a revealed final bid of 300 in slot 15; in state 21, two
      // cleanup calls must still leave 1000, not 700.
      slots[0][12] = 1300;
      slots[0][14] = 1;
      slots[0][15] = 300;
      ((boolean[])Phone.get("playerRevealed"))[0] = true;
      // The play state is put back afterwards, because the class shares one game.
      int state = Phone.getInt("gameState");
      Phone.set("gameState", 21);
      Phone.call("cleanup");
      Phone.call("cleanup");
      Phone.set("gameState", state);
      assertEquals(1000, slots[0][12]);
   }

   @Test
   public void messagesWrapAtSpacesWithinThePanel() throws Exception {
      String text = "A right response wins the value of the clue and the pick of the next clue on the board.";
      // showMessage fills messageLines and messageCount. Each line must fit in 110 pixels by
      // stringWidth, and joining the lines with single spaces must give back the text, so breaks
      // fall only at spaces.
      Phone.call("showMessage", text);
      String[] lines = (String[])Phone.get("messageLines");
      int count = Phone.getInt("messageCount");
      assertTrue(count > 1);
      StringBuilder joined = new StringBuilder();
      for(int line = 0; line < count; line++) {
         assertTrue((Integer)Phone.call("stringWidth", lines[line]) <= 110);
         joined.append(line > 0 ? " " : "").append(lines[line]);
      }
      assertEquals(text, joined.toString());
      // a range of text ids over 61, which has no text, wraps the others
      lines = (String[])Phone.call("wrapLines", 60, 62, 256);
      assertTrue(lines[Phone.getInt("lineCount") - 1].endsWith("1.2.3"));
   }
}
