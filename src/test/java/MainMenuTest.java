/*
 * Checks the main menu carousel: each turn moves cursorSlot by one, left or right. Entries 1 to 5
 * each open their own level, and the right soft key brings back level 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

   /**
    * Waits until mode is 0 again, so each turn starts from a carousel at rest.
    */
   static void turn(boolean right) throws Exception {
      if(right) {
         Phone.right();
      } else {
         Phone.left();
      }
      Phone.waitFor("the carousel to stop", () -> Phone.getInt("mode") == 0);
   }

   @Test
   public void theCarouselTurnsAndEachEntryOpensItsPage() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      assertEquals(-1, Phone.playing());
      turn(true);
      turn(true);
      turn(false);
      assertEquals(1, Phone.getInt("cursorSlot"));
      turn(false);
      turn(false);
      assertEquals(0, Phone.getInt("cursorSlot"));
      // New Game (the contestant first), Options, Help, Statistics, Exit; back to the menu each time
      int[] pages = {25, 3, 1, 20, 23};
      for(int entry = 1; entry <= pages.length; entry++) {
         // The assert after n turns shows that returning to the menu puts the cursor back on slot
         // 0.
         for(int step = 0; step < entry; step++) {
            turn(true);
         }
         assertEquals(entry, Phone.getInt("cursorSlot"));
         Phone.press(Phone.LEFT_SOFT);
         Phone.waitForLevel(pages[entry - 1]);
         Phone.press(Phone.RIGHT_SOFT);
         Phone.waitForLevel(0);
      }
   }
}
