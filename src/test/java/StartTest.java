/*
 * Starts the phone, waits for the language list and checks that its window holds exactly the five
 * language names, in order.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

   @Test
   public void theLanguageListShowsFiveNames() throws Exception {
      Phone.start();
      Phone.waitFor("the language list", () -> Phone.getInt("screenState") == 8 && Phone.getInt("introFrame") > 4);
      assertArrayEquals(new Object[]{"English", "Français", "Deutsch", "Italiano", "Español"},
            ((Vector<?>)Phone.get("languageWindow")).toArray());
   }
}
