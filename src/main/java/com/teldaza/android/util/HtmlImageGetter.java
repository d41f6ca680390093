/*
 * Supplies images for Html.fromHtml text in a TextView: each image starts as a placeholder
 * LevelListDrawable showing the ic_launcher drawable, and an AsyncTask fills it in. The task takes
 * the bitmap from BitmapCache or downloads and caches it, scales it to the screen, adds it as
 * level 1 of the same placeholder and re-sets the view's text. The context must be an Activity, as
 * onPostExecute casts it to read the screen width.
 */
package com.teldaza.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.teldaza.android.cache.BitmapCache;
import com.teldaza.android.materialnews.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class HtmlImageGetter implements Html.ImageGetter {
	
	Context context;
	TextView textView;
	
	public HtmlImageGetter(TextView v, Context c) {
		context = c;
		textView = v;
	}

    @Override
    public Drawable getDrawable(String s) {
    	LevelListDrawable result = new LevelListDrawable();
    	Drawable empty = context.getResources().getDrawable(R.drawable.ic_launcher);
    	result.addLevel(0, 0, empty);
    	result.setBounds(0, 0, empty.getIntrinsicWidth(), empty.getIntrinsicHeight());
    	// Every "-150x150" is removed from the source, so "a-150x150.jpg" loads "a.jpg"; the
    	// bounds set above give the span a size before the image arrives.
    	new ImageLoadTask().execute(s.replace("-150x150", ""), result);
    	return result;
    }
    
    class ImageLoadTask extends AsyncTask {

    	private LevelListDrawable placeholder;
    	
		@Override
		protected Object doInBackground(Object... params) {
			String url = (String) params[0];
			placeholder = (LevelListDrawable) params[1];
			try {
				Bitmap bitmap = BitmapCache.getInstance().getBitmap(url);
				if (bitmap != null)
					return bitmap;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				BitmapCache.getInstance().putBitmap(url, bitmap);
				return bitmap;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any read failure returns null, and onPostExecute then leaves the placeholder as it
			// is.
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			Bitmap bitmap = (Bitmap) result;
			if (bitmap != null) {
				int screenWidth = ((Activity) context).getWindowManager()
						.getDefaultDisplay().getWidth();
				screenWidth -= 100;
				// Example: a 1180-pixel-wide screen gives 1080 and 610; a taller-than-wide bitmap
				// becomes 610x1080 and any other becomes 1080x610, whatever its own proportions.
				Double w = screenWidth / 1.77;
				Bitmap resizedBitmap = null;
				if (bitmap.getHeight() > bitmap.getWidth())
					resizedBitmap = Bitmap.createScaledBitmap(bitmap, w.intValue(), screenWidth, false);
				else
					resizedBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, w.intValue(), false);
				BitmapDrawable myBmp = new BitmapDrawable(resizedBitmap);
				placeholder.addLevel(1, 1, myBmp);
				placeholder.setBounds(0, 0, resizedBitmap.getWidth(),
						resizedBitmap.getHeight());
				placeholder.setLevel(1);
				// Re-set the text so the TextView picks up the new drawable bounds
				CharSequence t = textView.getText();
				textView.setText(t);
			}
		}
    	
    }
}
