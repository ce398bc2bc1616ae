import javax.microedition.lcdui.Image;

/**
 * Recolours an indexed PNG: its palette (PLTE) entries of the colours from[i] become to[i], the
 * chunk's CRC is computed anew, and the image is made from the changed bytes.
 */
final class ImageDecoder {

   private static int[] crcTable;

   static Image recolor(byte[] png, int[] from, int[] to) {
      byte[] data = new byte[png.length];
      // Works on a copy, so png itself is left unchanged.
      System.arraycopy(png, 0, data, 0, png.length);
      // chunks follow the 8-byte signature: length, type, data, CRC of type and data
      for(int offset = 8; offset + 8 <= data.length; ) {
         int length = readInt(data, offset);
         if(data[offset + 4] == 'P' && data[offset + 5] == 'L' && data[offset + 6] == 'T' && data[offset + 7] == 'E') {
            for(int entry = offset + 8; entry + 3 <= offset + 8 + length; entry += 3) {
               // Reads from the byte before the entry and masks that byte off.
               int rgb = readInt(data, entry - 1) & 0xffffff;
               for(int index = 0; index < from.length; ++index) {
                  // Compares the original colour, so a colour just written is not matched again;
                  // where several from entries match, the last one wins.
                  if(rgb == from[index]) {
                     data[entry] = (byte)(to[index] >> 16);
                     data[entry + 1] = (byte)(to[index] >> 8);
                     data[entry + 2] = (byte)to[index];
                  }
               }
            }

            // The CRC covers type and data, length + 4 bytes, and is written big-endian after the
            // data.
            int crc = crc(data, offset + 4, length + 4);
            for(int index = 0; index < 4; ++index) {
               data[offset + 8 + length + index] = (byte)(crc >> 24 - 8 * index);
            }
         }

         // 4 bytes of length, 4 of type, the data, then 4 of CRC.
         offset += length + 12;
      }

      return Image.createImage(data, 0, data.length);
   }

   private static int readInt(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   /**
    * The CRC-32 of PNG chunks (polynomial 0xEDB88320).
    */
   static int crc(byte[] data, int offset, int length) {
      if(crcTable == null) {
         crcTable = new int[256];
         for(int n = 0; n < 256; ++n) {
            int c = n;
            for(int k = 0; k < 8; ++k) {
               c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
            }

            crcTable[n] = c;
         }
      }

      int c = -1;
      for(int index = offset; index < offset + length; ++index) {
         c = crcTable[(c ^ data[index]) & 255] ^ c >>> 8;
      }

      return ~c;
   }
}
