package com.example.customerAlertDialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.example.secondbracelet.activity.AwardActivity;
import com.renletor.kidproject.R;

/**
 * Lets the parent type the number of hearts and the award. What was typed before is filled in
 * again; OK hands both to the AwardActivity it was made with. Shown by its caller.
 */
public class AlertDialog_AwardBaby_c extends AlertDialog_Message {
	private AwardActivity activity;

	public AlertDialog_AwardBaby_c(Context context) {
		super(context, false);
		activity = (AwardActivity) context;
		setTitle(R.string.set_award_target);
		etOne.setHint(R.string.dialog_heart_num_hint);
		etOne.setInputType(InputType.TYPE_CLASS_NUMBER);
		etOne.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		etOne.setVisibility(View.VISIBLE);
		etTwo.setHint(R.string.dialog_award_hint);
		etTwo.setVisibility(View.VISIBLE);
		if (activity.getTotal() != 0)
			etOne.setText(String.valueOf(activity.getTotal()));
		etTwo.setText(activity.getAwardStr());
		setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss first: onStop remembers the typed values, which a taken target clears.
				dismiss();
				activity.AddAwardAndNum(getTotal(), getAward());
			}
		});
	}

	private int getTotal() {
		String num = etOne.getText().toString().trim();
		return num.length() == 0 ? 0 : Integer.parseInt(num);
	}

	private String getAward() {
		return etTwo.getText().toString().trim();
	}

	@Override
	protected void onStop() {
		super.onStop();
		activity.setTotal(getTotal());
		activity.setAwardStr(getAward());
	}
}
