/*
 * Goes from the page at level 1 to help at level 8, where down and up move scrollOffset by one
 * line each. It then opens level 17 and checks that its text holds string 39 directly followed by
 * 1.2.3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpAboutTest {

   @Test
   public void helpPagesScrollAndAboutShowsTheVersion() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      for(int step = 0; step < 3; step++) {
         MainMenuTest.turn(true);
      }
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(1);
      Phone.fire();
      Phone.waitForLevel(8);
      assertTrue(Phone.getInt("lineCount") > 10);
      Phone.down();
      Phone.down();
      assertEquals(2, Phone.getInt("scrollOffset"));
      Phone.up();
      assertEquals(1, Phone.getInt("scrollOffset"));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(1);
      // Six downs from the first entry of the level-1 list reach the entry that opens level 17.
      Phone.down(6);
      Phone.fire();
      Phone.waitForLevel(17);
      String[] lines = (String[])Phone.get("wrappedLines");
      // Only the first lineCount entries are joined, with spaces, so the text still matches if a
      // line break falls inside it.
      String page = String.join(" ", Arrays.copyOf(lines, Phone.getInt("lineCount")));
      assertTrue(page, page.contains(Phone.call("loadString", 39) + "1.2.3"));
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(1);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(0);
   }
}
