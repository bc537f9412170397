/*
 * Uploads user avatars, group logos and other files to the server as hand-built multipart POST
 * bodies over OkHttp, and reports start, progress, failure and success to registered observers.
 * Each upload is tracked by an id taken from the millisecond clock. The public entry points build
 * or take an UploadFileInfo, record it in an in-memory map (newUpload also writes it to the
 * database) and queue an UploadWorker on a two-thread pool. The worker runs doUpload, which
 * streams the bytes and posts every outcome as a message to one Handler. The Handler turns those
 * messages into database status writes and observer callbacks; for a tracked upload whose type is
 * neither 0 nor 3, success first triggers reportFile, and that call's response handler posts the
 * final report-success. start must be called before any upload finishes, since it supplies the
 * database service the Handler writes to.
 */
package com.android.shuguotalk_lib.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.android.logger.MLog;
import com.android.shuguotalk_lib.datebase.DefaultDBServiceImpl;
import com.android.shuguotalk_lib.datebase.IDBService;
import com.android.shuguotalk_lib.net.AsyncHttpClient;
import com.android.shuguotalk_lib.net.AsyncHttpResponseHandler;
import com.android.shuguotalk_lib.net.HttpURLs;
import com.android.shuguotalk_lib.net.RequestParams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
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

public class UploadService implements IUploadService {

	private static final String TAG = "UploadService";
	private static UploadService instance = null;
	/**
	 * Uploads known to the service, keyed by file id; filled by start from the database and by
	 * each entry point. Whether an id is present decides, on success, whether the file is reported
	 * to the server.
	 */
	private Map<Long, UploadFileInfo> fileInfos = null;
	private List<IUploadObserver> observers = null;
    private IDBService dbService;
	private Context context = null;
	private ExecutorService executor = null;
    /**
     * Ids whose upload should stop; added by cancelUpload on the caller's thread, then checked and
     * removed by the upload loop on a worker thread.
     */
    private List<Long> cancelledIds = null;
    /**
     * Token map from the most recent entry-point call; reportFile builds its request parameters on
     * it, so a later call with different tokens replaces it for reports still pending.
     */
    private Map<String,String> tokenMap;
    
	/**
	 * Message codes for the handler; the ERROR_ codes travel in arg1 of EVENT_MESSAGE_ERROR and
	 * reach observers through onFailed, while EVENT_MESSAGE_PROGRESS carries the percentage in
	 * arg1.
	 */
	public static final int EVENT_MESSAGE_SUCCESS = 4098;
	public static final int EVENT_MESSAGE_ERROR = 4097;
	public static final int EVENT_MESSAGE_PROGRESS = 4099;
	public static final int EVENT_MESSAGE_REPORT_SUCCESS = 4100;
	public static final int EVENT_MESSAGE_START = 4101;
	public static final int ERROR_CONNECT_FAILED = 1;
	public static final int ERROR_PROTOCOL_FAILED = 2;
	public static final int ERROR_IO_FAILED = 3;
	public static final int ERROR_FILE_NOT_FOUND = 4;
	//服务器不能接上传
	public static final int ERROR_SERVER_NOT_ACCRPT = 5;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * first calls getInstance; every observer callback, state change and status write below runs
	 * on that thread rather than on a worker.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_MESSAGE_START:
				UploadFileInfo uploadFileInfo = (UploadFileInfo) msg.obj;
				MLog.i(TAG, "EVENT_MESSAGE_START: fileInfo.state = " + uploadFileInfo.getState());
				if(observers != null){
					for(int i=0; i<observers.size();i++){
						IUploadObserver observer = observers.get(i);
						observer.onStartUpload(uploadFileInfo);
					}
				}
				break;
			case EVENT_MESSAGE_ERROR:
				UploadFileInfo loadFileInfo = (UploadFileInfo) msg.obj;
				int errorCode = msg.arg1;
				// 状态 2：上传失败
				loadFileInfo.setState(2);
                // Persists the failure, so a later start reloads this upload with status 2.
                dbService.updateFileStatus(loadFileInfo.getFileId(), 2);
				if(observers != null){
					for(int i=0; i<observers.size();i++){
						IUploadObserver observer = observers.get(i);
						observer.onFailed(loadFileInfo,errorCode);
					}
				}
				break;
			case EVENT_MESSAGE_SUCCESS:
				UploadFileInfo fileInfo = (UploadFileInfo) msg.obj;
				if(observers != null){
					// Tracked ids take the report path: types 0 and 3 go straight to
					// report-success, and other types are first announced to the server by
					// reportFile. An id not in fileInfos, for example one removed by deleteUpload,
					// is marked successful here directly.
					if(fileInfos.containsKey(fileInfo.getFileId())){
						MLog.i(TAG, "EVENT_MESSAGE_SUCCESS: fileInfo.type = " + fileInfo.getUploadType());
						if(fileInfo.getUploadType() == 0 || fileInfo.getUploadType() == 3){
							handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_REPORT_SUCCESS, fileInfo));
						}else{
							reportFile(fileInfo);
						}
					}else{
						// 状态 1：上传成功
						fileInfo.setState(1);
						dbService.updateFileStatus(fileInfo.getFileId(),1);
						for(int i=0; i<observers.size();i++){
							IUploadObserver observer = observers.get(i);
							observer.onSuccess(fileInfo);
						}
					}
				}	
				break;
			case EVENT_MESSAGE_PROGRESS:
				UploadFileInfo progressFile = (UploadFileInfo) msg.obj;
				
				MLog.i(TAG, "EVENT_MESSAGE_PROGRESS:fileinfo.state== "+progressFile.getState());
				if(observers != null){
					for(int i=0; i<observers.size();i++){
						IUploadObserver observer = observers.get(i);
						// arg1 is the integer percent computed in writeTo; the same message also
						// announces a cancel, with state already set to 3.
						observer.onProgress(progressFile,msg.arg1);
					}
				}
				break;
			// Final success for tracked uploads, reached either directly from the success case or
			// from FileResponseHandler after the server accepted the report.
			case EVENT_MESSAGE_REPORT_SUCCESS:
				UploadFileInfo reportFile = (UploadFileInfo) msg.obj;
				reportFile.setState(1);
				dbService.updateFileStatus(reportFile.getFileId(), 1);
				if(observers != null){
					for(int i=0; i<observers.size();i++){
						IUploadObserver observer = observers.get(i);
						observer.onSuccess(reportFile);		
					}
				}
				break;
			}
		}
		
		
	};

	/**
	 * Runs one upload on a pool thread; the thread is renamed on each run because the pool reuses
	 * threads across uploads.
	 */
	class UploadWorker extends Thread{
		private UploadFileInfo fileInfo = null;
		private String authParams = null;

		public UploadWorker(UploadFileInfo fileInfo, String params){
			this.fileInfo = fileInfo;
			this.authParams = params;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("UploadService。WorkThread-"+ Thread.currentThread().getId());
			doUpload(fileInfo, authParams);
		}


	}

	private UploadService(){
		fileInfos = new HashMap<Long, UploadFileInfo>();
		observers = new ArrayList<IUploadObserver>();
        cancelledIds = new ArrayList<Long>();
		// The fixed pool of two threads lets at most two uploads transfer at once; later ones wait
		// in the executor's queue.
		executor = Executors.newFixedThreadPool(2);
	}

	/**
	 * Returns null instead of throwing when the text is not valid JSON, which FileResponseHandler
	 * treats as a server refusal.
	 */
	private JSONObject parseJson(String result) {
		JSONObject obj1 = null;
		try {
			obj1 = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj1;
	}
	
	/**
	 * Tells the server about a finished upload so it is recorded. The parameters start from the
	 * shared tokenMap, and the response goes to a FileResponseHandler bound to this file.
	 */
	private void reportFile(UploadFileInfo fileinfo) {
	
		AsyncHttpClient client = new AsyncHttpClient();
		// 通知服务器有新的附件上传
		
		MLog.i(TAG, "internalReportFile: =====");
		RequestParams params = new RequestParams(tokenMap);
		params.put("fileName", fileinfo.getFileName());
		params.put("fileSize", String.valueOf(fileinfo.getFileSize()));
		params.put("fileType", fileinfo.getFileType());
		params.put("fileUrl", fileinfo.getRemotePath());
		// Location is sent as "longitude,latitude", for example 116.4 and 39.9 give "116.4,39.9";
		// if either coordinate is exactly 0, an empty string is sent instead.
		if (fileinfo.getLongitude() != 0 && fileinfo.getLatitude() != 0) {
			params.put(
					"location",
					fileinfo.getLongitude() + "," + fileinfo.getLatitude());
		}else{
			params.put("location","");
		}
		params.put("address", fileinfo.getAddress());
		// createTime carries the file id, which is the millisecond clock value taken when the
		// upload was created.
		params.put("createTime",String.valueOf(fileinfo.getFileId()));
		params.put("description", fileinfo.getDes());

		MLog.i(TAG, "internalReportFile:" + fileinfo.getFileId());		

		FileResponseHandler handler = new FileResponseHandler(fileinfo);
		client.post(
				HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=reportFile"),
				params, handler);

	}

	/**
	 * Runs on a worker thread and performs one blocking upload: it picks the endpoint by upload
	 * type, streams a single-part multipart body, then reads the JSON reply. Every outcome goes to
	 * the handler as a message; nothing is returned or thrown to the worker.
	 */
	private void doUpload(UploadFileInfo fileInfo, String auth){
		URL url = null;
		File file = null;
		MLog.i(TAG, "uploadFile");
		// 状态 0：上传中
		fileInfo.setState(0);
        //确定地址
        try {
         // Type 0 posts to the user avatar endpoint, type 1 to the group logo endpoint, and any
         // other type to the user file endpoint. Only the last marks the database row as uploading
         // and sets file, which later decides the part's name and content type.
         if(fileInfo.getUploadType() == 0){
                url = new URL(HttpURLs.getAPIAddress("&mod=MobileUser&act=uploadFace")+ auth);
            }else if(fileInfo.getUploadType() == 1) {
                url = new URL(HttpURLs.getAPIAddress("&mod=MobileGroup&act=uploadLogo")+ auth);
            }else {
                MLog.i(TAG, "uploadFile: 1111111111111");
                dbService.updateFileStatus(fileInfo.getFileId(),0);
                file = new File(fileInfo.getLocalPath());
                url = new URL(HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=uploadUserFile")+ auth);
            }
            MLog.i(TAG,"uploadFile type="+fileInfo.getUploadType() +"\n," +HttpURLs.getAPIAddress("&mod=MobileUserFileReport&act=uploadUserFile"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed address is reported as a connect failure, and no request is made.
            handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR,ERROR_CONNECT_FAILED,0,fileInfo));
            return;
        }

        //生成提交内容MediaType
        String fileName = fileInfo.getFileId()+".png";
        String fileContentType = "application/octet-stream";
        if(file != null){
            fileName = file.getName();
            try {
                // The name is URL-encoded so spaces and non-ASCII characters survive inside the
                // quoted header; if encoding throws, the raw name is kept.
                fileName = URLEncoder.encode(fileName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The content type is chosen by substring of the declared file type: a type containing
            // "image" is sent as image/png, one containing "video" as video/mpeg4, and any other
            // as application/octet-stream.
            if(fileInfo.getFileType().contains("image")){
                fileContentType = "image/png";
            }else{
                if(fileInfo.getFileType().contains("video")){
                    fileContentType = "video/mpeg4";

                }
            }
        }else{ //如果是照片的话。
            fileContentType = "application/octet-stream";
        }
        MLog.i(TAG,"fileName=" +fileName);

        // 生成表单头部
        final StringBuffer header = new StringBuffer();
        // The boundary token must match the one declared in mediaType below; the header opens with
        // "--" plus the boundary and ends with a blank line before the file bytes.
        header.append("--");
        header.append("-----------------------123");
        header.append("\r\n");
        header.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\""+fileName + "\"");
        header.append("\r\n");
        header.append("Content-Type: " + fileContentType + "; charset=utf-8");
        header.append("\r\n");
        header.append("\r\n");
        MLog.i(TAG, "uploadFile: "+header);
        // 生成表单尾部
        final StringBuffer footer = new StringBuffer();
        footer.append("\r\n");
        // The closing delimiter is the boundary with "--" on both sides, which tells the server no
        // parts follow.
        footer.append("--");
        footer.append("-----------------------123");
        footer.append("--");
        footer.append("\r\n");

        final MediaType mediaType = MediaType.parse("multipart/form-data" + "; boundary=" + "-----------------------123");

        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                // The declared length is header bytes plus the recorded file size plus footer
                // bytes, so the size stored in fileInfo must match the bytes actually streamed;
                // uploadPhoto sets it from the byte array and uploadFile from File.length.
                long contenLength = 0 ;
                long headerSize = header.toString().getBytes().length;
                long footerSize = footer.toString().getBytes().length;
                contenLength = headerSize + fileInfo.getFileSize() + footerSize;
                return contenLength;
            }

            @Override
            public void writeTo(BufferedSink sink) {
                InputStream is = null;
                try {
                    // 类型 2、3 从本地文件读取，其余从内存中的图片数据读取
                    if (2 == fileInfo
                            .getUploadType()
                            || 3 == fileInfo
                            .getUploadType()) {
                        is = new BufferedInputStream(new FileInputStream(
                                fileInfo.getLocaluploadFilePath()));
                    } else {
                        is = new ByteArrayInputStream(fileInfo.getPhotoByte());
                    }
                } catch (Exception e) {
                    // A source that cannot be opened is reported as ERROR_FILE_NOT_FOUND, and
                    // nothing is written to the body.
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(
                            EVENT_MESSAGE_ERROR, ERROR_FILE_NOT_FOUND, 0,
                            fileInfo));
                    return;
                }

                // Data is copied in 5120-byte chunks; progress and cancellation are checked after
                // each chunk.
                byte[] b = new byte[1024 * 5];
                int len = 0;
                int count = 0;
                try {
                    // 写数据到服务器 头部
                    sink.write(header.toString().getBytes(), 0, header.length());

                    while ((len = is.read(b)) != -1) {
                        MLog.i(TAG, "length = " + len);
                        if (len == 0) {
                             continue;
                        }
                        sink.write(b, 0, len);
                        fileInfo.setCurrentByte(fileInfo.getCurrentByte() + len);
                        // Progress is the current byte count times 100, divided by the file size;
                        // for example, 51200 of 204800 bytes gives 25.
                        double percent = fileInfo.getCurrentByte() * 100
                                / fileInfo.getFileSize();

                        // A cancel takes effect only between chunks. The upload is marked stopped,
                        // the last percent is posted, and the id is removed so a later retry is
                        // not stopped again; then reading ends, and the footer is still written
                        // after the loop.
                        if (cancelledIds.size() > 0
                                && cancelledIds.contains(fileInfo.getFileId())) {
                            MLog.i(TAG, "writeTo:fileinfo.id== "
                                    + fileInfo.getFileId());
                            // 状态 3：已停止
                            fileInfo.setState(3);
                            handler.sendMessage(handler.obtainMessage(
                                    EVENT_MESSAGE_PROGRESS, (int) percent, 0, fileInfo));
                            cancelledIds.remove(fileInfo.getFileId());
                            break;
                        }
                        // Progress is posted on chunks 0, 20, 40 and so on, which with full
                        // 5120-byte reads is once every 102400 bytes.
                        if (count % 20 == 0) {
                            handler.sendMessage(handler.obtainMessage(
                                    EVENT_MESSAGE_PROGRESS, (int) percent, 0, fileInfo));
                        }
                        count++;
                        try {
                            // Each chunk adds a 5 ms pause, so a 1 MB file of about 205 chunks
                            // spends about one second sleeping.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Reading ends as soon as the computed percent equals 100, even if the
                        // stream has more bytes.
                        if (percent == 100) {
                            break;
                        }

                    }
                    // 写数据到服务器 尾部
                    sink.write(footer.toString().getBytes(), 0, footer.length());
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(
                            EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
                    return;
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }

        };

        //生成okhttpClient
        OkHttpClient.Builder okBuilder =new OkHttpClient.Builder();
        // Each phase may wait up to 120 seconds, which bounds how long a stalled upload holds one
        // of the two pool threads.
        okBuilder.connectTimeout(120, TimeUnit.SECONDS);
        okBuilder.readTimeout(120, TimeUnit.SECONDS);
        okBuilder.writeTimeout(120,TimeUnit.SECONDS);
        final OkHttpClient okclient = okBuilder.build();

        final Request req = new Request.Builder().url(url)
                .post(requestBody)
                .build();
        try {
            // execute blocks this worker thread until the whole body is written and the reply has
            // arrived.
            Response response = okclient.newCall(req).execute();
            if (!response.isSuccessful()) {
                handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_IO_FAILED, 0, fileInfo));
                return;
            }else {
                String resp = response.body().string();
                MLog.i(TAG,"upload file result  = "+resp);
                JSONObject resultJson = new JSONObject(resp);
                // For this endpoint any status other than 0 means success, and data holds the
                // fields applyUploadResult copies. Any JSON error, including a missing or
                // non-object data field, ends in the catch below as ERROR_IO_FAILED.
                if(resultJson.getInt("status") != 0){
                    JSONObject dataJson = resultJson.getJSONObject("data");
                    if(dataJson == null){
                        handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR,ERROR_IO_FAILED,0,fileInfo));
                        return;
                    }else{
                        applyUploadResult(dataJson,fileInfo);
                        handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_SUCCESS,fileInfo));
                    }

                }else{
                    // Status 0 is a refusal; the server's URL-encoded message is decoded and kept
                    // on the file so observers can read it in onFailed.
                    String msg = URLDecoder.decode(resultJson.getString("msg"),"UTF-8");
                    MLog.d(TAG, "msg = " + msg);
                    fileInfo.setFailUploadMsg(msg);
                    handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR,ERROR_IO_FAILED,0,fileInfo));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR,ERROR_IO_FAILED,0,fileInfo));
        }
	
	}

	/**
	 * Copies the server's reply into the file record by upload type. The avatar keeps only the
	 * small image address, the group logo its address and save path, and file types their address,
	 * save path, name and size; other types are left unchanged. A missing key throws, and doUpload
	 * reports that as a failure.
	 */
	private void applyUploadResult(JSONObject result,UploadFileInfo uploadFileInfo) throws JSONException {
		switch (uploadFileInfo.getUploadType()) {
		case 0: // 用户头像
			uploadFileInfo.setRemotePath(result.getString("small"));
			break;
		case 1: // 群组头像
			uploadFileInfo.setRemotePath(result.getString("logo_url"));
			uploadFileInfo.setRemoteSavePath(result.getString("save_path"));
			break;
		case 2: // 文件
		case 3:
			uploadFileInfo.setRemotePath(result.getString("file_url"));
			uploadFileInfo.setRemoteSavePath(result.getString("save_path"));
			uploadFileInfo.setFileName(result.getString("file_name"));
			uploadFileInfo.setFileSize(result.getLong("file_size"));
			break;
		default:
			break;
		}
	
	}

	/**
	 * Lazily creates the single instance; the first caller's thread also becomes the handler's
	 * thread.
	 */
	public static UploadService getInstance(){
		if(instance == null){
			synchronized (UploadService.class) {
				if(instance == null){
					instance = new UploadService();
				}
			}
		}
		return instance;
	}

	/**
	 * 取消上传，文件在下次被读取到的时候停止
	 * @param fileId 要停止的文件的id
	 * @param waitting 未使用
	 */
	@Override
	public void cancelUpload(long fileId,boolean waitting) {
		// The id is only queued here; the running upload sees it after its next chunk. An id
		// queued for an upload that is not writing stays in the list until that upload writes a
		// chunk.
		cancelledIds.add(fileId);
	}

	/**
	 * 删除要上传的文件信息。
	 * @param files 要删除的文件Id
	 */
	@Override
	public void deleteUpload(List<Long> files) {
		// Removing ids from memory does not stop a running worker; if one later succeeds, the
		// handler finds its id gone and marks it successful without reporting it to the server.
		for (Long fileId : files) {
			fileInfos.remove(fileId);
		}
		dbService.deleteUploadFiles(files);
	}

	/**
	 * 重新上传，从头开始
	 * @param filePath 未使用
	 * @param details 要上传的文件信息
	 * @param tokenMap 用户的token
	 * @param isMobile 未使用
	 */
	@Override
	public void retryUpload(String filePath,UploadFileInfo details, Map<String, String> tokenMap,boolean isMobile) {
		// Resetting the byte counter makes progress start again at 0 instead of continuing from
		// the previous attempt's count. The record is not added to fileInfos here, so it takes the
		// report path only if it is already tracked, for example after start reloaded it.
		details.setCurrentByte(0);
		String token = String.format("&oauth_token=%s&oauth_token_secret=%s",tokenMap.get("oauth_token"),tokenMap.get("oauth_token_secret"));
		MLog.i(TAG, "retryUpload: =======");
		this.tokenMap = tokenMap;
		executor.execute(new UploadWorker(details, token));
	}

	/**
	 * 上传一个照片
	 * @param bitmap 要上传的图片内容
	 * @param uploadType 上传到哪里
	 * @param tokenMap 用户的token
	 * @return 文件id，bitmap为空时返回-1
	 */
	@Override
	public long uploadPhoto(Bitmap bitmap, int uploadType,Map<String, String> tokenMap) {
		MLog.i(TAG,"bitmap = "+bitmap);
		this.tokenMap = tokenMap;
		
		if (bitmap != null) {
			long fileId = System.currentTimeMillis();
			ByteArrayOutputStream baos = null;
			// The stream is sized for four bytes per pixel, for example 80000 bytes for a 100 by
			// 200 bitmap. PNG is lossless, so the quality value 100 has no effect.
			int capacity = 4 * bitmap.getWidth() * bitmap.getHeight();
			baos = new ByteArrayOutputStream(capacity);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			UploadFileInfo fileInfo = new UploadFileInfo();
			// The id is the current millisecond time; two uploads created in the same millisecond
			// share an id, and the later one replaces the earlier in fileInfos.
			fileInfo.setFileId(fileId);
			fileInfo.setUploadType(uploadType);
			fileInfo.setPhotoByte(baos.toByteArray());
			// The file size comes from the compressed PNG bytes, which writeTo streams and
			// contentLength counts.
			fileInfo.setFileSize(fileInfo.getPhotoByte().length);
			fileInfos.put(fileId, fileInfo);
			String auth = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),tokenMap.get("oauth_token_secret"));
			executor.execute(new UploadWorker(fileInfo, auth));
			MLog.i(TAG,"uploadPhoto id = "+ fileId);
			return fileId;
		}
		MLog.i(TAG,"uploadPhoto bitmap == null");
		return -1;
	}

	@Override
	public void registerObserver(IUploadObserver observer) {
		if(observers != null && !observers.contains(observer)){
			observers.add(observer);			
		}
	}

	@Override
	public void unRegisterObserver(IUploadObserver observer) {
		if(observers != null && observers.contains(observer)){
			observers.remove(observer);
		}
	}

	@Override
	public Collection<UploadFileInfo> getUploadInfoByType(int type) {
		if(fileInfos != null){
			// Returns a live view of every tracked upload whatever the type argument, so it
			// reflects later additions and removals.
			return fileInfos.values();
		}		
		return null;
	}
	@Override
	public long newUpload(String path, UploadFileInfo info,
			Map<String, String> tokenMap) {
		// Unlike uploadPhoto and uploadFile, this records the upload in the database and announces
		// it with EVENT_MESSAGE_START before queueing the worker. The start callback runs later on
		// the handler's thread, so it may already see state 0 set by the worker.
		long fileId = System.currentTimeMillis();	
		info.setFileId(fileId);
			
		fileInfos.put(fileId, info);
		dbService.insertUploadFile(info);
		
		String auth = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),
				tokenMap.get("oauth_token_secret"));
		this.tokenMap = tokenMap;
		// 状态 4：等待上传
		info.setState(4);
		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_START,info));
		executor.execute(new UploadWorker(info, auth));
		return fileId;
	}
	
	
	@Override
	public long newUpload(String path, UploadFileInfo info,
			Map<String, String> tokenMap, String json) {
		// Follows the same steps as the three-argument overload.
		long fileId = System.currentTimeMillis();	
		info.setFileId(fileId);
			
		fileInfos.put(fileId, info);
		dbService.insertUploadFile(info);
		
		String auth = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),
				tokenMap.get("oauth_token_secret"));
		this.tokenMap = tokenMap;
		info.setState(4);
		handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_START,info));
		executor.execute(new UploadWorker(info, auth));
		return fileId;
	}

	@Override
	public void start(Context ctx) {
		// Must run before any upload finishes or fails, since the handler writes statuses through
		// dbService. Persisted uploads are merged into fileInfos, where an entry with the same id
		// replaces the existing one.
		context = ctx;
        dbService = DefaultDBServiceImpl.getInstance(ctx);
		Map<Long, UploadFileInfo> files = dbService.getUploadFiles();
		if(files != null){
			fileInfos.putAll(files);
			MLog.i(TAG, "start:" + fileInfos);
		}
	}

	@Override
	public void stop() {
		MLog.i(TAG, "stop");
	}

	@Override
	public boolean isEnableAutoRetry(long fileId) {
		return false;
	}

	@Override
	public boolean isUploading(long fileId) {
		// Answers false for every id.
		return false;
	}

	@Override
	public void deleteOfflineVideo(List<Long> fileIds) {
		
	}

	@Override
	public void updateOfflineVideo(String fileId,String location) {
		
	}

	@Override
	public long newOfflineVideoUpload(String path,
			UploadOfflineVideoInfo fileInfo, Map<String, String> params) {
		return 0;
	}

	@Override
	public long uploadFile(String path, int type,
			Map<String, String> tokenMap) {
		MLog.i(TAG, "file path = "+path);
		this.tokenMap = tokenMap;
		// Builds the record from a path, using the same path for reading and for the part name;
		// File.length gives 0 for a missing file. No database row is inserted and no start message
		// is sent.
		long fileId = System.currentTimeMillis();
		UploadFileInfo info = new UploadFileInfo();
		info.setFileId(fileId);
		info.setLocalPath(path);
		info.setLocaluploadFilePath(path);
		info.setUploadType(type);
		info.setFileSize(new File(path).length());
		MLog.i(TAG, "fileInfo = " +info);
		fileInfos.put(fileId, info);
		String auth = String.format("&oauth_token=%s&oauth_token_secret=%s", tokenMap.get("oauth_token"),
				tokenMap.get("oauth_token_secret"));
		executor.execute(new UploadWorker(info, auth));
		return fileId;
	}
	@Override
	public UploadFileInfo getFileInfoById(long fileId) {
		if(fileInfos != null){
			// Null for ids that were never tracked or that deleteUpload removed.
			return fileInfos.get(fileId);
		}return null;
	}

	@Override
	public Map<Long, UploadFileInfo> loadUploadDB() {
        // Null until start has set the database service.
        if (dbService == null)
            return null;
        return dbService.getUploadFiles();
	}

	@Override
	public Map<Long, UploadOfflineVideoInfo> loadUploadOfflineVideoDB() {
        return null;
	}
	
	/**
	 * Handles the server's reply to reportFile for one file; its outcome decides whether a tracked
	 * upload ends as success or failure.
	 */
	class FileResponseHandler extends AsyncHttpResponseHandler {
		UploadFileInfo fileInfo;

		public FileResponseHandler (UploadFileInfo info){
			super();
			fileInfo = info;
		}

		@Override
		public void onFailure(Throwable error, String content) {
			super.onFailure(error, content);
			if(fileInfo != null){
				// A network failure of the report is posted as ERROR_CONNECT_FAILED, so the upload
				// ends as failed even though its bytes reached the server.
				handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR,ERROR_CONNECT_FAILED,0,fileInfo));
			}
		}

		@Override
		public void onSuccess(String result) {
			super.onSuccess(result);
			MLog.i(TAG, "FileResponseHandle:" + result);
			UploadFileInfo fileInfo = this.fileInfo;
			if (fileInfo == null) {
				return;
			}
			JSONObject obj = parseJson(result);
			if (obj == null) {
				handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_SERVER_NOT_ACCRPT, 0, fileInfo));
				return;
			}
			try {
				// Here success is status 1 only, unlike the upload response; a body that does not
				// parse as JSON is reported as an error.
				if(1 != obj.getInt("status")){
					handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_ERROR, ERROR_SERVER_NOT_ACCRPT, 0, fileInfo));
				} else{
					// data is read as a string and parsed again; its ctime value becomes the
					// file's create time and is stored through updateFilePath.
					JSONObject dataObj = new JSONObject(obj.getString("data"));
					String id = dataObj.getString("ctime");
					fileInfo.setCreateTime(id);
                    dbService.updateFilePath(fileInfo.getFileId(),id);
					handler.sendMessage(handler.obtainMessage(EVENT_MESSAGE_REPORT_SUCCESS, fileInfo));
				}				
			} catch (JSONException e) {
				// A JSON error here is only printed; no message is posted, so observers receive
				// neither success nor failure for this file.
				e.printStackTrace();
			}
		}
	}


}
