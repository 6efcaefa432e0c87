/*
 * Checks that a request has a URL and a local path, then passes both to HttpUtil.downloadFile on a
 * new thread and reports the boolean result through an optional callback.
 */
package com.pelnerio.norlevan.whiteboard;

import android.text.TextUtils;

import org.norlevan.ngn.utils.HttpUtil;

public class RequestUploader
{
	public static void upload(final UploadRequest request, final UploadCallback callback)
	{
		// This check runs on the caller's thread, so a missing field throws before any thread
		// starts.
		if (TextUtils.isEmpty(request.url) || TextUtils.isEmpty(request.localPath))
			throw new IllegalStateException("Not found URL or local path set!");

		new Thread()
		{
			public void run()
			{
				if (HttpUtil.downloadFile(request.url, request.localPath))
				{
					// Callbacks run on the background thread, not on the caller's thread.
					if (callback != null)
						callback.onUploaded(request);
				}
				else
				{
					if (callback != null)
						callback.onUploadFailed(request);
				}
			};
		}.start();
	}

	public static interface UploadCallback
	{
		public void onUploaded(UploadRequest request);

		public void onUploadFailed(UploadRequest request);
	}

	public static class UploadRequest
	{
		public String name;
		public int version;
		public String url;
		public String localPath;

		public UploadRequest(String name, int version, String url, String localPath)
		{
			this.name = name;
			this.version = version;
			this.url = url;
			this.localPath = localPath;
		}

		public String describe()
		{
			// e.g. name "bg" and version 2 give "bg_2", a newline, then url and localPath joined
			// by "_".
			return name + "_" + version + "\n" + url + "_" + localPath;
		}
	}
}
