/*
 * List adapter that shows AdBody rows from a map keyed by position, each row a MsgHolder view with
 * an icon, the body's name and its summary. Icons are read from cached files on external storage,
 * and when a file is missing a download starts while the bundled placeholder is shown.
 */
package com.nordato.appkb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nordato.appkb.AdBody;
import com.nordato.appkb.DownloadProgressListener;
import com.nordato.appkb.Downloader;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;
import com.nordato.appkb.util.AssetDrawables;
import com.nordato.appkb.util.BitmapLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MsgAdapter extends BaseAdapter{

	Context context;
	private Map items = new HashMap();
	
	public MsgAdapter(Context context, Map items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		// The int is boxed to an Integer key, so the map must be keyed by Integer positions 0 to
		// size-1 for lookups to find anything.
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	ImageView imageView;
	
	MsgHolder holder;
	
	private Handler handler = new AdapterHandler(this);
	
	private DownloadProgressListener loader;
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Drawable drawable;
		Bitmap bitmap;
		
		// Starts with the asset placeholder, which is kept whenever storage is unmounted or the
		// icon file is absent.
		bitmap = AssetDrawables.loadBitmap(context, "b/a0.png");
		drawable = AssetDrawables.toDrawable(context, bitmap);
		
		// A recycled convertView is reused as a MsgHolder, and a new one is built only when none
		// is passed.
		holder = (MsgHolder) convertView;
		if(holder == null) {
			holder = new MsgHolder(this, context);
		}

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String filePath = Environment.getExternalStorageDirectory()
					+ "/" + "download/kbanner/" + ((AdBody)items.get(position)).id 
					+ "/icon.png.dat";
			
			File iconFile = new File(filePath);
			if(iconFile.exists()) {
        drawable = BitmapLoader.loadDrawable(context, filePath);
			}
			else {
				// 本地没有图标时下载
				loader = new DownloadProgressListener(context, ((AdBody)items.get(position)), handler);
				// Downloads iconUrl into a file named icon.png.dat for this message id, the same
				// file name the existence check above looks for.
				DownloadTask task = new DownloadTask(((AdBody)items.get(position)).iconUrl, 
				AppHelper.getDownloadFile(context, "icon.png.dat", ((AdBody)items.get(position)).id), 0);
				task.setTag(Integer.valueOf(-1));
				Downloader.start(context, task, loader);
			}
		}
		
		holder.image.setImageDrawable(drawable);
	  holder.title.setText(((AdBody)items.get(position)).name);
	  holder.subtitle.setText(((AdBody)items.get(position)).summary);
		
		return holder;
	}
}
