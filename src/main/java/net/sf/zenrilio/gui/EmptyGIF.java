/*
 * Sends a fixed GIF image whose bytes come from a hex constant, parsed once when the class loads.
 * The response form sets the image content type and a length of 49, writes the bytes and closes
 * the stream; the stream form only copies them.
 */
package net.sf.zenrilio.gui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import javax.servlet.http.HttpServletResponse;

import net.sf.zenrilio.servlet.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmptyGIF {
    static final BigInteger gifHex = new BigInteger("47494638396101000100910000FFFFFF000000FFFFFF00000021F90401000002002C00000000010001000002025401003B",16);
    private static Log log = LogFactory.getLog(EmptyGIF.class);
    static byte[] gifBytes = null;
    static{
        try {
            // If this fails, the error is logged and gifBytes stays null.
            gifBytes = gifHex.toByteArray();
        } catch(Throwable t) {
            log.error(t);
        }
    }
    public static void write(HttpServletResponse resp) throws IOException {
        resp.setContentType("image/gif");
        // The declared length is fixed and must match what the stream form writes.
        resp.setContentLength(49);
        OutputStream os = resp.getOutputStream();
        write(os);
        os.flush();
        os.close();
    }
    public static void write(OutputStream stream) throws IOException {
        Util.write(new ByteArrayInputStream(gifBytes), stream, 49);
    }
    
    /**
     * Prints the length of the parsed byte array.
     */
    public static void main (String[] args){
        System.out.println(gifBytes.length);
    }
}
