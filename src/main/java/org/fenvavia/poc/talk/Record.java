/*
 * Sink for recorded bytes: whole buffers, slices by offset and size, or timestamped slices.
 */
package org.fenvavia.poc.talk;

/**
 * poc 录音接口
 *
 */
public interface Record {
    void write(byte[] buffer);

    void write(byte[] buffer, int offset, int size);

    void write(byte[] buffer, int offset, int size, long timestamp);
}
