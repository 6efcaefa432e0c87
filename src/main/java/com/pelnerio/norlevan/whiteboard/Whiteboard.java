/*
 * Holds the client-side state of one whiteboard session: connection settings, the group's members,
 * its documents and a local storage folder. Member and WBDocument turn server JSON into objects.
 * Whiteboard and each WBDocument are Observables, so member updates and page-preview changes reach
 * their registered observers. setDocuments must run before setPagePreview, which looks documents
 * up in that map. WhiteboardClient reads host, port, groupId, accessKey and the user name to
 * connect and register. PairList and TextBuffer are plain containers with no link to the rest.
 */
package com.pelnerio.norlevan.whiteboard;

import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class Whiteboard extends Observable{

    /**
     * connection state to server
     */
    public enum eConnectionStatus {
        /**
         * WhiteboardClient broadcasts these states by ordinal, so reordering or inserting
         * constants changes the numbers that receivers see.
         */
        Disconnected,
        requestFailed, 
        serverFull,
        serverDisconnected, 
        Connected,
        ConnectFailed    	
    }


    private String userName;
    public String groupId;
    public String userId;
    public String host;
    /**
     * Static, so one session id is shared by every Whiteboard instance in the process; it stays
     * empty until setSessionId is called.
     */
    private static String sessionId = ""; 

    public String accessKey;
    /**
     * WhiteboardClient connects its command socket on this port and, when it is not 53232, also
     * opens a subscriber socket on port + 1.
     */
    public int port;
    /**
     * Starts equal to host; WhiteboardClient uses this value, not host, for the subscriber
     * connection and when disconnecting.
     */
    private String activeHost;    
    private boolean readOnly;

    /**
     * Keyed by document id; null until setDocuments is called.
     */
    private Map<String, WBDocument> documents;

    private String storageDir;

    private List<Member> members;


    public Whiteboard(String userName, String host, int port, String groupId, String key) {    	    	
        this.userName = userName; 
        this.host = host;
        this.port = port;
        this.groupId = groupId;
        this.accessKey = key;
        this.activeHost = host;
        this.members = new ArrayList<Member>();
    }

    /**
     * get members in group
     */
    public List<Member> getMembers(){
        return this.members;
    }         


    /**
     * Searches linearly by id. A match is replaced in place, so list order is kept; otherwise the
     * member is appended. Example: with [a, b], updating b gives [a, b'] with b' still at index 1,
     * while a new c gives [a, b, c]. setChanged comes first because Observable only notifies
     * observers when the object is marked changed, and the board itself is passed as the argument.
     */
    public void updateMember(Member member) {
        // replace Existing Member on collection members if id is same

        int index = -1;
        for (int i = 0, l = members.size(); i < l; i++) {
            if (members.get(i).getId().equals(member.getId())) {
                index = i;
                break;
            }
        }        

        if (index > -1) {
            members.remove(index);
            members.add(index, member);
        } else {
            members.add(member);    
        }
        setChanged();            
        notifyObservers(this);
    }

    public String getUserName() {
        return userName;
    }


    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }


    public void setUserId(String userId2) {
        this.userId = userId2;
    }

    public void setActiveHost(String activeHost2){
        this.activeHost = activeHost2;
    }

    public String getActiveHost(){
        return this.activeHost;
    }    

    public void setDocuments(Map<String, Whiteboard.WBDocument> documents) {
        this.documents = documents;    	
    }


    /**
     * Returns without effect for an unknown document id or a page index outside 0 to size-1. The
     * notify call goes through WBDocument's override, so observers fire even though nothing else
     * marked the document changed.
     */
    public void setPagePreview(String docId, int pageIndex, String filePath){
        WBDocument doc = this.documents.get(docId);
        if(doc == null) return;

        List<Whiteboard.WBPage> pages = doc.pages;
        if(pages == null || pageIndex < 0 || pageIndex >= pages.size()) return;

        Whiteboard.WBPage page = pages.get(pageIndex);
        page.localPreviewPath = filePath;        

        doc.notifyObservers();
    }



    /**
     * Computed on first call and then cached. The path is external storage/wb/<groupId>, or
     * wb/RAN_<current millis> when groupId is null, so a board without a group gets a new folder
     * for each instance. Because the path is cached, changing groupId afterwards does not move the
     * folder. The directory tree is created before the absolute path is stored.
     */
    public String getStorageDir(){

        if(this.storageDir == null){
            if (this.groupId != null){
                this.storageDir = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), "wb", this.groupId);
            }
            else{
                this.storageDir = String.format("%s/%s/%s", Environment.getExternalStorageDirectory(), "wb", "RAN_" + System.currentTimeMillis());
            }

            File dir = new File(this.storageDir);
            dir.mkdirs();
            this.storageDir = dir.getAbsolutePath();
        }        
        return this.storageDir;
    }

    /**
     * getStorageDir creates the parent folder first, and the subfolder is created only if it is
     * absent. The returned string is the formatted path, not one re-resolved through File.
     */
    public String getSubDir(String subDirName){
        String dir = String.format("%s/%s", getStorageDir(), subDirName);
        File dirFile = new File(dir);
        if(!dirFile.exists()) dirFile.mkdirs();

        return dir;
    }    

    public static void setSessionId(String sessionId) {
        Whiteboard.sessionId = sessionId;
    }

    public static String getSessionId() {
        return Whiteboard.sessionId;
    }

    /**
     * member information
     */
    public static class Member {
    	 public String id;
         /**
          * Holds a Role code (1 to 5), compared by isChairman and isViewer.
          */
         public int status;
         /**
          * Holds a Presence code; isOnline checks it against Online's code.
          */
         public int presence;
         
    	 public Member(String id, int status, int presence) {
			this.id = id;
			this.status = status;
			this.presence = presence;
		}
    	 
        public String getId(){
            return this.id;
        }

        public int getStatus(){
            return status;
        }

        public boolean isChairman(){
            return status == Role.Chairman.getCode();
        }

        public boolean isViewer() {
            return status == Role.Viewer.getCode();
        }

        public boolean isOnline() {
            return presence == Presence.Online.getCode();
        }

        @Override
        public String toString() {
            return "Member info: id = " + this.id + " | status = " + this.status + " | presence = " + this.presence;
        }

        /**
         * Expects an object whose first entry maps the member id to "status.presence"; only the
         * first key is read. Example: {"u7":"1.1"} yields id u7, status 1 (Chairman) and presence
         * 1 (Online). Returns null for an empty object or text that is not valid JSON.
         */
        public static Member parseMember(String info){        	
            try{
                JSONObject obj = new JSONObject(info);

                Iterator<String> iter = obj.keys();
                if(iter.hasNext()) {
                    String id = iter.next().toString();
                    String infoStr = obj.getString(id);
                    // split takes a regex, so the dot is escaped; an unescaped "." would match
                    // every character.
                    String[] details = infoStr.split("\\.");
                    int status = Integer.parseInt(details[0]);
                    int presence = Integer.parseInt(details[1]);

                    return new Member(id, status, presence);
                }
            }
            catch(JSONException e){
                e.printStackTrace();
            }        	

            return null;
        }
        
        public static enum Presence {
    		Online(1), Offline(3);

    		private int code;
    		private Presence(int code){
    			this.code = code;
    		}

    		public int getCode(){
    			return this.code;
    		}    		
    	};

    	public static enum Role {
    		Chairman(1), Moderator(2), Member(3), Viewer(4), Banned(5);

    		private int code;
    		private Role(int code){
    			this.code = code;
    		}

    		public int getCode(){
    			return this.code;
    		}    		
    	};
    }


    /**
     * document page information
     */
    public static class WBPage implements Serializable {
        private static final long serialVersionUID = 1L;

        public String documentId;
        public int pageId;
        public int drawingIndex = 0;
        public String localPreviewPath;  

        private PageSynchronizer synchronizer;

        public WBPage(String documentId, int pageId, int _drawIndex, int _run, String localPreviewPath){        	
            this.documentId = documentId;
            this.pageId = pageId;
            this.drawingIndex = _drawIndex;
            this.localPreviewPath = localPreviewPath;

            // Each page gets its own synchronizer, built from its document id and page id.
            this.synchronizer = new PageSynchronizer(documentId, pageId);        	
        }

        /**
         * Defaults to drawing index 0 and no preview path.
         */
        public WBPage(String docId, int pageId){
            this(docId, pageId, 0, 0, null);
        }

        public WBPage(String docId, int pageId, int drawIndex, int run) {        	
            this(docId, pageId, drawIndex, run, null);
        }

        public PageSynchronizer getSynchronizer(){
            return this.synchronizer;
        }        
    }

    /**
     * document detail information
     */
    public static class WBDocument extends Observable {
        String documentId;
        String title;
        String url;
        /**
         * The default of 1 is always overwritten by the constructors.
         */
        int revision = 1;
        /**
         * Starts empty with the four-argument constructor; parseDocument fills parts, not pages.
         */
        public List<WBPage> pages;

        /**
         * parseDocument orders this list so that the part holding the start page comes first.
         */
        public List<DocumentPart> parts;

        public WBDocument(String docId, String title, String url, int revision, List<WBPage> pages) {
            this.documentId = docId;
            this.title = title;
            this.url = url;

            this.revision = revision;
            this.pages = pages;
            this.parts = new ArrayList<DocumentPart>();
        }

        public WBDocument(String docId, String title, String url, int revision) {
            this(docId, title, url, revision, new ArrayList<WBPage>());
        }

        /**
         * Marks the document changed first, so its observers are told.
         */
        @Override
        public void notifyObservers() {
            setChanged();
            super.notifyObservers();
        }

        public void setRevision(int revision) {
            this.revision = revision;
        }

        public String getDocumentId() {
            return this.documentId;
        }

        public int getPageCount(){
            return this.pages.size();
        }

        /**
         * Uses the id as the title, an empty url, revision 1 and start page -1, so no part moves
         * to the front unless its range reaches below zero.
         */
        public static WBDocument createDocument(String docId, String jsonString) {        	
            return parseDocument(docId, docId, "", 1, jsonString, -1);
        }

        /**
         * parse json string to document
         */
        public static WBDocument parseDocument(String docId, String title, String url, int revision, String jsonString, int startPage) {  

            // The document exists before parsing starts. A bad top-level string makes the method
            // return null, while a bad single entry is logged and skipped.
            WBDocument doc = new WBDocument(docId, title, url, revision);
            try {
                JSONObject obj = new JSONObject(jsonString);
                JSONObject files = obj.getJSONObject("files");

                int numberOfFile = files.length();

                // Entries are read by the keys "0", "1", and so on, up to the object's length.
                // With keys "0" and "2", index 1 fails and is logged, and "2" is never read.
                for (int i = 0; i < numberOfFile; i++) {

                    try {
                        JSONObject fileInfo = files.getJSONObject(String.valueOf(i));
                        DocumentPart part = new DocumentPart(i);

                        int from = fileInfo.getInt("from");
                        int to = fileInfo.getInt("to");
                        String link = fileInfo.getString("link");                        

                        part.setRange(from, to, link);

                        // if part contain startpage, move it to top
                        if (startPage >= part.from && part.to >= startPage) {                            
                            doc.parts.add(0, part);                            
                        } else {
                            doc.parts.add(part);	
                        }                        
                    } catch (JSONException e) {
                        StringUtils2.logError("FAILED to parse doc-info at index = " + i);
                    }
                }
            } catch (JSONException e) {
                StringUtils2.logError("FAILED to parse document from json = " + jsonString);
                return null;
            }

            return doc;
        }
    }

    /**
     * index is the entry's position under "files"; from and to are inclusive page bounds set
     * together by setRange.
     */
    public static class DocumentPart {
        public int index;
        public int from;
        public int to;
        public String link;

        public DocumentPart(int index) {
            this.index = index;
        }

        public void setRange(int from, int to, String link) {
            this.from = from;
            this.to = to;
            this.link = link;
        }
    }


    /**
     * An ordered list of string pairs that allows duplicate keys; indexOfFirst returns the
     * earliest match or -1.
     */
    public static class PairList {
        ArrayList<Pair<String, String>> entries = new ArrayList<Pair<String, String>>();

        public void add(Pair<String, String> pair) {
            entries.add(pair);
        }

        public void removeAt(int index){
            // An index at or past the end is ignored rather than raising an error.
            if (index < entries.size()){
                entries.remove(index);
            }
        }

        public int indexOfFirst(String key){
            for(int i = 0; i < entries.size(); i++){
                if(entries.get(i).first.toString().equals(key)){
                    return i;
                }
            }

            return -1;
        }

        public String getSecondAt(int index){
            // Returns null for an index at or past the end.
            if (index < entries.size()){
                Pair<String, String> pair = entries.get(index);
                return pair.second.toString();
            }

            return null;
        }
    }    


    public static class TextBuffer {
        /**
         * All three fields start as empty strings, so appendText on a fresh buffer yields only the
         * appended text.
         */
        private String label = "";
        private String sourceName = "";
        private String text = "";

        public void appendText(String text){
            this.text += text;
        }

        public void setText(String value) {
            this.text = value;

        }

        public String getText(){
            return this.text;
        }

        public void setLabel(String value) {
            this.label = value;
        }

        public String getLabel(){
            return this.label;
        }

        public void setSourceName(String value) {
            this.sourceName = value;

        }

    }    
}
