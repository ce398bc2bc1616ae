import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on the running game. */
public class RulesTest {

   @BeforeClass
   public static void startGame() throws Exception {
      Phone.start();
      Phone.waitFor("the language list", () -> Phone.getInt("screenState") == 8);
   }

   @Test
   public void keysSetTheBitsTheGameReads() {
      // a digit key sets its own bit and, where it is one, its game action's: the masks of hasInput
      assertEquals(0x40002, BaseCanvas.keyBits(Canvas.KEY_NUM2, Canvas.UP));
      assertEquals(0x1000040, BaseCanvas.keyBits(Canvas.KEY_NUM8, Canvas.DOWN));
      assertEquals(0x100004, BaseCanvas.keyBits(Canvas.KEY_NUM4, Canvas.LEFT));
      assertEquals(0x400020, BaseCanvas.keyBits(Canvas.KEY_NUM6, Canvas.RIGHT));
      assertEquals(1 << 8 | 1 << 21, BaseCanvas.keyBits(Canvas.KEY_NUM5, Canvas.FIRE));
      assertEquals(1 << 16, BaseCanvas.keyBits(Canvas.KEY_NUM0, 0));
      assertEquals(1 << 27, BaseCanvas.keyBits(-6, 0));
      assertEquals(1 << 29, BaseCanvas.keyBits(-7, 0));
      assertEquals(1 << 15, BaseCanvas.keyBits(-8, 0));
      assertEquals(1 << 3, BaseCanvas.keyBits(Canvas.KEY_STAR, 0));
      assertEquals(1 << 10, BaseCanvas.keyBits(Canvas.KEY_POUND, 0));
   }

   @Test
   public void recolourChangesThePaletteColourOnly() throws Exception {
      InputStream in = getClass().getResourceAsStream("/font_score.gtf.png");
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      for(int b = in.read(); b >= 0; b = in.read()) {
         png.write(b);
      }
      Image image = ImageDecoder.recolor(png.toByteArray(), new int[]{0x0913CC}, new int[]{0x660000});
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      boolean red = false;
      for(int pixel : pixels) {
         assertTrue((pixel & 0xffffff) != 0x0913CC || pixel >>> 24 == 0);
         red |= pixel == 0xff660000;
      }
      assertTrue(red);
   }
}
