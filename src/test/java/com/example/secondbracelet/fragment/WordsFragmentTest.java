/*
 * Tests WordsFragment, which shows one LearningBean as a card. The card holds the word, its
 * phonetic and meaning, an image from WORDS_IMAGE_PATH and a sound from WORDS_SOUND_PATH, played
 * through AudioUtils' MediaPlayer. card() hosts the fragment in a plain FragmentActivity and
 * advances the main looper by a second, so every word line is on screen. The static made field
 * keeps that controller so a test can recreate the activity.
 */
package com.example.secondbracelet.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.*;

import com.custom.util.*;
import com.renletor.kidproject.*;

import java.io.*;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WordsFragmentTest {
	/**
	 * Controller of the last card() call, kept so a test can recreate that activity afterwards.
	 */
	static org.robolectric.android.controller.ActivityController<FragmentActivity> made;

	static FragmentActivity card(LearningBean bean) {
		FragmentActivity a = (made = Robolectric.buildActivity(FragmentActivity.class).setup()).get();
		// commitNow adds the fragment synchronously, so its views exist before the looper is
		// advanced.
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WordsFragment(bean, true)).commitNow();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the words appear one by one
		return a;
	}

	@Test
	public void aCardShowsItsWordsAndImageAndPlaysItsSound() throws Exception {
		new File(ConstantParams.WORDS_IMAGE_PATH).mkdirs();
		new File(ConstantParams.WORDS_SOUND_PATH).mkdirs();
		try (OutputStream o = new FileOutputStream(ConstantParams.WORDS_IMAGE_PATH + "apple.png")) {
			// A 400x300 PNG; the test later checks both the 300 bitmap height and a view height of
			// 3/4 of the container width.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		String sound = ConstantParams.WORDS_SOUND_PATH + "apple.mp3";
		new FileOutputStream(sound).close();
		// An empty file plus 1000 ms of registered media info lets ShadowMediaPlayer prepare the
		// sound and run it to its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		FragmentActivity a = card(new LearningBean("apple", "苹果", "[ˈæpl]", "apple.mp3", "apple.png"));
		assertEquals("apple\n[ˈæpl]\n苹果\n", StandIn.describe(a.getWindow().getDecorView()));
		LinearLayout image = a.findViewById(R.id.ll_word_image);
		StandIn.waitFor(() -> image.getChildCount() == 1); // loaded on the image loader's threads
		ImageView iv = (ImageView) image.getChildAt(0);
		assertEquals(300, ((android.graphics.drawable.BitmapDrawable) iv.getDrawable()).getBitmap().getHeight());
		// With a 400-wide container the view would be 300 high, matching the image's 4:3 shape.
		assertEquals(image.getWidth() * 3 / 4, iv.getLayoutParams().height);
		ImageButton play = a.findViewById(R.id.ib_word_record);
		play.performClick();
		MediaPlayer mp = AudioUtils.mediaplayer();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
		assertEquals(R.drawable.anim_record_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		// 2 s is past the 1000 ms track, so playback has completed: the player is released and the
		// button settles on the last frame of the play animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState()); // released when done
		assertEquals(R.drawable.record_play_3, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aMissingSoundFileIsToldInAToastAndARecreatedCardKeepsItsWord() {
		// No file is written under the sound path for this word, so the click shows the not-found
		// toast instead of playing.
		card(new LearningBean("pear", "梨", "[peə]", "pear.mp3", "pear.png")).findViewById(R.id.ib_word_record).performClick();
		assertEquals("找不到声音文件", ShadowToast.getTextOfLatestToast());
		assertEquals("pear\n[peə]\n梨\n", StandIn.describe(made.recreate().get().getWindow().getDecorView()));
	}
}
