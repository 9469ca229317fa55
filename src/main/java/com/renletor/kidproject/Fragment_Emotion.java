/*
 * Shows a grid of emoticon images and, when one is tapped, broadcasts that image's drawable id and
 * its matching symbol character under the action "getImage", with "from" set to "Emotion".
 * onCreateView first fills two parallel lists from charList and drawableList by index, then builds
 * the grid. As a result, position i in the grid, in emoj and in emojList all refer to the same
 * pair.
 */
package com.renletor.kidproject;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

public class Fragment_Emotion extends Fragment {

	private MyGridViewAdapter mMyAdapter;
	/**
	 * Holds drawable ids only; the adapter takes both its count and its images from this list.
	 */
	ArrayList<Integer> emoj = new ArrayList<Integer>();
	ArrayList<Bean_Emotion> emojList = new ArrayList<Bean_Emotion>();
	/**
	 * charList and drawableList pair up by index. initEmoj loops over charList's length, so
	 * drawableList needs at least as many entries.
	 */
	String[] charList = new String[]{"☕","✿","♥","♫","✈","☻","★","☀",
            "☔","✌"};
	int[] drawableList = new int[]{R.drawable.emoj_coffee2615,R.drawable.emoj_flower273f,R.drawable.emoj_heart2665,
			R.drawable.emoj_music_266b,R.drawable.emoj_plane2708,
			R.drawable.emoj_smile263b, R.drawable.emoj_start2605,R.drawable.emoj_sun2600, R.drawable.emoj_umbra2614,
			R.drawable.emoj_ye270c};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for the adapter's getView, which inflates every cell with it, so it must be set
		// before the grid asks for views.
		this.inflater = inflater;
		initEmoj();
		View view = inflater.inflate(R.layout.fragment_emotion, null);
		GridView mGridView = (GridView) view.findViewById(R.id.gridView1);
		mMyAdapter = new MyGridViewAdapter();
		mGridView.setAdapter(mMyAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				Intent intent = new Intent();
				intent.setAction("getImage");
				intent.putExtra("from", "Emotion");
				// The same position indexes both lists, which initEmoj keeps at the same length
				// and in the same order.
				intent.putExtra("image", emoj.get(position));
				intent.putExtra("code", emojList.get(position).code);
				// The fragment keeps no selection of its own; only receivers listening for
				// "getImage" learn of the tap.
				getActivity().sendBroadcast(intent);
			}
		});
		return view;
	}
	class Bean_Emotion{
		int drawable;
		String code;
		public Bean_Emotion(int drawable, String code) {
			this.drawable = drawable;
			this.code = code;
		}
	}
	private void initEmoj() {
		// A rebuilt view fills the lists again, so they start empty.
		emoj.clear();
		emojList.clear();
		for(int i=0;i < charList.length;i++){
			emoj.add(drawableList[i]);
			emojList.add(new Bean_Emotion(drawableList[i], charList[i]));
		}
	}

	private LayoutInflater inflater;

	class MyGridViewAdapter extends BaseAdapter{


		@Override
		public int getCount() {
			return emoj.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call and never reuses convertView; the image comes from
			// emoj at the same position.
			View view = inflater.inflate(R.layout.item_emotion, null);
			ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
			icon.setImageResource(emoj.get(position));
			return view;
		}

	}

}
