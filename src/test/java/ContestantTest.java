/*
 * Checks the contestant page at level 25. Right flips gender between 0 and 1, and look steps
 * through three values either way. The chosen pair, read from slot (0, 2) and (0, 3), is still
 * there after a stop and start.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContestantTest {

   @Test
   public void genderLookAndRandomChangeThePortraitAndAreKeptAfterARestart() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(25);
      int gender = Phone.slot(0, 2);
      Phone.right();
      assertEquals(1 - gender, Phone.slot(0, 2));
      Phone.down();
      int look = Phone.slot(0, 3);
      Phone.right();
      assertEquals((look + 1) % 3, Phone.slot(0, 3));
      Phone.left();
      Phone.left();
      // Two lefts from look + 1 land on look + 2 modulo 3: for look 0 the values go 1, 0, 2.
      assertEquals((look + 2) % 3, Phone.slot(0, 3));
      Phone.down();
      Phone.fire();
      int[] chosen = {Phone.slot(0, 2), Phone.slot(0, 3)};
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(2);

      Phone.stop();
      Phone.start();
      Phone.toMainMenu(0, false);
      assertEquals(chosen[0], Phone.slot(0, 2));
      assertEquals(chosen[1], Phone.slot(0, 3));
      // the contestant is chosen: Play goes straight to the game types
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(2);
   }
}
