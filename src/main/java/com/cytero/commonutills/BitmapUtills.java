/*
 * Downloads an image from a URL on a background thread, decodes it and hands the Bitmap to a
 * listener on the main thread.
 */
package com.cytero.commonutills;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtills {

	public interface RemoteBitmapLoadListener {
		void onFinish(Bitmap bitmap);
	}

	public static void getRemoteImage(final String url, final RemoteBitmapLoadListener listener) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... nothing) {
				// The try-with-resources closes the stream even when decoding fails.
				try (InputStream in = new URL(url).openStream()) {
					// decodeStream gives null for bytes it cannot decode, so the listener sees
					// null then too.
					return BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					Log.e("BitmapUtills", Log.getStackTraceString(e));
					// A failed download also reaches the listener as null, never as an exception.
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				listener.onFinish(bitmap);
			}
		}.execute();
	}
}
