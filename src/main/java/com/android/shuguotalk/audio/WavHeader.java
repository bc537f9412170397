/*
 * Holds the fields of a canonical 44-byte RIFF/WAVE header and serializes them in file order with
 * toBytes. Numbers are written little-endian through writeShort and writeInt, and the
 * four-character tags through writeChars. The caller fills every numeric field before calling
 * toBytes.
 */
package com.android.shuguotalk.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WavHeader {
    public final char fileId[] = { 'R', 'I', 'F', 'F' };
    public int chunkSize;
    public char waveId[] = { 'W', 'A', 'V', 'E' };
    public char fmtId[] = { 'f', 'm', 't', ' ' };
    public int fmtChunkSize;
    public short audioFormat;
    public short numChannels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public char dataId[] = { 'd', 'a', 't', 'a' };
    public int dataSize;

    /**
     * Emits the low 16 bits little-endian, one byte per shift pair: for 16000 (0x3E80) it writes
     * 0x80 and then 0x3E.
     */
    private void writeShort(ByteArrayOutputStream bos, int s) throws IOException {
        byte[] buf = new byte[2];
        buf[1] = (byte)((s << 16) >> 24);
        buf[0] = (byte)((s << 24) >> 24);
        bos.write(buf);
    }

    /**
     * Writes n as four little-endian bytes; for example, 8000 (0x1F40) becomes 40 1F 00 00.
     */
    private void writeInt(ByteArrayOutputStream bos, int n) throws IOException {
        byte[] buf = new byte[4];
        buf[3] = (byte)(n >> 24);
        buf[2] = (byte)((n << 8) >> 24);
        buf[1] = (byte)((n << 16) >> 24);
        buf[0] = (byte)((n << 24) >> 24);
        bos.write(buf);
    }

    /**
     * Writes one byte per char and keeps only the low 8 bits, which is exact for the ASCII tags
     * used here.
     */
    private void writeChars(ByteArrayOutputStream bos, char[] id) {
        for (int i=0; i<id.length; i++) {
            char c = id[i];
            bos.write(c);
        }
    }

    /**
     * The layout is RIFF tag, size and WAVE tag (12 bytes), fmt tag and size (8), format fields
     * 2+2+4+4+2+2 (16), then data tag and size (8), for 44 bytes in total.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeChars(bos, fileId);
        writeInt(bos, chunkSize);
        writeChars(bos, waveId);
        writeChars(bos, fmtId);
        writeInt(bos, fmtChunkSize);
        writeShort(bos, audioFormat);
        writeShort(bos, numChannels);
        writeInt(bos, sampleRate);
        writeInt(bos, byteRate);
        writeShort(bos, blockAlign);
        writeShort(bos, bitsPerSample);
        writeChars(bos, dataId);
        writeInt(bos, dataSize);
        bos.flush();
        byte[] r = bos.toByteArray();
        bos.close();
        return r;
    }
}
