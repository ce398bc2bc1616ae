import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite sheet: its part of the sheet and the anchor point that is placed at the
 * x, y it is drawn at.
 */
public final class Sprite {

   short width;
   short height;
   private final Image sheet;
   private final int left;
   private final int top;
   private final int anchorX;
   private final int anchorY;

   Sprite(Image sheet, int left, int top, int width, int height, int anchorX, int anchorY) {
      this.sheet = sheet;
      this.left = left;
      this.top = top;
      this.width = (short)width;
      this.height = (short)height;
      this.anchorX = anchorX;
      this.anchorY = anchorY;
   }

   /**
    * Flags 2 mirrors the frame left-right about its anchor.
    */
   void draw(Graphics graphics, int x, int y, int flags) {
      // Only flags of exactly 2 mirror; any other value draws the frame as is.
      if(flags == 2) {
         // 2 is the MIDP mirror transform
         graphics.drawRegion(sheet, left, top, width, height, 2, x - width + anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.drawRegion(sheet, left, top, width, height, 0, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
      }
   }
}
