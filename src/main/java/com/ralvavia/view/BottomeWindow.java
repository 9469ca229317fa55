/*
 * Wraps a full-width PopupWindow built from layout_bottom_window, with a title, an optional prompt
 * and two clickable items. The constructor inflates the layout and caches its child views, so the
 * setters work at any time after construction. show then sizes a bottom spacer view and places the
 * window at the anchor's position on screen. The window is focusable and outside-touchable, and
 * dismiss closes it from code.
 */
package com.ralvavia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renletor.kidproject.R;

@SuppressLint("InflateParams")
public class BottomeWindow {
	public static final int TYPE_PEDOMETER=0;
	public static final int TYPE_SQUARE=1;
	private TextView tvTitle,tvOne,tvTwo;
	private AutofitTextView tvPrompt;
	private PopupWindow mWindow;
	private View viewBottom;
	/**
	 * 底部弹出窗口
	 * @param context
	 */
	public BottomeWindow(Context context){
		View contentView=getView(context);
		mWindow=new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setAnimationStyle(R.style.window_anim_style);
		// Color 0 is fully transparent, so only the layout's own drawing shows.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
	}
	
	private View getView(Context context){
		View contentView=LayoutInflater.from(context).inflate(R.layout.layout_bottom_window, null, false);
		tvTitle=(TextView)contentView.findViewById(R.id.tv_window_title);
		tvPrompt=(AutofitTextView)contentView.findViewById(R.id.tv_window_prompt);
		tvOne=(TextView)contentView.findViewById(R.id.tv_window_one);
		tvTwo=(TextView)contentView.findViewById(R.id.tv_window_two);
		viewBottom=contentView.findViewById(R.id.viwe_bottom);
		return contentView;
	}
	public void setTitle(String title){
		tvTitle.setText(title);
	}
	public void showPrompt(String text){
		// Null or empty text keeps the current prompt text, but the prompt is made visible in
		// every case. Calling equals on the literal avoids a null dereference before the null
		// check.
		if(!"".equals(text)&&text!=null){
			tvPrompt.setText(text);
		}
		tvPrompt.setVisibility(View.VISIBLE);
	}
	
	public void setOneItem(String text,OnClickListener clickListener){
		tvOne.setText(text);
		tvOne.setOnClickListener(clickListener);
	}
	public void setTwoItem(String text,OnClickListener clickListener){
		tvTwo.setText(text);
		tvTwo.setOnClickListener(clickListener);
	}
	public void show(View anchor,int height){
		LayoutParams params=viewBottom.getLayoutParams();
		// height is the spacer's height in pixels, set before showing, so it adds to the window's
		// total height.
		params.height=height;
		params.width=LayoutParams.MATCH_PARENT;
		viewBottom.setLayoutParams(params);
		int[] bottomXY=new int[2];
		anchor.getLocationOnScreen(bottomXY);
		// getHeight returns the height given at construction, the WRAP_CONTENT constant -2. So y
		// is the anchor's top plus 2 px.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, bottomXY[0], bottomXY[1]-mWindow.getHeight());
	}
	public boolean isShowing(){
		return mWindow.isShowing();
	}
	public void dismiss(){
		mWindow.dismiss();
	}
}
