/*
 * Queries the system ConnectivityManager through the given Application to report on the active
 * network. isAvailable reduces this to a yes/no answer that accepts only Wi-Fi or mobile
 * connections the system reports as available. getNetType returns the raw type constant. Both log
 * every branch at error level.
 */
package com.velvetra.demo.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class ConnectivityManagerUtil {
    /**
     * 判断当前网络是否可用
     *
     * @return true可用
     */
    public static boolean isAvailable(Application application) {
        // A null service ends the check as unavailable instead of failing on the next call.
        ConnectivityManager connManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connManager) {
            Log.e("------------", "connManager为空");
            return false;
        } else {
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when no default network is up, so false here means
            // there is no connection at all.
            if (netInfo == null) {
                Log.e("------------", "没有网络连接");
                return false;
            } else {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.e("------------", "当前网络为WIFI");
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Log.e("------------", "当前网络为4G");
                } else {
                    Log.e("------------", "当前网络不是WiFi，也不是4G");
                    // Any other type, such as Ethernet or Bluetooth tethering, counts as
                    // unavailable even while connected.
                    return false;
                }
                // Only Wi-Fi or mobile reach this point, so true needs both an accepted type and
                // the system's availability flag.
                if (netInfo.isAvailable()) {
                    Log.e("------------", "当前的网络连接可用");
                    return true;
                } else {
                    Log.e("------------", "当前的网络连接不可用");
                    return false;
                }
            }
        }

    }

    /**
     * 获取当前网络类型
     *
     * @return ConnectivityManager 的网络类型
     */
    public static int getNetType(Application application) {
        // Returns the ConnectivityManager TYPE_ constant unchanged, or -1 when there is no active
        // network. Only Wi-Fi and mobile are logged, and other types pass through without a log
        // line.
        Context mContext = application.getApplicationContext();
        ConnectivityManager connMgr = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null) {
            return -1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            Log.e("------------", "当前网络为WIFI");
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            Log.e("------------", "当前网络为4G");
        }

        return info.getType();
    }
}
