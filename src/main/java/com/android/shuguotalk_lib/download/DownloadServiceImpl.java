/*
 * Tracks downloads as DownloadResource objects held in bounded queues (paused, downloading,
 * completed, failed, deleted) and runs each transfer as a DownloadTask on a three-thread pool.
 * Public calls and tasks do not notify observers themselves. They post messages (1001 to 1007) to
 * a Handler on a dedicated looper thread, and its handleMessage moves the resource between queues,
 * sets its state and calls every registered observer. Pause and delete both work by setting state
 * 4 on the resource. A running task checks that flag before each read and reports a delete (1005)
 * if the resource is in the deleted queue, or a stop (1007) otherwise. Transfers resume from the
 * current byte with an HTTP Range header and append through a temp file that is renamed when the
 * transfer completes.
 */
package com.android.shuguotalk_lib.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.logger.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadServiceImpl implements IDownloadService {
	private static DownloadServiceImpl instance = null;
	/**
	 * Failure reasons travel as arg1 of message 1002 and reach observers as the info argument of
	 * event 3.
	 */
	public static final int DOWNLOAD_FAILED_GENERAL = 2000;

	public static final int DOWNLOAD_FAILED_SERVER_PAUSED = 2003;
	
	public static final int DOWNLOAD_FAILED_SERVER_ERROR = 2003;

	public static final int DOWNLOAD_FAILED_NETWORK_ERROR = 2002;
	public static final int DOWNLOAD_FAILED_DELETED = 2001;
	public static final int DOWNLOAD_FAILED_COMPLETE = 2004;
	public static final int DOWNLOAD_FAILED_USER_CANCEL = 2005;
	/**
	 * Each queue holds at most 100 items, and add throws IllegalStateException when a queue is
	 * full; only the completed queue drops its oldest entry to make room.
	 */
	protected ArrayBlockingQueue<DownloadResource> pausedResources = new ArrayBlockingQueue<DownloadResource>(
			100);
	protected ArrayBlockingQueue<DownloadResource> downloadingResources = new ArrayBlockingQueue<DownloadResource>(
			100);
	protected ArrayBlockingQueue<DownloadResource> completedResources = new ArrayBlockingQueue<DownloadResource>(
			100);
	protected ArrayBlockingQueue<DownloadResource> failedResources = new ArrayBlockingQueue<DownloadResource>(
			100);
	protected ArrayBlockingQueue<DownloadResource> deletedResources = new ArrayBlockingQueue<DownloadResource>(
			100);
	/**
	 * Observers are iterated on the handler thread while register and unregister run elsewhere;
	 * the weakly consistent iterator of ArrayBlockingQueue does not throw on concurrent changes.
	 */
	protected ArrayBlockingQueue<IDownloadObserver> observers = new ArrayBlockingQueue<IDownloadObserver>(
			100);

	/**
	 * Used as the target directory when a resource has no file path; the path becomes this
	 * directory plus the file name.
	 */
	protected String downloadDir = Environment.getExternalStorageDirectory()
			+ "/QuanoNor/Files/";
	
	/**
	 * At most three transfers run at once; further DownloadTasks wait in the pool's queue.
	 */
	ExecutorService threadPool = Executors.newFixedThreadPool(3);
	/**
	 * Assigned on the looper thread inside startHandler, not on the caller's thread.
	 */
	private Handler handler = null;

	/**
	 * The handler is created on its own thread; startHandler waits until it is assigned, so a
	 * call that posts a message right after construction finds it.
	 */
	public DownloadServiceImpl() {
		startHandler();
	}

	/**
	 * Only the four status queues are emptied; deleted resources and observers are kept.
	 */
	private void clearQueues() {
		pausedResources.clear();
		downloadingResources.clear();
		failedResources.clear();
		completedResources.clear();
	}

	/**
	 * Starts a resource only if it is in the paused queue, which is why newDownload and
	 * retryDownload put it there first. Returns true when the download was started or is already
	 * running. A deleted or completed resource instead gets a 1002 failure with reason DELETED or
	 * COMPLETE, and the method returns false.
	 */
	private boolean resumeDownload(DownloadResource resource) {
		MLog.i("FileDownloader", "resumeDownload info=" + resource);
		DownloadResource res = resource;

		if (pausedResources.contains(resource)) {
			MLog.i("FileDownloader", "resumeDownload info was paused");
			res.setState(0);
			// 1001 is handled asynchronously, so the resource can remain in the paused queue for a
			// moment after this returns.
			handler.sendMessage(handler.obtainMessage(1001, 0, 0,
					resource));
			threadPool.execute(new DownloadTask(res));

			return true;
		} else {
			if (downloadingResources.contains(resource)) {
				MLog.i("FileDownloader", "resumeDownload info was downloading");

				return true;
			}

			if (deletedResources.contains(resource)) {
				MLog.i("FileDownloader", "resumeDownload info was deleted");

				handler.sendMessage(handler.obtainMessage(
						1002,
						DownloadServiceImpl.DOWNLOAD_FAILED_DELETED, 0, resource));
			} else if (completedResources.contains(resource)) {
				MLog.i("FileDownloader",
						"resumeDownload info was downloaded");

				handler.sendMessage(handler.obtainMessage(
						1002,
						DownloadServiceImpl.DOWNLOAD_FAILED_COMPLETE, 0,
						resource));
			} else {
				MLog.d("FileDownloader",
						"It's new download task, should not be here");
			}
		}

		return false;
	}

	private void initialize() {
	}

	/**
	 * Merges the queues through a HashSet, so a resource held in two queues appears once; the
	 * deleted queue is not included.
	 */
	private final List<DownloadResource> getAllDownloads() {
		Set<DownloadResource> downloads = new HashSet<DownloadResource>();
		downloads.addAll(pausedResources);
		downloads.addAll(downloadingResources);
		downloads.addAll(completedResources);
		downloads.addAll(failedResources);
		downloads.addAll(failedResources);

		MLog.i("FileDownloader", "queryAllDownloadItems size = "
				+ downloads.size());

		return new ArrayList<DownloadResource>(downloads);
	}

	/**
	 * The first call blocks until the handler thread is ready, because the constructor waits in
	 * startHandler.
	 */
	public static DownloadServiceImpl getInstance() {
		if (instance == null) {
			instance = new DownloadServiceImpl();
		}

		return instance;
	}

	/**
	 * Builds the Handler on a new thread with its own Looper, so every queue change made in
	 * handleMessage runs on that one thread in message order. The latch makes the caller wait
	 * until handler is assigned. If that wait is interrupted, the interrupt flag is restored and
	 * handler may still be null. Does nothing when a handler already exists.
	 */
	public void startHandler() {
		if (handler == null) {
			final CountDownLatch ready = new CountDownLatch(1);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName(
							"DownloadServiceImpl.starthandler-"
									+ Thread.currentThread().getId());
					Looper.prepare();
					// The no-argument Handler binds to the current thread's Looper, so
					// Looper.prepare has to come first.
					handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
							// Observer event codes: 0 started, 1 progress with the percent in
							// info, 2 complete, 3 failed with the reason in info, and 4 for both
							// delete and stop.
							switch (msg.what) {
							case 1001: // download started
								DownloadResource startInfo = (DownloadResource) msg.obj;
								if (startInfo != null) {
									if (!downloadingResources
											.contains(startInfo)) {
										// The contains check keeps a repeated 1001 from queuing
										// the same resource twice.
										downloadingResources.add(startInfo);
									}

									// Removing the resource from paused and failed keeps it in
									// only one status queue.
									pausedResources.remove(startInfo);
									failedResources.remove(startInfo);
									startInfo.setState(0);
									for (IDownloadObserver observer : observers) {
										observer.onDownloadEvent(
												0,
												startInfo, 0);
									}
								}
								break;
							case 1004: // progress update
								DownloadResource loadingInfo = (DownloadResource) msg.obj;
								if (loadingInfo != null) {
									loadingInfo
											.setState(1);
									for (IDownloadObserver observer : observers) {
										observer.onDownloadEvent(
												1,
												loadingInfo, msg.arg1);
									}
								}
								break;
							case 1003: // download completed
								DownloadResource completeInfo = (DownloadResource) msg.obj;
								if (completeInfo != null) {
									completeInfo
											.setState(2);

									if (!completedResources
											.contains(completeInfo)) {
										// When the completed queue is full, its oldest entry is
										// dropped so the add cannot throw.
										if (completedResources.remainingCapacity() == 0) {
											completedResources.poll();
										}
										completedResources.add(completeInfo);
									}

									downloadingResources.remove(completeInfo);

									for (IDownloadObserver observer : observers) {
										observer.onDownloadEvent(
												2,
												completeInfo, 0);
									}
								}
								break;
							case 1002: // download failed, arg1 holds the reason
								DownloadResource errorInfo = (DownloadResource) msg.obj;
								if (errorInfo != null) {
									errorInfo
											.setState(3);

									if (!failedResources.contains(errorInfo)) {
										failedResources.add(errorInfo);
									}

									downloadingResources.remove(errorInfo);

									for (IDownloadObserver observer : observers) {
										observer.onDownloadEvent(
												3,
												errorInfo, msg.arg1);
									}
								}
								break;
							case 1005: // download deleted
								DownloadResource deleteInfo = (DownloadResource) msg.obj;
								if (deleteInfo != null) {
									if (!deletedResources
											.contains(deleteInfo)) {
										deletedResources.add(deleteInfo);
									}

									downloadingResources.remove(deleteInfo);
									completedResources.remove(deleteInfo);
									pausedResources.remove(deleteInfo);

									for (IDownloadObserver observer : observers) {
										observer.onDownloadEvent(
												4,
												deleteInfo, 0);
									}

									// Replacing any pending 1006 means a burst of deletes leads to
									// one purge, run after the last of them is handled.
									if (handler != null) {
										handler.removeMessages(1006);
										handler.sendEmptyMessage(1006);
									}
								}
								break;
							case 1006: // purge deleted resources
								for (DownloadResource resource : deletedResources) {

								}

								// After the purge, a task still running for a purged resource no
								// longer finds it in the deleted queue, so it reports a stop
								// (1007) instead of a delete.
								deletedResources.clear();
								break;
							case 1007: // download stopped
								DownloadResource stopInfo = (DownloadResource) msg.obj;
								if (stopInfo != null) {
									// Putting the resource in the paused queue is what lets
									// continueDownload resume it from its current byte instead of
									// restarting it.
									stopInfo.setState(4);

									if (!pausedResources.contains(stopInfo)) {
										pausedResources.add(stopInfo);
									}

									downloadingResources.remove(stopInfo);

									for (IDownloadObserver observer : observers) {
										observer.onDownloadEvent(
												4,
												stopInfo, 0);
									}
								}
								break;
							}
						}

					};
					ready.countDown();
					Looper.loop();
				}
			}).start();
			try {
				ready.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Restarts from byte 0. The resource leaves the failed and completed queues and enters the
	 * paused queue so resumeDownload accepts it. With currByte at 0, the task truncates the target
	 * file and deletes any temp file.
	 */
	public void retryDownload(DownloadResource resource) {
		MLog.i("FileDownloader", "retryDownload" + resource);
		failedResources.remove(resource);
		completedResources.remove(resource);
		pausedResources.add(resource);
		resource.setCurrByte(0L);
		resumeDownload(resource);
	}

	@Override
	public void continueDownload(DownloadResource resource) {
		MLog.i("FileDownloader", "continueDownload info=" + resource);
		if (resource == null) {
			return;
		}

		if (!downloadingResources.contains(resource)) {
			if (!pausedResources.contains(resource)) {
				retryDownload(resource);
			} else {
				resumeDownload(resource);
			}
		}
	}

	@Override
	public void deleteDownload(DownloadResource resource) {
		if (!downloadingResources.contains(resource)) {
			if (!failedResources.contains(resource)) {
				if (!completedResources.contains(resource)) {
					// State 4 also makes a task already waiting in the pool for this resource
					// report a delete instead of downloading.
					resource.setState(4);
					deletedResources.add(resource);
					pausedResources.remove(resource);
				} else {
					completedResources.remove(resource);
					deletedResources.add(resource);
				}
			} else {
				failedResources.remove(resource);
				deletedResources.add(resource);
			}

			handler.removeMessages(1005, resource);
			handler.sendMessage(handler.obtainMessage(1005, resource));
		} else {
			// For an active download, state 4 makes the task stop at its next read and, as the
			// resource is queued as deleted, report a delete; the delete message is sent now only
			// when every byte has arrived.
			resource.setState(4);
			deletedResources.add(resource);

			// Once every byte has arrived, the task stops checking the state and posts completion,
			// so it would not report this delete itself.
			if (resource.getCurrByte() == resource.getContentSize()) {
				handler.sendMessage(handler.obtainMessage(1005, resource));
			}
		}
	}

	@Override
	public DownloadResource getDownloadResourceByUrl(String url) {
		if (!TextUtils.isEmpty(url)) {
			List<DownloadResource> allDownloads = getAllDownloads();
			if (allDownloads.isEmpty()) {
				return null;
			} else {
				for (DownloadResource downloadResource : allDownloads) {
					if (url.equals(downloadResource.getUrl())) {
						return downloadResource;
					}
				}
			}
		}

		return null;
	}

	@Override
	public void newDownload(DownloadResource resource) {
		MLog.i("FileDownloader", "newDownload info=" + resource);
		if (resource == null) {
			return;
		}

		// Being in the paused queue is what makes resumeDownload start the resource. Any currByte
		// already set is kept, so the task resumes from it.
		pausedResources.add(resource);

		resumeDownload(resource);
	}

	@Override
	public synchronized void registerObserver(IDownloadObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void start(Context context) {
		initialize();
	}

	@Override
	public void stop() {
		clearQueues();
	}

	@Override
	public void stopDownload(DownloadResource resource) {
		MLog.i("FileDownloader", "stopDownload " + resource);
		if (!deletedResources.contains(resource)
				&& !completedResources.contains(resource)) {
			MLog.i("FileDownloader", "stopDownload setState STATE_PAUSED");
			resource.setState(4);
		}
	}

	@Override
	public synchronized void unregisterObserver(IDownloadObserver observer) {
		if (observers.contains(observer)) {
			observers.remove(observer);
		}
	}

	/**
	 * Runs one transfer on a pool thread. It changes only the resource's fields and the files, and
	 * reports through handler messages, leaving the queues to the handler thread.
	 */
	private class DownloadTask implements Runnable {
		private DownloadResource resource;

		public DownloadTask(DownloadResource resource) {
			this.resource = resource;
		}

		@Override
		public void run() {
			Thread.currentThread().setName("DownloadServiceImpl.MyThread-"+Thread.currentThread().getId());
			MLog.i("FileDownloader", "Download thread isCancel?" + resource);
			// A stop or delete arrived while the task was waiting in the pool.
			if (4 == resource.getState()) {
				handler.sendMessage(handler.obtainMessage(deletedResources.contains(resource) ? 1005 : 1007, 0, 0,
						resource));

				return;
			}

			HttpURLConnection connection = null;
			FileOutputStream fos = null;
			InputStream is = null;
			try {
				if (TextUtils.isEmpty(resource.getFilePath())) {
					resource.setFilePath(downloadDir + resource.getFileName());
				}

				URL url = new URL(resource.getUrl());
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setConnectTimeout(5000);
				connection.setRequestMethod("GET");
				connection.setUseCaches(false);
				// For example, currByte 1000 and size 5000 give "bytes=1000-5000"; with an unknown
				// size (0) it is "bytes=1000-".
				String strRange = "bytes=" + resource.getCurrByte() + "-";
				long contentLength = resource.getContentSize();
				if (contentLength > 0) {
					strRange += contentLength;
				}

				MLog.i("FileDownloader", "Download thread range=" + strRange);
				connection.setRequestProperty("Range", strRange);
				connection.connect();
				// When the size is unknown it comes from the response's Content-Length, which is
				// -1 when absent; the loop then runs until the end of the stream.
				if (contentLength < 1) {
					contentLength = connection.getContentLength();
					resource.setContentSize(contentLength);
				}

				if (TextUtils.isEmpty(resource.getFilePath())) {
					resource.setFilePath(downloadDir + resource.getContentSize());
				}
				
				MLog.i("FileDownloader", "Download thread filePath=" + resource.getContentSize());
				
				File file = new File(
						resource.getFilePath());
				// The temp name sits in the target's directory: "song.mp3" becomes "songtemp.mp3",
				// and "data", which has no dot, becomes "datatemp".
				int index = resource.getFileName()
						.lastIndexOf(".");
				if (index < 0) {
					index = resource.getFileName().length();
				}
				String tempFileName = resource.getFileName().substring(0,
						index)
						+ "temp"
						+ resource.getFileName().substring(index);
				File tempFile = new File(file.getParentFile(),
						tempFileName);
				// On resume, bytes continue in the temp file, either after a copy of the partial
				// target (which is then deleted) or appended to an existing temp file. From byte
				// 0, the target itself is written.
				if (file.exists() && resource.getCurrByte() > 0) {
					// move the partial file into the temp file and keep appending there
					FileInputStream fis = new FileInputStream(file);
					fos = new FileOutputStream(tempFile);

					byte buf[] = new byte[1024 * 1024];
					int len;

					while ((len = (fis.read(buf))) != -1) {
						fos.write(buf, 0, len);
					}

					fis.close();
					file.delete();
				} else if (tempFile.exists() && resource.getCurrByte() > 0) {
					fos = new FileOutputStream(tempFile, true);
				} else {
					// mkdirs returns true only when it created directories; otherwise
					// FileOutputStream creates the file.
					if (file.getParentFile().mkdirs()) {
						file.createNewFile();
					}

					fos = new FileOutputStream(file);
					// a temp file that a failed attempt left must not replace this download
					tempFile.delete();
				}

				is = connection.getInputStream();
				// 每次读取1M
				byte buf[] = new byte[1024 * 1024];
				int len;
				// Counting starts from currByte, so progress and the loop bound measure bytes from
				// the start of the file, not from this connection.
				long total = resource.getCurrByte();
				int count = 0;
				do {
					count++;
					MLog.i("FileDownloader", "Download state:"
							+ resource.getState() + "," + resource);
					// A stop or delete therefore takes effect within one more read of up to 1 MiB.
					if (4 == resource.getState()) {
						MLog.i("FileDownloader", "Download thread cancel");
						handler.sendMessage(handler.obtainMessage(deletedResources.contains(resource) ? 1005 : 1007,
								0, 0, resource));

						return;
					}

					len = is.read(buf);
					// End of stream counts as completion, including when the size is unknown.
					if (len == -1) {
						MLog.d("FileDownloader", "length == -1");
						resource.setState(2);

						fos.close();

						// A temp file exists only for resumed downloads; a fresh download wrote
						// the target directly.
						if (tempFile.exists()) {
							tempFile.renameTo(file);
						}

						handler.sendMessage(handler.obtainMessage(1003,
								0, 0, resource));

						return;
					}

					MLog.i("FileDownloader", "Download length:" + len);
					fos.write(buf, 0, len);
					total += len;
					resource.setCurrByte(total);
					MLog.i("FileDownloader",
							"Download thread current byte = "
									+ resource.getCurrByte());
					// Progress is posted every 25 reads. The percent is computed in long before
					// the cast; for example, 2,500,000 of 10,000,000 bytes gives 25. It is 0 when
					// the size is unknown.
					if (count % 25 == 0) {
						handler.sendMessage(handler.obtainMessage(
								1004,
								resource.getContentSize() > 0 ? (int) (resource.getCurrByte() * 100 / resource
										.getContentSize()) : 0, 0, resource));
					}
				} while (resource.getContentSize() < 1 || resource.getContentSize() > total);

				resource.setState(2);

				fos.close();

				if (tempFile.exists()) {
					tempFile.renameTo(file);
				}

				handler.sendMessage(handler.obtainMessage(1003, 0, 0,
						resource));
			} catch (Exception e) {
				MLog.i("FileDownloader",
						"Download thread exception" + e.getMessage());

				// send failed message
				e.printStackTrace();

				handler.sendMessage(handler.obtainMessage(
						1002,
						DownloadServiceImpl.DOWNLOAD_FAILED_NETWORK_ERROR, 0,
						resource));
			} finally {
				// Closing fos again after an earlier close has no effect.
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
					MLog.d("FileDownloader", "download exit");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}
}
