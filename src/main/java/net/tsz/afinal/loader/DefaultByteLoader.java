/*
 * Reads an image's raw bytes from an HTTP(S) URL, a file: URI or a plain file path. It returns
 * null when the location is null, missing, unreadable or fails to load. load picks the source from
 * the location's prefix and hands off to downloadBitmap or readFile, and each of these collects
 * the whole stream in memory and closes it.
 */
package net.tsz.afinal.loader;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * 默认的图片加载器,可以加载网络图片与本地图片
 */
public class DefaultByteLoader implements ByteLoader {

	private final static String TAG  = DefaultByteLoader.class.getSimpleName();

	/**
	 * Copies the file in 1024-byte chunks; a null file or any read error gives null, and the
	 * stream is closed either way.
	 */
	private byte[] readFile(File srcFile) {
		byte[] buffer = null;
		if (srcFile != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(srcFile);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] _buffer = new byte[1024];
				int count;
				while ((count = fis.read(_buffer)) != -1)
					os.write(_buffer, 0, count);
				buffer = os.toByteArray();
			} catch (Exception e) {
				Log.e(TAG, "Error in read from file - " + srcFile + " : " + e);
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
					}
			}
		}
		return buffer;
	}

	private byte[] downloadBitmap(String url) {
		HttpURLConnection urlConnection = null;
		ForceSkipInputStream is = null;
		try {
			final URL _url = new URL(url);
			urlConnection = (HttpURLConnection) _url.openConnection();

			is = new ForceSkipInputStream(
					new BufferedInputStream(urlConnection.getInputStream(),
							8 * 1024));

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int _b = -1;
			// Copies one byte at a time; the 8 KB BufferedInputStream underneath keeps this from
			// reaching the network for each byte.
			while((_b = is.read()) != -1){
				os.write(_b);
			}

			return os.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "Error in downloadBitmap - " + url + " : " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
				}
		}
		return null;
	}

	@Override
	public byte[] load(String location) {
		if (location != null) {
			if (location.trim().toLowerCase().startsWith("http")) {
				return downloadBitmap(location);
			} else {
				if (!location.trim().toLowerCase().startsWith("file:")) {
					File file = new File(location);
					if (file.exists() && file.canRead()) {
						return readFile(file);
					}
				} else {
					try {
						File file = new File(new URI(location));
						if (file.exists() && file.canRead()) {
							return readFile(file);
						}
					} catch (URISyntaxException e) {
						Log.e(TAG, "Error in read from file - " + location
								+ " : " + e);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 底层流的 skip() 返回 0 时,用 read() 强制向前跳过一个字节.
	 */
	public class ForceSkipInputStream extends FilterInputStream {
        
        public ForceSkipInputStream(InputStream in){
        	 super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalSkipped = 0;
            while (totalSkipped < n) {
                long skipped = in.skip(n - totalSkipped);
                if (skipped == 0)  {
                    //这里本可以直接break的，这里采用read()来判断是不是已经到了流尾部.
                    //read()和skip()方法一样，都是会阻塞到有数据可读返回或者到了流的尾部, 或者抛出异常的时候才返回.
                    if (read() < 0) { 
                        break; 
                    }
                    skipped = 1;
                }
                totalSkipped += skipped;
            }
            return totalSkipped;
        }
    }
}
