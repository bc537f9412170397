/*
 * Checks the token stream of XPathTokenizer as its toString prints it: names in double quotes,
 * numbers bare, and quoted literals and single characters in single quotes. It also checks the
 * error an unclosed quote raises.
 */
package com.hp.hpl.sparta.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;

/** Splitting an XPath into names, numbers, quoted literals and single-character tokens. */
public class XPathTokenizerTest {

    @Test
    public void splitsAPathWithPredicates() throws IOException {
        XPathTokenizer toks = new XPathTokenizer(new StringReader("//item[@id='a b']/d[12]"));
        assertEquals('/', toks.nextToken());
        // pushBack makes the next nextToken return the first '/' again, so the loop sees both
        // slashes.
        toks.pushBack();
        StringBuilder seen = new StringBuilder();
        while (toks.nextToken() != -1) {
            seen.append(toks).append(' ');
        }
        assertEquals("'/' '/' \"item\" '[' '@' \"id\" '=' 'a b' ']' '/' \"d\" '[' 12 ']' ", seen.toString());
    }

    @Test
    public void anUnterminatedQuoteIsAnError() throws IOException {
        XPathTokenizer toks = new XPathTokenizer(new StringReader("a[@b=\"c]"));
        try {
            // The error must come from nextToken before it returns -1. Reaching fail means the
            // open quote was accepted.
            while (toks.nextToken() != -1) {
            }
            fail();
        } catch (IOException e) {
            assertEquals("Unterminated quote", e.getMessage());
        }
    }
}
