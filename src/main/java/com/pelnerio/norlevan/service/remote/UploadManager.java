/*
 * Uploads chat attachments to a file server over HTTP one after another and reports the outcome
 * through callbacks. upload stores one Runnable per message event in pendingTasks and submits it
 * only when it is the sole pending entry. When a runnable finishes, it removes its own event and
 * submits the runnable of a remaining entry, which chains the uploads. postFile signs the request,
 * streams the file as multipart data in chunks, reports progress and parses the JSON reply. cancel
 * only removes an event; a transfer in progress halts only once pendingTasks becomes empty.
 */
package com.pelnerio.norlevan.service.remote;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.norlevan.ngn.model.NgnHistorySMSEvent;
import org.norlevan.ngn.utils.FileUtils;
import org.norlevan.ngn.utils.PinyinUtils;

public class UploadManager {

	private static String TAG = UploadManager.class.getCanonicalName();
	/**
	 * Keys of the map postFile returns. When the status key is missing, no reply was parsed and
	 * the retry loop tries again.
	 */
	private final String statusKey = "status";
	private final String urlKey = "url";
	
	/**
	 * The pool has ten threads, but the hand-off in upload submits tasks one by one rather than
	 * all at once.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(10);
    public Context context;
	private TaskSubmitter submitter;
    private HashMap<NgnHistorySMSEvent, Runnable> pendingTasks;
	private File file;
	private ProgressListener progressListener;

	public UploadManager(Context context){
		this.context = context;
		pendingTasks = new HashMap<NgnHistorySMSEvent, Runnable>();
        submitter = new TaskSubmitter();
        // Each mkdir creates a single directory and does nothing if it already exists. If the
        // upload file cannot be created, file is left null.
        file = new File(AppConfig.storageRoot);
        file.mkdir();
        file = new File(AppConfig.chatDir);
        file.mkdir();                
        file = new File(AppConfig.uploadFile);
        if (!file.exists()) {
        	try {
        		file.createNewFile();	
        	} catch (IOException e) {
        		file = null;
        	}        	
        }        
	}
	
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
   
	public void upload(NgnHistorySMSEvent event, UploadCallback callback) {		                
        // The check and the insert run under one lock. An event already pending, by
        // NgnHistorySMSEvent equality, is ignored rather than queued twice.
        synchronized (pendingTasks) {
        if (!pendingTasks.containsKey(event)) {
            UploadTask task = new UploadTask(event.getLocalPath(), callback);
            
            Runnable taskRunnable = new Runnable() {
                                
                @Override
                public void run() {
                    int i = 0;
                    HashMap<String, String> response = new HashMap<String, String>();
                    final int maxRetries = 3;
                    
                    // Up to three attempts, stopping early once a reply carries a status or when
                    // pendingTasks has been emptied. For example, a network error on the first try
                    // returns an empty map, so a second try follows.
                    while(i < maxRetries && !response.containsKey(statusKey) && pendingTasks.size() > 0){
                        response = postFile(event, task);
                        ++i;
                    }
                    
                    // Only status "0" counts as success. Any other status is not retried, because
                    // the loop above ends as soon as a status is present.
                    if(response.containsKey(statusKey) && response.get(statusKey).equals("0")){
                        String url = response.get(urlKey);
                        if(task.callback != null)
                        	task.callback.onSuccess(context, buildFileUrl(url));
                    }else{
                    	if(task.callback != null)
                        	task.callback.onFailure(context, task.filePath);
                    }
                    
                    // Removing its own event and then submitting one remaining runnable keeps the
                    // queue moving. Without it, no task after the first would ever start. HashMap
                    // has no insertion order, so the next task is whichever key comes first, not
                    // the oldest.
                    synchronized (pendingTasks) {
                    pendingTasks.remove(event);
                    if((pendingTasks.size()) > 0) {                    	
                    	Runnable R = pendingTasks.get(pendingTasks.keySet().toArray()[0]);
                        submitter.submit3(R);                        
                    }
                    }
                }
            };            
            
            pendingTasks.put(event, taskRunnable);
            
            // Only a task that finds the map otherwise empty is submitted here. Later ones wait
            // for the hand-off at the end of the running task.
            if (pendingTasks.size() == 1) {
            	Runnable R = pendingTasks.get(event);
                submitter.submit3(R);
            }
        }
        }
	}
	
	/**
	 * Progress reports for the event stop at once, since postFile checks containsKey. The transfer
	 * and its retries stop only if this leaves pendingTasks empty, and the task's callback still
	 * runs when its runnable ends.
	 */
	public void cancel(NgnHistorySMSEvent event) {
        try {
            synchronized (pendingTasks) {
                pendingTasks.remove(event);
            }
        } catch (Exception e) {
        } 
    }
    
    /**
     * Falls back to a built-in server address when the SIP service has no file server URL. The
     * server-side file name goes into the f query parameter of x.php.
     */
    private static String buildFileUrl(String fileName){
    	AppEngine engine = AppEngine.getInstance();
    	String url = engine.getSipService().getFileServerUrl();
    	url = TextUtils.isEmpty(url) ? "http://files.example/m2/" : url;
        return url + "x.php?f=" + fileName;
    }
    
    /**
     * The trailing "?" lets postFile append the encoded parameters directly.
     */
    private static String baseUrl(){
    	AppEngine engine = AppEngine.getInstance();
    	String url = engine.getSipService().getFileServerUrl();
    	url = TextUtils.isEmpty(url) ? "http://files.example/m2/" : url;
        return url + "x.php?";
    }

    /**
     * Uploads the file of the task as multipart form data and returns the
     * status and url parsed from the server response.
     */
    private HashMap<String, String>  postFile(NgnHistorySMSEvent event, UploadTask task) {
        // The boundary must match both the Content-Type header and the closing delimiter written
        // after the file data.
        String BOUNDARY = "******";
        String LINEND = "\r\n";
        int dot = task.filePath.lastIndexOf('.');
        // The server name is a random UUID plus the local extension. "/a/b.jpg" gives
        // "<uuid>.jpg", and a path without a dot gets no extension.
        String fileName = UUID.randomUUID().toString() + (dot >= 0 ? task.filePath.substring(dot) : "");
        HashMap<String, String> ret = new HashMap<String, String>();
        String RequestURL = baseUrl();
        FileInputStream fStream = null;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        BufferedReader reader = null;

        try {
            ContentValues params = new ContentValues();
            // The same timestamp goes into both t and the hash h, so h is computed over exactly
            // the t that is sent.
            String t = currentTimestamp();
            params.put("u", getUserName());
            params.put("h", buildSignedParams(t));
            params.put("c", "");
            params.put("t", t);
            params.put("file", task.filePath); // file path send to server
            
            // All parameters travel in the query string; the body carries only the file part.
            RequestURL += encodeParams(params);
            fStream = new FileInputStream(new File(task.filePath));
            URL url = new URL(RequestURL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true); // Allow input stream
            conn.setDoOutput(true); // Allow output stream
            conn.setUseCaches(true);
            conn.setDefaultUseCaches(true);
            // Chunk length 0 selects the default chunk size, so the body is streamed without first
            // computing its total length.
            conn.setChunkedStreamingMode(0);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive"); // keep the connection active
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            // Setting Connection again replaces the Keep-Alive value, so on API levels above 13
            // the request asks for close.
            if(Build.VERSION.SDK_INT > 13){
                conn.setRequestProperty("Connection", "close");
            }
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + BOUNDARY + LINEND);
            dos.writeBytes("Content-Disposition:\"form-data\"; name=\"file\";filename=\"" + fileName + "\"" + LINEND);
            dos.writeBytes(LINEND);
            // available() is taken as the file length, and fsize keeps the total for the
            // percentage. For an empty file the buffer has capacity 0, the first read returns 0
            // and the loop never runs, so there is no division by zero.
            int filelen = fStream.available(), fsize = filelen;
            final int MAX_BUFFER_SIZE = 1024 * 256;// 256K
            
            // The buffer is the smaller of the file size and 256 KB. A 100 KB file is read in one
            // chunk; a 600 KB file is read in chunks of 256, 256 and 88 KB.
            ByteBuffer buffer = ByteBuffer.allocate(Math.min(filelen, MAX_BUFFER_SIZE)); // buffer for reading
            
            int len = fStream.read(buffer.array()); // reading data to buffer
            int percentSent = 0;

            while (len > 0) {
            	// check running
            	if (pendingTasks.size() == 0) {
            		// An empty map means every upload was cancelled. The body is closed without
            		// its closing boundary, and the empty result makes the caller stop retrying
            		// and report failure.
            		dos.flush();
            		dos.close();
            		conn.disconnect();
            		fStream.close();
            		return ret; // stop here, nothing more to send
            	}

            	dos.write(buffer.array(), 0, len); // writing data to byte array
            	buffer.clear();
            	dos.flush();
            	// length of data has been sent
            	filelen -= len;
            	// percent sent
            	percentSent = (int)(((float)(fsize - filelen) / fsize) * 100);
                // do send notification
            	if (progressListener != null && pendingTasks.containsKey(event)) {
            		// With fsize 600 KB, after the first 256 KB filelen is 344 KB, giving (600 -
            		// 344) / 600 * 100 = 42 percent.
            		progressListener.onProgress(percentSent, event);	
            	}            	
            	// next
                len = fStream.read(buffer.array(), 0, buffer.capacity()); // reading data to buffer                
            }

            try {
                // send multipart form data necessary after file data...
                dos.writeBytes(LINEND);
                dos.writeBytes("--" + BOUNDARY + "--" + LINEND);
                dos.flush();
                dos.close();
                fStream.close();
            }catch (Exception e) {
                e.printStackTrace();
            }

            // Each reply line is parsed as JSON, with c as the status and f as the file url; when
            // several lines arrive, the last one wins. A line missing either key throws before
            // anything is stored.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                JSONObject response = new JSONObject(line);

                String status = response.getString("c"); // c: status code (0 ok), f: file url

                String fileUrl = response.getString("f");

                ret.put(statusKey, status);
                ret.put(urlKey,fileUrl);
            }

            reader.close();

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
        	// Closes the streams again and disconnects, whether or not the normal path already
        	// closed them.
        	FileUtils.closeQuietly(reader);
        	FileUtils.closeQuietly(dos);
        	FileUtils.closeQuietly(fStream);
        	if (conn != null) conn.disconnect();
        	// do free java heap
        	Runtime.getRuntime().gc();
        }

        return ret;
    }
    
    private String buildSignedParams()
    {
    	return buildSignedParams(currentTimestamp());
    }

    /**
     * h is the MD5 of "u=<user id>&p=<MD5 of user secret>&t=<seconds>", so it changes with every
     * timestamp.
     */
    private String buildSignedParams(String t)
    {
    	String u = getUserName();
    	String p = org.norlevan.ngn.utils.StringUtils2.md5(com.pelnerio.norlevan.contacts.ProfileManager.getInstance().getUserSecret());
    	String h = "";
    	
    	h = String.format("u=%s&p=%s&t=%s", u, p, t);
    	h = org.norlevan.ngn.utils.StringUtils2.md5(h);
    	return h;
    }
    
    private String getUserName(){
    	return com.pelnerio.norlevan.contacts.ProfileManager.getInstance().getProfile().getUserId(); // x.php knows the user by id, as UploadQueue sends it
    }
    
    /**
     * Whole seconds since the epoch; 1700000000123 ms gives "1700000000".
     */
    private String  currentTimestamp(){
    	long currentTime = System.currentTimeMillis();    	
    	String t = "" + currentTime / 1000;
    	return t;
    }
       
	/**
	 * Joins key=value pairs with "&", passing each key and value through PinyinUtils.urlEncode, in
	 * ContentValues iteration order. Null or empty input gives "".
	 */
	private String encodeParams(ContentValues params) {
        if(params == null || params.size() == 0) return "";
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String key : params.keySet()) {
            String v = params.getAsString(key);
            if (!first) {
                builder.append("&");
            } else {
                first = false;
            }
            builder.append(PinyinUtils.urlEncode(key));
            builder.append("=");
            builder.append(PinyinUtils.urlEncode(v));
        }
        return builder.toString();
    }
    
    public ExecutorService getExecutor() {
        return executor; 
    }
    
    public class TaskSubmitter {        
        /**
         * Returns null instead of submitting when the pool is shut down or the runnable is null.
         */
        public Future<?> submit3(Runnable R) {
            if(!getExecutor().isTerminated() && !getExecutor().isShutdown() && R != null)
            return getExecutor().submit(R);
            else return null;
        }        
    }
    
    public interface UploadCallback {
		public void onSuccess(Context context, String filePath);
		public void onFailure(Context context, String filePath);
	}
    
    public interface ProgressListener {
        void onProgress(int progress, NgnHistorySMSEvent event);
    }
    
    private class UploadTask {
    	
		public String filePath;
		public UploadCallback callback;
		
		public UploadTask(String filePath, UploadCallback callback) {
			this.filePath = filePath;
			this.callback = callback;
		}		
	}
}
