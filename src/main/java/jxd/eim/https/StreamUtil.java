/*
 * Reads an InputStream to its end into a byte array, then closes the stream.
 */
package jxd.eim.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public static final int READ_BUFFER_SIZE = 1024;

    public static byte[] getByteByStream(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        int len = 0;
        // Loops until read returns -1. A read may return fewer than 4096 bytes, so only len bytes
        // are copied; for example, 5000 bytes might arrive as 4096 and then 904.
        while (len != -1) {
            try {
                len = is.read(buff);
            } catch (IOException e) {
                throw new Exception();
            }
            if (len != -1) {
                bos.write(buff, 0, len);
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return bos.toByteArray();
    }
}
