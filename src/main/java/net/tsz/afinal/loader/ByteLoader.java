/*
 * Turns a location string into raw bytes, as DefaultByteLoader does.
 */
package net.tsz.afinal.loader;

public interface ByteLoader {
    byte[] load(String path);
}
