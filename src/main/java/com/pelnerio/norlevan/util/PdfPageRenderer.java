/*
 * Loads a PDF from a file path or an input stream through the bundled PDF library and renders its
 * pages to bitmaps. Either constructor sets the library's static flags, builds the extractor and
 * page count, and marks the renderer ready on success. renderPage returns a full-size bitmap,
 * while loadPreview stores a smaller one in preview and then notifies the listener. Both rendering
 * paths reuse the page field.
 */
package com.pelnerio.norlevan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.pelnerio.norlevan.screen.AndroidBoard;
import com.sun.pdfview.decrypt.PDFAuthenticationFailureException;
import com.sun.pdfview.o;
import com.sun.pdfview.p;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class PdfPageRenderer {

	private String path;
	private int pageCount;
	
	private com.sun.pdfview.h extractor;

	private o page;
	private boolean ready = false;

	Bitmap preview = null;
	private RenderListener listener;
	
	public interface RenderListener {
		public void onRendered();
	}
	
	/**
	 * Throws IllegalStateException when the file is missing. Other load failures are only printed
	 * and leave ready false, so renderPage throws later.
	 */
	public PdfPageRenderer(Context ctx, String path) {
		this.path = path;
		File pdfFile = new File(path);
		if (!pdfFile.exists()) {
			throw new IllegalStateException("PDF file not available on sdcard!");
		}

		com.sun.pdfview.k.a = true;
		p.a = true;
		com.sun.pdfview.c.g.a = false;
		net.sf.andpdf.c.a_2.a = false;
		pageCount = 0;

		openFile();
	}

	/**
	 * Unlike the path constructor, any load failure here is rethrown as a RuntimeException.
	 */
	public PdfPageRenderer(Context ctx, InputStream inputStream) {
		com.sun.pdfview.k.a = true;
		p.a = true;
		com.sun.pdfview.c.g.a = false;
		net.sf.andpdf.c.a_2.a = false;
		pageCount = 0;
		
		loadStream(inputStream);
	}

	private void openFile() {
		File file = new File(path);

		try {
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			try {
				FileChannel fc = raf.getChannel();
				// The mapped buffer stays usable after raf.close() in the finally block, because a
				// Java file mapping remains valid until it is garbage-collected.
				MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

				net.sf.andpdf.b.b doc = net.sf.andpdf.b.b.a(buf);
				extractor = new com.sun.pdfview.h(doc);
				pageCount = extractor.a();
			} catch (PDFAuthenticationFailureException e) {
				throw e;
			} finally {
				raf.close();
			}

			ready = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadStream(InputStream inputStream) {
		byte[] bytes;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			// Reads the whole stream into memory before parsing, so the document size is bounded
			// by the available heap.
			while ((n = inputStream.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
			bytes = out.toByteArray();
			
			net.sf.andpdf.b.b doc = net.sf.andpdf.b.b.d(bytes);

			try {
				extractor = new com.sun.pdfview.h(doc);
				pageCount = extractor.a();
			} catch (PDFAuthenticationFailureException e) {
				throw e;
			} finally {
				inputStream.close();
			}

			ready = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Requires a successful load and returns null if rendering throws.
	 */
	public Bitmap renderPage(int pagenumber) {
		if (!ready)
			throw new IllegalStateException("Extractor got problem, can not extract pdf file now!");

		try {
			return renderFullPage(pagenumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private Bitmap renderFullPage(int pagenumber) {
		int width, height;
		Bitmap bmp = null;
		try {
			page = extractor.a(pagenumber, true);

			float ratio = page.c() / page.d();
			if (ratio > (float) AndroidBoard.boardWidth / AndroidBoard.boardHeight) {
				width = AndroidBoard.boardWidth;
			} else {
				height = AndroidBoard.boardHeight;
			}

			// the page is always rendered at a fixed 1080x1920 size
			bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			// The page is drawn over a white fill, so if the page bitmap is null the caller still
			// receives a plain white 1080x1920 bitmap.
			canvas.drawColor(Color.WHITE);
			Bitmap bg = page.a(1080, 1920, null, true, true);
			if (bg != null) {
				canvas.drawBitmap(bg, 0, 0, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	public Bitmap getPreview() {
		return preview;
	}
	
	/**
	 * Clears the old preview first, so a failure leaves getPreview() returning null. The listener
	 * is called either way, so setListener must be called before this method.
	 */
	public void loadPreview(int pageIndex) {
		preview = null;
		try {
			page = extractor.a(pageIndex, true);
			preview = page.a(480, 720, null, true, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		listener.onRendered();
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setListener(RenderListener listener) {
		this.listener = listener;
	}
}
