import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program the phone starts: shows the game screen and hands the MIDlet's start, pause and
 * destroy to it.
 */
public final class GameMIDlet extends MIDlet {

   private GameScreen screen;

   protected void startApp() {
      // Only the first start makes the screen and its loop; later starts resume it.
      if(screen == null) {
         screen = new GameScreen(this);
         screen.onLifecycle(0);
         Display.getDisplay(this).setCurrent(screen);
      } else {
         screen.onLifecycle(5);
      }
   }

   protected void pauseApp() {
      screen.onLifecycle(1);
   }

   protected void destroyApp(boolean unconditional) {
      screen.onLifecycle(3);
   }
}
