/*
 * Receives a download outcome: a Bitmap on success, otherwise an error description.
 */
package com.velvetra.demo.util.http;

import android.graphics.Bitmap;

public interface ReadHttpImgCallback {
    void callback(boolean success, Bitmap bitmap, String errdes);
}
