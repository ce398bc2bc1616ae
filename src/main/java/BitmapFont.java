import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from the PNG /NAME.gtf.png: a grid of 16 x 14 cells holding the characters 32 to
 * 255, with the euro sign in the cell of 128. A glyph is as wide as its drawn columns plus one.
 * image is the alternate colouring of the same glyphs, where one is set.
 */
public final class BitmapFont {

   String name;
   Image image;
   int height;
   private final Image glyphs;
   private final int cellWidth;
   private final int[] widths = new int[224];

   BitmapFont(String name) {
      this.name = name;
      try {
         glyphs = Image.createImage("/" + name + ".gtf.png");
      } catch (java.io.IOException e) {
         throw new RuntimeException(name);
      }

      cellWidth = glyphs.getWidth() / 16;
      height = glyphs.getHeight() / 14;
      int[] pixels = new int[cellWidth * height];
      // 224 cells, 16 x 14, for the characters 32 to 255.
      for(int cell = 0; cell < widths.length; ++cell) {
         glyphs.getRGB(pixels, 0, cellWidth, cell % 16 * cellWidth, cell / 16 * height, cellWidth, height);
         for(int index = 0; index < pixels.length; ++index) {
            // Width is the rightmost opaque column plus 2: a glyph reaching column 4 is 6 wide,
            // drawn 5 and spaced 1.
            if(pixels[index] >>> 24 != 0) {
               widths[cell] = Math.max(widths[cell], index % cellWidth + 2);
            }
         }
      }

      // the space is blank
      widths[0] = cellWidth / 2;
   }

   private static int cell(char ch) {
      if(ch == '\u20ac') {
         return 128 - 32;
      }

      // Characters outside 32 to 255 draw as '?'; the euro uses the cell of 128.
      return ch < 32 || ch > 255 ? '?' - 32 : ch - 32;
   }

   int charWidth(char ch) {
      return widths[cell(ch)];
   }

   /**
    * Draws the glyph with its top left at x, y and returns its width.
    */
   int drawChar(Graphics graphics, char ch, int x, int y, boolean alternate) {
      int cell = cell(ch);
      Image source = alternate && image != null ? image : glyphs;
      // Skips the space and blank cells but still returns their width.
      if(widths[cell] > 1 && cell > 0) {
         graphics.drawRegion(source, cell % 16 * cellWidth, cell / 16 * height, widths[cell] - 1, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }

      return widths[cell];
   }
}
