import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

   @Test
   public void theLanguageListShowsFiveNames() throws Exception {
      Phone.start();
      Phone.waitFor("the language list", () -> GameScreen2.screenState == 8 && GameScreen2.introFrame > 4);
      assertEquals(5, GameScreen2.historyEntries.length);
      assertEquals("English", GameScreen2.historyEntries[0]);
      assertEquals(5, Phone.screen.historyStack.size());
   }
}
