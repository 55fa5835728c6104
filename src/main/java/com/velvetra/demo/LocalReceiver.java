/*
 * Turns Android broadcast delivery into a callback: each intent the receiver gets is passed
 * unchanged to the ResultHandler supplied at construction, which must not be null.
 */
package com.velvetra.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalReceiver extends BroadcastReceiver {
    private ResultHandler resultHandler;

    public LocalReceiver(ResultHandler handler) {
        this.resultHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        resultHandler.handle(intent);
    }

    public interface ResultHandler {
        void handle(Intent intent);
    }
}
