/*
 * The chat with the current watch. reload reads the timeline for DemoApplication.deviceId from
 * TimeLineDBManager and swaps it into list, which the adapter and the item clicks read. It runs on
 * create, on a "remote_monitor" broadcast, and on resume when the static needReFresh flag is set.
 * Sending stores a text bean, appends it, and starts SendMsgTask with the bean's index; any reply
 * on sendHandler only redraws. A "getImage" broadcast inserts its "code" extra into the input. The
 * static token helpers keep, per watch, a set in the "push_tk" preferences that other code can
 * check before adding a pushed command.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belratro.db.TimeLineDBManager;
import com.belratro.runnable.SendMsgTask;
import com.custom.util.AudioUtils;
import com.custom.util.ConstantParams;
import com.custom.util.FilePreferenceStoreUtil;
import com.example.push.DemoApplication;
import com.renletor.kidproject.Fragment_Emotion;
import com.renletor.kidproject.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The chat with the current watch: its timeline (texts sent to it and remote-listening
 * recordings), an input with the emoji panel, and the send button.
 */
public class InteractiveBabyActivity extends FragmentActivity {
	/** Set when another screen changed the timeline; the chat reloads it on resume. */
	public static boolean needReFresh;

	/**
	 * Replaced as a whole on each reload; the adapter and the click listener read this field on
	 * every call, so both follow the new list.
	 */
	private ArrayList<TimeLineBean> list = new ArrayList<TimeLineBean>();
	private TimeLineAdapter adapter;
	private EditText etMsg;
	private View layoutEmotion;
	/**
	 * Reset on every reload, so sends and read marks go to the watch that was current at the last
	 * reload.
	 */
	private String pid;

	/** The tokens of the watch's commands already in its timeline, so none is added twice. */
	public static void savePushTk(Context context, String pid, String tk) {
		SharedPreferences sp = context.getSharedPreferences("push_tk", Context.MODE_PRIVATE);
		// The set returned by getStringSet must not be modified, so a copy is edited and written
		// back in place of the old one.
		Set<String> tks = new HashSet<String>(sp.getStringSet(pid, new HashSet<String>()));
		tks.add(tk);
		sp.edit().putStringSet(pid, tks).commit();
	}

	public static boolean isExistTk(Context context, String pid, String tk) {
		// An unknown pid yields the empty default set, so the answer is false.
		return context.getSharedPreferences("push_tk", Context.MODE_PRIVATE)
				.getStringSet(pid, new HashSet<String>()).contains(tk);
	}

	@SuppressLint("HandlerLeak")
	private Handler sendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			adapter.notifyDataSetChanged();
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only two actions are registered: getImage inserts the extra "code" at the cursor,
			// and remote_monitor reloads the timeline.
			if ("getImage".equals(intent.getAction())) {
				etMsg.getText().insert(etMsg.getSelectionStart(), intent.getStringExtra("code"));
			} else {
				reload();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interactive_baby);
		((TextView) findViewById(R.id.titlebar_title)).setText(R.string.chat_title);
		findViewById(R.id.titlebar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		etMsg = (EditText) findViewById(R.id.et_msg);
		layoutEmotion = findViewById(R.id.layout_emotion);
		ListView lv = (ListView) findViewById(R.id.lv_timeline);
		adapter = new TimeLineAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				playRecord(list.get(position));
			}
		});
		// The emoji fragment lives in layout_emotion, whose visibility the emoji button toggles
		// between shown and gone.
		getSupportFragmentManager().beginTransaction().add(R.id.layout_emotion, new Fragment_Emotion()).commit();
		findViewById(R.id.btn_emoji).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutEmotion.setVisibility(layoutEmotion.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		// Registered here and unregistered in onDestroy, so broadcasts also arrive while the chat
		// is in the background.
		IntentFilter filter = new IntentFilter("getImage");
		filter.addAction("remote_monitor");
		registerReceiver(receiver, filter);
		reload();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static, so another screen can set it without a reference to this activity;
		// it is cleared before reloading so one change causes one reload.
		if (needReFresh) {
			needReFresh = false;
			reload();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Drops pending send replies so none redraws a destroyed screen.
		sendHandler.removeCallbacksAndMessages(null);
	}

	private void reload() {
		pid = DemoApplication.deviceId;
		list = TimeLineDBManager.getInstance(this).query(pid);
		adapter.notifyDataSetChanged();
	}

	private void send() {
		String text = etMsg.getText().toString().trim();
		// Blank or whitespace-only input sends nothing and leaves the field as it is.
		if (text.length() == 0)
			return;
		TimeLineBean bean = new TimeLineBean();
		bean.setBy(FilePreferenceStoreUtil.getInstance(this).getUsername());
		bean.setCmd("text");
		bean.setText(text);
		bean.setTs(System.currentTimeMillis() / 1000);
		// needProgress makes getView show the sending state for this row.
		bean.setNeedProgress(true);
		// Stored before the send starts, so a reload while sending still lists the message.
		TimeLineDBManager.getInstance(this).insert(pid, bean);
		list.add(bean);
		adapter.notifyDataSetChanged();
		etMsg.setText("");
		SendMsgTask task = new SendMsgTask(this, sendHandler);
		// The bean was just appended, so its index is list.size() - 1.
		task.setMessageBean(bean, list.size() - 1);
		task.execute();
	}

	private void playRecord(TimeLineBean bean) {
		// Only recordings with a file name play; text rows ignore the tap.
		if (!"record".equals(bean.getCmd()) || bean.getFn() == null)
			return;
		AudioUtils.newIntance().playAudio(this, ConstantParams.recordPath + bean.getFn());
		// The first play marks the row read in memory and, by its token, in the database, so its
		// label turns to record_played.
		if (!bean.isRead()) {
			bean.setRead(true);
			TimeLineDBManager.getInstance(this).updateDownloadRcordMessage(pid, bean.getToken(), true);
			adapter.notifyDataSetChanged();
		}
	}

	class TimeLineAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so both texts are set on every call to avoid stale
			// content.
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.item_timeline, parent, false);
			TimeLineBean bean = list.get(position);
			((TextView) view.findViewById(R.id.tv_line_text)).setText(bean.getText());
			int state;
			// Recordings show played or unplayed; other rows show sending while needProgress is
			// set, and failed or sent by isSendFailer after that.
			if ("record".equals(bean.getCmd()))
				state = bean.isRead() ? R.string.record_played : R.string.record_unplayed;
			else if (bean.isNeedProgress())
				state = R.string.msg_sending;
			else
				state = bean.isSendFailer() ? R.string.msg_failed : R.string.msg_sent;
			((TextView) view.findViewById(R.id.tv_line_state)).setText(state);
			return view;
		}
	}
}
