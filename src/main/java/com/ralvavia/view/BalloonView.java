/*
 * Animates nine balloon bitmaps rising up the screen along a wavy path. setViewXY scatters their
 * start points around the bottom edge, and LoadBalloomImage loads the three bitmaps. moveBalloon
 * then starts a Handler loop that lifts every balloon by 12 px every 30 ms and redraws. onDraw
 * paints each balloon with one of the three bitmaps in turn and swings it sideways by the cosine
 * of its y. The loop ends once even the lowest balloon is more than 130 px above the top.
 */
package com.ralvavia.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.renletor.kidproject.R;

import java.util.ArrayList;
import java.util.Random;

public class BalloonView extends View {
	/**
	 * Pixels moved upward per 30 ms tick, about 400 px per second.
	 */
	private final float speed = 12;
	private final int balloonNum = 9;
	private ArrayList<ViewXY> viewXYlist=new ArrayList<ViewXY>();
	private ArrayList<Bitmap> bmBalloom=new ArrayList<Bitmap>();
	private Paint paint=new Paint();
	private Handler handler=new Handler();
	private Random random=new Random();
	private boolean isMove;
	
	public BalloonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		creatBalloon(canvas);
	}
	public void LoadBalloomImage(){
		Resources r=getContext().getResources();
		BitmapFactory.Options opt=new BitmapFactory.Options();
		Bitmap bm1 = BitmapFactory.decodeResource(r, R.drawable.qiqiu1, opt);
		Bitmap bm2 = BitmapFactory.decodeResource(r, R.drawable.qiqiu2, opt);
		Bitmap bm3 = BitmapFactory.decodeResource(r, R.drawable.qiqiu3, opt);
		bmBalloom.add(bm1);
		bmBalloom.add(bm2);
		bmBalloom.add(bm3);
	}
	private void creatBalloon(Canvas canvas){
		int size=viewXYlist.size();
		for(int i=0;i<size;i++){
			// Bitmaps are taken in turn by index, so LoadBalloomImage must run before any balloon
			// is drawn or this get fails.
			Bitmap bm=bmBalloom.get(i%3);
			float y=viewXYlist.get(i).viewY;
			// Sideways swing of up to 150 px around the start x: at y=0 cos is 1, so x is
			// viewX+150; at y=800 cos(2) is about -0.42, so x is about viewX-62.
			float x=(float) (150*Math.cos(y/400))+viewXYlist.get(i).viewX;
			canvas.drawBitmap(bm, x, y, paint);
		}
	}
	private void startMove(){
		int listSize=viewXYlist.size();
		for(int i=0;i<listSize;i++){
			viewXYlist.get(i).viewY-=speed;
		}
		invalidate();
	}
	public void moveBalloon(){
		if(!isMove){
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The largest y belongs to the lowest balloon. Once even it is above -130, all
					// balloons have left the top and the task stops rescheduling itself. setViewXY
					// must have filled the list before this runs.
					if(viewXYlist.get(getMaxViewYIndex()).viewY<-130){
						isMove=false;
					}else{
						isMove=true;
						startMove();
						handler.postDelayed(this, 30);
					}
				}
			},30);
		}
	}
	public void setViewXY(Context context){
		DeviceSize ds=new DeviceSize(context);
		if(viewXYlist.size()!=0){
			viewXYlist.clear();
		}
		for(int i=0;i<balloonNum;i++){
			// x falls in 50..width-151; nextInt needs a device width above 200.
			float x=50+random.nextInt(ds.getDeviceWidth()-200);
			// y falls from height-199 to height+200, so the balloons start staggered near or below
			// the bottom edge.
			float y=ds.getDeviceHeight()+200-random.nextInt(400);
			ViewXY xy=new ViewXY(x, y);
			viewXYlist.add(xy);
		}
	}
	/**
	 * Returns the first index holding the largest y; on a tie the earlier index wins.
	 */
	private int getMaxViewYIndex(){
		int maxIndex=0;
		int size=viewXYlist.size();
		float[] ys=new float[size];
		for(int j=0;j<size;j++){
			ys[j]=viewXYlist.get(j).viewY;
		}
		float max=ys[0];
		for(int i=0,length=ys.length;i<length;i++){
			if(ys[i]>max){
				max=ys[i];
				maxIndex=i;
			}
			if(i==length-1){
				break;
			}
		}
		return maxIndex;
	}
	public boolean isMove(){
		return isMove;
	}
	private class ViewXY{
		float viewX,viewY;
		public ViewXY(float x,float y){
			viewX=x;
			viewY=y;
		}
	}
}
