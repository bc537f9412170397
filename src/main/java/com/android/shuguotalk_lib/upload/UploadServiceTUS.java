/*
 * Runs file, photo and offline-video uploads on a two-thread pool and reports each upload's
 * progress and outcome to registered observers. Each upload gets an id from the current
 * millisecond time and is kept in an in-memory map. An UploadWorkThread sends type 4 through a
 * resumable tus client and every other type as a hand-built multipart POST through OkHttp. Worker
 * threads never call observers directly: they post EVENT_MESSAGE_* messages, and the Handler
 * updates the database state, the set of uploading ids and the observers. start(Context) must run
 * before any upload, because it sets the context, database service and tus client that the workers
 * use.
 */
package com.android.shuguotalk_lib.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.message.utils.FileUtils;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import io.tus.android.client.TusAndroidUpload;
import io.tus.android.client.TusPreferencesURLStore;
import io.tus.java.client.TusClient;
import io.tus.java.client.TusUploader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton implementation of IUploadService. Cancellation is cooperative: cancelUpload only
 * records the id, and the running upload loop checks for it after each buffer or chunk.
 */
public class UploadServiceTUS implements IUploadService {
    /**
     * Error codes travel in Message.arg1 of EVENT_MESSAGE_ERROR and reach observers through
     * onFailed.
     */
    public static final int ERROR_CONNECT_FAILED = 1;

    public static final int ERROR_FILE_NOT_FOUND = 4;

    public static final int ERROR_IO_FAILED = 3;

    public static final int ERROR_PROTOCOL_FAILED = 2;

    public static final int ERROR_SERVER_NOT_ACCRPT = 5;

    /**
     * Message.what values that worker threads post to the Handler; each one leads to a different
     * observer callback.
     */
    public static final int EVENT_MESSAGE_ERROR = 0x1001;

    public static final int EVENT_MESSAGE_SUCCESS = 0x1002;

    public static final int EVENT_MESSAGE_PROGRESS = 0x1003;

    public static final int EVENT_MESSAGE_REPORT_SUCCESS = 0x1004;

    public static final int EVENT_MESSAGE_START = 0x1005;

    public static final int EVENT_MESSAGE_CANCEL = 0x1006;

    private static UploadServiceTUS instance = null;

    /**
     * Lazily builds the one shared instance with a double null test, so the lock is taken only
     * while the instance is still null.
     */
    public static UploadServiceTUS getInstance() {
	if (instance == null) {
	    synchronized (UploadService.class) {
		if (instance == null) {
		    instance = new UploadServiceTUS();
		}
	    }
	}
	return instance;
    }

    /**
     * Keyed by file id, which is the creation time in milliseconds; filled from the database in
     * start and by the newUpload, newOfflineVideoUpload, uploadFile and uploadPhoto calls. Whether
     * an id is in this map decides how EVENT_MESSAGE_SUCCESS finishes the upload.
     */
    private Map<Long, UploadFileInfo> uploadInfoMap = null;

    private List<IUploadObserver> observers = null;

    private Context context = null;

    /**
     * Holds the token map from the most recent call to any entry point; reportFile builds its
     * request parameters from it, so a report uses the latest tokens, not the ones the upload
     * started with.
     */
    private Map<String, String> tokenMap;

    private IDBService dbService;

    private ExecutorService executor = null;

    /**
     * Ids whose cancellation was requested; the upload loops poll this list and remove an id once
     * they act on it.
     */
    private List<Long> canceledFileIds = null;

    /**
     * Ids for which retryUpload with bAutoRetry false is refused, because the user cancelled them.
     */
    private List<Long> noAutoRetryIds = null;

    /**
     * Ids that have a worker running. A worker adds its id here, and success, error or cancel
     * handling removes it; a second worker for a listed id only reports progress.
     */
    private List<Long> uploadingFileIds = null;

    /**
     * Created in start and null until then; uploadViaTus depends on it.
     */
    private TusClient tusClient = null;

    /**
     * One partial wake lock shared by both pool threads, created by the first worker that runs.
     */
    private PowerManager.WakeLock wakeLock = null;

    /** 异步消息处理 **/
    private Handler handler = new Handler() {
	// Handler() binds to the Looper of the thread that first calls getInstance, so every observer
	// callback and the database status writes in this method run on that thread.
	@Override
	public void handleMessage(Message msg) {
	    UploadFileInfo fileInfo;
	    switch (msg.what) {
	    case EVENT_MESSAGE_START:
		fileInfo = (UploadFileInfo) msg.obj;
		MLog.i("UploadServiceTUS", "EVENT_MESSAGE_START: fileInfo.state = " + fileInfo.getState());
		if (observers != null) {
		    for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onStartUpload(fileInfo);
		    }
		}
		break;
	    // Ids found in uploadInfoMap take the report path: types 0 and 3 are re-posted straight as
	    // REPORT_SUCCESS, and the other types go through reportFile, whose callback later posts
	    // REPORT_SUCCESS or ERROR. Any other id is finished here directly. For example, a type 2
	    // upload made by newUpload is in the map, so it is reported first and only then marked
	    // done.
	    case EVENT_MESSAGE_SUCCESS:
		fileInfo = (UploadFileInfo) msg.obj;
		if (observers != null) {
		    if (uploadInfoMap.containsKey(fileInfo.getFileId())) {
			if (fileInfo.getUploadType() == 0 || fileInfo.getUploadType() == 3) {
			    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_REPORT_SUCCESS, fileInfo));
			} else {
			    reportFile(fileInfo);
			}
		    } else {
			// State 1 is the finished state; REPORT_SUCCESS writes the same value.
			fileInfo.setState(1);
			// upload type 4 is an offline video, kept in its own table
			if (fileInfo.getUploadType() != 4)
			    dbService.updateFileStatus(fileInfo.getFileId(), 1);
			else
			    dbService.updateOfflineVideoStatus(fileInfo.getFileId(), 1);
			// A primitive long cannot narrow to int, so this resolves to remove(Object) and
			// removes the id by value, not by index.
			uploadingFileIds.remove(fileInfo.getFileId());
			for (int i = 0; i < observers.size(); i++) {
			    observers.get(i).onSuccess(fileInfo);
			}
		    }
		}
		break;
	    // State 2 marks the upload as failed, both in memory and in the database table that
	    // matches the upload type.
	    case EVENT_MESSAGE_ERROR:
		fileInfo = (UploadFileInfo) msg.obj;
		int errorno = msg.arg1;
		MLog.i("UploadServiceTUS", "EVENT_MESSAGE_ERROR:errorno== " + errorno);
		fileInfo.setState(2);
		if (fileInfo.getUploadType() != 4)
		    dbService.updateFileStatus(fileInfo.getFileId(), 2);
		else
		    dbService.updateOfflineVideoStatus(fileInfo.getFileId(), 2);
		uploadingFileIds.remove(fileInfo.getFileId());
		if (observers != null) {
		    for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onFailed(fileInfo, errorno);
		    }
		}
		break;
	    // arg1 carries the percent, from 0 to 100; this case only forwards it to observers and
	    // changes no state.
	    case EVENT_MESSAGE_PROGRESS:
		fileInfo = (UploadFileInfo) msg.obj;
		if (observers != null) {
		    for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onProgress(fileInfo, msg.arg1);
		    }
		}
		break;
	    // Final success step for every path: state 1 goes to the database, and the id leaves the
	    // uploading list before observers hear onSuccess.
	    case EVENT_MESSAGE_REPORT_SUCCESS:
		fileInfo = (UploadFileInfo) msg.obj;
		fileInfo.setState(1);
		if (fileInfo.getUploadType() != 4)
		    dbService.updateFileStatus(fileInfo.getFileId(), 1);
		else
		    dbService.updateOfflineVideoStatus(fileInfo.getFileId(), 1);
		uploadingFileIds.remove(fileInfo.getFileId());
		if (observers != null) {
		    for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onSuccess(fileInfo);
		    }
		}
		break;
	    // Writes nothing to the database; the upload loop writes state 3 before it posts this
	    // message.
	    case EVENT_MESSAGE_CANCEL:
		fileInfo = (UploadFileInfo) msg.obj;
		uploadingFileIds.remove(fileInfo.getFileId());
		if (observers != null) {
		    for (int i = 0; i < observers.size(); i++) {
			observers.get(i).onCancelUpload(fileInfo);
		    }
		}
		break;
	    }
	}
    };

    /**
     * A fixed pool of two threads, so at most two uploads transfer at once; later ones wait in the
     * executor queue.
     */
    private UploadServiceTUS() {
	uploadInfoMap = new HashMap<Long, UploadFileInfo>();
	observers = new ArrayList<IUploadObserver>();
	canceledFileIds = new ArrayList<Long>();
	uploadingFileIds = new ArrayList<Long>();
	noAutoRetryIds = new ArrayList<Long>();
	executor = Executors.newFixedThreadPool(2);
    }

    /**
     * Returns null instead of throwing on malformed input; FileReportHandler.onSuccess checks for
     * that null.
     */
    private JSONObject parseJson(String json) {
	JSONObject result = null;

	try {
	    result = new JSONObject(json);
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return result;
    }

    /**
     * Second step for uploads that are in uploadInfoMap and are not type 0 or 3. It posts the
     * file's metadata and the remote URL set by applyUploadResult, and FileReportHandler handles
     * the reply asynchronously.
     */
    private void reportFile(UploadFileInfo fileInfo) {
	AsyncHttpClient httpClient = new AsyncHttpClient();
	MLog.i("UploadServiceTUS", "internalReportFile: =====");
	RequestParams params = new RequestParams(tokenMap);
	params.put("fileName", fileInfo.getFileName());
	params.put("fileSize", String.valueOf(fileInfo.getFileSize()));
	params.put("fileType", fileInfo.getFileType());
	params.put("fileUrl", fileInfo.getRemotePath());

	// Location is sent only when both coordinates are non-zero, as "longitude,latitude": 116.4 and
	// 39.9 become "116.4,39.9". If either value is exactly 0.0, the field is sent empty.
	if (fileInfo.getLongitude() != 0.0 && fileInfo.getLatitude() != 0.0) {
	    params.put("location", fileInfo.getLongitude() + "," + fileInfo.getLatitude());
	} else {
	    params.put("location", "");
	}

	params.put("address", fileInfo.getAddress());
	// The file id is the creation time in milliseconds, so it doubles as the create time.
	params.put("createTime", String.valueOf(fileInfo.getFileId()));
	params.put("description", fileInfo.getDes());

	MLog.i("UploadServiceTUS", "internalReportFile:");

	FileReportHandler handler = new FileReportHandler(fileInfo);
	httpClient.post(HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=reportFile"), params, handler);
    }

    /**
     * Blocking multipart upload on a worker thread for every type except 4. It picks the endpoint
     * by type, streams the request body, parses the JSON reply and posts either SUCCESS or ERROR.
     */
    private void uploadViaHttp(final UploadFileInfo fileInfo, final String authSuffix) {

	MLog.i("UploadServiceTUS", "uploadFile");
	fileInfo.setState(0);
	URL uploadUrl = null;

	File tempfile = null;// use to get file name & file type

	try {
	    // Types 0 and 1 send photo bytes to the face and logo endpoints. Any other type goes to
	    // the user-file endpoint and is marked uploading in the database, and only that branch
	    // sets tempfile, which gives the request a real file name and MIME type.
	    if (fileInfo.getUploadType() == 0) {
		uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=MobileUser&act=uploadFace") + authSuffix);
	    } else if (1 == fileInfo.getUploadType()) {
		uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=MobileGroup&act=uploadLogo") + authSuffix);
	    } else {
		MLog.i("UploadServiceTUS", "uploadFile: 1111111111111");
		dbService.updateFileStatus(fileInfo.getFileId(), 0);
		tempfile = new File(fileInfo.getLocalPath());
		uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=uploadUserFile") + authSuffix);
	    }
	    MLog.i("UploadServiceTUS", "uploadFile url=" + uploadUrl.getPath() + "\n," + HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=uploadUserFile"));
	} catch (MalformedURLException e) {
	    e.printStackTrace();
	    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_CONNECT_FAILED, 0, fileInfo));
	    return;
	}

	final URL url = uploadUrl;

	// Default part name used for photo uploads, such as "1700000000000.png" for that id.
	String fileName = fileInfo.getFileId() + ".png";
	String fileType = "application/octet-stream";
	if (tempfile != null) {
	    /** URLEncoder 编码文件名称以支持中英文文件名 */
	    fileName = tempfile.getName();
	    try {
		// URL-encodes the name so non-ASCII names fit in the header; if encoding fails, the raw
		// name stays.
		fileName = URLEncoder.encode(fileName, "UTF-8");
	    } catch (Exception e1) {
		e1.printStackTrace();
	    }
	    // The MIME type is chosen by substring: a file type of "video/mp4" becomes "video/mpeg4",
	    // and anything that is neither image nor video is sent as octet-stream.
	    if (fileInfo.getFileType().contains("image")) {
		fileType = "image/png";
	    } else if (fileInfo.getFileType().contains("video")) {
		fileType = "video/mpeg4";// mp4
	    } else {
		fileType = "application/octet-stream";
	    }

	}
	MLog.i("UploadServiceTUS", "fileName=" + fileName);
	// Header, file bytes and footer together form a single multipart part; the boundary must match
	// the one in MEDIA_TYPE.
	final String BOUNDARY = "-----------------------123";
	final StringBuffer header = new StringBuffer();
	header.append("--");
	header.append(BOUNDARY);
	header.append("\r\n");

	header.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + fileName + "\"");
	header.append("\r\n");
	header.append("Content-Type: " + fileType + "; charset=utf-8");
	header.append("\r\n");
	header.append("\r\n");
	MLog.i("UploadServiceTUS", "uploadFile: " + header);

	final StringBuffer footer = new StringBuffer().append("\r\n").append("--").append(BOUNDARY).append("--").append("\r\n");

	final MediaType MEDIA_TYPE = MediaType.parse("multipart/form-data" + "; boundary=" + BOUNDARY);

	okhttp3.RequestBody requestBody = new okhttp3.RequestBody() {

	    @Override
	    public MediaType contentType() {
		return MEDIA_TYPE;
	    }

	    @Override
	    public long contentLength() {
		// The declared length is header bytes plus fileSize plus footer bytes, so fileSize must
		// equal what the input stream yields for this length to match the body writeTo sends.
		return header.toString().getBytes().length + fileInfo.getFileSize() + footer.toString().getBytes().length;
	    }

	    @Override
	    public void writeTo(BufferedSink sink) {
		InputStream fis;
		try {
		    // types 2 and 3 are read from a local file, others from the photo bytes
		    if (2 == fileInfo.getUploadType()
			    || 3 == fileInfo.getUploadType()) {
			FileInputStream stream = new FileInputStream(fileInfo.getLocaluploadFilePath());
			fis = new BufferedInputStream(stream);
		    } else {
			fis = new ByteArrayInputStream(fileInfo.getPhotoByte());
		    }
		} catch (Exception e3) {
		    // If the source cannot be opened, FILE_NOT_FOUND is posted and nothing is written to
		    // the sink.
		    e3.printStackTrace();
		    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_FILE_NOT_FOUND, 0, fileInfo));
		    return;
		}

		// Reads the source in 5 KB buffers; each buffer is one step for progress and cancel
		// checks.
		byte[] buffer = new byte[5 * 1024];
		int count = 0;
		int length = -1;

		try {
		    sink.write(header.toString().getBytes(), 0, header.length());

		    while ((length = fis.read(buffer)) != -1) {
			MLog.i("UploadServiceTUS", "length = " + length);
			if (0 == length)
			    continue;
			sink.write(buffer, 0, length);

			// currentByte accumulates across this loop; retryUpload resets it to 0 so a retry does
			// not start above 100%.
			fileInfo.setCurrentByte(fileInfo.getCurrentByte() + length);
			// The division is done in long arithmetic before it becomes a double: 12,345 of 50,000
			// bytes gives 1,234,500 / 50,000 = 24.
			double progress = (fileInfo.getCurrentByte() * 100) / fileInfo.getFileSize();

			// Checked after each buffer: it writes state 3, posts CANCEL, consumes the id and
			// stops reading, and then the footer is still written.
			if (canceledFileIds.size() > 0 && canceledFileIds.contains(fileInfo.getFileId())) {
			    MLog.i("UploadServiceTUS", "writeTo:fileinfo.id== " + fileInfo.getFileId());
			    fileInfo.setState(3);
			    dbService.updateFileStatus(fileInfo.getFileId(), 3);
			    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_CANCEL, fileInfo));
			    canceledFileIds.remove(fileInfo.getFileId());
			    break;
			}

			// Progress is posted on the first buffer and then every 20th one, which is about once
			// per 100 KB.
			if ((count % 20) == 0) {
			    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_PROGRESS, (int) progress, 0, fileInfo));
			}
			count++;
			try {
			    // Pauses 5 ms per buffer, which limits the rate at which data is written.
			    Thread.sleep(5);
			} catch (InterruptedException e) {
			    e.printStackTrace();
			}
			// Stops reading once the counted bytes reach fileSize, even if the stream holds more.
			if (progress == 100)
			    break;
		    }
		    sink.write(footer.toString().getBytes(), 0, footer.length());
		} catch (Exception e1) {
		    e1.printStackTrace();
		    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
		} finally {
		    try {
			fis.close();
		    } catch (Exception e2) {
		    }
		}
	    }
	};

	okhttp3.OkHttpClient.Builder builder = new OkHttpClient.Builder();
	builder.connectTimeout(120, TimeUnit.SECONDS);
	builder.readTimeout(120, TimeUnit.SECONDS);
	builder.writeTimeout(120, TimeUnit.SECONDS);

	MLog.i("UploadServiceTUS", "upload request body = " + requestBody);
	OkHttpClient client = builder.build();
	Request request = new Request.Builder().url(url).post(requestBody).build();

	try {
	    // Blocks until the whole body is written and the server replies.
	    Response response = client.newCall(request).execute();

	    if (!response.isSuccessful()) {// 上传失败
		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
	    } else {
		String result = response.body().string();
		MLog.i("UploadServiceTUS", "upload file result  = " + result);
		JSONObject object = new JSONObject(result);
		// Status 0 means the server rejected the upload; its URL-decoded msg is kept on fileInfo
		// for observers.
		if (object.getInt("status") == 0) {
		    String msg = URLDecoder.decode(object.getString("msg"), "UTF-8");
		    MLog.d("UploadServiceTUS", "msg = " + msg);
		    fileInfo.setFailUploadMsg(msg);
		    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
		} else {
		    final JSONObject data = object.getJSONObject("data");
		    if (data == null) {
			handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
		    } else {
			// Copies the server's fields onto fileInfo before SUCCESS, so reportFile and observers
			// see the remote path.
			applyUploadResult(data, fileInfo);
			handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_SUCCESS, fileInfo));
		    }
		}
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    // A failure after a cancel (state 3) posts no error, because CANCEL was already sent.
	    if (fileInfo.getState() != 3)
		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
	}
    }

    /**
     * Resumable tus upload, which the worker uses only for type 4. fileInfo must be an
     * UploadOfflineVideoInfo, since it is cast to that type below. After the transfer, the video's
     * metadata is posted as JSON to the type's endpoint.
     */
    private void uploadViaTus(final UploadFileInfo fileInfo, final String authSuffix, String urlSuffix) {
	Uri fileUri = Uri.parse(fileInfo.getLocalPath());
	MLog.i("UploadServiceTUS", "uploadFile path = " + fileInfo.getLocalPath());
	MLog.i("UploadServiceTUS", "uploadFile uri = " + fileUri.toString());
	try {
	    fileInfo.setState(0);
	    URL uploadUrl = null;
	    try {
		// Since only type 4 reaches this method, the offline-video endpoint is the one chosen
		// here, and the final JSON report is posted to it.
		if (fileInfo.getUploadType() == 0) {
		    uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=MobileUser&act=uploadFace") + authSuffix);
		} else if (1 == fileInfo.getUploadType()) {
		    uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=MobileGroup&act=uploadLogo") + authSuffix);
		} else if (4 == fileInfo.getUploadType()) {
		    uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=SharZj&act=uploadOfflineVideo") + authSuffix);
		} else {
		    MLog.i("UploadServiceTUS", "uploadFile: 1111111111111");
		    dbService.updateFileStatus(fileInfo.getFileId(), 0);
		    uploadUrl = new URL(HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=uploadUserFile") + authSuffix);
		}
		MLog.i("UploadServiceTUS", "uploadFile url=" + uploadUrl.getPath() + "\n," + HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=uploadUserFile"));
	    } catch (MalformedURLException e) {
		e.printStackTrace();

		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_CONNECT_FAILED, 0, fileInfo));
		return;
	    }

	    TusAndroidUpload upload = new TusAndroidUpload(fileUri, context);

	    // Because start enabled resuming with a preferences store, an upload of the same file that
	    // was interrupted continues from the server's offset instead of starting over.
	    TusUploader uploader = tusClient.resumeOrCreateUpload(upload);
	    long totalBytes = upload.getSize();
	    long uploadedBytes = uploader.getOffset();
	    fileInfo.setState(0);
	    // The real size from the upload replaces the stored one, so the progress below divides by
	    // the true length.
	    fileInfo.setFileSize(totalBytes);
	    uploader.setRequestPayloadSize((int) totalBytes);
	    if (fileInfo.getUploadType() != 4)
		dbService.updateFileStatus(fileInfo.getFileId(), 0);
	    else
		dbService.updateOfflineVideoStatus(fileInfo.getFileId(), 0);

	    uploader.setChunkSize(524288); // 512 KB per chunk

	    MLog.i("UploadServiceTUS", "start upload");
	    int percent_last = 0;

	    // Check if need to update duration
	    if (((UploadOfflineVideoInfo) fileInfo).getDuration() == 0) {
		String path = com.android.shuguotalk_lib.message.utils.FileUtils.getPath(context, fileUri);
		long duration = com.android.shuguotalk_lib.message.utils.FileUtils.durationFromUri(path);
		MLog.i("UploadServiceTUS", "update duration = " + duration);
		((UploadOfflineVideoInfo) fileInfo).setDuration(duration);
	    }
	    // uploadChunk returns the bytes sent in this call and a value at or below 0 once nothing
	    // is left. Example: after one 512 KB chunk of a 2,097,152-byte file, 524,288 × 100 /
	    // 2,097,152 gives 25%.
	    while (uploader.uploadChunk() > 0) {
		uploadedBytes = uploader.getOffset();

		fileInfo.setCurrentByte(uploadedBytes);
		double progress = (fileInfo.getCurrentByte() * 100) / fileInfo.getFileSize();

		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_PROGRESS, (int) progress, 0, fileInfo));

		// On cancel, state 3 is written to the offline-video table, CANCEL is posted and the
		// request is closed with finish; the method returns before any report is sent.
		if (canceledFileIds.size() > 0 && canceledFileIds.contains(fileInfo.getFileId())) {
		    fileInfo.setState(3);
		    if (fileInfo.getUploadType() != 4)
			dbService.updateFileStatus(fileInfo.getFileId(), 3);
		    else
			dbService.updateOfflineVideoStatus(fileInfo.getFileId(), 3);
		    canceledFileIds.remove(fileInfo.getFileId());

		    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_CANCEL, fileInfo)); // 取消上传
		    uploader.finish();
		    MLog.i("UploadServiceTUS", "uploadFile----- canceled");
		    return;
		}

		// Logging only happens when progress has risen by more than one point since the last log
		// line.
		if (progress - percent_last > 1) {
		    percent_last = (int) progress;
		    MLog.i("UploadServiceTUS", "uploadFile-----uploadbyte = " + uploadedBytes + "  total byte = " + totalBytes);
		}
		try {
		    // Pauses 150 ms between chunks.
		    Thread.sleep(150);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	    }

	    MLog.i("UploadServiceTUS", "upload finish");
	    fileInfo.setState(1);
	    uploader.finish();

	    MLog.i("UploadServiceTUS", "uploadFile-----finish = " + uploadedBytes + "  total byte = " + totalBytes);
	    MLog.i("UploadServiceTUS", "uploadFile-----finish = " + uploader.getUploadURL().getFile());
	    okhttp3.OkHttpClient.Builder builder = new OkHttpClient.Builder();
	    builder.connectTimeout(120, TimeUnit.SECONDS);
	    builder.readTimeout(120, TimeUnit.SECONDS);
	    builder.writeTimeout(120, TimeUnit.SECONDS);

	    OkHttpClient client = builder.build();
	    MLog.i("UploadServiceTUS", "uploadFile-----fileInfo.getUploadType() = " + fileInfo.getUploadType());

	    // Type 4 uploads end with a JSON report instead of SUCCESS, so the handler's reportFile
	    // path is never used for them.
	    if (fileInfo.getUploadType() == 4) {
		// report the uploaded offline video as JSON
		final UploadOfflineVideoInfo offlineInfo = (UploadOfflineVideoInfo) fileInfo;
		long duration = offlineInfo.getDuration();
		JSONObject json = null;
		try {
		    json = new JSONObject();
		    json.put("userId", fileInfo.getuId());
		    json.put("userName", "");
		    json.put("sharUserCode", offlineInfo.getReferUserCode());
		    json.put("sharTaskNo", offlineInfo.getTaskNo());
		    json.put("name", offlineInfo.getReferUserName());
		    String requestfile = uploader.getUploadURL().getFile();
		    // last segment of the upload URL, sent with an .mp4 extension
		    json.put("file", requestfile.substring(requestfile.lastIndexOf("/") + 1)+".mp4");
		    json.put("fileSize", offlineInfo.getFileSize());

		    json.put("timing", offlineInfo.getDuration());
		    json.put("ctime", offlineInfo.getCreateTime());
		    json.put("description", "");

		    json.put("chatMediaRoom", "");
		    json.put("groupId", "");
		    json.put("livename", offlineInfo.getReferLiveName());
		    json.put("workmode", offlineInfo.getLiveseq());

		    MLog.i("UploadServiceTUS", "uploadFile----- add workmode :" + offlineInfo.getLiveseq());

		} catch (JSONException e) {
		    MLog.i("UploadServiceTUS", "JSONException");
		    e.printStackTrace();
		}
		MLog.i("UploadServiceTUS", "uploadFile----- json:" + json.toString());
		// Posted to the type's API endpoint, not to the tus upload URL.
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
		Request request = new Request.Builder().url(uploadUrl).post(body).build();
		try {
		    Response response = client.newCall(request).execute();
		    String result = response.body().string();
		    MLog.i("UploadServiceTUS", "upload file result  = " + result);

		    if (!response.isSuccessful()) {// 上传失败
			handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
		    } else {

			JSONObject object = new JSONObject(result);
			// Status 0 is a rejection, and its message is stored on fileInfo; any other status
			// counts as success.
			if (object.getInt("status") == 0) {
			    String msg = URLDecoder.decode(object.getString("msg"), "UTF-8");
			    MLog.d("UploadServiceTUS", "msg = " + msg);
			    fileInfo.setFailUploadMsg(msg);
			    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
			} else {
			    uploadingFileIds.remove(fileInfo.getFileId());
			    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_REPORT_SUCCESS, fileInfo));
			}
		    }

		} catch (Exception e) {
		    e.printStackTrace();
		    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
		}

	    }

	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_FILE_NOT_FOUND, 0, fileInfo));
	} catch (Exception e) {
	    e.printStackTrace();
	    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
	}
    }

    /**
     * Copies server fields onto fileInfo by upload type; a missing key throws JSONException, which
     * uploadViaHttp turns into an ERROR message. Types 2 and 3 also take the server's file name
     * and size, and other types are left unchanged.
     */
    private void applyUploadResult(JSONObject data, UploadFileInfo fileinfo) throws JSONException {
	switch (fileinfo.getUploadType()) {
	case 0:
	    fileinfo.setRemotePath(data.getString("small"));
	    break;
	case 1:
	    fileinfo.setRemotePath(data.getString("logo_url"));
	    fileinfo.setRemoteSavePath(data.getString("save_path"));
	    break;
	case 2:
	case 3:
	    fileinfo.setRemotePath(data.getString("file_url"));
	    fileinfo.setRemoteSavePath(data.getString("save_path"));

	    fileinfo.setFileName(data.getString("file_name"));
	    fileinfo.setFileSize(data.getLong("file_size"));
	    break;

	}
    }

    @Override
    public void cancelUpload(long feiledId, boolean bAutoRetry) {
	MLog.i("UploadServiceTUS", "cancelUpload feiledId = " + feiledId);
	canceledFileIds.add(feiledId);
	if (bAutoRetry)
	    noAutoRetryIds.remove(feiledId);
	else
	    noAutoRetryIds.add(feiledId); // 当服务器重发上传请求时，如果用户已经在界面上取消了上传，不再自动上传。
	uploadingFileIds.remove(feiledId); // 从正在上传中删除该文件
    }

    @Override
    public void deleteOfflineVideo(List<Long> ids) {
	for (long id : ids)
	    uploadInfoMap.remove(id);
	dbService.deleteOfflineVideos(ids);
    }

    @Override
    public void deleteUpload(List<Long> ids) {
	for (long id : ids)
	    uploadInfoMap.remove(id);

	dbService.deleteUploadFiles(ids);
    }

    @Override
    public UploadFileInfo getFileInfoById(long fileId) {
	if (uploadInfoMap != null) {
	    return uploadInfoMap.get(fileId);
	}
	return null;
    }

    @Override
    public Collection<UploadFileInfo> getUploadInfoByType(int type) {
	if (uploadInfoMap != null) {
	    Map<Long, UploadFileInfo> output = new HashMap<Long, UploadFileInfo>();
	    for (UploadFileInfo info : uploadInfoMap.values()) {
		if (type == info.getUploadType()) {
		    output.put(info.getFileId(), info);
		}
	    }
	    return output.values();
	}
	return null;
    }

    @Override
    public boolean isEnableAutoRetry(long fileId) {
	return !noAutoRetryIds.contains(fileId);
    }

    @Override
    public boolean isUploading(long fileId) {
	return uploadingFileIds.contains(fileId);
    }

    @Override
    public Map<Long, UploadFileInfo> loadUploadDB() {
	if (dbService == null)
	    return null;
	return dbService.getUploadFiles();
    }

    @Override
    public Map<Long, UploadOfflineVideoInfo> loadUploadOfflineVideoDB() {
	if (dbService == null)
	    return null;
	return dbService.getOfflineVideos();
    }

    @Override
    public long newOfflineVideoUpload(String file, UploadOfflineVideoInfo info, Map<String, String> tokenMap) {

	long fileId = System.currentTimeMillis();
	info.setFileId(fileId);
	uploadInfoMap.put(fileId, info);
	dbService.insertOfflineVideo(info);
	return fileId;
    }

    @Override
    public long newUpload(String fileUrl, UploadFileInfo fileInfo, Map<String, String> tokenMap) {
	long fileId = System.currentTimeMillis();

	fileInfo.setFileId(fileId);
	uploadInfoMap.put(fileId, fileInfo);
	dbService.insertUploadFile(fileInfo);

	final String authSuffix = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),
		tokenMap.get("oauth_token_secret"));
	this.tokenMap = tokenMap;
	fileInfo.setState(4);
	handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_START, fileInfo));
	executor.execute(new UploadWorkThread(fileInfo, authSuffix, ""));
	return fileId;
    }

    @Override
    public long newUpload(String fileUrl, UploadFileInfo fileInfo, Map<String, String> tokenMap, String tmpFileName) {
	long fileId = System.currentTimeMillis();

	fileInfo.setFileId(fileId);
	uploadInfoMap.put(fileId, fileInfo);
	dbService.insertUploadFile(fileInfo);

	final String authSuffix = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),
		tokenMap.get("oauth_token_secret"));
	this.tokenMap = tokenMap;
	fileInfo.setState(4);
	handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_START, fileInfo));
	executor.execute(new UploadWorkThread(fileInfo, authSuffix, tmpFileName));
	return fileId;
    }

    @Override
    public void registerObserver(IUploadObserver observer) {
	if (observers != null && !observers.contains(observer))
	    observers.add(observer);
    }

    @Override
    public void retryUpload(String fileUrl, UploadFileInfo fileInfo, Map<String, String> tokenMap, boolean bAutoRetry) {
	fileInfo.setCurrentByte(0L);
	String authSuffix = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"), tokenMap.get("oauth_token_secret"));
	MLog.i("UploadServiceTUS", "retryUpload: =======");
	this.tokenMap = tokenMap;

	if (bAutoRetry) {
	    noAutoRetryIds.remove(fileInfo.getFileId());
	} else {
	    if (noAutoRetryIds.contains(fileInfo.getFileId())) {
		MLog.i("UploadServiceTUS", "retryUpload can not be auto retry upload,because user cancel");
		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_CANCEL, fileInfo));
		return;
	    }
	}
	executor.execute(new UploadWorkThread(fileInfo, authSuffix, ""));
    }

    @Override
    public void start(Context context) {
	this.context = context;

	dbService = DefaultDBServiceImpl.getInstance(context);
	Map<Long, UploadFileInfo> map = dbService.getUploadFiles();
	if (map != null) {
	    uploadInfoMap.putAll(map);
	    MLog.i("UploadServiceTUS", "start:" + uploadInfoMap);
	}

	SharedPreferences pref = this.context.getSharedPreferences("tus", 0);
	tusClient = new TusClient();

	try {
	    tusClient.setUploadCreationURL(new URL(HttpURLs.getUploadAddress()));
	    tusClient.enableResuming(new TusPreferencesURLStore(pref));
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    @Override
    public void stop() {
	MLog.i("UploadServiceTUS", "stop");

    }

    @Override
    public void unRegisterObserver(IUploadObserver observer) {
	if (observers != null && observers.contains(observer))
	    observers.remove(observer);
    }

    @Override
    public void updateOfflineVideo(String fileId, String taskNo) {
	dbService.updateUploadUrl(fileId, taskNo);
    }

    @Override
    public long uploadFile(String fileUrl, int fileType, Map<String, String> tokenMap) {
	long result = -1L;
	MLog.i("UploadServiceTUS", "file path = " + fileUrl);

	this.tokenMap = tokenMap;
	result = System.currentTimeMillis();
	UploadFileInfo info = new UploadFileInfo();
	info.setFileId(result);
	info.setLocalPath(fileUrl);
	info.setLocaluploadFilePath(fileUrl);
	info.setUploadType(fileType);
	info.setFileSize(new File(fileUrl).length());
	MLog.i("UploadServiceTUS", "fileInfo = " + info);
	uploadInfoMap.put(result, info);

	final String authSuffix = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),
		tokenMap.get("oauth_token_secret"));
	executor.execute(new UploadWorkThread(info, authSuffix, ""));
	return result;
    }

    @Override
    public long uploadPhoto(Bitmap bitmap, int fileType, Map<String, String> tokenMap) {
	long fileId = -1L;
	MLog.i("UploadServiceTUS", "bitmap = " + bitmap);
	this.tokenMap = tokenMap;

	if (bitmap != null) {
	    long result = System.currentTimeMillis();

	    int size = bitmap.getWidth() * bitmap.getHeight() * 4;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

	    try {
		baos.flush();
		baos.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    UploadFileInfo info = new UploadFileInfo();
	    info.setFileId(result);
	    info.setUploadType(fileType);
	    info.setPhotoByte(baos.toByteArray());
	    info.setFileSize(info.getPhotoByte().length);

	    uploadInfoMap.put(result, info);

	    final String authSuffix = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"), tokenMap.get("oauth_token_secret"));
	    executor.execute(new UploadWorkThread(info, authSuffix, ""));
	    fileId = result;

	    MLog.i("UploadServiceTUS", "uploadPhoto id = " + fileId);
	} else {
	    MLog.i("UploadServiceTUS", "uploadPhoto bitmap == null");
	}
	return fileId;
    }

    /**
     * Turns the reportFile reply into REPORT_SUCCESS or ERROR for one upload, using the outer
     * Handler.
     */
    class FileReportHandler extends AsyncHttpResponseHandler {

	UploadFileInfo fileInfo;

	public FileReportHandler(UploadFileInfo f) {
	    this.fileInfo = f;
	}

	@Override
	public void onFailure(Throwable error, String msg) {
	    super.onFailure(error, msg);
	    if (fileInfo != null)
		UploadServiceTUS.this.handler.sendMessage(UploadServiceTUS.this.handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_CONNECT_FAILED, 0, fileInfo));
	}

	@Override
	public void onSuccess(final String response) {
	    super.onSuccess(response);

	    MLog.i("UploadServiceTUS", "FileResponseHandle:" + response);

	    UploadFileInfo info = fileInfo;
	    try {
		if (info == null)
		    return;

		JSONObject o = parseJson(response);

		// Status 1 is acceptance. The data field holds a JSON string that is parsed again, and its
		// ctime is stored in memory and in the database. Any other status, or an unparsable reply,
		// posts ERROR_SERVER_NOT_ACCRPT. A missing field is only logged, and no event is posted.
		if (o != null && 1 == o.getInt("status")) {
		    JSONObject data = new JSONObject(o.getString("data"));
		    String createTime = data.getString("ctime");
		    fileInfo.setCreateTime(createTime);
		    dbService.updateFilePath(fileInfo.getFileId(), createTime);
		    UploadServiceTUS.this.handler.sendMessage(UploadServiceTUS.this.handler.obtainMessage(EVENT_MESSAGE_REPORT_SUCCESS, fileInfo));
		} else {
		    UploadServiceTUS.this.handler.sendMessage(UploadServiceTUS.this.handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_SERVER_NOT_ACCRPT, 0, fileInfo));
		}

	    } catch (JSONException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * It extends Thread but is passed to the executor as a Runnable, so run executes on a pool
     * thread, and setName renames that pool thread.
     */
    class UploadWorkThread extends Thread {
	private UploadFileInfo fileInfo = null;
	private String authSuffix = null;
	private String urlSuffix = null;

	public UploadWorkThread(UploadFileInfo f, String s, String url) {
	    fileInfo = f;
	    authSuffix = s;
	    urlSuffix = url;
	}

	@Override
	public void run() {

	    Thread.currentThread().setName("UploadService。" + "WorkThread-" + Thread.currentThread().getId());

	    MLog.i("UploadServiceTUS", "WorkThread getUploadType = " + fileInfo.getUploadType());
	    MLog.i("UploadServiceTUS", "WorkThread getUpload path = " + fileInfo.getLocalPath());

	    // Only one worker per id transfers; a duplicate request only reposts the current percent.
	    if (!uploadingFileIds.contains(fileInfo.getFileId())) {// Not in uploading queue

		// The partial wake lock keeps the CPU running with the screen off. It is acquired only if
		// not already held, and released after the upload returns.
		if (wakeLock == null) {
		    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "UploadServiceTUS");
		}
		if (wakeLock != null) {
		    if (!wakeLock.isHeld())
			wakeLock.acquire();
		}

		uploadingFileIds.add(fileInfo.getFileId());

		// offline videos (type 4) go through tus, everything else through multipart HTTP
		if (fileInfo.getUploadType() != 4) {
		    uploadViaHttp(fileInfo, authSuffix);
		} else {
		    uploadViaTus(fileInfo, authSuffix, urlSuffix);
		}

		if (wakeLock != null) {
		    if (wakeLock.isHeld())
			wakeLock.release();
		}
	    } else {
		MLog.i("UploadServiceTUS", "WorkThread this file is already uploading.... fileid = " + fileInfo.getFileId());
		// Same long-arithmetic percent as in the upload loops, taken from the bytes counted so
		// far.
		double progress = (fileInfo.getCurrentByte() * 100) / fileInfo.getFileSize();
		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_PROGRESS, (int) progress, 0, fileInfo));
	    }
	}
    }
}
