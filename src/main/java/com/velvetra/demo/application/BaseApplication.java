package com.velvetra.demo.application;

import android.app.Application;

import com.velvetra.demo.R;
import com.velvetra.demo.ServerConfig;

/**
 * Application class: keeps the instance for the presenters and loads the servers from the settings
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ServerConfig.initServer(getString(R.string.socket_server), getString(R.string.stun_server),
                getString(R.string.turn_server));
    }
}
