/*
 * Two tests run in name order and share static fields. The first answers a cell, records the
 * board, score and category, quits to the menu and exits the program. The second starts the phone
 * again in the same home folder, so the record stores remain, and checks that Play continues the
 * same game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** A game left mid-way, the program left from the menu, and the game continued after a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

   static byte[] cells;
   static int score;
   static String category;

   @Test
   public void a_leavingTheProgramKeepsTheGameInProgress() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      Phone.newGame(0);
      Phone.toBoard();
      Phone.noSpecialCells();
      Phone.answer(2, 1, true);
      Phone.fire();
      Phone.waitForState(3);
      // A copy, so the expected board stays as it was at this point.
      cells = ((byte[])Phone.get("cellStates")).clone();
      score = Phone.slot(0, 12);
      category = ((String[])Phone.get("stageNames"))[0];
      PauseTest.quitToTheMenu();
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      // From the main menu, the right soft key opens the exit question, level 23, and left soft
      // confirms it.
      Phone.press(Phone.RIGHT_SOFT);
      Phone.waitForLevel(23);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the program to end", () -> Phone.ended(midlet));
   }

   @Test
   public void b_afterARestartPlayContinuesTheGame() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, false);
      // With a game kept, Play goes straight into play without the game type list.
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("play", () -> Phone.getInt("screenState") == 5);
      Phone.waitForState(3);
      assertArrayEquals(cells, (byte[])Phone.get("cellStates"));
      assertEquals(score, Phone.slot(0, 12));
      assertEquals(category, ((String[])Phone.get("stageNames"))[0]);
      // One cell answered in round one leaves 14 moves.
      assertEquals(14, Phone.getInt("remainingMoves"));
   }
}
