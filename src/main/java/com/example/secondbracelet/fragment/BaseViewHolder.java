/*
 * Wraps a list row so that clicks and long clicks on the whole item view reach the given listener
 * interfaces, together with the row's adapter position.
 */
package com.example.secondbracelet.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView row that hands its click and long click, with its adapter position, to the
 * listeners given (either may be null).
 */
public class BaseViewHolder extends RecyclerView.ViewHolder implements
		View.OnClickListener, View.OnLongClickListener {
	private RecyclerItemClickListener mClickListener;
	private RecyclerItemLongClickListener mLongClickListener;

	public BaseViewHolder(View itemView, RecyclerItemClickListener clickListener,
			RecyclerItemLongClickListener longClickListener) {
		super(itemView);
		mClickListener = clickListener;
		mLongClickListener = longClickListener;
		// Each handler is attached only when its listener is given, so a row without one gets no
		// handling from this class.
		if (clickListener != null)
			itemView.setOnClickListener(this);
		if (longClickListener != null)
			itemView.setOnLongClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// getAdapterPosition can return RecyclerView.NO_POSITION while adapter changes are not yet
		// laid out.
		if (mClickListener != null)
			mClickListener.onItemClick(v, getAdapterPosition());
	}

	@Override
	public boolean onLongClick(View v) {
		if (mLongClickListener != null) {
			mLongClickListener.onItemLongClick(v, getAdapterPosition());
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
		return false;
	}

	public interface RecyclerItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface RecyclerItemLongClickListener {
		void onItemLongClick(View view, int position);
	}
}
