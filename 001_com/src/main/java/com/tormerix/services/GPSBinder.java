/*
 * Bridges web-page JavaScript to an external location service app through broadcasts. The
 * constructor starts that service with an explicit intent. startGPS registers a receiver for
 * location broadcasts and sends a start broadcast. Each incoming location is copied into one
 * reused GpsSource and handed to the stored callback. closeGPS unregisters the receiver and sends
 * a stop broadcast, so it is meant to follow startGPS.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnGpsCallBack;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GpsSource;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;

public class GPSBinder extends BaseService {

    public GPSBinder(Context context) {
        LogUtil.i(this.getClass(), "创建GPS句柄");
        this.androidContext = context;
        // Runs during construction, so a failure to start the service throws out of the
        // constructor.
        initGPS();
    }

    // 广播动作，服务端向客户端发广播，同时把位置信息传送客户端
    private static final String BD_REQUEST_LOCATION = "bd.request.location";
    /**
     * BD_REQUEST_LOCATION is the incoming location broadcast; the start and stop actions are sent
     * out to the service.
     */
    private static final String BD_START_LOCATION = "bd.start.location";
    private static final String BD_STOP_LOCATION = "bd.stop.location";

    @JavascriptInterface
    private void initGPS() {
        LogUtil.i(this.getClass(), "初始化GPS服务");
        try {
            Intent gpsStart = new Intent();
            gpsStart.setAction("com.mdm.location.service");
            // Setting the package makes the intent explicit, so only the named location app's
            // service can be started.
            gpsStart.setPackage("com.mdm.location");
            androidContext.startService(gpsStart);
        } catch (Exception e) {
            // Any failure marks GPS as unusable and is rethrown through rethrow. That passes a
            // checked Exception out without a throws clause.
            ifCanGpsWork = false;
            throw rethrow(new Exception(LanguageUtils.getInstanse().getLanguageString("请确保GPS服务apk存在于系统当中！", "Please ensure that the GPS service apk exists in the system!")));
        }
    }
    /**
     * 加载广播接收器
     **/
    @JavascriptInterface
    public void startGPS(OnGpsCallBack gpscallback) {
        LogUtil.i(this.getClass(), "启动GPS服务请求");
        if (!ifCanGpsWork) {
            gpscallback.onError(LanguageUtils.getInstanse().getLanguageString("GPS服务未安装，不能提供服务", "GPS service is not installed and cannot provide service"));
        }
        this.gpsCallBack = gpscallback;
//        启动广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(BD_REQUEST_LOCATION);
        // The receiver is registered before the start broadcast goes out, so it is already
        // listening when locations begin to arrive.
        androidContext.registerReceiver(mReceiver, filter);
        //启动gps服务
        Intent startIntent = new Intent();
        startIntent.setAction(BD_START_LOCATION);
        androidContext.sendBroadcast(startIntent);
    }

    @JavascriptInterface
    public void closeGPS() {
        LogUtil.i(this.getClass(), "关闭GPS服务");
        // Without a prior startGPS, or on a second call, there is no receiver to unregister.
        try {
            androidContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            LogUtil.i(this.getClass(), "GPS广播接收器未注册");
        }
        Intent endIntent = new Intent();
        endIntent.setAction(BD_STOP_LOCATION);
        androidContext.sendBroadcast(endIntent);
    }

    // GPS客户端广播接收器
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                LogUtil.i(this.getClass(), "获取GPS定位广播");
                // Broadcasts with any other action are ignored. A broadcast with no action would
                // throw here, because equals is called on the action.
                if (action.equals(BD_REQUEST_LOCATION)) {
                    LogUtil.i(this.getClass(), intent.getStringExtra("latitude"));
                    LogUtil.i(this.getClass(), intent.getStringExtra("lontitude"));
                    LogUtil.i(this.getClass(), intent.getStringExtra("time"));
                    LogUtil.i(this.getClass(), intent.getStringExtra("radius"));
                    LogUtil.i(this.getClass(), intent.getStringExtra("msg"));
                    // Created on the first location and then reused. Each broadcast overwrites all
                    // five fields, so the callback always receives the same object. The
                    // "lontitude" key must match the sender's spelling exactly.
                    if (gps == null) {
                        gps = new GpsSource();
                    }
                    gps.setLatitude(intent.getStringExtra("latitude"));
                    gps.setLontitude(intent.getStringExtra("lontitude"));
                    gps.setTime(intent.getStringExtra("time"));
                    gps.setRadius(intent.getStringExtra("radius"));
                    gps.setMsg(intent.getStringExtra("msg"));
                    // The location is still stored when no callback is set.
                    if (gpsCallBack != null) {
                        gpsCallBack.onGetGps(gps);
                    }
                }
            }
        }
    };
    private GpsSource gps = null;
    private boolean ifCanGpsWork = true;
    private OnGpsCallBack gpsCallBack = null;

    // 不声明受检异常而直接抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
