/*
 * Turns a list of Device records into spinner rows that show each kid's name and head image. The
 * image is loaded from a file named by the device id under ConstantParams.imagePath, and a default
 * name and default icon are used when either is missing.
 */
package com.example.secondbracelet.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratro.db.Device;
import com.custom.util.ConstantParams;
import com.renletor.kidproject.R;

import java.io.File;
import java.util.List;

@SuppressLint("ViewHolder")
public class AdapterKidsNameSpinner extends BaseAdapter{
    
    //上下文  
    private Context mContext;  
    //需要显示的设备列表  
    private List<Device> listDev;  
  
    public AdapterKidsNameSpinner(Context context,List<Device> listdev) {  
        super();  
        this.mContext = context;  
        this.listDev = listdev;  
    }  
       
    @Override  
    public int getCount() {  
        return listDev.size();  
    }  
    @Override  
    public Device getItem(int position) {  
        return listDev.get(position);  
    }  
    @Override  
    public long getItemId(int position) {  
        return position;  
    }  
  
    /**
     * Replaces only the backing list; the list view is not told to refresh, so callers need
     * notifyDataSetChanged afterwards.
     */
    public void setData(List<Device> listdev){
    	this.listDev = listdev;
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	// A new row is inflated on each call, and convertView is not used.
    	View view = LayoutInflater.from(mContext).inflate(R.layout.item_kidsname_spinner, parent, false);
    	ImageView image = (ImageView) view.findViewById(R.id.imageView1);
    	TextView tv = (TextView) view.findViewById(R.id.names);
    	Device dev = getItem(position);
		String nameOfKid = dev.getNameOfKid();
		Bitmap iconBitmap = getIconBitmap(dev.getDevice_id());
		// Both an empty and a null name fall back to baby_default_name; calling equals on the
		// literal does not throw for null.
		if ("".equals(nameOfKid) || nameOfKid == null) {
			nameOfKid = mContext.getString(R.string.baby_default_name);
		}
		if (iconBitmap == null) {
			iconBitmap = BitmapFactory
					.decodeResource(mContext.getResources(), R.drawable.icon_head);
			image.setImageBitmap(iconBitmap);
		} else {
			image.setImageBitmap(iconBitmap);
		}
		tv.setText(nameOfKid);
    	return view;
    }  
    /**
     * Returns null when no file exists for the id or when BitmapFactory cannot decode it, and
     * getView then uses icon_head.
     */
    private Bitmap getIconBitmap(String pid) {// 获取头像
		Bitmap bitmap = null;
		String path = ConstantParams.imagePath + pid;
		File file = new File(path);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(path);
		}
		return bitmap;
	}
  
}
