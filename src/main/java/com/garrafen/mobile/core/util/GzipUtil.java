/*
 * Converts strings to compressed Base64 text and back, using two pairs of methods. gzip and gunzip
 * put the text's GBK bytes in a gzip stream; zip and unzip put the default-charset bytes in a
 * one-entry zip archive. Each decoder only reads output from its own encoder, because the formats
 * and charsets differ. IOExceptions are caught inside each method, so callers get null instead of
 * an exception.
 */
package com.garrafen.mobile.core.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class GzipUtil {

	public GzipUtil() {
	}

	public static String gzip(String primStr) {
		// Null and empty input come back unchanged, not Base64-encoded.
		if (primStr == null || primStr.length() == 0) {
			return primStr;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		GZIPOutputStream gzip=null;
		
		try {
			gzip = new GZIPOutputStream(out);

			gzip.write(primStr.getBytes("GBK"));
		
		} catch (IOException e) {

			e.printStackTrace();
			
		} finally {

			if (gzip != null) {
				try {
					// Closing writes the gzip trailer, so it must happen before out.toByteArray()
					// below, or the encoded bytes would lack the end of the stream.
					gzip.close();
				} catch (IOException e) {
					e.printStackTrace();

				}
			}
		}

		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	public static String gunzip(String zipStr) {
		String result = null; 
		if(zipStr != null) {
			ByteArrayOutputStream out = null;
			ByteArrayInputStream in = null;
			GZIPInputStream gunzip = null;
			
			try {
				// Android's Base64.decode signals bad padding with IllegalArgumentException, which
				// the IOException handler here does not catch.
				byte[] buffer = Base64.decode(zipStr,Base64.DEFAULT);
				out = new ByteArrayOutputStream();
				in = new ByteArrayInputStream(buffer);
				gunzip = new GZIPInputStream(in);
				
				byte[] b = new byte[1024];
				int offset = -1;
				// Copies up to 1024 bytes per pass until read returns -1 at the end of the stream.
				while ((offset = gunzip.read( b )) != -1) {
					out.write( b, 0, offset );
				}
				
				// Decodes as GBK to mirror the charset gzip used when encoding.
				result = new String(out.toByteArray(),"GBK"); 
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
					try {
						if (gunzip != null) {
							gunzip.close();
						}
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
					
			}
		}
		return result;
	}
	
	
	
    /**
     * Writes the input as a single zip entry and returns the archive Base64-encoded.
     * @param input
     * @return the encoded archive, or null on null input or error
     */
    public static final String zip(String input) {
        String output = null;
        if (input != null) {
            ByteArrayOutputStream baos = null;
            ZipOutputStream zos = null;
            try {
                baos = new ByteArrayOutputStream();
                zos = new ZipOutputStream(baos);
                // unzip ignores this name and reads only the first entry.
                zos.putNextEntry(new ZipEntry("0"));
                // getBytes() uses the platform default charset, which unzip's baos.toString() also
                // uses, so both ends must run with the same default.
                zos.write(input.getBytes());
                zos.closeEntry();
                // Encodes after closeEntry but before close, so the bytes hold the entry's local
                // data; ZipInputStream in unzip streams entries without needing what close writes
                // later.
                output = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
            } catch (IOException e) {
            } finally {
                try {
                    if (zos != null) {
                        zos.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        
        return output;
    }
    
    
    /**
     * Decodes Base64 input and returns the content of its first zip entry.
     * @param input
     * @return the entry content, or null on null input or error
     */
    public static final String unzip(String input) {

        String output = null;

        if (input != null) {
            byte[] buffer = null;
            ByteArrayInputStream bais = null;
            ByteArrayOutputStream baos = null;
            ZipInputStream zis = null;
            try {
            	buffer = Base64.decode(input,Base64.DEFAULT);
                baos = new ByteArrayOutputStream();
                bais = new ByteArrayInputStream(buffer);
                zis = new ZipInputStream(bais);

                // The returned entry is not checked; if there is none, read returns -1 at once and
                // the result is an empty string.
                zis.getNextEntry();

                buffer = new byte[1024];

                int offset = -1;
                while ((offset = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, offset);
                }
                output = baos.toString();
            } catch (IOException e) {
            } finally {
                try {
                    if (zis != null) {
                        zis.close();
                    }
                    if (bais != null) {
                        bais.close();
                    }
                    if (baos != null) {
                        baos.close();
                    }
                } catch (IOException e) {
                }

            }
        }
        return output;
    }
    
}
