/*
 * Plays round one as player 0 and checks the round's flow. Every cell starts at state 1. A right
 * response adds the row's value and clears the cell, and a wrong one takes the value away and lets
 * a rival buzz in. The clock runs out when nobody buzzes. rivalsAnswer writes slot 10 of both
 * rivals directly, so the test decides whether they respond.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {

   /**
    * Writes slot 10 of players 1 and 2; the test uses -1 when nobody else should buzz in and 100
    * when a rival should.
    */
   static void rivalsAnswer(int percent) throws Exception {
      for(int rival = 1; rival < 3; rival++) {
         ((int[][])Phone.get("slotTable"))[rival][10] = percent;
      }
   }

   @Test
   public void revealPickBuzzAnswerRivalsAndTimeOut() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, true);
      Phone.newGame(0);
      Phone.toBoard();
      byte[] cells = (byte[])Phone.get("cellStates");
      for(byte cell : cells) {
         assertEquals(1, cell);
      }
      rivalsAnswer(-1);
      Phone.noSpecialCells();

      // right: the row's value is won, and the winner picks again
      Phone.right();
      assertEquals(1, Phone.getInt("selectedCol"));
      Phone.answer(1, 1, true);
      assertEquals(7, Phone.getInt("gameState"));
      assertEquals(4, Phone.playing());
      // Row 1 is worth 400 and row 0 is worth 200 in round one, so the score goes from 0 to 400,
      // then to 200 after the wrong response below.
      assertEquals(400, Phone.slot(0, 12));
      // Cell index 4 is column 1 plus 3 times row 1, the cell just answered.
      assertEquals(0, cells[4]);
      Phone.fire();
      Phone.waitForState(3);

      // wrong: the value is lost, then a rival buzzes in and is judged
      rivalsAnswer(100);
      Phone.answer(0, 0, false);
      assertEquals(8, Phone.getInt("gameState"));
      assertEquals(5, Phone.playing());
      assertEquals(200, Phone.slot(0, 12));
      Phone.fire();
      Phone.waitFor("a rival's response", () -> Phone.getInt("activePlayer") > 0
            && (Phone.getInt("gameState") == 7 || Phone.getInt("gameState") == 8));
      int rival = Phone.getInt("activePlayer");
      // The rival's score moves by the row-0 value, 200: up on a right response (state 7) and down
      // on a wrong one (state 8).
      assertEquals(Phone.getInt("gameState") == 7 ? 200 : -200, Phone.slot(rival, 12));

      // time runs out when nobody buzzes in
      while(Phone.getInt("gameState") != 3) {
         // Fires through the rival's result until the board, state 3, shows again.
         Phone.fire();
      }
      rivalsAnswer(-1);
      int picker = Phone.getInt("pickingPlayer");
      // If player 0 picks, the wait ends at once and a fire opens the selected cell; a rival's
      // pick reaches state 4 without keys.
      Phone.waitFor("the pick", () -> Phone.getInt("gameState") == 4 || Phone.getInt("pickingPlayer") == 0);
      if(picker == 0) {
         Phone.fire();
      }
      Phone.waitForState(5);
      Phone.waitFor("time up", () -> Phone.getInt("gameState") == 14);
      assertEquals(7, Phone.playing());
      // Slot 13, the answer, is negative after time runs out.
      assertTrue(Phone.slot(0, 13) < 0);
   }
}
