/**
 * Where the score band sits: the 30-px band under the board (rows y 13..73), above the bottom bar
 * at 112. Portraits and scores stand at rowY.
 */
final class Layout {

   static final int bandY = 78;
   /**
    * 12 px below the top of the band.
    */
   static final int rowY = 90;
}
