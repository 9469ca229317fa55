package com.example.customerAlertDialog;

import android.content.Context;
import android.view.View;

import com.renletor.kidproject.Activity_baby_RelationShip;
import com.renletor.kidproject.R;

/** Lets the user type a relation to the child; OK hands it to the caller. Shown by its caller. */
public class DialogAtyRelation extends AlertDialog_Message {

	public DialogAtyRelation(Context context,
			final Activity_baby_RelationShip.BabyRelationInterface relationInterface) {
		super(context, false);
		setTitle(R.string.dialog_relation_title);
		etOne.setHint(R.string.dialog_relation_hint);
		etOne.setVisibility(View.VISIBLE);
		setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setPositiveButton(R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				relationInterface.onRelationSet(etOne.getText().toString().trim());
				dismiss();
			}
		});
	}
}
