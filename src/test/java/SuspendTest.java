/*
 * Calls the canvas's hideNotify and showNotify as the phone does on suspend and return. In the
 * menu, hiding stops the music and showing brings it back. In play, hiding opens the pause menu
 * and showing keeps it open, so a fire is needed to resume on the board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SuspendTest {

   static void notify(String event) throws Exception {
      Method method = Canvas.class.getDeclaredMethod(event);
      method.setAccessible(true);
      method.invoke(Phone.screen);
      // Gives the game time to handle the event before the checks run.
      Thread.sleep(100);
   }

   @Test
   public void suspendPausesPlayAndResumeShowsThePauseMenu() throws Exception {
      Phone.start();
      Phone.toMainMenu(0, true);
      notify("hideNotify");
      assertTrue(Phone.is("suspended"));
      assertEquals(-1, Phone.playing());
      notify("showNotify");
      assertFalse(Phone.is("suspended"));
      assertEquals(8, Phone.playing());
      Phone.newGame(0);
      Phone.toBoard();
      notify("hideNotify");
      assertTrue(Phone.is("paused"));
      assertEquals(5, Phone.getInt("levelIndex"));
      notify("showNotify");
      assertFalse(Phone.is("suspended"));
      assertTrue(Phone.is("paused"));
      Phone.fire();
      Phone.waitFor("play", () -> !Phone.is("paused"));
      assertEquals(3, Phone.getInt("gameState"));
   }
}
