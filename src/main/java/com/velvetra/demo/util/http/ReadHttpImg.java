/*
 * Downloads one image over HTTP on a background thread and passes the decoded Bitmap, or an error
 * message, to a listener. Callers register a ReadHttpImgCallback with addListener and then call
 * getBitmapFromNet. doInBackground packs the outcome into a Bundle under the result, bitmap and
 * errstring keys. onPostExecute unpacks that Bundle on the main thread and drops the listener.
 */
package com.velvetra.demo.util.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReadHttpImg extends AsyncTask<String, Object, Bundle> {
    private final String TEXTTAG = "ReadHttpImg";
    private boolean fromNet = false;
    private boolean isThumbnail = false;
    /**
     * Must be set before getBitmapFromNet runs, and is cleared after the single delivery, so each
     * task instance reports once.
     */
    ReadHttpImgCallback icallback;

    public void addListener(ReadHttpImgCallback _icallback) {
        icallback = _icallback;
    }

    /**
     * 从网络获取对应的图片
     *
     * @param imgUrl
     */
    public void getBitmapFromNet(String imgUrl) {
        // An AsyncTask may be executed only once, so each download needs a new instance. The
        // thread pool lets several downloads run in parallel.
        fromNet = true;

        // 执行AsyncTask
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                imgUrl);
    }

    /**
     * AsyncTask - doInBackground
     */
    @Override
    protected Bundle doInBackground(String... params) {
        Bitmap bitmap = null;
        Bundle bundle = null;
        try {
            URL url = new URL(params[0]);
            HttpURLConnection httpConn = (HttpURLConnection) url
                    .openConnection();

            // Only the connect phase is bounded, to 8000 ms. No read timeout is set here.
            httpConn.setConnectTimeout(8000);
            httpConn.setRequestMethod("GET");

            InputStream is = httpConn.getInputStream();

            BufferedInputStream bis = new BufferedInputStream(is);

            // decodeStream returns null for bytes it cannot decode, which ends in the failure
            // bundle.
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
            if (bitmap == null) {
                throw new IOException("not an image: " + params[0]);
            }

            // On success the bundle holds result true and the Bitmap under bitmap. Failures carry
            // errstring instead.
            bundle = new Bundle();
            bundle.putBoolean("result", true);
            bundle.putParcelable("bitmap", bitmap);

        } catch (MalformedURLException e) {
            e.printStackTrace();
            bundle = new Bundle();
            bundle.putBoolean("result", false);
            bundle.putString("errstring", e.getLocalizedMessage());
        } catch (IOException e) {
            e.printStackTrace();
            bundle = new Bundle();
            bundle.putBoolean("result", false);
            bundle.putString("errstring", e.getLocalizedMessage());
        } catch (Exception e) {
            e.printStackTrace();
            bundle = new Bundle();
            bundle.putBoolean("result", false);
            bundle.putString("errstring", e.getLocalizedMessage());
        }

        return bundle;
    }

    /**
     * AsyncTask - onPostExecute
     */
    @Override
    protected void onPostExecute(Bundle result) {
        super.onPostExecute(result);
        if (result == null) {
            icallback = null;
            return;
        }

        // get bitmap
        boolean ok = result.getBoolean("result");
        // getBoolean defaults to false, so a bundle without result is reported as a failure.
        if (ok) {
            icallback.callback(true, result.getParcelable("bitmap"), null);
        } else {
            icallback.callback(false, null, result.getString("errstring"));
        }

        icallback = null;

    }
}
