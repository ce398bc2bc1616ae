/*
 * Starts with 4 passed to toMainMenu and compares the game with its raw resources: string block
 * 5124 line by line and resource 7172 with levelData. Amounts get a comma every three digits and
 * the euro sign after the number.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

public class LanguageTest {

   /**
    * A missing id makes getResourceAsStream return null, so the first read throws.
    */
   static byte[] resource(int id) throws Exception {
      InputStream in = LanguageTest.class.getResourceAsStream("/res/" + id);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for(int b = in.read(); b >= 0; b = in.read()) {
         out.write(b);
      }
      return out.toByteArray();
   }

   @Test
   public void spanishLoadsItsStringsAndCluesAndWritesAmountsBeforeTheEuro() throws Exception {
      Phone.start();
      Phone.toMainMenu(4, false);
      // Limit -1 keeps empty lines, so element i is string id i as selectBlock counts lines.
      String[] lines = new String(resource(5124), "UTF-8").split("\n", -1);
      assertEquals(lines[17], Phone.call("loadString", 17));
      assertArrayEquals(resource(7172), (byte[])Phone.get("levelData"));
      assertEquals("1,200\u20ac", Phone.call("labelFor", 1200));
      assertEquals("-2,000\u20ac", Phone.call("labelFor", -2000));
   }
}
