/*
 * Shows one word card: the English word, meaning and phonetic symbol from a serialized bean, a
 * picture sized to the screen width, and a button that plays the word's sound. onCreateView reads
 * the bean and starts the picture load, and onStart fills the texts. On the first start of an
 * instance built with the flag, onStart also reveals the views one by one. Tapping the button or
 * the picture plays the sound with a frame animation on the button, and both playback completion
 * and stopAnim reset it.
 */
package com.example.secondbracelet.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavia.view.DeviceSize;
import com.ralvavia.view.MessageWindow;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;

import java.io.File;

@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class WordsFragment extends Fragment implements OnClickListener {

	private TextView tvWord;
	private TextView tvSymbol;
	private TextView tvMean;
	private LearningBean bean;
	private ImageView wordImage;
	// Step of the reveal chain in onStart: 0 to 3 pick the view to show, and 4 ends the chain and
	// resets the counter to 0.
	int i = 0;
	private ImageButton ibRecord;
	private boolean showAnim;
	private LinearLayout llImageLaout;

	// The framework recreates the fragment through this one; the bean comes back from the
	// arguments, and the reveal, already shown, is not run again.
	public WordsFragment() {
	}

	// The bean goes into the arguments and the animation flag only into its field, so the
	// constructor is still flagged by ValidFragment, which is suppressed.
	public WordsFragment(LearningBean bean, boolean showAnim) {
		Bundle args = new Bundle();
		args.putSerializable("bean", bean);
		setArguments(args);
		this.showAnim = showAnim;
	}

	@Override
	public void onClick(View v) {
		// The sound file name comes from the bean, so a tap only works after onCreateView has read
		// it; the button and the picture layout share this handler.
		String path = ConstantParams.WORDS_SOUND_PATH + bean.getSound_fn();
		File file = new File(path);
		if (file.exists()) {
			ibRecord.setImageResource(R.drawable.anim_record_play);
			mAnimRecord = (AnimationDrawable) ibRecord.getDrawable();
			mAnimRecord.start();
			MessageWindow.stopRecordAnim();
			AudioUtils.newIntance().playAudio(getActivity(), path);
			AudioUtils.mediaplayer().setOnCompletionListener(
					new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// On completion the player passed in is released, the animation
							// stopped and the still image restored.
							mp.release();
							if (mAnimRecord != null) {
								mAnimRecord.stop();
							}
							ibRecord.setImageResource(R.drawable.record_play_3);
						}
					});
		} else {
			ToastUtil.show(getActivity(), "找不到声音文件");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The bean must be read before showImage, which builds the picture path from it.
		bean = (LearningBean) getArguments().getSerializable("bean");
		View view = inflater.inflate(R.layout.fragment_words, container, false);
		llImageLaout = (LinearLayout) view.findViewById(R.id.ll_word_image);
		// The picture view is made here but only added to the layout once the bitmap has loaded.
		wordImage = new ImageView(getActivity());
		tvWord = (TextView) view.findViewById(R.id.tv_word);
		tvMean = (TextView) view.findViewById(R.id.tv_mean);
		tvSymbol = (TextView) view.findViewById(R.id.tv_symbol);
		ibRecord = (ImageButton) view.findViewById(R.id.ib_word_record);
		ibRecord.setOnClickListener(this);
		llImageLaout.setOnClickListener(this);
		showImage();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		tvWord.setText(bean.getEngWord());
		tvMean.setText(bean.getChsMeans());
		tvSymbol.setText(bean.getSymbol());

		// Clearing the flag makes the reveal run once per instance; later starts show the views at
		// once.
		if (showAnim) {
			showAnim = false;
			tvWord.setVisibility(View.GONE);
			tvMean.setVisibility(View.GONE);
			tvSymbol.setVisibility(View.GONE);
			ibRecord.setVisibility(View.GONE);
			// Reveal the views one after another
			tvWord.postDelayed(new Runnable() {
				@Override
				public void run() {
					switch (i) {
					case 0:
						showScaleAnim(tvWord);
						break;
					case 1:
						showScaleAnim(tvMean);
						break;
					case 2:
						showScaleAnim(tvSymbol);
						break;
					case 3:
						showScaleAnim(ibRecord);
						break;
					default:
						i = 0;
						return;
					}
					i++;
					// Each step reschedules itself 200 ms later after a first delay of 120 ms: the
					// word appears at 120 ms, the meaning at 320, the symbol at 520 and the button
					// at 720, and the run at 920 ms resets the counter.
					tvWord.postDelayed(this, 200);
				}
			}, 120);
		}
	}

	private void showScaleAnim(View view) {
		// The scale runs from zero to full size about the view's centre over 200 ms and overshoots
		// slightly before settling.
		ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		sa.setDuration(200);
		sa.setInterpolator(new OvershootInterpolator());
		view.startAnimation(sa);
		view.setVisibility(View.VISIBLE);
	}

	public void showImage() {
		File file = new File(ConstantParams.WORDS_IMAGE_PATH
				+ bean.getOrg_fn());
		if (file.exists()) {
			ImageLoader.getInstance().loadImage("file://"+file.getAbsolutePath(),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							float bmWidth = loadedImage.getWidth();
							float bmHeight = loadedImage.getHeight();
							// The load finishes asynchronously, so the fragment may have been
							// detached by then; with no activity the bitmap is dropped.
							if(getActivity()!=null){
								DeviceSize ds = new DeviceSize(getActivity());
								int width = ds.getDeviceWidth();
								// The height keeps the bitmap's aspect ratio at full screen width:
								// a 400 by 300 bitmap on a 1080 wide screen gives 300 / 400 * 1080
								// = 810.
								int height = (int) ((bmHeight / bmWidth) * width);
								LayoutParams params = new LayoutParams(width, height);
								wordImage.setImageBitmap(loadedImage);
								llImageLaout.setGravity(Gravity.CENTER_HORIZONTAL);
								// Removing the old children first leaves only the picture in the
								// layout.
								llImageLaout.removeAllViews();
								llImageLaout.addView(wordImage, params);
							}
						}
					});
		}
	}

	// Button animation of the current playback, shared by onClick, its completion listener and
	// stopAnim.
	private AnimationDrawable mAnimRecord;

	public void stopAnim() {
		// Only acts while attached; clearing the field keeps the completion listener from stopping
		// the same animation again.
		if (getActivity() != null) {
			if (mAnimRecord != null) {
				if (mAnimRecord.isRunning()) {
					mAnimRecord.stop();
				}
				mAnimRecord = null;
			}
			ibRecord.setImageResource(R.drawable.record_play_3);
		}
	}
}
