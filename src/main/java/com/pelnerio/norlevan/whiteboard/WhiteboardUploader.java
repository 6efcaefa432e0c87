/*
 * Uploads files as multipart HTTP POSTs, one at a time on a single background loop, and reports
 * each outcome to the request's UploadListener. upload adds a request unless one with the same
 * user, file and group is already queued, then calls resume to wake the loop. The loop waits on
 * the uploadThread monitor until the queue is non-empty, drains it in order, and waits again. That
 * same monitor is shared by resume, the idle wait and the pause check inside uploadFile.
 * uploading, paused, progress, currentUser and currentFile are written by the loop while other
 * threads read or set them.
 */
package com.pelnerio.norlevan.whiteboard;

import android.content.Context;
import android.os.AsyncTask;

import com.pelnerio.norlevan.util.AsyncTaskUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class WhiteboardUploader 
{
	private String logTag = WhiteboardUploader.class.getCanonicalName();
	private UploadThread uploadThread;
	private UploadQueue queue;
	private Context context;
	private String serverUrl;
	private String currentUser = "Acme";
	private String currentFile = "";
	/**
	 * Percent of the current file sent, from 0 to 100; it is reset to 0 after each file.
	 */
	private int progress = 0;
	private boolean uploading = false;
	/**
	 * Setting this to true holds the upload before its next buffer write; resume clears it and
	 * wakes the loop.
	 */
	public boolean paused = false;
	
	public WhiteboardUploader(Context context)
	{
		this.context = context;
		queue = new UploadQueue();
		uploadThread = new UploadThread();
		
		// Start upload background thread
		AsyncTaskUtil.executeSerial(new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				// run() is called directly rather than start(), so the loop runs on the task's
				// background thread and the UploadThread object serves only as code and monitor.
				// Its outer loop never returns, so that thread stays occupied.
				uploadThread.run();
				return null;
			}
		}, new Void[0]);
	}
	
	/**
	 * Wakes the loop when it is idle or paused. While an upload is running unpaused it does
	 * nothing, because the drain loop picks up new requests by itself.
	 */
	public void resume()
	{
		if(uploading)
		{
			if(paused)
			{
				this.paused = false;
		        synchronized(uploadThread)
		        {
		        	uploadThread.notify();
		        } 
			}
		}
		else
		{
			this.paused = false;
	        synchronized(uploadThread)
	        {
	        	uploadThread.notify();
	        } 
		}
	}
	
	public void setServerUrl(String url)
	{
		this.serverUrl = url;
	}
	
	/**
	 * Session and URL are not part of the duplicate check. serverUrl is captured at enqueue time,
	 * so a later setServerUrl affects only later requests.
	 */
	public void upload(String username, String group, String session, String filePath, UploadListener listener)
	{		
		if(queue.isQueued(username, filePath, group) == false)
		{
			UploadRequest req = new UploadRequest(username, group, session, filePath, serverUrl, listener);
			synchronized(queue.items)
			{
				queue.items.add(req);
			}
		}
		
		resume();
	}
	
	private class UploadQueue
	{
		private List<UploadRequest> items;
		
		public UploadQueue()
		{
			items = new ArrayList<UploadRequest>();			
		}
		
		/**
		 * Returns the index of the last match, or -1.
		 */
		public int indexOf(String username, String filePath, String group)
		{
			synchronized(items)
			{
				int foundIndex = -1;
				for(int i = 0, count = items.size(); i < count; i++)
				{
					UploadRequest req = items.get(i);
					if(req.filePath.equals(filePath) && req.username.equals(username) && req.group.equals(group))
					{
						foundIndex = i;
					}
				}
				
				return foundIndex;
			}
		}
		
		public boolean isQueued(String username, String filePath, String group)
		{
			synchronized(items)
			{
				if(indexOf(username, filePath, group) != -1)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
	}
	
	private class UploadThread extends Thread
	{
		public void run()
		{
			while(true)
			{
				// The check and the wait run while holding this monitor, and resume must take it
				// to notify, so a request added after the check still wakes the loop once wait
				// releases the monitor.
				synchronized(uploadThread)
				{
					try 
					{
						// Each pass waits until a request is queued, then drains the queue completely.
						while(true)
						{
							synchronized(queue.items)
							{
								if(queue.items.size() != 0)
								{
									break;
								}
							}
							wait();
						}
						// Set before draining so that resume does not send extra notifies during
						// uploads.
						uploading = true;
					} 
					catch (InterruptedException e) 
					{
						// An interrupt is only logged; the drain below then stops at once if the
						// queue is empty.
						e.printStackTrace();
					}
				}
				
				while(true)
				{
					UploadRequest req;
					synchronized(queue.items)
					{
						if(queue.items.size() == 0)
						{
							break;
						}
						// The request is removed under the lock but uploaded outside it, so upload
						// can keep adding requests meanwhile.
						req = queue.items.remove(0);
					}
					currentUser = req.username;
					currentFile = req.filePath;
					boolean success = uploadFile(req.filePath, req.username, req.group, req.session, req.serverUrl);
										
					// A null listener is allowed; the outcome is then dropped.
					if(req.listener != null)
					{
						if(success)
						{						
							req.listener.onUploadSuccess(context, req.filePath);
						}
						else
						{
							req.listener.onUploadFailure(context, req.filePath);
						}
					}
					
					progress = 0;
				}

				// Both flags are cleared once the queue is empty, so the next resume wakes the
				// idle wait.
				uploading = false;
				paused = false;
			}		
		}		
		
		private boolean uploadFile(String file2BUploadPath, String username, String group, String session, String serverUrlinBox)
		{
			progress = 0;
			boolean success = false;
			
			// Takes the part after the last '/', or the whole path if there is none; toByteString
			// then makes writeBytes send it as UTF-8.
			String fileName = file2BUploadPath.substring(file2BUploadPath.lastIndexOf("/") + 1);
			fileName = StringUtils2.toByteString(fileName);
	        
			FileInputStream fileInputStream = null;
			HttpURLConnection conn = null;
			try
			{		
				fileInputStream = new FileInputStream(file2BUploadPath);		
				conn = (HttpURLConnection)new URL(serverUrlinBox).openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(true);
				conn.setDefaultUseCaches(true);			
				// A chunk length of 0 selects the default chunk size, so the body is streamed
				// without a known length.
				conn.setChunkedStreamingMode(0);

				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				// "******" is the boundary written between the parts below; the username, group
				// and session parts precede the file part "data".
				conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + "******");

				DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
				dataOutputStream.writeBytes("--" + "******" + "\r\n");
		        dataOutputStream.writeBytes("Content-Disposition:\"form-data\";" + "name=\"username\"" + "\r\n" + "\r\n");
		        // writeBytes sends only the low byte of each char.
		        dataOutputStream.writeBytes(username + "\r\n");
				dataOutputStream.writeBytes("--" + "******" + "\r\n");

		        dataOutputStream.writeBytes("Content-Disposition:\"form-data\";" + "name=\"group\"" + "\r\n" + "\r\n");	        
		        dataOutputStream.writeBytes(group + "\r\n");
				dataOutputStream.writeBytes("--" + "******" + "\r\n");

		        dataOutputStream.writeBytes("Content-Disposition:\"form-data\";" + "name=\"session\"" + "\r\n" + "\r\n");
		        dataOutputStream.writeBytes(session + "\r\n");
				dataOutputStream.writeBytes("--" + "******" + "\r\n");
				dataOutputStream.writeBytes("Content-Disposition:\"form-data\"; " + "name=\"" + "data" + "\"" + ";filename=" + "\"" + fileName + "\"" + "\r\n");
				dataOutputStream.writeBytes("\r\n");
									
				final int BUFFER_SIZE = 256 * 1024;
	
				// The buffer is sized from the available() estimate, capped at 256 KiB. If
				// available() is 0, the buffer has no room, the read returns 0 and an empty file
				// part is sent.
				int available = fileInputStream.available();
				ByteBuffer buffer = ByteBuffer.allocate(Math.min(available, BUFFER_SIZE));
				int length = fileInputStream.read(buffer.array());
				int readBytes = available;
	
				while (length > 0)
				{
					// The pause is checked once per buffer, before each write.
					if(paused == true)
					{
						synchronized(uploadThread)
				        {
							try 
							{
								uploadThread.wait();
							} 
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
				        }
					}
					
					dataOutputStream.write(buffer.array(), 0, length);
					buffer.clear(); // 'position' to '0'.
					dataOutputStream.flush();
					readBytes -= length;
					// For example, with available = 1,000,000 and 262,144-byte reads, the first
					// pass leaves readBytes at 737,856 and sets progress to 26.
					int current = (int)(((float)(available - readBytes) / available) * 100);
					progress = current;
					length = fileInputStream.read(buffer.array(), 0, buffer.capacity());
				}

				System.gc();
				
				// Ends the file part and closes the multipart body with the final boundary.
				dataOutputStream.writeBytes("\r\n");
				dataOutputStream.writeBytes("--" + "******" + "--" + "\r\n");

				fileInputStream.close();
				dataOutputStream.flush();
				dataOutputStream.close();

				DataInputStream responseInputStream = new DataInputStream(conn.getInputStream());
	            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(responseInputStream));
	        
	            String line = "";
	            while ((line = inputStreamReader.readLine()) != null)
	            {
	            	// Success requires a response line containing "FS:Success"; any other reply,
	            	// or any exception, counts as failure.
	            	if(line.contains("FS:Success"))
	            	{	            		
	            		success = true;	            		            	
	            	}
	            }
	        
	            responseInputStream.close();
	            inputStreamReader.close();
	            conn.disconnect();
			}
			catch(OutOfMemoryError e)
			{
				// Running out of memory on a large file is caught like any other error, so the
				// request is reported as failed.
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Closes the file and disconnects on every path, including after an exception
				// partway through the body.
				if(fileInputStream != null)
				{
					try
					{
						fileInputStream.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
				if(conn != null)
				{
					conn.disconnect();
				}
				Runtime.getRuntime().gc();
			}
			
			return success;
		}		
	}	
	
	public interface UploadListener
	{
		public void onUploadSuccess(Context context, String file);
		public void onUploadFailure(Context context, String file);
	}
	
	private class UploadRequest
	{
		public String username;
		public String group;
		public String session;
		public String filePath;
		public String serverUrl;
		public UploadListener listener;
		
		public UploadRequest(String username, String group, String session, String filePath, String serverUrl, UploadListener listener)
		{
			this.username = username;
			this.group = group;
			this.session = session;
			this.filePath = filePath;
			this.serverUrl = serverUrl;
			this.listener = listener;
		}
	}
}
