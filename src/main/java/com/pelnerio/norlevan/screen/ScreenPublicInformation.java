/*
 * Shows a bundled PDF notice in an image view. On API 21 and up, the asset is copied once to
 * AppConfig.storageRoot, opened read-only with PdfRenderer, and one page is drawn into a bitmap.
 * Older devices instead get a preview from PdfPageRenderer, delivered through a listener.
 * onDestroy closes the open page, the renderer and the file descriptor.
 */
package com.pelnerio.norlevan.screen;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.util.PdfPageRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ScreenPublicInformation extends BaseScreen {
    private String pdfFileName = "Notice_of_public_information_security2.pdf";
    Bitmap loadedBitmap = null;

    private Context context = this;
    private ImageView imageView;
    private PdfPageRenderer pageRenderer;
    
    // Below declarations are used only for API 21 or higher
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_public_information);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        imageView = (ImageView) findViewById(R.id.image);
        
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
	        int index = 0;
	        // The page index comes from saved state under "current_page_index" and defaults to 0.
	        // An IOException while opening is only logged, which leaves the image empty.
	        if (null != savedInstanceState) {
	        	index = savedInstanceState.getInt("current_page_index", 0);
	        }
	        try {
	            openRenderer();
	            showPage(index);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
        } else {
        	runOnUiThread(new Runnable() {
				@Override
				public void run() {
					renderPdfPreview();				
				}
			});  
        }
    }
    
    // Renders a preview of the asset PDF on devices without PdfRenderer
    private void renderPdfPreview() {
        try {
			// The listener is registered before loadPreview runs, so onRendered can put the
			// preview bitmap in the view. A null preview leaves the view unchanged.
			pageRenderer = new PdfPageRenderer(context, getAssets().open(pdfFileName));
			pageRenderer.setListener(new PdfPageRenderer.RenderListener() {
				@Override
				public void onRendered() {
					loadedBitmap = pageRenderer.getPreview();
					if (loadedBitmap != null) {
			            imageView.setImageBitmap(loadedBitmap);
			        }
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
        pageRenderer.loadPreview(1);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openRenderer() throws IOException {
        // The PDF is copied from the assets to storage once, then read from there.
        String path = AppConfig.storageRoot+"/" + pdfFileName;
        File file = new File(path);
        // An existing file is reused as is. When a copy fails, its partial file is deleted so a
        // later launch copies again; meanwhile open throws FileNotFoundException, which onCreate
        // catches.
        if(!file.exists())
        	copyPdfFromAssets();
        fileDescriptor = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_ONLY);
        pdfRenderer = new PdfRenderer(fileDescriptor);
        
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void showPage(int index) {
        // An out-of-range index returns without drawing. For a one-page file, index 1 fails the
        // check 1 <= 1 and leaves the image as it was.
        if (pdfRenderer == null || pdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (null != currentPage) {
            currentPage.close();
        }
        // Use `openPage` to open a specific page in PDF.
        currentPage = pdfRenderer.openPage(index);
        
        // The bitmap is a fixed 1080 by 1920 ARGB image. With null clip and transform, the
        // renderer scales the page to fill the whole bitmap whatever the page's aspect ratio.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        
        // Display the page
        imageView.setImageBitmap(bitmap);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void closeRenderer() throws IOException {
        // Closing goes page, then renderer, then descriptor. A renderer that never opened means
        // there is nothing to close.
        if (null == pdfRenderer) {
            return;
        }
        // Close the current page before closing.
        if (null != currentPage) {
            currentPage.close();
        }
        pdfRenderer.close();
        fileDescriptor.close();
    }
    
    @Override
    protected void onDestroy() {
		// Only a renderer that was actually opened is closed. The pre-API-21 path never creates
		// one.
		if(pdfRenderer!=null) {
	    	if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
	            try {
	                closeRenderer();
	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
	    	}
		}
        super.onDestroy();
    }
    
    private void copyPdfFromAssets() {
    	InputStream in = null;
    	OutputStream out = null;
    	// Create a reference to the path where you want to save your file
    	File localFile = new File(AppConfig.storageRoot, pdfFileName);
    	try {
    		  in = getAssets().open(pdfFileName);
    		  out = new FileOutputStream(localFile);

    		  copyStream(in, out);
    		  // Streams are closed here and again in finally, where close exceptions are ignored.
    		  // The finally also releases both streams on the failure path.
    		  in.close();
    		  out.flush();
    		  
    		  out.close();
    		} catch (IOException e) {
    		  e.printStackTrace();
    		  localFile.delete();
    		} finally {
    		  if (in != null) {
    			  try { in.close(); } catch (IOException ignored) { }
    		  }
    		  if (out != null) {
    			  try { out.close(); } catch (IOException ignored) { }
    		  }
    		}
  }
    
    private void copyStream(InputStream in, OutputStream out) throws IOException {
      final int BUFFER_SIZE = 1024;
      byte[] buffer = new byte[BUFFER_SIZE];
      int read;
      // read returns -1 at end of stream. Only the bytes read on each pass are written, so a short
      // last chunk is copied exactly.
      while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
      }
  }

}
