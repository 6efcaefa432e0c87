/*
 * Classifies file names by extension into document kinds, and describes a document as a
 * serializable record. The is* tests compare the end of the name case-sensitively, so REPORT.PDF
 * matches none of them. getDocumentType tries the tests in a fixed order to pick one Type.
 */
package com.pelnerio.norlevan.service;

import java.io.Serializable;

import org.norlevan.ngn.utils.NotifyingObservable;

public class MOEngine extends NotifyingObservable {
	
	private final static String TAG = MOEngine.class.getCanonicalName();
	
	public static boolean isWordDocument(String fileName) {
		return fileName.endsWith(".doc") || fileName.endsWith(".dot") || fileName.endsWith(".docx") || fileName.endsWith(".dotx");
	}
	
	public static boolean isSpreadsheet(String fileName) {
		return fileName.endsWith(".xls") || fileName.endsWith(".xlt") || fileName.endsWith(".xla") || fileName.endsWith(".xlsx") || fileName.endsWith(".xltx");
	}
	
	public static boolean isPresentation(String fileName) {
		return fileName.endsWith(".ppt") || fileName.endsWith(".pot") || fileName.endsWith(".pps") || fileName.endsWith(".ppa")
				|| fileName.endsWith(".pptx") || fileName.endsWith(".potx") || fileName.endsWith(".ppsx");
	}
	
	public static boolean isPdf(String fileName) {
		return fileName.endsWith(".pdf");
	}
	
	public static boolean isImage(String fileName) {
		return fileName.endsWith(".png") ||
				fileName.endsWith(".jpg") ||
				fileName.endsWith(".jpeg") ||
				fileName.endsWith(".gif") ||
				fileName.endsWith(".bmp");
	}
	
	public static class MODocument implements Serializable {
		
		/**
		 * Fixed, so serialized instances stay readable as long as the fields stay compatible.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Unsupported covers null, empty and unrecognised names.
		 */
		public enum Type {
			Unsupported,
			Word,
			Excel,
			PowerPoint,
			Pdf,
			Image
		};
		
		public Type type;
		public String id;
		public String name;
		public String ownerId;
		public long uploadedTime;
		public long size;
		public String driveId;
		public String viewUrl;
		public String editUrl;
		public String downloadUrl;
		
		/**
		 * Each shorter constructor leaves the fields it does not take at null or 0; this one, for
		 * instance, leaves size at 0 and the id and links null.
		 */
		public MODocument(Type type, String name, String ownerId) {
			this.type = type;
			this.name = name;
			this.ownerId = ownerId;
		}
		
		public MODocument(Type type, String name, long size) {
			this.type = type;
			this.name = name;
			this.size = size;
		}
		
		public MODocument(Type type, String name, String ownerId, long size) {
			this(type, name, ownerId);
			this.size = size;
		}
		
		public MODocument(Type type, String id, String name, String ownerId, String viewUrl, String editUrl, String downloadUrl, String driveId, long uploadedTime, long size) {
			this.type = type;
			this.id = id;
			this.name = name;
			this.ownerId = ownerId;
			this.viewUrl = viewUrl;
			this.editUrl = editUrl;
			this.downloadUrl = downloadUrl;
			this.driveId = driveId;
			this.uploadedTime = uploadedTime;
			this.size = size;
		}
		
		/**
		 * Fills only the drive id and the three links; type, name, owner and size stay as they
		 * are.
		 */
		public void setDocumentInfo(String driveId, String viewUrl, String editUrl, String downloadUrl) {
			this.driveId = driveId;
			this.viewUrl = viewUrl;
			this.editUrl = editUrl;
			this.downloadUrl = downloadUrl;
		}
		
		public static Type getDocumentType(String path){
			Type result = Type.Unsupported;
		    // A null or empty path returns Unsupported before any test runs, since calling
		    // endsWith on null would throw.
		    if ((path == null) || (path.length() == 0))
		    {
		    	return result;
		    }
		    // The first match wins: slides.pptx is PowerPoint and photo.jpeg is Image, while a
		    // name like notes.txt stays Unsupported.
		    if (MOEngine.isWordDocument(path)) {
		    	result = Type.Word;
		    } else if (MOEngine.isSpreadsheet(path)) {
		    	result = Type.Excel;
		    } else if (MOEngine.isPresentation(path)) {
		    	result = Type.PowerPoint;
		    } else if (MOEngine.isPdf(path)) {
		    	result = Type.Pdf;
		    } else if (MOEngine.isImage(path)) {
		    	result = Type.Image;
		    }
		    return result;
		}
	}
}
