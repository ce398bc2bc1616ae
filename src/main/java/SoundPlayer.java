import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: each id is tied to a sound resource and a loop count (-1 endless) and played
 * through a phone Player. Sound that the phone cannot play (no audio device) is skipped silently.
 */
public final class SoundPlayer {

   private final int[] resources;
   private final int[] loops;
   private final Player[] players;
   private boolean enabled = true;
   private int current = -1;

   SoundPlayer(BaseCanvas canvas, int count) {
      resources = new int[count];
      loops = new int[count];
      players = new Player[count];
   }

   void registerSound(int id, int resource, int loopCount, int unused) {
      // Releases any old player, so the new resource and loop count take effect.
      release(id);
      resources[id] = resource;
      loops[id] = loopCount;
   }

   /**
    * Registers the sound and makes its player at once.
    */
   void load(int id, int resource, int loopCount, int unused) {
      registerSound(id, resource, loopCount, unused);
      player(id);
   }

   private Player player(int id) {
      // Resource 0 means no sound. A failed player stays null and is tried again next time.
      if(players[id] == null && resources[id] != 0) {
         try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(BaseCanvas.readResource(resources[id])), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops[id]);
            players[id] = player;
         } catch (Exception e) {
            ;
         }
      }

      return players[id];
   }

   void play(int id) {
      if(enabled) {
         // One sound at a time: the last one is stopped first.
         stop();
         current = id;
         try {
            // A missing player throws here and the sound is skipped, but current is still set.
            player(id).start();
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Stops the sound that was played last.
    */
   void stop() {
      if(current >= 0) {
         stop(current);
      }
   }

   void stop(int id) {
      if(players[id] != null) {
         try {
            players[id].stop();
            // Rewinds, so the next play starts from the beginning.
            players[id].setMediaTime(0L);
         } catch (Exception e) {
            ;
         }
      }

      if(current == id) {
         current = -1;
      }
   }

   void stopAll() {
      for(int id = 0; id < players.length; ++id) {
         stop(id);
      }
   }

   void release(int id) {
      stop(id);
      if(players[id] != null) {
         players[id].close();
         players[id] = null;
      }
   }

   boolean isEnabled() {
      return enabled;
   }

   void setEnabled(boolean on) {
      if(!on) {
         stopAll();
      }

      enabled = on;
   }
}
