/*
 * Full-screen landscape activity that plays a list of file paths passed in the intent extra
 * "VP-playlist". Each entry is shown as a photo or through a VideoView, depending on its file
 * extension. onCreate binds the views and then calls setupPlayerListeners, which installs the
 * media and seek callbacks and ends by showing the entry at currentIndex. The buttons and video
 * completion move currentIndex and call showCurrentItem again. While a video plays, a Runnable
 * posted on handler2 refreshes the seek bar and time text. Photos get a Matrix that touch gestures
 * drag and pinch-zoom.
 */
package com.pelnerio.norlevan.screen;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelnerio.esfp.R;

import java.util.ArrayList;

public class ScreenVideoPlayer extends BaseScreen {

	private static final String TAG = ScreenVideoPlayer.class.getCanonicalName();
    private VideoView videoView;
    private TextView progressText;
    private TextView titleText;
    private SeekBar seekBar;
    private LinearLayout controlLayout;
    private ImageButton playPauseButton;
    private ImageButton nextButton;
    private ImageButton previousButton;
    private ImageButton nextPhotoButton;
    private ImageButton previousPhotoButton;
    /**
     * Replaced in onCreate by the intent's list; showCurrentItem reads playlist.get(currentIndex)
     * first, so the list needs at least one entry.
     */
    private ArrayList<String> playlist = new ArrayList<String>();
   	/**
   	 * Index of the shown entry; playNext and playPrevious keep it between 0 and size-1.
   	 */
   	private int currentIndex = 0;
   	private View videoAudioView;
   	private View photoContainerView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                );
        
        setContentView(R.layout.media_player);
        videoAudioView = findViewById(R.id.player_video_audio_view);
        photoContainerView = findViewById(R.id.player_photo_view);
        videoView = (VideoView)findViewById(R.id.player_video_view);
        progressText = (TextView)findViewById(R.id.player_progress);
        titleText = (TextView)findViewById(R.id.video_title);
        seekBar = (SeekBar)findViewById(R.id.player_seeker);
        photoView = (ImageView)findViewById(R.id.player_photo);
        controlLayout = (LinearLayout)findViewById(R.id.player_layout_control);
        playPauseButton = (ImageButton)findViewById(R.id.play_pause);
        nextButton = (ImageButton)findViewById(R.id.next);
        previousButton = (ImageButton)findViewById(R.id.previous);
        nextPhotoButton = (ImageButton)findViewById(R.id.next_photo);
        previousPhotoButton = (ImageButton)findViewById(R.id.previous_photo);
        playPauseButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);
        previousButton.setOnClickListener(buttonClickListener);
        nextPhotoButton.setOnClickListener(buttonClickListener);
        previousPhotoButton.setOnClickListener(buttonClickListener);
        photoView.setOnTouchListener(touchListener);
        // Read before any photo is shown: showPhoto caps the scaled height at screenHeight and
        // centres the photo using screenWidth.
        screenHeight = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		screenWidth = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        playlist =  getIntent().getExtras().getStringArrayList("VP-playlist");
		// Runs last because it ends by showing the first item, which needs the playlist and every
		// view bound above.
		setupPlayerListeners();
	}
	
	protected void setupPlayerListeners() {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener, and the playlist does not advance.
		videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                return true;
            }
        });
        videoView.setOnPreparedListener(new OnPreparedListener() {
            @Override
			public void onPrepared(MediaPlayer mp) {
                int duration = mp.getDuration();
                TextView durationText = (TextView)findViewById(R.id.player_duration);
                // Seek bar units are milliseconds, so progress values map straight to seekTo
                // positions.
                durationText.setText(formatTime(duration));
                // Matches formatTime's width, which adds an hours field only when hours > 0. For
                // example, 3,600,000 ms formats as "01:00:00", so such a clip starts at
                // "00:00:00".
                if ( duration >= 60*60*1000 )
                	progressText.setText("00:00:00");
                else
                	progressText.setText("00:00");
                seekBar.setMax(duration);
                seekBar.setProgress(0);
                playPauseButton.setImageResource(R.drawable.ic_media_pause);
                controlLayout.setVisibility(View.GONE);
                // Starts the once-a-second progress loop; controls stay hidden until the user taps
                // the video.
                handler2.post(progressUpdater);
             }
        });
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
               	// Stops the progress loop before the final values are written, so it cannot
               	// overwrite them.
               	handler2.removeCallbacks(progressUpdater);
               	progressText.setText(formatTime(videoView.getDuration()));
                seekBar.setProgress(seekBar.getMax());
                playPauseButton.setImageResource(R.drawable.ic_media_play);
                // At the last index the activity finishes, because playNext would do nothing
                // there.
                if ( currentIndex < playlist.size()-1 )
                	playNext(); // next video
                else
                	finish(); // end of playlist
            }
        });
        // Each tap toggles the controls and title together; returning true consumes the whole
        // gesture.
        videoView.setOnTouchListener(new OnTouchListener() {
            @Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                    if (controlLayout.getVisibility() == View.VISIBLE){
                    	controlLayout.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                    }else{
                    	controlLayout.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int position = seekBar.getProgress();
                videoView.seekTo(position);
                progressText.setText(formatTime(position));
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        });
        showCurrentItem();
	}
    /**
     * Created as the activity is constructed on the main thread, so progressUpdater runs on the UI
     * thread and may touch views.
     */
    Handler handler2 = new Handler();
    Runnable progressUpdater = new Runnable(){
    	@Override
		public void run(){
	        // Reposts itself only while playing, so pause or completion ends the loop even without
	        // removeCallbacks; a later post restarts it.
	        if( videoView.isPlaying()){
	            int currentPosition = videoView.getCurrentPosition();
	            seekBar.setProgress(currentPosition);
	            progressText.setText(formatTime(currentPosition));
	            handler2.postDelayed(progressUpdater, 1000); // 1second
	        }
     }};
	/**
	 * The video and photo next/previous buttons share one handler, so both kinds of entry navigate
	 * the same playlist.
	 */
	OnClickListener buttonClickListener = new OnClickListener() {
   		@Override
   		public void onClick(View view) {
   			int id = view.getId();
   			if ( id == R.id.next || id == R.id.next_photo )
				playNext();
   			else if ( id == R.id.previous || id == R.id.previous_photo )
   				playPrevious();
   			else if ( id == R.id.play_pause ) {
   				// Toggles the icon, playback and progress loop together, so the loop never runs
   				// while paused.
   				if ( videoView.isPlaying() ){
					playPauseButton.setImageResource(R.drawable.ic_media_play);
					videoView.pause();
					handler2.removeCallbacks(progressUpdater);
	   			}else{
	   				playPauseButton.setImageResource(R.drawable.ic_media_pause);
					videoView.start();
					handler2.post(progressUpdater);
	   			}
   			}
   		}
   	};
   	/**
   	 * Does nothing at the last index: with size 3, an index of 2 stays 2.
   	 */
   	public void playNext() {
   		int size = playlist.size();
		if ( currentIndex < size-1 ) {
			currentIndex++;
			showCurrentItem();
		}
   	}
   	public void playPrevious() {
		if ( currentIndex > 0 ) {
			currentIndex--;
			showCurrentItem();
		}
	}
	public void showCurrentItem() {
		// Stops the previous video first, so it cannot keep playing behind a photo.
		if ( videoView.isPlaying() )
			videoView.stopPlayback();
		
		// The match ignores case, so ".JPG" counts as a photo; every other path, audio included,
		// goes to the VideoView.
		if (playlist.get(currentIndex).toLowerCase().endsWith(".jpg") ||
			playlist.get(currentIndex).toLowerCase().endsWith(".gif") ||
			playlist.get(currentIndex).toLowerCase().endsWith(".png") ) {
			photoContainerView.setVisibility(View.VISIBLE);
			videoAudioView.setVisibility(View.GONE);
	   		String filename = playlist.get(currentIndex);
	   		// Keeps the text after the last '/'; a path with no '/' gives lastIndexOf -1, so
	   		// substring(0) keeps the whole path.
	   		filename = filename.substring(filename.lastIndexOf("/")+1);
			titleText.setText(filename);
			titleText.setVisibility(View.VISIBLE);
	      	showPhoto();
		}else {
	   		photoContainerView.setVisibility(View.GONE);
	        videoAudioView.setVisibility(View.VISIBLE);
	   	  	videoView.setVideoPath(playlist.get(currentIndex));
			videoView.start();
			String filename = playlist.get(currentIndex);
			filename = filename.substring(filename.lastIndexOf("/")+1);
			titleText.setText(filename);
	     	// Video titles start hidden and appear with the controls on tap.
	     	controlLayout.setVisibility(View.GONE);
			titleText.setVisibility(View.GONE);
		}
	}
	public void showPhoto() {
		String filename = playlist.get(currentIndex);
		if ( photoBitmap != null )
			photoBitmap = null;
		// A null result means the file could not be decoded; the early return leaves the previous
		// photo on screen.
		Bitmap bitmap = BitmapFactory.decodeFile(filename);
		if ( bitmap == null )
			return;
		// Keeps the aspect ratio and only shrinks. For example, a 4000x3000 image on a 1080-high
		// screen becomes 1080 high and 4000*1080/3000 = 1440 wide. Multiplying before dividing
		// keeps integer precision.
		int newHeight = Math.min(bitmap.getHeight(), screenHeight);
		int newWidth = bitmap.getWidth()*newHeight/bitmap.getHeight();
		photoBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		if ( photoBitmap != null) {
			photoView.setImageBitmap(photoBitmap);
			imageMatrix = new Matrix();
			// Centres horizontally and aligns to the top: on a 1920-wide screen, (1920-1440)/2 =
			// 240.
			imageMatrix.postTranslate((screenWidth-newWidth)/2, 0);
			savedMatrix = new Matrix();
			// Starts the next gesture from this photo's placement rather than the last photo's.
			savedMatrix.set(imageMatrix);
			photoView.setImageMatrix(imageMatrix);
		}
		// If createScaledBitmap hands back the source itself because the size is unchanged,
		// recycling it would free the shown bitmap; only a distinct source is recycled.
		if ( bitmap != photoBitmap )
			bitmap.recycle();
	}
	private ImageView photoView;
	private Bitmap photoBitmap;
	private int screenHeight;
	private int screenWidth;
	/**
	 * DRAG follows one finger, ZOOM follows two, and NONE ignores moves.
	 */
	enum ZoomMode {
        NONE, DRAG, ZOOM
    };
	ZoomMode zoomMode = ZoomMode.NONE;
    Matrix imageMatrix;
    PointF startPoint = new PointF();
    /**
     * Snapshot taken at gesture start; each move rebuilds imageMatrix from it, so offsets and
     * scales do not compound from event to event.
     */
    Matrix savedMatrix;
    PointF midPoint = new PointF();
    /**
     * Finger spacing when the zoom began; the divisor for the scale ratio.
     */
    float oldDistance = 1f;
    
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
		public boolean onTouch(View view, MotionEvent event) {
            ImageView imageView = (ImageView)view;
            // ACTION_MASK strips the pointer index bits, so a second finger's ACTION_POINTER_DOWN
            // matches its case.
            switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
                case MotionEvent.ACTION_DOWN:
                    savedMatrix.set( imageMatrix );
                    startPoint.set( event.getX(), event.getY() );
                    zoomMode = ZoomMode.DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    oldDistance = spacing( event );
                    // Spacing of 5 pixels or less is ignored, so a tiny starting distance cannot
                    // produce a huge ratio on move.
                    if( oldDistance > 5f ) {
                        savedMatrix.set( imageMatrix );
                        midPoint( midPoint, event );
                        zoomMode = ZoomMode.ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture; the remaining finger does nothing until a
                // new down event.
                case MotionEvent.ACTION_POINTER_UP:
                    zoomMode = ZoomMode.NONE;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if( zoomMode == ZoomMode.DRAG ) {
                        imageMatrix.set( savedMatrix );
                        imageMatrix.postTranslate( event.getX() - startPoint.x, event.getY() - startPoint.y );
                    }
                    else if( zoomMode == ZoomMode.ZOOM ) {
                        float newDistance = spacing( event );
                        if( newDistance > 5f ) {
                            imageMatrix.set( savedMatrix );
                            // For example, fingers starting 100 px apart and now 150 px apart give
                            // 1.5, scaled about the starting midpoint.
                            float scale = newDistance / oldDistance;
                            imageMatrix.postScale( scale, scale, midPoint.x, midPoint.y );
                        }
                    }
                    break;
            }
            // The matrix is applied after every event, including down and up, which leave it
            // unchanged.
            imageView.setImageMatrix( imageMatrix );
            return true;
        }
    };
	/**
	 * Distance between the first two pointers; it is called only for pointer-down and ZOOM moves,
	 * where two fingers are down.
	 */
	private float spacing(MotionEvent event) {
        float dx = event.getX( 0 ) - event.getX( 1 );
        float dy = event.getY( 0 ) - event.getY( 1 );
        return (float)Math.sqrt( dx * dx + dy * dy );
    }
    /**
     * Average of the first two pointers; written into the given PointF so no new object is made
     * per event.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX( 0 ) + event.getX( 1 );
        float y = event.getY( 0 ) + event.getY( 1 );
        point.set( x / 2, y / 2 );
    }
   
	/**
	 * For example, 3,725,000 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, so
	 * "01:02:05"; 65,000 ms gives "01:05".
	 */
	protected String formatTime(int millisecond) {
        int seconds = millisecond / 1000;
        int hours = seconds / (60 * 60);
        seconds = seconds % (60 * 60);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return (hours > 0 ? (twoDigits(hours) + ":" ) : "")
        		+ twoDigits(minutes) + ":" + twoDigits(seconds);
    }
    protected String twoDigits(int value) {
        // Pads only single digits; values of 100 or more, possible for hours, print unpadded.
        return (value < 10) ? "0" + value : value + "";
    }
}
