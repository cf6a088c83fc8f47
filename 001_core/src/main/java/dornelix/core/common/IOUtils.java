/*
 * Byte-level helpers built on NIO channels that copy a file, read a whole file or stream into a
 * String of a given code page, write a stream to a file and test two byte sources for equal
 * content. Each loop reuses one heap ByteBuffer through the clear, read, flip, write cycle. The
 * comparison entry points open both inputs and pass the channels to areChannelsIdentical, which
 * closes both, also when it throws.
 */
package dornelix.core.common;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * common operation for Input/Output
 */
public class IOUtils {
    
    private IOUtils() {
    }
    
    /**
     * copy file fin to fout
     * based on NIO FileChannel approach
     */
    public static void copyFile(File fin, File fout) throws Exception {
        // fout is created or truncated. Closing the streams at the end, also on a failure, closes
        // both channels.
        FileInputStream fis = new FileInputStream(fin);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fout);
            
            FileChannel fcin = fis.getChannel();
            FileChannel fcout = fos.getChannel();
            
            ByteBuffer buffer = ByteBuffer.allocate(16384);
            
            while (true) {
                // clear readies the whole buffer for reading; flip then limits it to the bytes
                // just read, so write sends only those.
                buffer.clear();
                int r = fcin.read(buffer);
                if (r == -1) {
                    break;
                }
                buffer.flip();
                fcout.write(buffer);
            }
        } finally {
            if (fos != null) fos.close();
            fis.close();
        }
   }
    
   /**
    * The whole file is held in memory before decoding; an unsupported codePage fails only after
    * the full read.
    */
   public static String readFile(File file, String codePage) throws Exception {
       FileInputStream fis = new FileInputStream(file);
       FileChannel fcin = fis.getChannel();
       ByteBuffer buffer = ByteBuffer.allocate(16384);
       // The bytes are decoded once at the end, so a char split between two reads survives.
       ByteArrayOutputStream result = new ByteArrayOutputStream();
       
       try {
           while (true) {
               buffer.clear();
               int r = fcin.read(buffer);
               if (r == -1) {
                   break;
               }
               buffer.flip();
               result.write(buffer.array(), 0, r);
           }
       } finally {
           fcin.close();
       }
       
       return new String(result.toByteArray(), codePage);
   }
   
   /**
    * The file is created or truncated; only the file channel is closed here, and the given
    * InputStream is left open for the caller.
    */
   public static void writeFile(InputStream is, File file) throws Exception {
       FileOutputStream fos = new FileOutputStream(file);
       FileChannel fc = fos.getChannel();
       
       ReadableByteChannel rbc = Channels.newChannel(is);
       
       ByteBuffer buffer = ByteBuffer.allocate(16384);
       
       try {
           while (true) {
               buffer.clear();
               int r = rbc.read(buffer);
               if (r == -1) {
                   break;
               }
               buffer.flip();
               fc.write(buffer);
           }
       } finally {
           fc.close();
       }
   }
   
   /**
    * @param buffsize -1 for the default buffer size
    */
   public static String getStringFromIS(InputStream is, int buffsize, String codePage) throws Exception {
       // -1 selects 1024 << 7 = 131072 bytes; any other value is used as the length as given. The
       // stream is read to its end and not closed.
       if (buffsize == -1) buffsize = (1024 << 7);
       byte[] buffer = new byte[buffsize];
       int col = 0;
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       
       while ((col = is.read(buffer)) != -1) baos.write(buffer, 0, col);
       
       baos.flush();
       String result = new String(baos.toByteArray(), codePage);
       baos.close();
       
       return result;
   }
   
   /**
    * Uses the platform default charset and reads until end of input; each line, the last too, ends
    * with "\r\n" whatever its own terminator was, and empty input gives "".
    */
   public static String getStandardInput() throws Exception {
       BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
       StringBuffer sb = new StringBuffer();
       String s;
       while ((s = in.readLine()) != null) {
           sb.append(s).append("\r\n");
       }
       
       return sb.toString();
   }
   
   public static boolean areFilesIdentical(File f1, File f2) throws Exception {
       FileInputStream fis1 = new FileInputStream(f1);
       FileInputStream fis2 = null;
       // If opening f2 throws, the finally closes f1 before the exception propagates; otherwise
       // both stay open until areChannelsIdentical closes their channels.
       try {
           fis2 = new FileInputStream(f2);
       } finally {
           if (fis2 == null) fis1.close();
       }

       FileChannel fcin1 = fis1.getChannel();
       FileChannel fcin2 = fis2.getChannel();
       
       return areChannelsIdentical(fcin1, fcin2);
   }
   
   public static boolean areStreamAndFileIdentical(StreamHolder sh1, File f2) throws Exception {
       FileInputStream fis2 = new FileInputStream(f2);

       ReadableByteChannel fcin1 = null;
       // Same pattern: if getInputStream or the wrapping throws, the file opened first is closed.
       try {
           fcin1 = Channels.newChannel(sh1.getInputStream());
       } finally {
           if (fcin1 == null) fis2.close();
       }
       FileChannel fcin2 = fis2.getChannel();
       
       return areChannelsIdentical(fcin1, fcin2);
   }
   

   /**
    * Compares both channels chunk by chunk and closes them.
    */
   public static boolean areChannelsIdentical(ReadableByteChannel fcin1, ReadableByteChannel fcin2) throws Exception {
       boolean result = true;
       
       // Both sides fill 512 bytes per pass, so each pass compares the same byte range of the two
       // inputs.
       ByteBuffer buffer1 = ByteBuffer.allocate(1 << 9);
       ByteBuffer buffer2 = ByteBuffer.allocate(1 << 9);
       
       try {
           while (true) {
               buffer1.clear();
               buffer2.clear();
           
               int r1 = fcin1.read(buffer1);
               int r2 = fcin2.read(buffer2);
               // A channel may return fewer bytes than asked, so each chunk is filled up to its end, or
               // the end of its input, before the two are compared.
               while (r1 != -1 && buffer1.hasRemaining() && fcin1.read(buffer1) != -1);
               while (r2 != -1 && buffer2.hasRemaining() && fcin2.read(buffer2) != -1);
           
               if ((r1 != -1) && (r2 != -1)) {
                   buffer1.flip();
                   buffer2.flip();
               
                   // compareTo compares the remaining bytes and returns 0 only for chunks of equal
                   // length and content.
                   if (buffer1.compareTo(buffer2) != 0) {
                       result = false;
                       break;
                   }
               }   
               else {
                   // Reached once an input is exhausted; equal only if both ended in the same
                   // pass. Example: 600 and 512 bytes match on the first chunk, then r1 is
                   // positive and r2 is -1, so false; two empty inputs give true.
                   if (r1 != r2) {
                       result = false;
                   }
                   break;
               }
                  
           }
       } finally {
           fcin1.close();
           fcin2.close();
       }
       
       
       return result;
   }
   

}
