/*
 * Plays one whole type 0 game with rivals kept silent, answering every clue right, until play
 * state 23. The second test runs after it in name order and reads the summary and statistics that
 * game left. The static total carries player 0's final score from the first test to the second.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One whole game, every clue answered right: round two, the final, the results, then the counts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WholeGameTest {

   static int total;

   @Test
   public void a_roundTwoDoublesTheValuesAndTheFinalDecidesThePlaces() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.newGame(0);
      RoundTest.rivalsAnswer(-1);
      int before = 0;
      boolean roundTwoChecked = false;
      int beforeFinal = 0;
      // Each pass acts on the current state: at states 12 and 18 the cursor moves down to the
      // lower line, at 6 and 20 the response is answered right, and any other state gets a fire.
      while(Phone.getInt("gameState") != 23) {
         int state = Phone.getInt("gameState");
         if(state == 12 || state == 18) {
            beforeFinal = Phone.slot(0, 12);
            Phone.down();
         } else if(state == 6 || state == 20) {
            before = Phone.slot(0, 12);
            Phone.choose(true);
            // Round two's value is checked once, on a right answer to a cell that is not special,
            // with the cell index being column + 3 × row; a row 2 cell must add 1200.
            if(Phone.getInt("gameState") == 7 && Phone.getInt("stageIndex") == 1 && !roundTwoChecked
                  && Phone.getInt("specialCellA") != Phone.getInt("selectedCol") + 3 * Phone.getInt("selectedRow")
                  && Phone.getInt("specialCellB") != Phone.getInt("selectedCol") + 3 * Phone.getInt("selectedRow")) {
               assertEquals((Phone.getInt("selectedRow") + 1) * 400, Phone.slot(0, 12) - before);
               roundTwoChecked = true;
            }
            // Skips the fire below, since choose has already confirmed the response.
            continue;
         } else if(state == 0 && Phone.getInt("stageIndex") == 1) {
            // the leader after round one picks first in round two
            assertEquals(0, Phone.getInt("pickingPlayer"));
         } else if(state == 21) {
            // rivals at zero are out of the final
            assertTrue(Phone.slot(2, 12) <= 0 && Phone.slot(1, 12) <= 0);
         }
         Phone.fire();
      }
      assertTrue(roundTwoChecked);
      total = Phone.slot(0, 12);
      // A right final with everything wagered doubles the score, for example 5000 before the final
      // ends at 10000.
      assertEquals(2 * beforeFinal, total);
      // Player 0 finishes at rankIndex 1, and the closing message contains the total as labelFor
      // formats it.
      assertEquals(1, Phone.getInt("rankIndex"));
      String[] message = (String[])Phone.get("messageLines");
      assertTrue(String.join(" ", java.util.Arrays.copyOf(message, Phone.getInt("messageCount")))
            .contains((String)Phone.call("labelFor", total)));
   }

   @Test
   public void b_theSummaryAndTheStatisticsCountTheGame() throws Exception {
      Phone.fire();
      // A fire leaves the end of play for the summary, level 18, whose first line is the total.
      Phone.waitForLevel(18);
      String[] values = (String[])Phone.get("hintLines");
      assertEquals(Phone.call("labelFor", total), values[0]);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(0);
      // After four menu turns, left soft opens the statistics, level 20.
      for(int step = 0; step < 4; step++) {
         MainMenuTest.turn(true);
      }
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(20);
      values = (String[])Phone.get("hintLines");
      assertEquals(Phone.call("labelFor", total), values[0]);
      assertEquals("1/1", values[1]);
      assertEquals("31/31", values[4]);
      assertEquals("1/1", values[6]);
   }
}
