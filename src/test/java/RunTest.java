/*
 * Plays a run of five type 3 games, losing each at once, and checks that each starts with its own
 * category and that gamesLeft counts down from 4. It also checks that the run ends with five
 * answers counted, and that the next run starts again with five games and the first clues.
 * loseTheGame forces round two's last move and answers it wrong.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest {

   /** Ends the game at once: the last clue of round two answered wrong, so no final is played. */
   static void loseTheGame() throws Exception {
      Phone.toBoard();
      // Round two with one move left makes the next answer the game's last.
      Phone.set("stageIndex", 1);
      Phone.set("remainingMoves", 1);
      Phone.answer(Phone.getInt("selectedCol"), Phone.getInt("selectedRow"), false);
      // Fires through the results until play leaves screen state 5; the summary, level 18,
      // follows.
      while(Phone.getInt("screenState") == 5) {
         Phone.fire();
      }
      Phone.waitForLevel(18);
   }

   @Test
   public void fiveGamesEachWithItsCluesThenTheTotalAndANewRun() throws Exception {
      String[] bank = new String(LanguageTest.resource(7168), "UTF-8").split("\n");
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.newGame(3);
      for(int game = 0; game < 5; game++) {
         Phone.waitForState(0);
         assertEquals(bank[193 * game], ((String[])Phone.get("stageNames"))[0]);
         assertEquals(4 - game, Phone.getInt("gamesLeft"));
         loseTheGame();
         Phone.press(Phone.LEFT_SOFT);
      }
      Phone.waitFor("the end of the run", () -> Phone.is("runOver"));
      // one clue answered in each of the five games
      assertEquals(5, Phone.call("readInt", Phone.get("settings"), 42));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(2);
      assertEquals(5, Phone.getInt("gamesLeft"));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForState(0);
      assertEquals(bank[0], ((String[])Phone.get("stageNames"))[0]);
      // The new run starts player 0 at a score of 0.
      assertTrue(Phone.slot(0, 12) == 0);
   }
}
