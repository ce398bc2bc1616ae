/*
 * Drives the game with the cheat property set. Key 0 turns on fireToggle, the statistics page at
 * level 20 then reads 190/190, and a wrong answer given after '*' still raises gameState to 7 with
 * 200 in slot (0, 12).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CheatsTest {

   @Test
   public void withThePropertySetKeysChangeStatisticsAndResponses() throws Exception {
      Phone.start("Glu-Cheats-Enable: true");
      Phone.toMainMenu(0, false);
      Phone.tap(Canvas.KEY_NUM0);
      assertTrue(Phone.is("fireToggle"));
      // Four right turns from the first slot reach the entry that opens level 20, as in
      // MainMenuTest.
      for(int step = 0; step < 4; step++) {
         MainMenuTest.turn(true);
      }
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(20);
      assertEquals("190/190", ((String[])Phone.get("hintLines"))[1]);
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(0);
      // '*' held: a wrong response counts as right
      Phone.newGame(3);
      Phone.toBoard();
      Phone.noSpecialCells();
      Phone.tap(Canvas.KEY_STAR);
      Phone.answer(0, 0, false);
      assertEquals(7, Phone.getInt("gameState"));
      assertEquals(200, Phone.slot(0, 12));
   }
}
