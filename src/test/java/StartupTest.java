/*
 * On a first start, accepts the default language and answers yes to the sound question (level 16).
 * It then follows the music through the logo (sound 9), the splash (silence) and the main menu
 * (sound 8), with sound left enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

   @Test
   public void soundQuestionLogoSplashThenTheMenuWithMusic() throws Exception {
      Phone.start();
      Phone.waitFor("the language list", () -> Phone.getInt("screenState") == 8 && Phone.getInt("introFrame") > 4);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(16);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the logo", () -> Phone.getInt("screenState") == 7);
      assertEquals(9, Phone.playing());
      Phone.waitFor("the splash", () -> Phone.getInt("screenState") == 2);
      assertEquals(-1, Phone.playing());
      Phone.waitForLevel(0);
      assertTrue(Phone.is(Phone.get("sound"), "enabled"));
      assertEquals(8, Phone.playing());
   }
}
