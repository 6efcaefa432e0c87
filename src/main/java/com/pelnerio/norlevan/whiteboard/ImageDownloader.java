/*
 * Downloads whiteboard page images over HTTP into a local cache directory on one background
 * worker, and reports each result through an ImageListener. requestImage queues a request,
 * dropping any queued duplicate, and starts the worker on first use. The worker takes requests in
 * order from pendingQueue and fetches each with downloadImage. It then calls the request's
 * listener with the file path, or with null after moving the request to failedQueue.
 * currentRequest is shared between callers and the worker so that a request for the image now
 * downloading is not queued again, and the pendingQueue list doubles as the monitor the worker
 * waits on.
 */
package com.pelnerio.norlevan.whiteboard;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageDownloader 
{
	private static final String TAG = ImageDownloader.class.getCanonicalName();
	/**
	 * Set once in the constructor; every cached file must resolve inside it, as checked by
	 * isInsideDirectory.
	 */
	private File cacheDir;
	private String host;
	/**
	 * Started by the first enqueue. A Thread can be started only once, hence the NEW-state check
	 * there.
	 */
	private DownloadWorker downloadThread = new DownloadWorker();	
	/**
	 * The request the worker is downloading now, or null between downloads; requestImage reads it
	 * from other threads.
	 */
	private DownloadRequest currentRequest;
	private RequestQueue pendingQueue = new RequestQueue();
	private RequestQueue failedQueue = new RequestQueue();
	/**
	 * Checked between 1024-byte writes in copyStream; false stops the current copy early, and
	 * copyStream sets it back to true afterwards.
	 */
	private boolean keepCopying = true;
	private ImageListener listener;
	
	public ImageDownloader(Context context, String cacheDir)
	{
		// With external storage mounted, the caller's path is used; otherwise the app's internal
		// cache directory. Either directory is created if missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	this.cacheDir = new File(cacheDir);
        }
        else
        {
        	this.cacheDir = context.getCacheDir();
        }
        
        if(!this.cacheDir.exists())
        {
        	this.cacheDir.mkdirs();
        }        
	}

	public void setListener(ImageListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Returns null in every case; the file arrives later through onImageReady. If the worker is
	 * already downloading the same remote name, that request only has its listener replaced by the
	 * current one and nothing is queued.
	 */
	public File requestImage(String group, String target, int docRevision, int pageRevision, String documentId)
	{
		// Copied to a local because the worker sets currentRequest to null when it finishes, which
		// could happen between the null check and the use.
		DownloadRequest current = currentRequest;
		if(current != null && target.equals(current.remoteName))
		{
			current.listener = listener;
		}
		else
		{
			enqueue(group, target, docRevision, pageRevision, documentId);
		}
		
		return null;
	}
	
	private void enqueue(String group, String target, int docRevision, int pageRevision, String documentId)
	{
		// A request equal in target, document, page and revision is removed from both queues, so
		// repeats leave one entry at the tail; for example, requesting A, B, A leaves B then A
		// queued.
		pendingQueue.removeMatching(target, documentId, pageRevision, docRevision);
		failedQueue.removeMatching(target, documentId, pageRevision, docRevision);
		DownloadRequest req = new DownloadRequest(group, target, docRevision, pageRevision, documentId, listener);
		
		synchronized(pendingQueue.requests)
		{
			pendingQueue.requests.add(req);
			pendingQueue.requests.notify();
		}
		
		if(downloadThread.getState() == Thread.State.NEW)
		{
			downloadThread.start();
		}
	}

	class DownloadWorker extends Thread
	{
		public void run()
		{
			try 
			{
				while(true)
				{			
					// Size is read unlocked first and checked again under the lock, so the worker
					// waits only if the list is still empty; enqueue adds and notifies under the
					// same lock, so no wake-up is lost.
					if(pendingQueue.requests.size() == 0)
					{
						synchronized(pendingQueue.requests)
						{
							if(pendingQueue.requests.size() == 0)
							{
								pendingQueue.requests.wait();
							}
						}
					}
					else
					{
						synchronized(pendingQueue.requests)
						{
							currentRequest = pendingQueue.requests.remove(0);
						}
					
						// The download runs outside the lock, so enqueue can add requests
						// meanwhile.
						File file = downloadImage(currentRequest.remoteName);
						// A zero-length file counts as a failure, the same as null.
						if(file == null || file.length() == 0)
						{	
							synchronized(failedQueue.requests)
							{
								failedQueue.requests.add(currentRequest);
							}
							currentRequest.listener.onImageReady(currentRequest.documentName, currentRequest.pageIndex, currentRequest.userName, currentRequest.revision, null);	
						}
						else
						{
							currentRequest.listener.onImageReady(currentRequest.documentName, currentRequest.pageIndex, currentRequest.userName, currentRequest.revision, file.getAbsolutePath());							
						}
					
						currentRequest = null;
					}
				}
			} 
			catch (InterruptedException e) 
			{
				// An interrupt while waiting ends the worker; later enqueues do not restart it
				// because the thread is no longer NEW.
				e.printStackTrace();
			}			
		}
	}
	
	private class RequestQueue
	{
		private List<DownloadRequest> requests = new ArrayList<DownloadRequest>();
		
		/**
		 * The index advances only when nothing is removed, since a removal shifts the next element
		 * into slot i; every match is removed, not just the first.
		 */
		public void removeMatching(String remoteName, String documentName, int pageIndex, long revision)
		{
			synchronized(requests)
			{
				for(int i = 0; i < requests.size();)
				{
					DownloadRequest req = requests.get(i);
					if(req.remoteName.equals(remoteName) && req.documentName.equals(documentName) && req.pageIndex == pageIndex && req.revision == revision)
					{
						requests.remove(i);
					}
					else
					{
						i++;
					}
				}
			}			
		}
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getHost()
	{
		if(host == null)
		{
			host = "127.0.0.1";
		}
		
		return host;		
	}
	
	private class DownloadRequest
	{
		public String userName;
		public String remoteName;
		public int revision;
		public int pageIndex;
		public String documentName;
		public ImageListener listener;

		public DownloadRequest(String userName, String remoteName, int revision, int pageIndex, String documentName, ImageListener listener)
		{
			this.userName = userName;
			this.remoteName = remoteName;
			this.revision = revision;
			this.pageIndex = pageIndex;
			this.documentName = documentName;
			this.listener = listener;
		}
	}
	
	/**
	 * Downloads the named image from the host into the cache directory.
	 * @return the cached file, or null if the download failed
	 */
	public File downloadImage(String name)
	{
		File fileCached = null;
		String fileName = name;
		// A name without a dot is cached with ".png" added, e.g. "page3" is stored as page3.png,
		// while the URL still uses "page3".
		if(name.indexOf(".") == -1)
		{
			fileName = name + ".png";
		}
		
		fileCached = new File(cacheDir, fileName);
		
		try
		{
			// Rejects names that resolve outside cacheDir, such as ones containing "../".
			if(!isInsideDirectory(cacheDir, fileCached))
			{
				return null;
			}
			
			String urlPath = "http://" + getHost() + "/Simple_Whiteboard/temp/" + name;
			
            // The stream below opens in append mode, so an existing non-empty file is deleted
            // first to keep old bytes out of the new copy.
            if (fileCached.exists() && fileCached.length() != 0)
            {
            	fileCached.delete();
            }
			
			InputStream in = new URL(urlPath).openStream();
			try
			{
				OutputStream out = new FileOutputStream(fileCached, true);
				try
				{
					copyStream(in, out);
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{	
			// Any failure, including a rejected path or a network error, yields null.
			fileCached = null;
		}
		
		return fileCached;
	}
	
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /cache2/x from matching the base /cache.
		if(!base.endsWith(File.separator))
		{
			base = base + File.separator;
		}
		
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void copyStream(InputStream in, OutputStream out) throws IOException 
	{
		final int BUFFER_SIZE = 1024;
		byte[] buffer = new byte[BUFFER_SIZE];
		int rc = in.read(buffer, 0, BUFFER_SIZE);

		while (rc != -1 && keepCopying) 
		{
			out.write(buffer, 0, rc);
			rc = in.read(buffer, 0, BUFFER_SIZE);
		}
		
		// Reset even after an early stop, so the next download copies fully.
		keepCopying = true;
	}
	
	public interface ImageListener 
	{
		void onImageReady(String docId, int pageIndex, String userName, int docRev, String filePath);	
	}
}
