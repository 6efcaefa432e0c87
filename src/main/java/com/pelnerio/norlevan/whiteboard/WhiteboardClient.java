package com.pelnerio.norlevan.whiteboard;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.screen.AndroidBoard;
import com.pelnerio.norlevan.wb.net.BytesWriter;
import com.pelnerio.norlevan.wb.net.MessageQueue2;
import com.pelnerio.norlevan.wb.net.SocketFactory;
import com.pelnerio.norlevan.wb.net.SubscriberSocket;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.zeromq.ZMQ;

/**
 * socket client
 */
public class WhiteboardClient {
    
    private BytesWriter socket;
    // store active subscriber socket
    private SubscriberSocket subscriber;
    private Whiteboard board;
    private Thread receiveThread;    
    private MessageSender sender;

    private WhiteboardItemUploader uploader;
    private ImageDownloader frameReader;
    private WhiteboardUploader notifier;
    
    public final int port = 53232;
    // stops the net loop
    private boolean stopped;
    // set once the subscriber was asked to sync
    private boolean syncRequested;
    private boolean subscribeSent;
    private boolean subscribing;
    // flag server is sending tdl/sync_data
    private boolean syncing;

    private SocketFactory socketFactory;

    long lastPingAt;
    long lastReceiveAt = System.currentTimeMillis();
    volatile int missedPings = 0;    

    ConnectionState state = ConnectionState.DISCONECTED;
    volatile Boolean closed = false;
    Boolean pingStopped = false;
    private AtomicBoolean readyFlag = new AtomicBoolean();
    private MessageQueue2 pending = new MessageQueue2();
    private List<Object> pendingItems;

    int socketCount = 0;

    public WhiteboardClient(Whiteboard board) {        
        this.board = board;        
        this.pendingItems = new ArrayList<Object>();                        
        this.socketFactory = new SocketFactory();
    }
    
    public ImageDownloader getFrameReader(){
    	return this.frameReader;
    }
    
    public WhiteboardUploader getNotifier(){
    	return this.notifier;
    }
    
    public boolean initialize(){
    	boolean connected =  connect(this.board.host, this.board.port);
    	if(connected){
    		try{
    			this.uploader = new WhiteboardItemUploader(this.sender);
    			this.notifier = new WhiteboardUploader(AppConfig.getAppContext());
    			
    			return true;
    		}
    		catch(Exception e){
    			e.printStackTrace();
    		}    		
    	}
    	
    	return connected;
    }
    
    public void disconnect() {    
        StringUtils2.logError("@WB: DISCONNECT now!!!");	
        releaseResources();
    }

    private void releaseResources() {    	
         
        if(this.uploader != null){
        	this.uploader.stop();
        }
        
        if(this.sender != null){
        	this.sender.stop();
        }
        
        close();        
        
        if (this.socket != null) {
            this.socket.close();
        }        

        if (this.subscriber != null) {
            this.subscriber.close();
        }        

        stop();

        state = ConnectionState.DISCONECTED;
    }
    
    /**
     * reset socket's and thread's state for new connection
     */
    private void resetState(){
        this.subscribing = false;        
        this.syncRequested = false;
        this.subscribeSent = false;

        this.syncing = false;
        this.stopped = false;
        this.setReady(false);        
        
        this.socketCount = 0;
    }

    public void enqueueUpload(WhiteboardItemUploader.UploadListener listener){
        this.uploader.setListener(listener);
    }  

    /**
     * notify to UI thread that connection state is changed
     */
    private void broadcastConnectionState(Whiteboard.eConnectionStatus cstate, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt("connstatus", cstate.ordinal());
        bundle.putString("info", msg);

        Intent intent = new Intent("ACTION_UPDATE_CONNECTION_STATE");
        intent.putExtras(bundle);
        AppConfig.getAppContext().sendBroadcast(intent);
    }    
    
    /**
     * notify to UI that we receive a mgs from server 
     */
    private void broadcastFrame(String msg) {
        Bundle bundle = new Bundle();
        // put this message frame to Bundle
        bundle.putString("mgsframe", msg);

        Intent intent = new Intent("ACTION_NEW_FRAME_MESSAGE");
        intent.putExtras(bundle);
        AppConfig.getAppContext().sendBroadcast(intent);
    }

    public void sendDrawCommand(List<String> params, String documentId, int pageIndex) {
        StringBuilder sb = new StringBuilder();
        sb.append("draw").append(">").append(documentId).append(">").append(pageIndex).append(">");

        for(String param : params){
            sb.append(param).append(">");
        }

        sendMessage(sb.toString());
    }

    public void sendItem(List<String> params, String data, WhiteboardItemUploader.WItemType itemType, String documentId, int pageIndex){
        StringBuilder sb = new StringBuilder();
        sb.append(documentId).append(">").append(pageIndex).append(">");

        if (itemType == WhiteboardItemUploader.WItemType.image) {
            sb.insert(0, "draw>");
        }

        if (params != null && !params.isEmpty()){
            for (String param : params) {
                sb.append(param).append(">");
            }
        }
        
        uploadFile(sb.toString(), data, itemType, documentId, pageIndex);
    }

    /**
     * send file data to peer
     * @param params params to send together with data
     * @param data filepath
     * @param itemType item type
     */
    public void uploadFile(String params, String data, WhiteboardItemUploader.WItemType itemType, String documentId, int pageIndex){
        try {
            FileInputStream fis = new FileInputStream(data);
            try {
            int len = fis.available();

            // create length header
            int l = params.length() + len;
            char[] lenBytes = new char[4];
            for (int i = lenBytes.length - 1; i >= 0; --i) {
                lenBytes[i] = (char) (l & 0xff);
                l = l >> 8;
            }

            // combine length header with params
            String cache = String.valueOf(lenBytes) + params;
            int total = cache.length();
            String streamId = "SF" + String.valueOf(System.currentTimeMillis());
            while (total > 0) {
                String chunk = null;

                // max bytes length allowed to send
                int max = Math.min(522240, total);

                if (cache.length() > 0) {
                    int curlen = Math.min(cache.length(), max);
                    // parts of params, header
                    chunk = cache.substring(0, curlen);

                    cache = cache.substring(curlen);
                }

                int partial = chunk.length();
                total -= partial;

                // -------- prepare chunk header: chunk length and stream id length --------
                char[] header = new char[3];
                int index = 2;
                header[index] = (char) (partial & 0xff);
                partial = partial >> 8;
                index--;
                header[index] = (char) (partial & 0xff);
                partial = partial >> 8;
                index--;

                int streamLen = streamId.length();
                streamLen = streamLen & 0xf;
                partial = partial & 7;
                header[index] = (char) (128 + (streamLen << 3) + partial);
                sender.enqueue(String.valueOf(header) + streamId + chunk, true);
            }

            fis.close();
            
            uploader.enqueue(data, pageIndex, documentId, itemType, streamId);
            } finally {
                fis.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * send text message to peer
     */
    public void sendMessage(String msg){
        sender.sendChunked(msg, true);
    }
    
    public boolean isRegistered() {
        return state.ordinal() >= ConnectionState.REGISTERED.ordinal();
    }
    
    public boolean isConnected() {
        return state.ordinal() >= ConnectionState.CONNECTED.ordinal();
    }
    
    private boolean isReady(){
        return readyFlag.get();
    }
    
    public void setReady(boolean value){
        readyFlag.set(value);
    }    

    /**
     * connecting and Initializing socket client
     */
    public boolean connect(String host, int port) {        	
        try {
            state = ConnectionState.CONNECTING;
            StringUtils2.logError("@WB: CONNECTING to " + host + ", " + port);            
            if (!this.openSocket(host, port)) {                            	
                return false;	//  opening the socket failed
            }
    		
            state = ConnectionState.CONNECTED;
            
            try {	Thread.sleep(70); } catch (Exception e1) { e1.printStackTrace();}
            
            receiveThread = new Thread() {
                public void run() {
                    runNetLoop();
                }
            };

            receiveThread.setName("NetMQ receive thread");            
            receiveThread.start();
    		
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * open the command socket and greet the server
     */
    private boolean openSocket(String host, int port) {
    	try{
    		this.socket = socketFactory.createCommandSocket();
    		// made before the receive thread starts: a quick "<success>" sends the registration through it
    		this.sender = new MessageSender(this.socket);
	 		this.socket.connect(host, port);
	 		this.socket.send("Hello");
	        return true;
    	}
    	catch(Exception e){
    		return false;
    	}
    }  

    /**
     * send handshake response to server
     */
    private void sendHandshake(String key){
        try {        	
        	lastPingAt = this.socket.send(key);
        }
        catch (Exception e) {
            e.printStackTrace();
        }                     
    }    

    public void forwardFrame(String message){
        broadcastFrame(message);
    }

    private synchronized void handleMessage(String message, boolean isCommand) {               

        if(message.startsWith("sock_handshake>")){
            String challenge = message.substring(message.indexOf(">") + 1).trim();
            sendHandshake("sock_handshake>" + StringUtils2.sha1Hex(challenge));
        }
        else if(message.startsWith("<success>")){
            sendRegistration();
        }
        else if (message.startsWith("<wrong>")) {
            broadcastConnectionState(Whiteboard.eConnectionStatus.ConnectFailed, "<wrong>");
        }        
        else if(message.startsWith("<disconnected>")){
            broadcastConnectionState(Whiteboard.eConnectionStatus.serverDisconnected, "Server disconnected!");            
        }
        else if (message.startsWith("<full>")) {
        	broadcastConnectionState(Whiteboard.eConnectionStatus.serverFull, "");
        }
        else if(message.equals("<Unauthorized>")) {
        	broadcastConnectionState(Whiteboard.eConnectionStatus.ConnectFailed, "<Unauthorized>");
        }
        else if(message.startsWith("pong")){        	
        	if(this.missedPings != 0){
        		this.missedPings = 0;        		        		
        	}        	
        }        
        else if(message.contains(String.valueOf('\u0004'))){
            if (message.contains("register_group>")) {
            	if(message.contains("Retry")) {
            		final Timer timer = new Timer();
     				timer.schedule(new TimerTask(){
     					public void run() {
     						if (!isRegistered()) sendRegistration();
     						timer.cancel();
     					}  
     				}, 1000);             		
            	}
            	else {
            		if(isRegistered()) {
            			return;
            		}
            		state = ConnectionState.REGISTERED;
            		
            		// keep checking network connection
            		pingThread = new Thread() {
        	            public void run() {
        	                runPingLoop();
        	            }
        	        };
        	        
        	        pingThread.setName("Ping thread");
        	        pingThread.start();
        	        
            		forwardFrame(message);
            	}
            }
            else if(message.contains("sync_data")){
                this.syncing = true;
                forwardFrame(message);
            }
            else {
            	if(this.syncing){
            		 StringUtils2.logError("@WB: TDL syncing, add to set: " + message);
                     this.pending.add(message);
            	}
            	else{
            		if (isCommand) {
                		if(message.startsWith("frame")) {
                			forwardFrame(message);
                		}            		
            		}
            		else {            			
                        this.pending.add(message);
                        while (this.pending.size() > 0) {
                              String text = this.pending.poll();
                              if(text.startsWith("frame")){
                                  forwardFrame(text);
                              }
                        }            			
            		}            		
            	}
            }
        }

        lastReceiveAt = System.currentTimeMillis();        
    }

    /**
     * network thread on which poller and peers communication
     */
    private void runNetLoop() {
        AndroidBoard.debugLog("START_NET_MQ");
        resetState();

        this.poller = new ZMQ.Poller(2);

        // Initialize poll set        
        this.poller.register(this.socket.getSocket());
        this.socketCount++;

        if (board.port != 53232) {
           // Then subscriber to which frame will come.
           this.subscriber = this.socketFactory.createSubscriber();            
        	this.subscriber.connect(this.board.getActiveHost(), this.board.port + 1);
           this.poller.register(this.subscriber.getSocket());
           this.socketCount++;
        }        
         
        pollerThread = new Thread() {
            public void run() {
                // Process messages from both sockets
                while (!closed) {			 		 		 	
	                try {
					 	poller.poll();
					 	
					 	// check the event for this socket
					 	if (poller.pollin(0)) {	// Command channel
					 		readSocket();
					 	}
					 	
					 	// Frame channel
                        if (socketCount == 2 && poller.pollin(1)) {	
                            readSubscriber();
                        }					 	
					 }
					 catch (Exception e1) {
                         StringUtils2.logError("@WB poller exit with exception at " + e1.getMessage() + ", num_socket = " +
                                                socketCount);
                        broadcastConnectionState(Whiteboard.eConnectionStatus.ConnectFailed, 
                        "<disconnected>");
                        resetState();
					 	break;
					 }					 
                }
            }
        };
		 
        pollerThread.start();
        // wait until the client is ready or the subscription has started
        while (!stopped) {
        	 try {
        	 Thread.sleep(20);
        	 }
        	 catch(InterruptedException e){
        	 e.printStackTrace();
        	 }
        	 
			 if (isReady()) {
                 if(!this.syncRequested){
                     if (this.subscriber != null) {
                         this.subscriber.requestSync();
                         this.syncRequested = true;                    
                     }                                    
                     
                     // forward only the queued frame messages to UI
                     synchronized (pending) {
                         while (pending.size() > 0) {
                               String text = pending.poll();
                               if(text.startsWith("frame")){
                                   forwardFrame(text);
                               }
                         }                                                 
                     }                    
                 }            

                 // release the syncing flag even if no sync request was sent
                 this.syncing = false;

			 	 break;			 	
			 }			 		
			 else if (this.subscribing && !this.subscribeSent) {
                 sendMessage("subscribed>");
                 subscribeSent = true;

                 break;
             }             
        }        
	}
    
    private void readSubscriber() {                                 
        String text = this.subscriber.receive();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        
    	subscribing = true;
    	handleMessage(text, false);
    }
    
    private void readSocket() {                                 
        String text = this.socket.receive();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        handleMessage(text, true);
    }    
    
    public void stop(){
        closed = true;
    }

    /**
     * Send message for provide account information to server and group to which this account belong
     */
    private void sendRegistration() {
        JSONObject params = new JSONObject();

        try {
            params.put("g", board.groupId);
            params.put("x", board.accessKey);
            params.put("u", board.getUserName());
            this.sendMessage("register_group>" + params.toString());
            state = ConnectionState.REGISTERING;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * close socket
     */
    public synchronized void close() {
        try {            
            cancelPing();
            closed = true;
            stopped = true;

            if (socket != null) {
                socket.send("Bye");
                socket.disconnect(this.board.getActiveHost(), this.board.port);                

                socket.close();
                socket = null;
            }
            
            state = ConnectionState.DISCONECTED;            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    Thread pollerThread;
    Thread pingThread;

    /**
     * handle keep alive signal
     */
    public void runPingLoop() {
    	try {
    		long diff = 0;
    		lastPingAt = System.currentTimeMillis();
			pingStopped = false;
			
    		while(!pingStopped){
    			long now = System.currentTimeMillis();  			
    			if(missedPings > 3){
    				// connection lost
                    broadcastConnectionState(Whiteboard.eConnectionStatus.ConnectFailed, "<disconnected>");    				
    				this.resetState();
    				break;
    			}
    			
    			diff = now - lastReceiveAt;	    			
    			diff = diff/1000;
    			if (diff * (missedPings + 1) > 300) {	    				
        			// nothing received in time, count a missed ping
                    lastReceiveAt = now;
                    missedPings += 1;                        

                    continue;	    				
    			}
    			else if (now - lastPingAt > 10000){	    				
    				lastPingAt = now; 
    				sendMessage("SF>");
    				continue;
    			}			        			
    			
    			try{
    				Thread.sleep(2000);	
    			}
    			catch(Exception w) {    	    					 
                    continue;
    			}    			
    		} 			
    	} 			
    	catch (Exception e) {
			 e.printStackTrace();
    	}
    }
    
    public void cancelPing(){
    	pingStopped = true;
    	if(pingThread!= null && pingThread.isAlive()) {
    		pingThread.interrupt();
    	}
    }
    
 	private ZMQ.Poller poller;

     public enum ConnectionState {
        DISCONECTED,
        CONNECTING,
        CONNECTED,
        AUTHENTICATED,
        REGISTERING,
        REGISTERED,
        SYNCHRONIZING,
        SYNCHRONIZED
    }

}
