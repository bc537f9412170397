/*
 * Wraps an OkHttp response body so that reading it reports download progress to the listener
 * stored for its URL in ProgressInterceptor.LISTENER_MAP. Length and content type come straight
 * from the wrapped body. source() wraps the body's source once in a counting ForwardingSource, and
 * each read updates the running byte total and percent.
 */
package jxd.eim.utils.Glide;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 实现ResponseBody,通过source()方法将ProgressSource传入bufferedSource，
 * 这样利用OkIo机制，在调用BufferedSource.read()方法时就会触发ProgressSource.read()方法，
 * 从而将加载的进度通知出去
 */

public class ProgressResponseBody extends ResponseBody {
    private ResponseBody responseBody;
    private ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(String url, ResponseBody responseBody){
        this.responseBody = responseBody;
        // The listener is looked up once, at construction. It is null when nothing is stored for
        // this URL, and then reads report nothing.
        listener = ProgressInterceptor.LISTENER_MAP.get(url);
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // Built once and cached, so repeated source() calls share one buffer and one byte count.
        if(bufferedSource == null){
            bufferedSource = Okio.buffer(new ProgressSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private class ProgressSource extends ForwardingSource {
        long totalBytesRead = 0;
        int currentProgress;
        ProgressSource(Source source) {
            super(source);
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            long bytesRead = super.read(sink, byteCount);
            long fullLength = responseBody.contentLength();
            // At end of stream the total is set to the full length, so the last percent computed
            // is 100.
            if(bytesRead == -1){
                totalBytesRead = fullLength;
            }else {
                totalBytesRead += bytesRead;
            }
            // Example: 500 of 2000 bytes gives 25. The listener fires only when the whole percent
            // differs from the previous read's, so many small reads within one percent produce a
            // single call.
            int progress = (int) (totalBytesRead * 100f / fullLength);
            if(listener!=null && progress != currentProgress){
                listener.onProgress(progress);
            }
            // After everything is read the listener is dropped, so later reads, including the
            // end-of-stream read, report nothing.
            if(listener!=null && totalBytesRead == fullLength){
                listener = null;
            }
            currentProgress = progress;
            return bytesRead;
        }
    }
}
