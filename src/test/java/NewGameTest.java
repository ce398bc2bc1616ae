/*
 * Starts one new game of each of the four game types in turn and checks what each sets up: the
 * first category name from the text bank, the player count, and each rival's slot values 9 and 10,
 * whose ranges grow with the type. Between types it quits to the menu, goes through New Game's
 * warning and picks the next type.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

   @Test
   public void eachGameTypeStartsAGameWithTheNextClues() throws Exception {
      String[] bank = new String(LanguageTest.resource(7168), "UTF-8").split("\n");
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.newGame(0);
      for(int type = 0; type < 4; type++) {
         Phone.waitForState(0);
         assertEquals(bank[193 * type], ((String[])Phone.get("stageNames"))[0]);
         assertEquals(type == 3 ? 1 : 3, Phone.getInt("playerCount"));
         for(int rival = 1; rival < Phone.getInt("playerCount"); rival++) {
            int speed = Phone.slot(rival, 9);
            int answers = Phone.slot(rival, 10);
            // For type 1, slot 9 must lie in 15..25 and slot 10 in 50..60.
            assertTrue(speed >= 15 * type && speed <= 15 * type + 10);
            assertTrue(answers >= 40 + 10 * type && answers <= 50 + 10 * type);
         }
         // The last type has only player 0 and nothing follows it, so the loop ends here without
         // quitting.
         if(type == 3) {
            break;
         }
         // quit (the game is kept), then New Game warns that it will be lost
         Phone.fire();
         Phone.waitForState(1);
         PauseTest.quitToTheMenu();
         MainMenuTest.turn(true);
         Phone.press(Phone.LEFT_SOFT);
         Phone.waitForLevel(26);
         Phone.press(Phone.LEFT_SOFT);
         Phone.waitForLevel(2);
         Phone.down(type + 1);
         Phone.press(Phone.LEFT_SOFT);
      }
   }
}
