package com.tallarix.gear.device.json;

import com.tallarix.common.connection.util.IOUtils;
import com.tallarix.common.util.json.JsonParserUtils;
import com.tallarix.gear.device.debug.DebugInfoFactory;
import com.tallarix.gear.device.debug.IDebugInfo;
import com.tallarix.gear.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.mozilla.javascript.json.JsonParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles overhead of wrapping an NIO connection with handling for 
 * NetString and JSON objects.
 * 
 * The send queue has a hard limit and an IOException is thrown when that limit
 * is reached, i.e. when both the number of messages and the total number of
 * bytes are exceeded.
 * 
 */
public class JsonChannel extends JsonCommunicator {

    /**
     * The log object.
     */
    private static Logger logger = LoggerFactory.getLogger(JsonChannel.class);
    
    /**
     * The flag to turn on JSON parse performance testing.
     */
    private static final boolean jsonPerformanceJSONParseTestingEnabled = JsonDeviceLogger.getPerformanceJsonParseTestEnabled();
	
	/**
	 * The maximum number of messages that can be enqueued.  This
	 * does not represent the total bytes of all messages.
	 */
	protected static final int MAX_PACKET_QUEUE = 10000;
	
	/**
	 * The soft max size for the JsonChannel Buffer queue
	 */
	protected static final int MAX_BUFFER_SIZE = 10000000;
	
	/**
     * The number of milliseconds for the time to write a batch of data
     */
    public static final int TIME_TO_WRITE_DATA = 5000;  // 5 seconds
    
    /**
     * The payload key of the JSON message
     */
    public static final String KEY_MSG_PAYLOAD    = "payload";
	
	/**
	 * The bin field exists when the payload needs to be run back into the
	 * payload as a byte payload rather than a zipped payload.
	 */
	public static final String BINARY_PAYLOAD_KEY = ".bin";

	/**
	 * Encoded strings will have this field to know the payload has been zipped
	 */
	public static final String ZIPPED_PAYLOAD_KEY = "zip";

	/**
	 * Helper class the ensures that if an init is required, that
	 * forward progress will occur in all things related to interrupt
	 * processing.
	 */
	public static class InitMutex{
		
		private volatile boolean inInit = false;

		/**
		 * @return the inInit
		 */
		public boolean isInInit() {
			return inInit;
		}

		/**
		 * @param inInit the inInit to set
		 */
		public void setInInit(boolean inInit) {
			this.inInit = inInit;
			if(!inInit){
				synchronized(this){
					notifyAll();
				}
			}
		}
		
	}

	private boolean immediateConnect = false;  
	
	private String host;
	private int port;
	
	private Socket socket;
	private SocketChannel channel;
	private SelectionKey selKey;
	private InitMutex initSync;
	
	private NetStringReader reader;
	private volatile boolean closed = false;
	private long lastTXAttempt = System.currentTimeMillis();
	private String lastJSONIn = null;
	
	private boolean defaultZip = false;

	private Queue<ByteBuffer[]> txQueue = new LinkedList<ByteBuffer[]>();
	private Selector txSelector;
	
	private long lastWrite = 0;
	private volatile long waitingBytes = 0;
	private static final int MAX_SEND_TIME = 100;

	
	public JsonChannel(){
		super();
	}
	
	/**
	 * Uses the stream as the source object and used for unit tests
	 * @param source The source object when firing messages.
	 */
	public JsonChannel(Object source){
		super(source);
	}

	/**
	 * Creates a new JSON wrapping object and sets the JSON channel to the provided channel.  
	 * Used if the selector remains managed by the end-user.  Closing this channel does not,
	 * nor can it close the underlying selector or selector thread.  This will always open a
	 * non-blocking connection.
	 *
	 * @param source The EventSource fired to listeners when a new message is received.
	 * @param sel The selector that this object will use (always opens non-blocking)
	 * @param host The IP or DNS name for the connection
	 * @param port The port for the connection
	 */
	public JsonChannel(Object source, Selector sel, String host, int port) throws UnknownHostException, IOException{
		this(source, sel, host, port, null);
	}
	
	/**
	 * Creates a new JSON wrapping object and sets the JSON channel to the provided channel.  
	 * Used if the selector remains managed by the end-user.  This will always
	 * open a non-blocking connection.  Closing this channel does not, nor can it close 
	 * the underlying selector or selector thread.
	 *
	 * @param source The EventSource fired to listeners when a new message is received.
	 * @param sel The selector that this object will use (always opens non-blocking)
	 * @param host The IP or DNS name for the connection
	 * @param port The port for the connection
	 * @param initSync Removes need for synchronization of init() when connecting
	 */
	public JsonChannel(Object source, Selector sel, String host, int port, InitMutex initSync) throws UnknownHostException, IOException{
		this(source);
		
		
		this.initSync = initSync;
		
		try{
			init(sel, host,  port);
		}catch(IOException ex){
			// failed to connect.
			close();
			throw ex;
		}
	}
	
	public boolean isConnecting() throws IOException{
		SocketChannel sc = channel;
		if(sc != null && sc.isOpen()){
			boolean result;
			try{
				result = sc.finishConnect();
				SelectionKey selKey = this.selKey;
				if(result && (selKey != null) && (selKey.isValid())){
					channel.register(selKey.selector(), SelectionKey.OP_READ, this);
				}
			}catch(IOException ex){
				throw ex;				
			}

			return !result;
		}
		return false;
	}
	
	public boolean isDefaultZip() {
		return defaultZip;
	}

	public void setDefaultZip(boolean defaultZip) {
		this.defaultZip = defaultZip;
	}

	/**
	 * Sets the mutex used to synchronize registration during init().
	 * @param mutex
	 */
	public void setInitMutex(InitMutex mutex){
		initSync = mutex;
	}
	
	/**
	 * Tells whether the channel has to be initialized.
	 * 
	 * @return If true, the calling object must initialize the channel on the next 
	 * 			selector loop.
	 */
	public boolean initNeeded(){
		if(channel == null){
			return true;
		}
		
		return false;
	}
	
	public boolean isConnected() {
		
		if( (channel!= null) && channel.isConnected() ){
			return true;
		}
		return false;
	}	
	
	public boolean isImmediateConnect() {
		return immediateConnect;		
	}

	/**
	 * Interrupt method to notify the server the the channel has an open connection.
	 * This method is only used if a non-blocking connect operation is requested.
	 * @param sel The selector to work with 
	 * @param socket The socket channel
	 * @return The initialized SelectionKey
	 * @throws IOException General IO error (comes from SocketChannel)
	 */
	public SelectionKey init(Selector sel, Socket socket) throws UnknownHostException, IOException{
		try{
			txSelector = sel;
			immediateConnect = false;
			socket.setSendBufferSize(100000);
			socket.setReceiveBufferSize(100000);			
			this.socket = socket;
			this.channel = socket.getChannel();
			channel.configureBlocking(false);
			
			boolean waitingToConnect = !channel.finishConnect();
			
			if(initSync != null){
				initSync.setInInit(true);
				// with no more possible interrupts, surely we're not in any of the above
				// activities.
				sel.wakeup();
				
				synchronized(initSync){
					try{
						int ops = SelectionKey.OP_READ;
						if(waitingToConnect){
							ops |= SelectionKey.OP_CONNECT;
						}else{
							immediateConnect = true;
						}	
							
						selKey = channel.register(sel, ops, this);
					}finally{
						initSync.setInInit(false);
					}
				}
			}else{
				sel.wakeup();
				
				selKey = channel.register(sel, SelectionKey.OP_READ, this);				
			}

			return selKey;
		}catch(IOException e){
			// failed to connect.
			close();
			throw e;
		}
	}

	/**
	 * Interrupt method to open a non-blocking connection to the host and port
	 * @param sel The selector that the socket should use
	 * @param host The IP or DNS name of the host
	 * @param port The port of the server
	 * @return The initialized SelectionKey
	 * @throws IOException Error when connecting.  If there is an error, this JsonChannel is considered closed.
	 */
	public SelectionKey init(Selector sel, String host, int port) throws UnknownHostException, IOException{
		this.host = host;
		this.port = port;
		
		try{
			// now safe to initialize
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.connect(new InetSocketAddress(host, port));	
		}catch(IOException ex){
			// couldn't even create it!
			close();
			throw ex;
		}
		
		//We use the same init method for the thread owned sockets and 
		//user owned sockets.
		return init(sel, channel.socket());
	}
	
	/**
	 * Called by a client to indicate that the connection should close.  This closes the channel and socket,
	 * cancels the selection key and notifies the listeners.
	 * Call this method when the end-user no longer wishes to continue receiving data.
	 */
	public void close(){
		if(closed){
			return;
		}
		
		closed = true;
		
		if(channel != null){
			try{
				channel.close();
			}catch(IOException ex){
			}
			channel = null;
		}

		if(socket != null){
			
			
			if(!socket.isClosed()){
				try{
					socket.close();
				}catch(IOException ex){
				}
			}
			
			socket = null;
		}
		
		if(selKey != null){
			selKey.cancel();
			selKey = null;
		}

		super.close();
	}

	/**
	 * Returns the host specified by the user
	 * @return The calling convention of the IP or DNS used to open the connection.
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * Returns the port specified by the user
	 * @return The port used to open the connection.
	 */
	public int getPort() {
		return port;
	}

	public SocketChannel getChannel(){
		return channel;
	}
	
	
	/**
	 * @return the selKey
	 */
	public SelectionKey getSelKey() {
		return selKey;
	}


	/**
	 * @return The last system time in milliseconds when the channel was last read,
	 * 			or the current time if nothing has been read yet.
	 */
	public long getLastRX() {
		if(reader != null){
			return reader.getLastRX();
		}
		return System.currentTimeMillis();
	}

	/**
	 * @return The last system time in milliseconds when a write to the channel was attempted.
	 */
	public long getLastTX() {
		return lastTXAttempt;
	}

	public String getLastRXMessage() {
		return lastJSONIn;
	}
	
	/**
	 * Reads the next NetString message from the channel and parses it into a Map.
	 * Base64 encoded zipped payloads and gzip binary payloads are unpacked into the
	 * payload field; other binary data is stored under the binary payload key.
	 *
	 * @return The parsed message, or null if no message was read.
	 * @throws JsonParser.ParseException Thrown when there are problems parsing the JSON input
	 * @throws IOException On pretty much everything else (read errors and write errors).
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> readJson()
		throws IOException, JsonParser.ParseException
	{
	
		byte[][] inBytes;
		//  Make sure that the reader can be created in an atomic way, if it is called from different threads.
		synchronized (this) {
			
			if (reader == null ) {
					if (channel == null ){
						throw new IOException("Socket channel is null");
					}
				reader = new NetStringReader(channel);
			}
		} 
		inBytes = reader.readMessage();
		
		// Zero byte sized message has snuck into the system...
		if (inBytes == null) {
			return null;
		}
		
		String jsonString = new String(inBytes[0], "UTF-8");

		// Parse JSON data here
		if (jsonPerformanceJSONParseTestingEnabled) {
		    logger.info("Starting parsing JSON for IP Address " + getJSONParseLogMessage());
		}
		Map<String, Object> retMap = JsonParserUtils.getDefault().jsonToMap(jsonString);
        if (jsonPerformanceJSONParseTestingEnabled) {
            logger.info("Finished parsing JSON for IP Address " + getJSONParseLogMessage());
        }

		if("true".equals(System.getProperty("json.debug"))){
			IDebugInfo info = DebugInfoFactory.getDebugInfo();
			if(info != null){
				info.reportMessage(jsonString);
			}
		}
				
		lastJSONIn = jsonString;
		
		/**** Parsing the Base64 Messages: ****/

		// Base64 encoded packets
		if("base64".equals(retMap.get(ZIPPED_PAYLOAD_KEY)) && retMap.containsKey("base64")){
			String encodedBytes = retMap.get("base64").toString();
			if(encodedBytes.toLowerCase().startsWith("b64://")){
				encodedBytes = encodedBytes.substring(6);
			}
			
			retMap.remove("base64");
			retMap.remove(ZIPPED_PAYLOAD_KEY);
			
			byte[] zipBytes = Base64.base64ToByteArray(encodedBytes);

			GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(zipBytes)); 
			String json = new String(IOUtils.readAllBytes(gzis), "UTF-8");
			gzis.close();
			
			if(jsonPerformanceJSONParseTestingEnabled){
				logger.info("Starting parsing JSON for IP Address " + getJSONParseLogMessage());
			}
			
			Map<String,Object> realPayload = JsonParserUtils.getDefault().jsonToMap(json);
			
            if (jsonPerformanceJSONParseTestingEnabled) {
                logger.info("Finished parsing JSON for IP Address " + getJSONParseLogMessage());
            }

			retMap.put(KEY_MSG_PAYLOAD, realPayload);
		}
		
		/**** Parsing the Zipped or Binary Messages: *****/

		// Maybe doesn't have a payload...
		if(inBytes.length>1 && inBytes[1] != null && inBytes[1].length>0){
			
			if("gzip".equals(retMap.get(ZIPPED_PAYLOAD_KEY))){

				GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(inBytes[1])); 
				String json = new String(IOUtils.readAllBytes(gzis), "UTF-8");
				gzis.close();
				
				if(jsonPerformanceJSONParseTestingEnabled){
					logger.info("Starting parsing JSON for IP Address " + getJSONParseLogMessage());
				}
				
				Map<String,Object> realPayload = JsonParserUtils.getDefault().jsonToMap(json);
				
				if(jsonPerformanceJSONParseTestingEnabled){
					logger.info("Finished parsing JSON for IP Address " + getJSONParseLogMessage());
				}
				
				retMap.put(KEY_MSG_PAYLOAD, realPayload);
				retMap.remove(ZIPPED_PAYLOAD_KEY);
			}else{
				retMap.put(BINARY_PAYLOAD_KEY, inBytes[1]);
			}				
		}

		return retMap;
	}

	/**
	 * See: {@link #writeJson(Map, byte[], boolean)}
	 */
	public void writeJson(Map<String,Object> object) throws IOException{
		writeJson(object, null, isDefaultZip());
	}

	/**
	 * @param object - the object to be written
	 * @param zip - boolean to enable message compression.
	 * @throws IOException - throws an IOException whenever we cannot write to channel.
	 */
	public void writeJson(Map<String,Object> object, boolean zip) throws IOException{
		writeJson(object, null, zip);
	}
	
	/**
	 * See: {@link #writeJson(Map, byte[], boolean)}
	 */
	public void writeJson(Map<String,Object> object, byte[] binary) throws IOException{
		writeJson(object, binary, isDefaultZip());
	}

	/**
	 * Serializes the object and enqueues it, with the optional binary data, as a NetString.
	 * When zip is set and no binary data is given, a Map payload is sent gzipped as binary data.
	 */
	@SuppressWarnings("unchecked")
	public void writeJson(Map<String,Object> object, byte[] binary, boolean zip) throws IOException{

		if(channel==null || !channel.isOpen()){
			throw new IOException("Channel is closed");
		}

		lastTXAttempt = System.currentTimeMillis();

		// Look for binary (if it wasn't sent through)
		if(binary == null){
			Object binPossible = object.remove(BINARY_PAYLOAD_KEY);
			if(binPossible instanceof byte[]){
				binary = (byte[])binPossible;
			}
		}

		if( zip && (binary == null) ){

			// Replacing the source object
			Map<String,Object> tempObj  = new LinkedHashMap<String,Object>();
			for(Map.Entry<String, Object> entry : object.entrySet()){
				tempObj.put(entry.getKey(), entry.getValue());
			}
			object = tempObj;		
			
			Object payload = object.get(KEY_MSG_PAYLOAD);
						
			if(payload instanceof Map){
				String payloadStr = JsonParserUtils.getDefault().serializeJSON(payload);	
				if(payloadStr != null){
					ByteArrayOutputStream baos=new ByteArrayOutputStream(); 
					byte[] payloadBytes= payloadStr.getBytes("UTF-8");  
					
					object.remove(KEY_MSG_PAYLOAD);
					object.put(ZIPPED_PAYLOAD_KEY, "gzip");
					
					GZIPOutputStream gzos = new GZIPOutputStream(baos);
					gzos.write(payloadBytes);
					gzos.close();
					
					binary = baos.toByteArray();
				}
			}
		}
		
		// Output to writer
		String str = JsonParserUtils.getDefault().serializeJSON(object);
		
		if(str!= null){

			if(binary != null && binary.length>0) {
				writeBytes(new byte[][]{str.getBytes("UTF-8"), binary});
				return;
			}

			writeBytes(new byte[][]{str.getBytes("UTF-8")});

		}
	}

	/**
	 * Writes bytes to the output channel.  Should only be called from a
	 * synchronized queue method.  The method operates asynchronously and should not 
	 * block the calling method.
	 */
	public synchronized void writeBytes(byte[][] bytes) throws IOException{

		if( (socket == null) || socket.isClosed() || channel == null){
			throw new IOException("Socket not open. Missing call to init()." + this);
		}
		
		if( (bytes == null) || (bytes.length == 0) || (bytes[0] == null)){
			return;
		}

		socket.setTcpNoDelay(true);

		// Send bytes as a net string with the same buffer
		// create byte buffer
		ByteBuffer txBytes = ByteBuffer.wrap(bytes[0]);
		ByteBuffer txBytes2 = (bytes.length>1 && bytes[1]!=null) ?  ByteBuffer.wrap(bytes[1]) : null;

		// 1) Build the size header: "len:" or "len,binaryLen:"
		ByteBuffer buff = null;
		if(txBytes2==null){
			buff = ByteBuffer.wrap((bytes[0].length + ":").getBytes());
		}else{
			buff = ByteBuffer.wrap((bytes[0].length + "," + bytes[1].length + ":").getBytes());
		}

		// 2) Put it in a list so it could be easier to track.
		ByteBuffer[] totalTx = new ByteBuffer[]{buff, txBytes, txBytes2, ByteBuffer.wrap(new byte[]{','})};

		// 3) Enqueue our packet
		for(ByteBuffer bb : totalTx ) if ( ! (bb == null) )  // We will have a null second buffer when writing only on header
	       waitingBytes += bb.capacity();
		
		txQueue.add(totalTx);
		
		// 4) enable the write interest operation.
		if(selKey!=null){
			selKey.interestOps(selKey.interestOps()|SelectionKey.OP_WRITE);
		}
		
		// 5) Something is in the queue, set the selector to write.
		txSelector.wakeup();
		
		// 6) Try to write anything that's in the queue.  This gets everything out
		// 		as quickly as possible.  It won't handle partial writes but won't
		//		throw an exception when the socket buffers fill up becasue we won't
		//		get this selector till data is read.
		attemptWrite();
	}


	/**
	 * Writes as much of the packet at the head of the send queue as possible and
	 * dequeues it once it has been written completely.
	 * 
	 * @throws IOException when the send queue limits are exceeded or the write fails.
	 */
	public synchronized void attemptWrite() throws IOException{

		if(txQueue.isEmpty()){
			return;
		}
		
		if(   (txQueue.size()>MAX_PACKET_QUEUE)
		   && (waitingBytes > MAX_BUFFER_SIZE) ){
			throw new IOException("Maximum send queue exceeded: "
								+ txQueue.size()
								+ " messages containing "
								+ waitingBytes
								+ " bytes of data");
		}
		
		ByteBuffer[] bbs = txQueue.peek();

		// get the traffic going
		long startTime = System.currentTimeMillis();
		while((this.channel != null ) &&  (socket != null) && !socket.isClosed()){
			final SocketChannel channel = this.channel;
			// write one packet to the socket channel
			int i; 
			ByteBuffer writeBuffer = null;
			for( i = 0; i < bbs.length; i++ ){
				writeBuffer = bbs[i];
				if(writeBuffer != null && writeBuffer.hasRemaining()){
					break;
				}
				writeBuffer = null;
			}
			
			if(writeBuffer == null)
				break;

			int writeAmt = channel.write(writeBuffer);
			waitingBytes -= writeAmt;

			// stop if nothing could be written or the send time is used up
			if( writeAmt == 0 || (System.currentTimeMillis()-startTime) > MAX_SEND_TIME ){
				// cannot write any more data at the moment
				return;
			}

			lastWrite = System.currentTimeMillis();
		} 

		// the packet is finished writing.
		txQueue.poll();

		// queue is empty, stop listening for writes.
		if(txQueue.isEmpty()){
			if(selKey!=null){
				if(selKey.isValid()){
					selKey.interestOps(selKey.interestOps() & ~(SelectionKey.OP_WRITE));
				}
			}
		}
	}
	
	public long getTxMessageCount(){
		return txQueue.size();
	}
	
	public long getTxByteCount(){
		return waitingBytes;
	}

	@Override
	public boolean isLongRead(int timeout) {
		if(reader != null && reader.isReading()){
			if(System.currentTimeMillis()-reader.getLastRX() > (timeout)){
				return false;
			}
			if(reader.getLastRX()-reader.getRXStartTime() >= timeout){
				return true;
			}
		}
		return false;
	}
	
	 /**
     * This method prepares the log message for JSON Parse time
     * @return - string message
     */
    private String getJSONParseLogMessage() {
        
        String ipAddress = "";
        
        InetAddress ip = socket.getInetAddress();
        
        String currentTime = JsonDeviceLogger.getCurrentTime();
        
        if (ip != null) {
            ipAddress = ip.getHostAddress();
        }
        
        String[] params = new String[] {ipAddress, currentTime};
 
        return JsonDeviceLogger.getLog(params);
    }
}
