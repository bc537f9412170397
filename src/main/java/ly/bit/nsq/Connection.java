/*
 * Decodes the frames a transport subclass has read and hands their content to the INsqSession held
 * in reader. handleResponse reads a big-endian 4-byte frame type and, for event and response
 * frames, a subtype after it, then passes the remaining payload on. Audio frames are passed on
 * through messageReceivedCallback, which spaces deliveries at least 60 ms apart. Floor-control
 * (TBCP) frames are turned into TBCPMessage objects, and command 202 JSON is sent straight to the
 * session. The closed flag and the host, port and reader fields are shared with the subclass,
 * which sets them in init.
 */
package ly.bit.nsq;

import com.android.logger.MLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import ly.bit.nsq.exceptions.NSQException;
import ly.bit.nsq.util.FrameType;

import org.fenvavia.nsq.INsqSession;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Connection {

	/**
	 * Shared stop flag; read and send loops exit once it is true.
	 */
	protected AtomicBoolean closed = new AtomicBoolean(false);
	protected String host;
	protected int port;
	protected INsqSession reader;
	/**
	 * 关闭连接
	 */
	public abstract void close();
	
	/**
	 * 关闭读sock
	 */
	public abstract void closeSock();
	
	private static final String TAG = "POCConnection";
	/**
	 * 连接POC服务器
	 */
	public abstract void connect() throws NSQException;
	
	/**
	 * 初始化
	 * @param host pocServerIP
	 * @param pocPort
	 */
	public abstract void init(String host, int pocPort, INsqSession reader);
	
	public abstract boolean isSockClosed();
	
	/**
	 * 连接成功后，循环读取数据
	 * @throws NSQException
	 */
	public abstract void readForever() throws NSQException;
	
	/**
	 * 发送请求给POC服务器
	 * @param req
	 */
	public abstract void send(String req) throws NSQException;
	
	public abstract void sendBytes(byte[] data,int len) throws NSQException;
	
	/**
	 * Time of the last audio delivery; 0 means none yet, so the first frame is never delayed.
	 */
	private long lastAudioTime = 0;
	
	/**
	 * 收到音频数据，交给会话处理（两帧间隔至少60ms）
	 * @param msg
	 */
	public void messageReceivedCallback(Message msg){
		// If the previous frame was 25 ms ago, the thread sleeps 35 ms; this blocks the caller,
		// which is the read loop in BasicConnection.
		long t = System.currentTimeMillis()-lastAudioTime;
		MLog.i(TAG, "messageReceivedCallback: " + t);
		
		if(lastAudioTime!=0) {
			if(t<60) {
				try {
					Thread.sleep(60-t);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		lastAudioTime = System.currentTimeMillis();
		reader.processInputAudio(msg.getBody(), msg.getBody().length);
	}
	
	public void tbcpMessageReceivedCallback(TBCPMessage tMsg) {
		reader.processTBCPMessage(tMsg);
	}

	/**
	 * 解包
	 * @param message
	 * @return
	 * @throws NSQException 
	 */
	public Message decodeMesage(byte[] message) throws NSQException {

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(message));
		try {
			// The message is copied whole into the body; the audio frame carries no further header
			// here.
			int len = (int) message.length;
			byte[] data = new byte[len];
			dis.read(data);
			return new Message(data, this);	
		} catch (IOException e) {
			throw new NSQException(e);
		}
	
	}
	
	public TBCPMessage decodeTbcpMesage(byte[] message) throws NSQException {
		TBCPMessage tMsg = null;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(message));
		try {
			int len = (int) message.length;
			// Bytes after the 2-byte TBCP type.
			int dataLen = len - 2;
			
			short tbcpType = dis.readShort();
			MLog.i(TAG, "decodeTbcpMesage: "+tbcpType);
			switch (tbcpType) {
				// 带说话人ID
				case 2: {
					tMsg = new TBCPMessage();
					tMsg.setTbcpType(tbcpType);
					MLog.i(TAG, "decodeTbcpMesage: " + dataLen);
					if (dataLen > 2) {
						// readChar gives an unsigned 2-byte length, and the name bytes start at
						// offset 4, right after the type and that length.
						char userLen = dis.readChar();
						String speakingId = new String(message, 4, userLen);
						tMsg.setSpeakingId(speakingId);
					}
				}
				break;
				case 1:
				case 5: {
					tMsg = new TBCPMessage();
					tMsg.setTbcpType(tbcpType);
				}
				break;
				// 带原因码
				case 3:
				case 6: {
					tMsg = new TBCPMessage();
					tMsg.setTbcpType(tbcpType);
					if (dataLen >= 2) {
						short reason = dis.readShort();
						tMsg.setReason(reason);
					}
				}
				break;
				// 命令帧，内容为JSON
				case 21: {
					// A command needs a 2-byte code plus content, so dataLen must be above 2.
					if (dataLen <= 2) {
						MLog.i(TAG, "decodeTbcpMesage_left len " + dataLen);
						tMsg = null;
						break;
					}
					
					short command = dis.readShort();
					dataLen = dataLen -2;
					// The JSON follows the type and command code; a 10-byte message gives dataLen
					// 8, then 6 bytes of JSON at offsets 4 to 9.
					String jsonContent = new String(message, 4, dataLen);
					MLog.i(TAG, "decodeTbcpMesage_TBCP_COMMAND_jsonContent:" + jsonContent + " leftLen " + dataLen);
					try {
						JSONObject joBody = new JSONObject(jsonContent);
						if (joBody != null) {
							// Only command 202 reaches the session, and this case returns null, so
							// the caller does no TBCP callback.
							if(command==202){
								reader.parseConfInfoBody(joBody);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				break;
				default:
					tMsg = null;
			}

		} catch (IOException e) {
			throw new NSQException(e);
		}
		return tMsg;
	}
	
	/**
	 * 解析服务器响应帧
	 * @param data
	 * @throws NSQException 
	 */
	public void handleResponse(byte[] data) throws NSQException {

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		
		
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(data);
			// The type is read by absolute index 0, so bb's position has no effect on it.
			FrameType type = FrameType.fromInt(bb.getInt(0));
			MLog.i(TAG, "handleResponse :" + this + ",=" + type);
			switch(type) {
				//收到音频数据帧
				case FRAME_REQ_HOT_PUB:
				case FRAME_REQ_GROUP_PUB:

					// The 4-byte frame type is cut off before decoding.
					Message m = decodeMesage(Arrays.copyOfRange(data, 4, data.length));	
					this.messageReceivedCallback(m);
					break;
				case FRAME_ERROR:
					MLog.i(TAG, "handleResponse: FRAME_ERROR"+new String(Arrays.copyOfRange(data, 4, data.length)));
					break;
				//收到TBCP话权控制帧
				case FRAME_TYPE_TBCP:
					TBCPMessage tMsg = decodeTbcpMesage(Arrays.copyOfRange(data, 4, data.length));	
					MLog.i(TAG, "handleResponse FRAME_TYPE_TBCP:" + tMsg);
					if (tMsg != null) {
						this.tbcpMessageReceivedCallback(tMsg);
					}
					break;
				case FRAME_EVENT:
					// Event frames carry a 2-byte subtype at offset 4, and their payload starts at
					// 6.
					FrameType subType = FrameType.fromInt(bb.getShort(4));
					MLog.i(TAG, "handleResponse FRAME_EVENT subtype = " + subType);
					switch (subType) {
						case FRAME_TYPE_ADHOC:
							reader.processMessage(subType, Arrays.copyOfRange(data, 6, data.length));
							break;
						case FRAME_KICK:
							reader.processMessage(subType, Arrays.copyOfRange(data, 6, data.length));
							break;
						case FRAME_GROUP:
							reader.processMessage(subType, Arrays.copyOfRange(data, 6, data.length));
							break;
						default:
							break;
					}
					
					break;
				case FRAME_REQ_ADHOC:
					MLog.i(TAG, "handleResponse FRAME_REQ_ADHOC msg = " + new String(Arrays.copyOfRange(data, 4, data.length)));
					reader.processMessage(type, Arrays.copyOfRange(data, 4, data.length));
					break;
				case FRAME_REQ_ADHOC_GROUP_EXIT:
					MLog.i(TAG, "handleResponse FRAME_REQ_ADHOC_GROUP_EXIT msg = " + new String(Arrays.copyOfRange(data, 4, data.length)));
					reader.processMessage(type, Arrays.copyOfRange(data, 4, data.length));
					break;
				//收到服务器对客户端的响应帧
				case FRAME_REQ_RESPONSE:
					// Response frames carry a 4-byte subtype at offset 4, and their payload starts
					// at 8.
					FrameType subType2 = FrameType.fromInt(bb.getInt(4));
					MLog.i(TAG, "handleResponse FRAME_REQ_RESPONSE subType :" + subType2);
					switch(subType2) {
						case FRAME_REQ_REGISTER:
						case FRAME_REQ_UNREGISTER:
						case FRAME_REQ_HB:
						case FRAME_REQ_ATTACH:
						case FRAME_REQ_GROUP_ENTRY:
						case FRAME_REQ_ADHOC:
						case FRAME_REQ_ADHOC_JOIN:
						case FRAME_REQ_ADHOC_GROUP_EXIT:
						case FRAME_REQ_SUBSTATUS:
						case FRAME_REQ_UNSUBSTATUS:	
						case FRAME_REQ_USER_STATE:	
							reader.processMessage(subType2, Arrays.copyOfRange(data, 8, data.length));
							break;
						default:
							break;
					}
					
					break;
				default:
					MLog.e(TAG, "Invalid frame type!");
					// An unknown type ends up in the read loop's handleResponse catch, where it is
					// logged.
					throw new NSQException("Invalid frame type!");
			}			
	
	}
	
	@Override
	public String toString() {
		// The hash code doubles as the key that close uses to remove this connection from the
		// session.
		return String.valueOf(this.hashCode());
	}
}
