/*
 * Shows a notification card as an overlay at the top of the screen through WindowManager. The card
 * is either a voice record (STYLE_RECORD, with a play icon) or a text message (STYLE_MSG, with a
 * look button that opens the detail screen). Calls need an order: the constructor sets the layout
 * params and registers a receiver, setWindowStyle inflates the view and caches its children, then
 * come the listener setters and showSOS, and finally showMessageWindow. The card closes through
 * the close text, a long rightward swipe, the look button, or a broadcast of WINDOW_CLOSE or the
 * system close-dialogs action. The play flag and the record animation are static, so all instances
 * share them.
 */
package com.ralvavia.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.TimeLineDBManager;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.example.push.DemoApplication;
import com.example.secondbracelet.activity.MainPage;
import com.renletor.kidproject.Activity_MessageCenterDetail;
import com.renletor.kidproject.R;

import java.io.File;

@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class MessageWindow {
	private final String TAG = "MessageWindow";
	private boolean isShown = false;// record window state.
	// Tracks whether mReceiver is registered, so unregister removes it at most once.
	private boolean isRegistered = false;
	private Context mContextApp = null, mContext = null;
	private WindowManager.LayoutParams params;
	private WindowManager mWindowManager = null;
	private View mView = null, viewMessage;
	private TextView tvTitle, tvtime,tvMessage,tvLook;
	private ImageView ivPlayer,ivLabelSOS;
	private MediaPlayer mpRecord;
	// Static, so stopRecordAnim and every instance see the same play state.
	private static boolean isRecordPlaying;
	private static AnimationDrawable adRecord = null;
	private int windowSytle;
	public static final String WINDOW_CLOSE="window_close";
	public static final String REFRESH="refresh_or_stop_record";
	// Values for setWindowStyle; each one selects which extra controls setUpView reveals.
	public static final int STYLE_RECORD = 0, STYLE_MSG = 1;

	/**
	 * @param context
	 */
	public MessageWindow(Context context) {
		mContextApp = context.getApplicationContext();
		mContext = context;
		mWindowManager = (WindowManager) mContextApp.getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();
		params.type = LayoutParams.TYPE_SYSTEM_ALERT;
		// Not focusable, so the overlay takes no key focus from the screen below.
		params.flags = LayoutParams.FLAG_ALT_FOCUSABLE_IM | LayoutParams.FLAG_NOT_FOCUSABLE;
		params.format = PixelFormat.TRANSLUCENT;
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.TOP;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		filter.addAction(WINDOW_CLOSE);
		// Registered on the passed context, which unregister later casts to MainPage, so that
		// context must be a MainPage.
		mContext.registerReceiver(mReceiver,filter);
		isRegistered = true;
	}

	public void showMessageWindow(String title,String time,String message) {
		// The play flag is reset before the shown check, so even an ignored call clears it.
		isRecordPlaying = false;
		if (isShown) {
			Log.i(TAG, "return cause already shown");
			return;
		}
		isShown = true;
		Log.i(TAG, "showPopupWindow");
		tvTitle.setText(title);
		tvtime.setText(time);
		tvMessage.setText(message);
		// mView and the text views come from setWindowStyle, which must have run before this.
		mWindowManager.addView(mView, params);
		viewMessage.setVisibility(View.VISIBLE);
		Animation animation=AnimationUtils.loadAnimation(mContextApp, R.anim.anim_popup_open);
		viewMessage.startAnimation(animation);
		Log.i(TAG, "add view");
	}

	public void hidePopupWindow() {
		Log.i(TAG, "hide " + isShown + ", " + mView);
		if (isShown && null != mView) {
			Log.i(TAG, "hidePopupWindow");
			// Only the record style uses a player. It is stopped if playing, then released and the
			// reference cleared, so a later play sets it again from playRecord.
			if(windowSytle==STYLE_RECORD){
				stopRecordAnim();
				if (mpRecord != null) {
					if (isRecordPlaying) {
						try {
							mpRecord.stop();
						} catch (IllegalStateException e) {
							Log.w("Window—AudioPlay", "Can not stop this audio，because it has been stopped.");
						}
						isRecordPlaying = false;
					}
					mpRecord.release();
					mpRecord=null;
				}
			}
			Animation animation=AnimationUtils.loadAnimation(mContextApp, R.anim.anim_popup_close);
			viewMessage.startAnimation(animation);
			// Removal waits 200 ms so the close animation can play. isShown stays true until then,
			// so a show during closing is ignored; a second hide's removal then finds it false.
			viewMessage.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isShown)
						return;
					viewMessage.setVisibility(View.GONE);
					mWindowManager.removeView(mView);
					isShown = false;
				}
			}, 200);
		}
	}

	private View setUpView() {
		Log.i(TAG, "setUp view");
		View view = LayoutInflater.from(mContextApp).inflate(R.layout.layout_message_window,null);
		viewMessage=view.findViewById(R.id.message_window);
		TextView tvClose=(TextView)view.findViewById(R.id.tv_close);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvtime=(TextView)view.findViewById(R.id.tv_time);
		tvMessage=(TextView)view.findViewById(R.id.tv_message);
		tvClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopupWindow();
			}
		});
		// Frame 2 of the player animation serves as its idle image. The animation is stopped and
		// held on that frame until the user plays the record.
		if(windowSytle==STYLE_RECORD){
			ivPlayer = (ImageView) view.findViewById(R.id.iv_player);
			ivPlayer.setVisibility(View.VISIBLE);
			adRecord = (AnimationDrawable) ivPlayer.getDrawable();
			adRecord.stop();
			adRecord.selectDrawable(2);
		}
		if(windowSytle==STYLE_MSG){
			tvLook=(TextView)view.findViewById(R.id.tv_look);
			tvLook.setVisibility(View.VISIBLE);
		}
		setTouchEvent(view);
		return view;
	}
	
	private void setTouchEvent(View view){
		view.setOnTouchListener(new OnTouchListener() {
			float viewX, moveX;
			int left, top, right, bottom, translateX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Down stores the touch x and the card's current bounds as the base for the drag.
				case MotionEvent.ACTION_DOWN:
					viewX = event.getX();
					translateX = 0;
					left = viewMessage.getLeft();
					top = viewMessage.getTop();
					right = viewMessage.getRight();
					bottom = viewMessage.getBottom();
					break;
				case MotionEvent.ACTION_MOVE:
					moveX = event.getX();
					// The card follows the finger only sideways; top and bottom stay fixed.
					translateX = (int) (moveX - viewX);
					viewMessage.layout(left + translateX, top, right + translateX, bottom);
					break;
				case MotionEvent.ACTION_UP:
					// The threshold is three fifths of the card width in integer steps: width 1080
					// gives 1080/5=216, times 3, so 648 px. Only a rightward drag that far hides
					// the window. Any shorter drag, or any leftward drag, animates back over 200
					// ms and restores the original bounds.
					int distance = (right - left) / 5 * 3;
					if (translateX >= distance) {
						hidePopupWindow();
					} else if (translateX != 0) {
						TranslateAnimation animation = new TranslateAnimation(left + translateX, left, 0, 0);
						animation.setDuration(200);
						viewMessage.startAnimation(animation);
						viewMessage.layout(left, top, right, bottom);
					}
					break;
				}
				return false;
			}
		});
	}
	
	public void setWindowStyle(int style) {
		this.windowSytle = style;
		// Rebuilds the view on each call. The style must therefore be set before the listener
		// setters and show, which use the views cached here.
		mView = setUpView();
	}
	public void showSOS(){
		// Reads from mView, so setWindowStyle must come first.
		ivLabelSOS=(ImageView)mView.findViewById(R.id.iv_label_sos);
		ivLabelSOS.setVisibility(View.VISIBLE);
	}
	/**
	 * 设置声音播放响应
	 * 
	 * @param url
	 * @param token
	 * @param iv unread mark of the record; hidden and the record marked as read once it is played
	 */
	public void setRecordListenner(final String url, final String token, final ImageView iv) {
		ivPlayer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click toggles. When idle it starts the animation and playback; otherwise it
				// stops both and returns to the idle frame.
				if (!isRecordPlaying) {
					adRecord = (AnimationDrawable) ivPlayer.getDrawable();
					adRecord.start();
					playRecord(url);
					// Only the first play of an unread record hides its mark and stores it as
					// read, keyed by the current device id and the token.
					if (iv != null && iv.getVisibility() == View.VISIBLE) {
						iv.setVisibility(View.GONE);
						String pid = DemoApplication.deviceId;
						// update db
						TimeLineDBManager.getInstance(mContext).updateDownloadRcordMessage(pid, token, true);
					}
					// Sent on every start of playback, replays of read records included.
					Intent intent=new Intent(REFRESH);
					mContextApp.sendBroadcast(intent);
				} else {
					adRecord.stop();
					adRecord.selectDrawable(2);
					// Stopping a player that has already finished throws IllegalStateException,
					// which is logged and ignored.
					try {
						mpRecord.stop();
					} catch (IllegalStateException e) {
						Log.w("Window—AudioPlay", "Can not stop this audio，because it has been stopped.");
					}
					isRecordPlaying = false;
				}
			}
		});
	}
	public void setLookClickListenner(final double lat,final double lng, final int range, final long timeStamp, final String title,final String msg){
		tvLook.setOnClickListener(new OnClickListener() {
			private Intent intent=null;
			@Override
			public void onClick(View v) {
				// Hides the card and unregisters first. The activity starts 250 ms later, after
				// hidePopupWindow's 200 ms removal has run.
				hidePopupWindow();
				unregister();
				intent=new Intent();
				intent.setClass(mContext, Activity_MessageCenterDetail.class);
				intent.putExtra("latitude", lat);
				intent.putExtra("longitude", lng);
				intent.putExtra("radius", range);
				intent.putExtra("time", timeStamp);
				intent.putExtra("title", title);
				intent.putExtra("message", msg);
				tvLook.postDelayed(new Runnable() {
					@Override
					public void run() {
						mContext.startActivity(intent);
					}
				}, 250);
			}
		});
	}
	
	private void playRecord(String url) {
		AudioUtils audio = AudioUtils.newIntance();
		// url is a file name appended to the record directory.
		File file = new File(ConstantParams.recordPath + url);
		// The playing flag is set only when the file exists, else the animation stops again, but
		// the completion listener is attached either way.
		if (file.exists()) {
			audio.playAudio(mContext, ConstantParams.recordPath + url);
			isRecordPlaying = true;
		} else {
			stopRecordAnim();
		}
		// The completion listener goes on the player that AudioUtils hands back, and it resets the
		// animation and the play flag when playback ends.
		mpRecord = AudioUtils.mediaplayer();
		mpRecord.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stopRecordAnim();
			}
		});
	}

	private BroadcastReceiver mReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action closes the card and drops the receiver, so this instance stops
			// reacting to later broadcasts.
			hidePopupWindow();
			unregister();
		}
	};
	// Casts mContext to MainPage and posts the removal to that activity's UI thread.
	private void unregister(){
		((MainPage)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The receiver may already be gone, e.g. after a close broadcast.
				if (isRegistered) {
					isRegistered = false;
					mContext.unregisterReceiver(mReceiver);
				}
			}
		});
	}
	// Static, so the completion listener and the hide path can reset the shared animation. It does
	// nothing, and leaves the play flag as it is, when the animation is not running.
	public static void stopRecordAnim() {
		if (adRecord != null && adRecord.isRunning()) {
			isRecordPlaying = false;
			adRecord.stop();
			adRecord.selectDrawable(2);
		}
	}
}
