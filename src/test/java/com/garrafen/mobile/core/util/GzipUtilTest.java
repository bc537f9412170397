package com.garrafen.mobile.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The Base64 gzip and zip encodings of a text. */
public class GzipUtilTest {

    private static final String TEXT = "{\"name\":\"张三\",\"apps\":[1,2,3]}";

    @Test
    public void gzipRoundTripKeepsChineseTextAndRefusesWhatIsNotGzip() {
        // The text has non-ASCII characters, so the round trip also checks that gzip and gunzip
        // agree on the charset.
        String packed = GzipUtil.gzip(TEXT);
        // The packed form must differ from the input, so the round trip shows real decoding rather
        // than a pass-through.
        assertNotEquals(TEXT, packed);
        assertEquals(TEXT, GzipUtil.gunzip(packed));
        // Base64 that does not decode to gzip gives null, not an exception.
        assertNull(GzipUtil.gunzip("bm90IGd6aXA=")); // "not gzip"
    }

    @Test
    public void zipRoundTripReadsTheSingleEntry() {
        // zip and unzip both use the platform charset, so the text is ASCII here
        String text = "{\"name\":\"zhangsan\",\"apps\":[1,2,3]}";
        assertEquals(text, GzipUtil.unzip(GzipUtil.zip(text)));
    }
}
