/*
 * Shows a horizontal gallery of bitmaps through an inner adapter that reads the images field on
 * every call. The setters either replace the whole list or one entry, and then notify the adapter
 * so the gallery redraws. Each image is drawn with a thin frame in frameColor.
 */
package com.nordato.appkb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery of screenshots, framed in frameColor. The default images show until images are set.
 */
class ImageGallery extends Gallery {

	final int frameColor;
	/**
	 * Replaced wholesale by the setters. The adapter reads this field each time, so it sees the
	 * new list.
	 */
	private List images = new ArrayList();
	private BaseAdapter adapter = new ImageAdapter();

	ImageGallery(Context context) {
		this(context, 0);
	}

	ImageGallery(Context context, int frameColor) {
		super(context);
		this.frameColor = frameColor;
		setAdapter(adapter);
	}

	void setDefaultImages(Bitmap first, Bitmap second) {
		images = new ArrayList();
		images.add(first);
		images.add(second);
		adapter.notifyDataSetChanged();
	}

	void setImages(List list) {
		// Copies the caller's list, so later changes to it don't reach the gallery.
		images = new ArrayList(list);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Replaces the image at position; other positions are ignored.
	 */
	void setImage(Bitmap bitmap, int position) {
		// An out-of-range position is dropped: with the two default images, position 2 changes
		// nothing.
		if (position >= 0 && position < images.size()) {
			images.set(position, bitmap);
			adapter.notifyDataSetChanged();
		}
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call builds a fresh ImageView rather than reusing convertView.
			ImageView image = new ImageView(getContext());
			image.setImageBitmap((Bitmap) images.get(position));
			image.setAdjustViewBounds(true);
			// The 2-pixel padding lets the frameColor background show as a 2-pixel border around
			// the bitmap.
			image.setPadding(2, 2, 2, 2);
			image.setBackgroundColor(frameColor);
			image.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
					Gallery.LayoutParams.WRAP_CONTENT));
			return image;
		}
	}
}
