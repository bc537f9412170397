/*
 * Keeps one framed TCP session to a server picked from a shuffled list of "host,port,realm"
 * entries, and fails over to the next entry when connecting or reading fails. init sets the first
 * server, and connect opens the socket on a pooled thread, writes the opening string and then
 * starts the read loop and the send thread. Reading turns each length-prefixed frame into a byte
 * array for handleResponse, and outgoing byte arrays wait in a deque that a polling thread writes
 * out. The closed flag, count and isReadErr are shared by these threads and decide between
 * retrying and shutting the session down.
 */
package ly.bit.nsq;

import com.android.logger.MLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

import ly.bit.nsq.exceptions.NSQException;

import org.fenvavia.nsq.INsqSession;
import org.fenvavia.poc.configuration.Configuration;
import org.fenvavia.poc.register.PocNetworkService;

public class BasicConnection extends Connection {

	private static final String TAG = "BasicConnection";
	
	/**
	 * One cached pool serves every instance, both for connect attempts and for read loops.
	 */
	private static ExecutorService mPool = Executors.newCachedThreadPool(); 
	
	private Socket sock;
	private InputStream inputStream;
	
	protected List<String> sipServers;
	/**
	 * Index into sipServers of the server now in use; 0 is the entry picked by initSipSerers.
	 */
	private int count = 0;
	/**
	 * Set when a connect or read fails, so that releaseSock and tryNextSip shut the session down
	 * once the list is used up; it is cleared before that shutdown.
	 */
	private boolean isReadErr = false;
	
	private LinkedBlockingDeque<byte[]> sendDatum;
	
	private boolean hasNextSip() {
		// Incremented before the checks, so with three servers the calls select index 1, then 2,
		// and the third call returns false.
		count++;
		// With local config or a single server there is no list to walk.
		if (Configuration.getInstance().isConfigFromLocal() || !Configuration.getInstance().isMoreSIPServer()) {
			return false;
		}

		if (count >= sipServers.size()) {
			return false;
		}
		String sipStr = sipServers.get(count);
		MLog.d(TAG, "hasNextSip: count = "+count + ", sip = " + sipStr +", reader=" + reader);
		// 格式: host,port,realm
		String[] sip = sipStr.split(",");
		host = sip[0];
		port = Integer.valueOf(sip[1]);
		Configuration.getInstance().setRealm(sip[2]);
		return true;
	}
	
	/**
	 * Resets count to 0, reshuffles the list and makes its first entry the current host, port and
	 * realm; the list is copied from Configuration only on first use.
	 */
	private void initSipSerers() {
		count = 0;
		
		if (Configuration.getInstance().isConfigFromLocal() || !Configuration.getInstance().isMoreSIPServer()) {
			return;
		}
		
		if (sipServers == null) {
			sipServers = new ArrayList<String>();
			sipServers.addAll(Configuration.getInstance().sipServers);
		}
		
		Collections.shuffle(sipServers);
		String sipStr = sipServers.get(0);
		MLog.d(TAG, "reinit: count = "+count + ", sip = " + sipStr + ", reader=" + reader);
		String[] sip = sipStr.split(",");
		host = sip[0];
		port = Integer.valueOf(sip[1]);
		Configuration.getInstance().setRealm(sip[2]);
	}

	@Override
	public void close() {
		// getAndSet lets only the first call remove this connection from the session.
		if(!closed.getAndSet(true)) {
			reader.removeConnection(this.toString());
		}
	}
	
	@Override
	public void closeSock() {
		MLog.i(TAG, "closeSock(): , reader="+reader);
		this.close();
	}

	@Override
	public void connect() throws NSQException {
		mPool.execute(new Runnable() {
			
			@Override
			public void run() {
				// A fresh socket for each attempt; the send thread keeps its own reference to the
				// socket it started with.
				sock = new Socket();
				
				try {
					MLog.i(TAG, "connect: connection start, reader=" + reader);
					sock.connect(new InetSocketAddress(host, port), 5000);
					// Written before any reader or writer thread exists, so it is the first thing
					// the server receives.
					send("  V2");
					MLog.i(TAG, "connect: " + sock+",isClose"+sock.isClosed() + ", reader=" + reader);
					inputStream = new BufferedInputStream(sock.getInputStream());//可以设置大小，提升性能
					readForever();
					// The send thread starts only after the read loop is queued, and only on a
					// successful connect.
					new Thread(sendQueue).start();
				
				} catch (Exception e) {
					MLog.i(TAG, "connect: NSQException e = " + e + ", reader=" + reader);
					isReadErr = true;
					// Releasing the socket here moves on to the next server or, once none is left,
					// shuts the session down.
					releaseSock();
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void init(String host, int port, INsqSession reader) {
		this.host = host;
		this.reader = reader;
		this.port = port;
		MLog.i(TAG, "init: sock == " + sock);
		MLog.i(TAG, "init: host="+host +", port=" + port + ", reader=" +reader);
		initSipSerers();
		sendDatum = new LinkedBlockingDeque<byte[]>();
	}

	@Override
	public boolean isSockClosed() {
		return this.closed.get();
	}

	@Override
	public void readForever() {
		mPool.execute(new Runnable() {
			
			@Override
			public void run() {
				while(!closed.get()) {
					byte[] reponse;
					try {
						
						reponse = readResponse();
						
					} catch (NSQException e) {
						e.printStackTrace();
						MLog.e(TAG, "read error: host=" + host + ", port=" + port + ", reader" + reader);
						
						// Without another server to try, or without network, a read failure ends
						// the session.
						if (Configuration.getInstance().isConfigFromLocal() || !Configuration.getInstance().isMoreSIPServer() || !PocNetworkService.isNetowkrAvailable()) {
							if (reader != null) {
								MLog.e(TAG, "read error:" + this + ", e.getMessage()=" + e.getMessage() + ", reader=" + reader);
								reader.shutdownForException(e.getMessage());
							}
							close();
						} else {
							// 读取失败时切换到下一个SIP服务器
							isReadErr = true;
							// The list is reshuffled before releaseSock, which then advances count
							// to 1 and connects to the second shuffled entry.
							initSipSerers();
							releaseSock();
						}
						
						// Leaves the loop on any read error; a failover starts a new loop from
						// connect.
						break;
					}
					if(reponse!=null) {
						try {
							handleResponse(reponse);
						} catch (NSQException e) {
							// A frame that fails to parse is logged and dropped, and reading goes
							// on.
							MLog.e(TAG, "handleResponse error:" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
				
				MLog.e(TAG, "read stopped:" + this);
			}
		});
		
	}
	
	public byte[] readN(int size) throws IOException {
		MLog.d(TAG, "readN  size :" + size + ", available = " + inputStream.available() + ", reader=" + reader);
		// A zero or negative length gives null, which the read loop skips.
		if (size <= 0) {
			MLog.d(TAG,"readN size error");
			return null;
		}
		
		// 按实际收到的数据逐步扩容，不按声明长度一次性分配
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(size, 8192));
		// Reads come in chunks of at most 8192 bytes; a declared size of 20000 takes at least
		// three reads (8192, 8192, 3616).
		byte temp[] = new byte[Math.min(size, 8192)];
		
		
		int len = 0;
		
		while( len!=size) {
			int read = inputStream.read(temp, 0, Math.min(temp.length, size - len));
			if(read<0) {
				
				// End of stream marks the connection closed, so the read loop stops after this
				// null.
				this.closed.set(true);
				this.reader.shutdownForException("InputStream read Length is "+read);
				return null;
				
			}
			buf.write(temp, 0, read);
			len += read;
			
		}
		return buf.toByteArray();
	}
	
	public byte[] readResponse() throws NSQException {
		// readInt takes a 4-byte big-endian length, and readN then reads exactly that many bytes.
		DataInputStream in = new DataInputStream(inputStream);
		
		try {
			int size = in.readInt();
			byte[] response = this.readN(size);
			return response;
		} catch (IOException e) {
			throw new NSQException(e);
		}
	}
	
	public void releaseSock() {
		MLog.i(TAG, "releaseSock(): , reader=" + reader);
		if (sock != null) {
			try {
				sock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}
		
		// The failover step shared with the error paths: connect to the next server if one is
		// left, else shut down only when an error led here.
		if (hasNextSip()) {
			try {
				connect();
			} catch (NSQException e) {
				e.printStackTrace();
			}
		} else {
			if (isReadErr) {
				isReadErr = false;
				if (reader != null) {
					reader.shutdownForException("");
				}
				close();
			}
		}
	}
	
	@Override
	public void send(String str) throws NSQException{
		MLog.i(TAG, "send: , reader=" + reader);
		try {
			OutputStream out = sock.getOutputStream();
			out.write(str.getBytes());
			out.flush();
			
		} catch (IOException e) {
			throw new NSQException(e);
		}
	}

	
	@Override
	public void sendBytes(byte[] data,int len) throws NSQException{
		MLog.i(TAG, "sendBytes: , reader=" + reader);
		// The whole array is queued, and the send thread writes it; len plays no part.
		sendDatum.add(data);
	}
	
	// 发送线程：轮询发送队列写入socket
 	private Runnable sendQueue= new Runnable() {
		
		@Override
		public void run() {
			// Polls the queue every 5 ms on the socket it captured at start, so a later
			// reconnect's socket is handled by that reconnect's own thread.
			OutputStream out = null;
			Socket mySock = sock;
			while(!isSockClosed() && !mySock.isClosed()) {
				try {
					if(out ==null) {
						out = mySock.getOutputStream();
					}
					if(!sendDatum.isEmpty()) {
					byte [] data = sendDatum.removeFirst();
					out.write(data, 0, data.length);
					out.flush();
					}
					Thread.sleep(5);
				}catch(Exception e) {
					MLog.e(TAG, "sock.toString() == " + sock.toString());
					// An IO error on a socket that is still open ends the connection; any other
					// failure clears out so the stream is fetched again on the next pass.
					if (e instanceof IOException && !mySock.isClosed()) {
						MLog.e(TAG, "reader == " + reader);
						closed.set(true);
						reader.shutdownForException(e.getMessage());
					} else {
						out = null;
					}
					e.printStackTrace();
				}
				
			}
			// Data still queued when the loop ends is dropped.
			sendDatum.clear();
			try {
				mySock.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
	};

	/**
	 * Same choice as the end of releaseSock, but without closing the current socket first.
	 */
	public void tryNextSip() {
		MLog.i(TAG, "tryNextSip(): , reader=" + reader);
		if (hasNextSip()) {
			try {
				connect();
			} catch (NSQException e) {
				e.printStackTrace();
			}
		} else {
			if (isReadErr) {
				isReadErr = false;
				if (reader != null) {
					reader.shutdownForException("");
				}
				close();
			}
		}
	}
}
