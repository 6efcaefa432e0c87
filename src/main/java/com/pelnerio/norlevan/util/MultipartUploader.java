/*
 * Streams a multipart/form-data POST to the URL from HttpUtil.getSyncUrl(). Calls must run in this
 * order: open() creates the connection and output stream, writeField and writeFile append parts,
 * close() writes the closing boundary, readResponse() reads the reply, and disconnect() ends the
 * connection. Every part and the terminator share the boundary fixed when the object is built.
 */
package com.pelnerio.norlevan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.norlevan.ngn.utils.HttpUtil;

public class MultipartUploader {
	private HttpURLConnection connection;
	private OutputStream outputStream;

	private String boundaryPrefix = "--";
	/**
	 * Built once per instance from the current time and also sent in the Content-Type header by
	 * open(), so all parts must be written through the same instance.
	 */
	private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";

	private String url = HttpUtil.getSyncUrl();
	
	public void open() throws IOException {
		URL url = new URL(this.url);
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.connect();
		
		outputStream = connection.getOutputStream();
	}
	
	/**
	 * Writes a text part: the boundary line, two headers, a blank line that ends the headers, then
	 * the value followed by CRLF.
	 */
	public void writeField(String name, String value) throws IOException {
		outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
        outputStream.write("Content-Type: text/plain\r\n".getBytes());
        outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n").getBytes());
        outputStream.write(("\r\n" + value + "\r\n").getBytes());
	}
	
	public void writeFile(String name, String filename, byte[] content) throws IOException {
		outputStream.write((boundaryPrefix + boundary + "\r\n").getBytes());
		outputStream.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes());
	    outputStream.write(("Content-Type: application/octet-stream\r\n").getBytes());
	    outputStream.write("Content-Transfer-Encoding: binary\r\n".getBytes());
	    outputStream.write("\r\n".getBytes());
	    outputStream.write(content);
	    outputStream.write("\r\n".getBytes());
	}
	
	/**
	 * Writes only the final boundary, which is the boundary followed by "--"; the output stream
	 * itself stays open.
	 */
	public void close() throws IOException {
		outputStream.write((boundaryPrefix + boundary + boundaryPrefix + "\r\n").getBytes());
	}

	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
		}
	}

	public String readResponse() throws IOException {
		return readStream(connection.getInputStream());
	}
	
	public static String readStream(InputStream in) {
		return readStreamWithLimit(in, 7777777);
	}
	
	/**
	 * Reads at most maxLength bytes and decodes them with the platform default charset. For
	 * example, maxLength 2500 reads 1024, then 1024, then 452, because Math.min caps the last
	 * request. Returns null on error and closes the stream in every case.
	 */
	public static String readStreamWithLimit(InputStream in, int maxLength) {
		try	{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buff[]	= new byte[1024];
			int dataSize;
			while (out.size() < maxLength && (dataSize = in.read(buff, 0, Math.min(buff.length, maxLength - out.size()))) != -1)	{
				out.write(buff, 0, dataSize);
			}
			return out.toString();
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
		finally {
			try { in.close(); } catch (IOException e) { }
		}
		return null;
	}
}
