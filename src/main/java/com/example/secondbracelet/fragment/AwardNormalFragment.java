/*
 * Keeps one reward target per watch: the number of hearts to reach, the hearts given so far and
 * the promised award. On start the page shows the state stored in the per-device preferences,
 * which the server's state replaces once the network check passes. Each heart, new target or reset
 * changes the fields, repaints through state() and the m_ methods, and uploads a snapshot. The
 * saved fields follow the last state the server confirmed, and a failed upload rolls the page back
 * to them. The state is written to preferences again on stop.
 */
package com.example.secondbracelet.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.custom.util.CheckInternetUtils;
import com.custom.util.HttpUtils;
import com.example.customerAlertDialog.AlertDialog_Award;
import com.example.customerAlertDialog.AlertDialog_AwardBaby_c;
import com.example.customerAlertDialog.AlertDialog_Message;
import com.example.push.DemoApplication;
import com.ralvavia.view.BalloonView;
import com.renletor.kidproject.R;
import com.renletor.kidproject.ToastUtil;
import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The award page without SMS: the same target, hearts and award as AwardAnHuiTelFragment, but
 * every change is saved to the server at once; a failed save goes back to the last saved state.
 */
public class AwardNormalFragment extends Fragment implements View.OnClickListener {

	/**
	 * The target number of hearts. It is a float because it is stored with putFloat, and it is
	 * cast to int wherever it is shown.
	 */
	private float hearttotal;
	private float currentCount;
	private String str_award;
	/** What the server holds as far as known; a failed save goes back to it. */
	private float savedTotal, savedCount;
	private String savedAward;
	private Button btn_addheart;
	private TextView text_title, text_award, text_num, text_ke, text_w1,
			text_w2, text_r;
	private ImageView img_b;
	private BalloonView mBalloonView;
	private ProgressDialog mProgressDialog;
	private View layout;

	/**
	 * These are the return values of state(), which onClick and reflashUI switch on.
	 */
	private final int unSET = 0;
	private final int isSunC = 1;
	private final int isSisC = 2;

	/**
	 * Both are cleared by addAwardAndNum whenever a new target is accepted.
	 */
	public String once_award;
	public int once_total;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_award, container, false);
		// initUi ends by painting the locally stored state, so the page is filled before the
		// server's reply arrives.
		initUi();
		checkInternet();
		return layout;
	}

	private void initUi() {
		text_r = (TextView) layout.findViewById(R.id.text_r);
		text_title = (TextView) layout.findViewById(R.id.text_title);
		text_award = (TextView) layout.findViewById(R.id.text_award);
		text_num = (TextView) layout.findViewById(R.id.text_num);
		text_ke = (TextView) layout.findViewById(R.id.text_ke);
		text_w1 = (TextView) layout.findViewById(R.id.text_w1);
		text_w2 = (TextView) layout.findViewById(R.id.text_w2);
		btn_addheart = (Button) layout.findViewById(R.id.addheart);
		img_b = (ImageView) layout.findViewById(R.id.img_b);
		mBalloonView = (BalloonView) layout.findViewById(R.id.balloon_view);
		mBalloonView.LoadBalloomImage();
		btn_addheart.setOnClickListener(this);
		// This must come after the views are found, because reflashUI paints them.
		getSharedInfo();
	}

	/**
	 * Repeats until the check passes or the user cancels. Retry calls this method again, and
	 * cancel finishes the host activity.
	 */
	private void checkInternet() {
		CheckInternetUtils newIntance = CheckInternetUtils.newIntance();
		if (newIntance.cheack(getActivity())) {
			// The download starts only with a connection. Its result replaces the state read from
			// preferences.
			bolloonAnimation();
			new DownLoadAwardInfoTask().execute();
		} else {
			final AlertDialog_Message showDialog = newIntance.showDialog();
			showDialog.setPositiveButton("重试", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
					checkInternet();
				}
			});
			showDialog.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog.dismiss();
					getActivity().finish();
				}
			});
		}
	}

	/** Balloons rise from the bottom again. */
	private void bolloonAnimation() {
		mBalloonView.setViewXY(getActivity());
		mBalloonView.moveBalloon();
	}

	/**
	 * Missing keys read as 0, 0 and an empty award, which state() treats as no target set.
	 */
	private void getSharedInfo() {
		SharedPreferences prefs = getSharedPrefs();
		hearttotal = prefs.getFloat("hearttotal", 0);
		currentCount = prefs.getFloat("counted", 0);
		str_award = prefs.getString("award", "");
		// The stored state becomes the rollback point for a failed upload until the server
		// answers.
		keepSaved();
		reflashUI();
	}

	/**
	 * The file name ends with the current deviceId, so each watch keeps its own target. deviceId
	 * is read again on every call.
	 */
	private SharedPreferences getSharedPrefs() {
		return getActivity().getSharedPreferences(
				"heart" + DemoApplication.getInstance().deviceId,
				Context.MODE_PRIVATE);
	}

	private void keepSaved() {
		savedTotal = hearttotal;
		savedCount = currentCount;
		savedAward = str_award;
	}

	@Override
	public void onClick(View v) {
		// state() is evaluated before anything changes. A click on a reached target therefore
		// shows the award dialog instead of adding a heart.
		switch (state()) {
		case unSET:
			m_unSET();
			new AlertDialog_AwardBaby_c(getActivity()).show();
			break;
		case isSunC:
			addHeart();
			break;
		case isSisC:
			m_isSisC();
			showAwardDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Example: with a target of 5 and 4 hearts given, this makes 5 of 5, and the next state()
	 * returns 2. The count is raised before save, so the upload carries the new value.
	 */
	private void addHeart() {
		currentCount++;
		bolloonAnimation();// 气球升空的动画
		reflashUI();
		save();
	}

	private void showAwardDialog() {
		final AlertDialog_Award adAward = new AlertDialog_Award(getActivity());
		adAward.setCanceledOnTouchOutside(false);
		adAward.setTitle(R.string.award);
		adAward.setTitleIconRes(R.drawable.qiqiu1);
		adAward.setMessage(R.string.mission_complete_reminder);
		// Reset clears all three fields, which state() reads as no target, and uploads that empty
		// state. The positive button only closes the dialog and keeps the reached target.
		adAward.setNegativeButton(R.string.reset, new View.OnClickListener() {
			public void onClick(View v) {
				currentCount = 0;
				hearttotal = 0;
				str_award = "";
				reflashUI();
				save();
				adAward.dismiss();
			}
		});
		adAward.setPositiveButton(R.string.award_first, new View.OnClickListener() {
			public void onClick(View v) {
				adAward.dismiss();
			}
		});
	}

	private void reflashUI() {
		switch (state()) {
		case unSET:
			m_unSET();
			break;
		case isSunC:
			m_isSunC();
			break;
		case isSisC:
			m_isSisC();
			break;
		default:
			break;
		}
	}

	// 0: no target set, 1: target in progress, 2: target reached (repaints the balloon and numbers)
	private int state() {
		// A mix that no branch matches returns 0 and leaves the balloon and colours as they were.
		// Examples are an award with a zero total and zero count, or a total with an empty award.
		int state = 0;
		if (hearttotal == 0 && currentCount == 0 && "".equals(str_award)) {
			paint(R.drawable.qiqiu_null, "#ff5555");
		} else if (hearttotal != 0 && hearttotal != currentCount
				&& !"".equals(str_award)) {
			paint(R.drawable.qiqiu_qq, "#ffffff");
			state = 1;
		} else if (hearttotal != 0 && currentCount != 0
				&& hearttotal == currentCount && !"".equals(str_award)) {
			paint(R.drawable.qiqiu_qq, "#ffffff");
			state = 2;
		}
		return state;
	}

	private void paint(int balloon, String color) {
		img_b.setImageResource(balloon);
		text_num.setTextColor(Color.parseColor(color));
		text_ke.setTextColor(Color.parseColor(color));
	}

	private void showTarget() {
		// The float total is cut to int for the text, so a total of 5.0 shows as 5.
		text_title.setText(getString(R.string.achieve_target)
				+ (int) hearttotal + getString(R.string._note_for_child_award));
		text_award.setText("" + str_award);
		text_num.setText("" + (int) currentCount);
		text_title.setVisibility(View.VISIBLE);
		text_award.setVisibility(View.VISIBLE);
	}

	private void m_isSisC() {
		btn_addheart.setText(R.string.fulfill_wish);
		showTarget();
		text_r.setText("100%");
		text_w1.setText(R.string.target_complete);
		text_w2.setText(R.string.award_baby);
	}

	private void m_isSunC() {
		btn_addheart.setText(R.string.award_heart);
		showTarget();
		text_w1.setText(R.string.target_uncomplete);
		text_w2.setText(R.string.remeber_to_award_baby);
		// Math.rint rounds to the nearest whole number, and a tie goes to the even neighbour. For
		// example, 3 of 7 hearts is 42.857, shown as 43%, and 1 of 8 is 12.5, shown as 12%.
		text_r.setText(((int) (Math.rint(currentCount / hearttotal * 100))
				+ "%"));
	}

	/**
	 * Hides the title and award lines; showTarget makes them visible again.
	 */
	private void m_unSET() {
		text_title.setVisibility(View.INVISIBLE);
		text_award.setVisibility(View.INVISIBLE);
		text_num.setText("0");
		btn_addheart.setText(R.string.set_award_target);
		text_w1.setText(R.string.set_target_);
		text_w2.setText(R.string.make_yourbaby_grow_faster);
		text_r.setText("0%");
	}

	/** A nonzero number and an award of two characters or more start a new target at 0. */
	public void addAwardAndNum(int num, String awardstr) {
		// Any other input changes nothing and shows no message. An accepted target replaces one in
		// progress and is uploaded at once.
		if (num != 0 && awardstr != null && awardstr.length() > 1) {
			hearttotal = num;
			str_award = awardstr;
			currentCount = 0;
			once_award = "";
			once_total = 0;
			reflashUI();
			save();
		}
	}

	/**
	 * Shows the progress dialog, then starts an upload whose values are captured as the task
	 * object is created here.
	 */
	private void save() {
		dialog2update("更新服务器数据...");
		new UpdateAwardInfoTask().execute();
	}

	@Override
	public void onStop() {
		// Writes the fields as they stand, so a change whose upload is still running is kept
		// locally.
		setSharedInfo();
		super.onStop();
	}

	private void setSharedInfo() {
		SharedPreferences.Editor edit = getSharedPrefs().edit();
		edit.putFloat("hearttotal", hearttotal);
		edit.putString("award", str_award);
		edit.putFloat("counted", currentCount);
		edit.commit();
	}

	/** Loads the server's state, which replaces the local one. */
	class DownLoadAwardInfoTask extends
			AsyncTask<String, Void, CSSResult<Integer, byte[]>> {
		/**
		 * This is read when the task is created, so the request uses the watch selected at that
		 * moment.
		 */
		private String deviceId = DemoApplication.getInstance().deviceId;

		public DownLoadAwardInfoTask() {
			// The dialog is shown from the constructor, that is, before execute is called.
			dialog2update("更新本地数据...");
		}

		@Override
		protected CSSResult<Integer, byte[]> doInBackground(String... params) {
			// The local state is sent along with the device id, and the reply body is then parsed
			// as JSON.
			return HttpUtils.newInstance(getActivity()).getAwardInfo(deviceId,
					hearttotal, currentCount, str_award);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, byte[]> result) {
			// The dialog is dismissed before the status is checked, so it closes on every outcome.
			mProgressDialog.dismiss();
			if (result.getStatus() == 200) {
				try {
					JSONObject jsonObj = new JSONObject(new String(result.getResp()));
					// Missing keys fall back to 0, 0 and an empty award, which is the no-target
					// state. Example: total 10, count 3 and an award give state 1 and 30%.
					hearttotal = (float) jsonObj.optDouble("total", 0);
					currentCount = (float) jsonObj.optDouble("count", 0);
					str_award = jsonObj.optString("award", "");
					// The server's values become both the rollback point and the stored
					// preferences.
					keepSaved();
					reflashUI();
					setSharedInfo();
				} catch (JSONException e) {
					// A body that is not JSON leaves the local state as it was.
					e.printStackTrace();
				}
			} else {
				ToastUtil.show(getActivity(), "数据获取失败");
			}
		}
	}

	/** Saves a snapshot of the state taken when made. */
	class UpdateAwardInfoTask extends
			AsyncTask<String, Void, CSSResult<Integer, Boolean>> {
		private String deviceId = DemoApplication.getInstance().deviceId;
		/**
		 * Field initializers run when save constructs the task, which freezes the values sent.
		 * Later clicks change the fragment's fields but not this request.
		 */
		private float heartTotal = hearttotal;
		private float count = currentCount;
		private String awardStr = str_award;

		@Override
		protected CSSResult<Integer, Boolean> doInBackground(String... params) {
			return HttpUtils.newInstance(getActivity()).setAwardInfo(deviceId,
					heartTotal, count, awardStr);
		}

		@Override
		protected void onPostExecute(CSSResult<Integer, Boolean> result) {
			mProgressDialog.dismiss();
			// Success needs both status 200 and a true body. Only then does the sent snapshot
			// become the rollback point.
			if (result.getStatus() == 200 && result.getResp()) {
				savedTotal = heartTotal;
				savedCount = count;
				savedAward = awardStr;
				ToastUtil.show(getActivity(), "数据上传成功");
			} else {
				// Any other outcome restores the last confirmed state and repaints. Example: the
				// saved count is 2, a click makes it 3 and the upload fails, so the page shows 2
				// again.
				hearttotal = savedTotal;
				currentCount = savedCount;
				str_award = savedAward;
				reflashUI();
				ToastUtil.show(getActivity(), "数据上传失败");
			}
		}
	}

	/**
	 * One dialog is created on first use and then reused. A call while it is showing only replaces
	 * the message, and each task's onPostExecute dismisses it.
	 */
	public void dialog2update(String update) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(update);
		if (!mProgressDialog.isShowing())
			mProgressDialog.show();
	}
}
