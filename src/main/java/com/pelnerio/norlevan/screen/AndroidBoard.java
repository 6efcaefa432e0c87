package com.pelnerio.norlevan.screen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnerio.esfp.R;
import com.pelnerio.norlevan.AppConfig;
import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.util.UiHelper;
import com.pelnerio.norlevan.whiteboard.DrawingContext;
import com.pelnerio.norlevan.whiteboard.GotoPopup;
import com.pelnerio.norlevan.whiteboard.ImageDownloader;
import com.pelnerio.norlevan.whiteboard.PenSettings;
import com.pelnerio.norlevan.whiteboard.UserListDialog;
import com.pelnerio.norlevan.whiteboard.Whiteboard;
import com.pelnerio.norlevan.whiteboard.WhiteboardClient;
import com.pelnerio.norlevan.whiteboard.WhiteboardItemUploader;
import com.pelnerio.norlevan.whiteboard.WhiteboardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.norlevan.ngn.utils.FileUtils;

/**
 * Shared whiteboard screen, opened by a SIP MESSAGE whose payload holds
 * {@code <conference id="group" server="host" port="53232" key="accessKey" http="host:port"/>}
 * (http: where the board's images are served, default the server host).
 * Page items are kept per page in a DrawingContext, in the forms "path>color>width>x,y;x,y...",
 * "text>x>y>color>size>{"text":...}" and "img>url|file>fg>name"; coordinates are fractions of
 * the board size. Own items are sent with WhiteboardClient and stored with a "local:" prefix;
 * other members' items arrive as "frame>draw>doc>page>item" frames.
 */
public class AndroidBoard extends BaseScreen implements ImageDownloader.ImageListener {

	private static final String TAG = AndroidBoard.class.getCanonicalName();
	private static final int PICK_IMAGE = 30;
	private static final int[] COLORS = { Color.BLACK, Color.RED, Color.BLUE, Color.GREEN };

	/**
	 * Size of the drawing area in pixels; PdfPageRenderer fits document pages to it.
	 */
	public static int boardWidth = 1080;
	public static int boardHeight = 1920;

	private Whiteboard board;
	private WhiteboardClient client;
	private ImageDownloader downloader;
	private PenSettings pen;
	private final Map<String, Whiteboard.WBDocument> documents = new LinkedHashMap<String, Whiteboard.WBDocument>();
	private final Map<String, DrawingContext> contexts = new HashMap<String, DrawingContext>();
	private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	private String documentId = "board";
	private int pageIndex = 0;
	private int colorIndex = 0;
	private boolean textMode;
	private BoardView boardView;
	private TextView statusView;
	private View gotoButton;

	public static void startBoard(String content, boolean readOnly) {
		Context context = AppConfig.getAppContext();
		Intent intent = new Intent(context, AndroidBoard.class);
		intent.putExtra("conference", content);
		intent.putExtra("read_only", readOnly);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void debugLog(String text) {
		Log.d(TAG, text);
	}

	private static String attribute(String xml, String name, String def) {
		Matcher m = Pattern.compile("\\b" + name + "=[\"']([^\"']*)[\"']").matcher(xml);
		return m.find() ? m.group(1) : def;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_android_board);
		String xml = getIntent().getStringExtra("conference");
		if (xml == null) {
			finish();
			return;
		}
		String server = attribute(xml, "server", "127.0.0.1");
		board = WhiteboardManager.getInstance().create(attribute(xml, "id", "0"), AppEngine.getInstance().getImpi(),
				Integer.parseInt(attribute(xml, "port", "53232")), server, attribute(xml, "key", ""),
				getIntent().getBooleanExtra("read_only", false));
		pen = new PenSettings(this);
		downloader = new ImageDownloader(this, board.getSubDir("images"));
		downloader.setHost(attribute(xml, "http", server));
		downloader.setListener(this);
		addDocument(documentId);
		board.setDocuments(documents);

		statusView = (TextView) findViewById(R.id.board_status);
		boardView = new BoardView(this);
		((ViewGroup) findViewById(R.id.board_container)).addView(boardView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gotoButton = findViewById(R.id.board_goto);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.board_pen) {
					textMode = false;
				} else if (id == R.id.board_text) {
					textMode = true;
				} else if (id == R.id.board_color) {
					colorIndex = (colorIndex + 1) % COLORS.length;
					v.setBackgroundColor(COLORS[colorIndex]);
				} else if (id == R.id.board_image) {
					Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
					pick.setType("image/*");
					startActivityForResult(pick, PICK_IMAGE);
				} else if (id == R.id.board_goto) {
					new GotoPopup(AndroidBoard.this, documentId, pageIndex + 1, documents, true).showAt(gotoButton);
				} else if (id == R.id.board_users) {
					new UserListDialog(AndroidBoard.this, board).show();
				}
			}
		};
		for (int id : new int[] { R.id.board_pen, R.id.board_text, R.id.board_color, R.id.board_image, R.id.board_goto, R.id.board_users }) {
			findViewById(id).setOnClickListener(listener);
		}

		IntentFilter filter = new IntentFilter("ACTION_NEW_FRAME_MESSAGE");
		filter.addAction("ACTION_UPDATE_CONNECTION_STATE");
		filter.addAction("ACTION_GET_DOCUMENT_EXPLORER_RESULT");
		UiHelper.registerAppReceiver(this, receiver, filter);

		client = new WhiteboardClient(board);
		new Thread() {
			@Override
			public void run() {
				if (!client.initialize()) {
					showStatus(Whiteboard.eConnectionStatus.ConnectFailed.name());
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		if (client != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
			new Thread() {
				@Override
				public void run() {
					client.disconnect();
				}
			}.start();
		}
		super.onDestroy();
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_NEW_FRAME_MESSAGE".equals(action)) {
				for (String frame : intent.getStringExtra("mgsframe").split("\u0004")) {
					handleFrame(frame);
				}
			} else if ("ACTION_UPDATE_CONNECTION_STATE".equals(action)) {
				showStatus(Whiteboard.eConnectionStatus.values()[intent.getIntExtra("connstatus", 0)].name()
						+ " " + intent.getStringExtra("info"));
			} else if (intent.getBooleanExtra("document_add", false)) {
				addDocument("doc" + documents.size());
			} else if (intent.hasExtra("document_id")) {
				documentId = intent.getStringExtra("document_id");
				pageIndex = intent.getIntExtra("page_index", 0);
				if (intent.getBooleanExtra("page_add", false)) {
					Whiteboard.WBDocument doc = documents.get(documentId);
					doc.pages.add(new Whiteboard.WBPage(documentId, doc.getPageCount()));
				}
				boardView.invalidate();
			}
		}
	};

	/**
	 * Frames: "register_group>..." (registration done), "frame>member>{"id":"status.presence"}" and
	 * "frame>draw>doc>page>item".
	 */
	private void handleFrame(String frame) {
		if (frame.startsWith("register_group>")) {
			client.setReady(true);
			showStatus(Whiteboard.eConnectionStatus.Connected.name());
		} else if (frame.startsWith("frame>member>")) {
			Whiteboard.Member member = Whiteboard.Member.parseMember(frame.substring(13));
			if (member != null) {
				board.updateMember(member);
			}
		} else if (frame.startsWith("frame>draw>")) {
			String[] parts = frame.split(">", 5);
			if (parts.length < 5) {
				return;
			}
			String item = parts[4].endsWith(">") ? parts[4].substring(0, parts[4].length() - 1) : parts[4];
			if (!documents.containsKey(parts[2])) {
				addDocument(parts[2]);
			}
			contextOf(parts[2], Integer.parseInt(parts[3])).addItem(item);
			if (item.startsWith("img>url>")) {
				downloader.requestImage(board.groupId, item.substring(item.lastIndexOf('>') + 1), 0, Integer.parseInt(parts[3]), parts[2]);
			}
			boardView.invalidate();
		}
	}

	private void showStatus(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusView.setText(text);
			}
		});
	}

	private void addDocument(String docId) {
		Whiteboard.WBDocument doc = new Whiteboard.WBDocument(docId, docId, "", 1);
		doc.pages.add(new Whiteboard.WBPage(docId, 0));
		documents.put(docId, doc);
	}

	private DrawingContext contextOf(String docId, int page) {
		String key = docId + "_" + page;
		DrawingContext context = contexts.get(key);
		if (context == null) {
			context = new DrawingContext(docId, page);
			contexts.put(key, context);
		}
		return context;
	}

	/**
	 * Stores an own item and sends it to the other members.
	 */
	private void addOwnItem(List<String> params) {
		StringBuilder sb = new StringBuilder("local:");
		for (String param : params) {
			sb.append(param).append('>');
		}
		contextOf(documentId, pageIndex).addItem(sb.substring(0, sb.length() - 1));
		boardView.invalidate();
		if (client.isRegistered()) {
			client.sendDrawCommand(params, documentId, pageIndex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String name = board.getUserName() + "_" + System.currentTimeMillis() + ".png";
		File file = new File(board.getSubDir("upload"), name);
		InputStream in = null;
		FileOutputStream out = null;
		try {
			in = getContentResolver().openInputStream(data.getData());
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			FileUtils.closeQuietly(out);
			FileUtils.closeQuietly(in);
		}
		images.put(name, BitmapFactory.decodeFile(file.getAbsolutePath()));
		contextOf(documentId, pageIndex).addItem("local:img>url>fg>" + name);
		boardView.invalidate();
		if (client.isRegistered()) {
			client.sendItem(Arrays.asList("img", "url", "fg", name), file.getAbsolutePath(),
					WhiteboardItemUploader.WItemType.image, documentId, pageIndex);
		}
	}

	@Override
	public void onImageReady(String docId, int page, String userName, int docRev, String filePath) {
		if (filePath != null) {
			images.put(new File(filePath).getName(), BitmapFactory.decodeFile(filePath));
			boardView.postInvalidate();
		}
	}

	private void askText(final float x, final float y) {
		final EditText input = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.board_add_text).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addOwnItem(Arrays.asList("text", String.valueOf(x), String.valueOf(y), String.valueOf(COLORS[colorIndex]),
								String.valueOf(pen.getSize() * 4), "{\"text\":" + JSONObject.quote(input.getText().toString()) + "}"));
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private class BoardView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Path current;
		private StringBuilder points;

		BoardView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			boardWidth = w;
			boardHeight = h;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() / getWidth(), y = event.getY() / getHeight();
			if (textMode) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					askText(x, y);
				}
				return true;
			}
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					current = new Path();
					current.moveTo(event.getX(), event.getY());
					points = new StringBuilder();
					break;
				case MotionEvent.ACTION_MOVE:
					current.lineTo(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
					current = null;
					points.append(x).append(',').append(y);
					addOwnItem(Arrays.asList("path", String.valueOf(COLORS[colorIndex]), String.valueOf(pen.getSize()), points.toString()));
					return true;
				default:
					return true;
			}
			points.append(x).append(',').append(y).append(';');
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth(), h = getHeight();
			for (String item : contextOf(documentId, pageIndex).getItems()) {
				String body = item.startsWith("local:") ? item.substring(6) : item;
				String[] f = body.split(">", body.startsWith("text>") ? 6 : -1);
				try {
					if (f[0].equals("path") && f.length >= 4) {
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(Integer.parseInt(f[1]));
						paint.setStrokeWidth(Float.parseFloat(f[2]));
						Path path = new Path();
						String[] pts = f[3].split(";");
						for (int i = 0; i < pts.length; i++) {
							String[] p = pts[i].split(",");
							float px = Float.parseFloat(p[0]) * w, py = Float.parseFloat(p[1]) * h;
							if (i == 0) {
								path.moveTo(px, py);
							} else {
								path.lineTo(px, py);
							}
						}
						canvas.drawPath(path, paint);
					} else if (f[0].equals("text") && f.length >= 6) {
						paint.setStyle(Paint.Style.FILL);
						paint.setColor(Integer.parseInt(f[3]));
						paint.setTextSize(Float.parseFloat(f[4]));
						paint.setTypeface(pen.getTypeface(0));
						String text = new JSONObject(f[5]).getString("text");
						canvas.drawText(text, Float.parseFloat(f[1]) * w, Float.parseFloat(f[2]) * h, paint);
					} else if (f[0].equals("img") && f.length >= 4 && images.get(f[3]) != null) {
						Bitmap bmp = images.get(f[3]);
						Rect dst = f[2].equals("bg") ? new Rect(0, 0, w, h)
								: new Rect(0, 0, Math.min(w, bmp.getWidth()), Math.min(h, bmp.getHeight()));
						canvas.drawBitmap(bmp, null, dst, null);
					}
				} catch (Exception e) {
					debugLog("bad item " + item);
				}
			}
			if (current != null) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(COLORS[colorIndex]);
				paint.setStrokeWidth(pen.getSize());
				canvas.drawPath(current, paint);
			}
		}
	}
}
