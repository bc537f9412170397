/*
 * Post-processes raw recorded audio files on disk. writeWavHeader stamps a 44-byte PCM WAV header
 * over the start of an existing file, and writeAmrFile encodes a raw file into a new AMR file.
 * writeWavHeader builds a WavHeader from the file's current length and writes its bytes at offset
 * 0, so the recorder must leave 44 bytes of room before the samples and call it only after
 * recording has finished. Both methods print and swallow any exception, so callers get no failure
 * signal.
 */
package com.android.shuguotalk.audio;

import android.media.AmrInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AudioFileUtil {
    public static void writeWavHeader(String filePath) {
        try {
            int fileLen = (int)(new File(filePath)).length();
            WavHeader header = new WavHeader();
            // The RIFF size excludes the 8-byte "RIFF"+size prefix. dataSize is the file length
            // minus the reserved header bytes.
            header.chunkSize = fileLen - 8;
            header.fmtChunkSize = 16;
            header.bitsPerSample = 16;
            header.numChannels = 1;
            header.audioFormat = 1;
            header.sampleRate = 8000;
            header.blockAlign = (short)(header.numChannels
                    * header.bitsPerSample / 8);
            // For 8000 Hz mono 16-bit audio, blockAlign is 1*16/8 = 2 and byteRate is 2*8000 =
            // 16000, so a 16044-byte file yields chunkSize 16036 and dataSize 16000, which is one
            // second of audio.
            header.byteRate = header.blockAlign * header.sampleRate;
            header.dataSize = fileLen - 44;
            byte[] bytes = header.toBytes();
            assert (bytes.length == 44);

            // The file is opened in rw mode, so only the first 44 bytes are overwritten and the
            // samples after them stay in place.
            RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
            raf.seek(0);
            raf.write(bytes);
            raf.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    //转amr格式
    public static void writeAmrFile(String rawFileName, String amrFileName){
        try {
            FileInputStream in = new FileInputStream(rawFileName);
            AmrInputStream ais = new AmrInputStream(in);
            File file = new File(amrFileName);
            file.createNewFile();
            OutputStream out = new FileOutputStream(file);
            int read;
            byte[] buffer = new byte[1024];
            // The six bytes written here are the AMR file magic header, which must come before the
            // encoded frames.
            out.write('#');
            out.write('!');
            out.write('A');
            out.write('M');
            out.write('R');
            out.write('\n');
            // Copies encoded output until read returns 0 or -1.
            while (true) {
                read = ais.read(buffer);
                if (read > 0) {
                    out.write(buffer, 0, read);
                } else {
                    break;
                }
            }
            out.close();
            ais.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
