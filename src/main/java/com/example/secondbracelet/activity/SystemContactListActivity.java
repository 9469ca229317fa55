/*
 * Queries the phone's contact data for every stored number, sorted by name, and binds name and
 * number to a two-line list. A tap normalises the tapped number and returns it. The activity owns
 * the cursor, which the adapter reads for as long as the list is shown, and closes it in
 * onDestroy.
 */
package com.example.secondbracelet.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renletor.kidproject.R;

/**
 * Lists the phone's contacts with their numbers; picking one returns result 100 with "tel", the
 * number's digits without spaces, dashes or a leading +86.
 */
public class SystemContactListActivity extends Activity {
	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_contact_list);
		View titleBar = findViewById(R.id.titleBar_contacts);
		TextView title = (TextView) titleBar.findViewById(R.id.titlebar_title);
		ImageView back = (ImageView) titleBar.findViewById(R.id.titlebar_back);
		title.setText(R.string.dev_phone_contacts);
		back.setImageResource(R.drawable.icon_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView lv = (ListView) findViewById(R.id.list_contacts);
		lv.setEmptyView(findViewById(R.id.tv_no_contacts));
		// Phone rows hold one number each, so a contact with two numbers appears twice.
		mCursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + " ASC");
		// Flags 0 registers no content observer, so the list does not follow contact changes made
		// while it is open.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, mCursor,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition returns the adapter's cursor moved to the tapped row.
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				String tel = c.getString(c.getColumnIndex(Phone.NUMBER));
				// Spaces and dashes go first so the +86 check sees the bare digits: "+86 12-34"
				// becomes "+861234" and then "1234".
				tel = tel.replace(" ", "").replace("-", "");
				if (tel.startsWith("+86")) {
					tel = tel.substring(3);
				}
				Intent intent = new Intent();
				intent.putExtra("tel", tel);
				setResult(100, intent);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The provider query can return null, in which case there is nothing to close.
		if (mCursor != null) {
			mCursor.close();
		}
	}
}
