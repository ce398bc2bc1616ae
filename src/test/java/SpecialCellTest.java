/*
 * Makes cell 6 the only special cell, picks it in a type 3 game and checks the wager. The wager
 * starts at 5, its floor, and right presses raise it in steps of 100. The all-in line sets it to
 * 1000 in round one, and a right response then adds the wager to the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpecialCellTest {

   @Test
   public void theWagerIsKeptInItsLimitsAndWonOnARightResponse() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.newGame(3);
      Phone.toBoard();
      // Cell 6 is column 0, row 2 (0 + 3 × 2), reached with two down presses.
      Phone.set("specialCellA", 6);
      Phone.set("specialCellB", -1);
      Phone.down();
      Phone.down();
      assertEquals(2, Phone.getInt("selectedRow"));
      Phone.fire();
      Phone.waitForState(9);
      Phone.fire();
      Phone.waitForState(12);
      assertEquals(5, Phone.slot(0, 15));
      Phone.left();
      // Left at the floor of 5 leaves the wager unchanged.
      assertEquals(5, Phone.slot(0, 15));
      Phone.right();
      Phone.right();
      int bid = Phone.slot(0, 15);
      assertTrue(bid >= 200 && bid % 100 == 0);
      Phone.left();
      assertTrue(Phone.slot(0, 15) < bid && Phone.slot(0, 15) % 100 == 0);
      // the lower line is all in: the larger of the score and 1,000 in round one
      Phone.down();
      Phone.fire();
      Phone.waitForState(13);
      assertEquals(1000, Phone.slot(0, 15));
      Phone.fire();
      Phone.waitForState(6);
      Phone.choose(true);
      assertEquals(7, Phone.getInt("gameState"));
      assertEquals(1000, Phone.slot(0, 12));
      assertEquals(1, Phone.slot(0, 19));
      assertEquals(1, Phone.slot(0, 20));
   }
}
