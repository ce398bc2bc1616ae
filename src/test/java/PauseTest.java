/*
 * Plays to the board and drives the pause menu, level 5, through Help, which pages forward and
 * back, then Sound, Resume and Quit. The helpers pause and quitToTheMenu are shared with other
 * tests. quitToTheMenu answers the quit question at level 21, passes level 4 and ends at the main
 * menu, level 0, with the game kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

   static void pause() throws Exception {
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.is("paused") && Phone.getInt("levelIndex") == 5);
   }

   /** Pause menu, Quit, Yes: the game is kept and the main menu shows. */
   static void quitToTheMenu() throws Exception {
      pause();
      Phone.down(3);
      Phone.fire();
      // Quit is three entries down from where the pause menu opens.
      Phone.waitFor("the quit question", () -> Phone.getInt("levelIndex") == 21);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(4);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(0);
   }

   @Test
   public void pauseResumeHelpSoundAndQuitToTheMenu() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, true);
      Phone.newGame(0);
      Phone.toBoard();
      pause();
      // Pausing stops the music, so playing reports -1.
      assertEquals(-1, Phone.playing());
      // Help: three pages, then back to the pause menu
      Phone.down();
      Phone.fire();
      Phone.waitFor("the paused help", () -> Phone.getInt("levelIndex") == 10);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("page two", () -> Phone.getInt("levelIndex") == 11);
      // Two right soft presses go back from page two to the pause menu.
      Phone.press(Phone.RIGHT_SOFT);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitFor("the pause menu", () -> Phone.getInt("levelIndex") == 5);
      // Sound
      Phone.down();
      Phone.down();
      Phone.fire();
      assertFalse(Phone.is(Phone.get("sound"), "enabled"));
      // Resume
      Phone.up();
      Phone.up();
      Phone.fire();
      Phone.waitFor("play", () -> !Phone.is("paused"));
      // After resuming, play is back in state 3, the board; one fire moves it on to state 4 before
      // quitting.
      assertEquals(3, Phone.getInt("gameState"));
      Phone.fire();
      Phone.waitForState(4);
      quitToTheMenu();
      // Quitting leaves settings byte 8 above zero.
      assertTrue(((byte[])Phone.get("settings"))[8] > 0);
   }
}
