/*
 * Opens the options, level 3, from the main menu and checks three entries: the first toggles sound
 * and the menu music, the second opens the contestant page, and a later one resets all data.
 * Fields and settings bytes are written directly to set up each case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

   @Test
   public void soundContestantAndResetAllData() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      MainMenuTest.turn(true);
      MainMenuTest.turn(true);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(3);
      // sound on: the menu music plays
      Phone.fire();
      assertTrue(Phone.is(Phone.get("sound"), "enabled"));
      assertEquals(8, Phone.playing());
      Phone.fire();
      assertFalse(Phone.is(Phone.get("sound"), "enabled"));
      // the contestant page returns to the options; with the run's games used up, it starts a new
      // run from the first clues
      Phone.set("gamesLeft", 0);
      // Puts a nonzero value into the settings ints at offsets 10 and 14, so the checks below can
      // see them cleared to 0 when the new run starts.
      Phone.call("writeInt", Phone.get("settings"), 10, 965);
      Phone.call("writeInt", Phone.get("settings"), 14, 965);
      Phone.down();
      Phone.fire();
      Phone.waitForLevel(6);
      assertEquals(0, Phone.call("readInt", Phone.get("settings"), 10));
      assertEquals(0, Phone.call("readInt", Phone.get("settings"), 14));
      int gender = Phone.slot(0, 2);
      Phone.right();
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(3);
      // Right on the contestant page flips the choice, so settings byte 0 must hold the other
      // value: 0 becomes 1, and 1 becomes 0.
      assertEquals(1 - gender, ((byte[])Phone.get("settings"))[0]);
      // reset all data
      byte[] settings = (byte[])Phone.get("settings");
      // Byte 21 is made nonzero so the reset can be seen to clear it; after the reset, byte 9
      // reads 5 and a saved game still exists.
      settings[21] = 50;
      Phone.down(2);
      Phone.fire();
      Phone.waitForLevel(22);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(3);
      settings = (byte[])Phone.get("settings");
      assertEquals(0, settings[21]);
      assertEquals(5, settings[9]);
      assertTrue(Phone.is("hasSave"));
   }
}
