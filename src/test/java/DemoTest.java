/*
 * Runs the game with the demo and upsell properties and a 3000 ms demo. A listener collects every
 * message text, so the test can see which URL the game asked for. With these properties the cursor
 * starts at slot -1, one right turn gives 0 and two give -2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class DemoTest {

   /**
    * The demo length of 3000 ms must appear in the note on Play as 3 seconds.
    */
   static final String[] DEMO = {"Glu-Wap-Type: 2", "Glu-Demo-Enabled: true", "Glu-Upsell-Enabled: true",
         "Glu-Demo-URL: http://localhost:8080/buy", "Glu-Upsell-URL: http://localhost:8080/more",
         "ms-demoDuration: 3000"};

   @Test
   public void demoEntryNoteTimeLimitBuyPromptAndUpsellEntry() throws Exception {
      // A thread-safe list, since the listener adds to it while waitFor reads it.
      List<String> requests = new CopyOnWriteArrayList<>();
      Message.addListener((level, title, text, error) -> requests.add(text));
      Phone.start(DEMO);
      Phone.toMainMenu(0, false);
      assertEquals(-1, Phone.getInt("cursorSlot"));
      MainMenuTest.turn(true);
      assertEquals(0, Phone.getInt("cursorSlot"));
      // Play first shows the demo note, with the demo's length in seconds
      Phone.press(Phone.LEFT_SOFT);
      assertTrue(Phone.is("confirmPending"));
      assertTrue((String)Phone.get("infoText"), ((String)Phone.get("infoText")).contains("3"));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(25);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitForLevel(2);
      Phone.press(Phone.LEFT_SOFT);
      // State 0 must be reached before the demo timer runs out and autoPause is set.
      Phone.waitForState(0);
      // after the demo's time play stops and the buy prompt shows; its left key asks for the URL
      Phone.waitFor("the buy prompt", () -> Phone.is("autoPause"));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the buy URL", () -> requests.toString().contains("http://localhost:8080/buy"));

      // A fresh start with the same properties; two right turns from slot -1 reach slot -2, whose
      // entry asks for the upsell URL.
      Phone.start(DEMO);
      Phone.toMainMenu(0, false);
      MainMenuTest.turn(true);
      MainMenuTest.turn(true);
      assertEquals(-2, Phone.getInt("cursorSlot"));
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the upsell URL", () -> requests.toString().contains("http://localhost:8080/more"));
   }
}
