package ly.bit.nsq;

/**
 * Holds one audio frame's payload and the connection it arrived on. Decoding here sets only body
 * and conn. Attempts, id and timestamp keep their default values unless they are set.
 */
public class Message {

	private byte[] body;
	private Connection conn;
	private short attempts;
	private byte[] id;
	private long timestamp;
	
	public Message(byte[] body, Connection conn) {
		this.body = body;
		this.conn = conn;
	}


	public short getAttempts() {
		return attempts;
	}

	

	/**
	 * @return the body
	 */
	public byte[] getBody() {
		return body;
	}
	
	/**
	 * @return the conn
	 */
	public Connection getConn() {
		return conn;
	}
	
	/**
	 * @return the id
	 */
	public byte[] getId() {
		return id;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}


	public void setAttempts(short attempts) {
		this.attempts = attempts;
	}
	/**
	 * @param body the body to set
	 */
	public void setBody(byte[] body) {
		this.body = body;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(byte[] id) {
		this.id = id;
	}
	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
}
