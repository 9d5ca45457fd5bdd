/*
 * Answers device queries from web-page JavaScript. Serial number, KSN and system and sp versions
 * come from PosAccessoryManager.getVersion with a selector code. Manufacturer and model come from
 * Build, and the app version from PackageManager. The sp clock can be read and set. The capability
 * checks return fixed values and never probe the hardware.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class DeviceInfoBinder extends BaseService {

    public DeviceInfoBinder(Context context) {
        androidContext = context;
    }

    @JavascriptInterface
    @SuppressLint("NewApi")
    public String getSN() {
        // getVersion(7) is called twice, once for the log and once for the return value.
        LogUtil.i(this.getClass(), "getSN :"+PosAccessoryManager.getDefault().getVersion(7));
        return PosAccessoryManager.getDefault().getVersion(7);
    }

    /**
     * 获取终端序列号的厂商ID
     */
    @JavascriptInterface
    public String getVID() {
        // Always returns null.
        return null;
    }

    /**
     * 获取终端厂商名称
     */
    @JavascriptInterface
    public String getVName() {
        return android.os.Build.MANUFACTURER;
    }

    /**
     * 获取KSN号
     */
    @JavascriptInterface
    public String getKSN() {
        return PosAccessoryManager.getDefault().getVersion(8);
    }

    /**
     * 是否支持IC卡
     */
    @JavascriptInterface
    public boolean isSupportIcCard() {
        // This and the other isSupport methods return a constant true whatever terminal they run
        // on.
        return true;
    }

    /**
     * 是否支持磁卡
     */
    @JavascriptInterface
    public boolean isSupportMagCard() {
        return true;
    }

    /**
     * 是否支持射频卡
     */
    @JavascriptInterface
    public boolean isSupportRFCard() {
        return true;
    }

    /**
     * 是否支持打印机
     */
    @JavascriptInterface
    public boolean isSupportPrint() {
        return true;
    }

    /**
     * 是否支持离线
     */
    @JavascriptInterface
    public boolean isSupportOffLine() {
        return true;
    }

    /**
     * 是否支持蜂鸣器
     */
    @JavascriptInterface
    public boolean isSupportBeep() {
        return true;
    }

    /**
     * 是否支持LED指示灯
     */
    @JavascriptInterface
    public boolean isSupportLed() {
        return true;
    }

    /**
     * 获取应用版本号
     */
    @JavascriptInterface
    public String getVersion() {
        try {
            // Reads versionName from this app's own package info. If the package lookup fails, the
            // stack trace is printed and null is returned.
            return androidContext.getPackageManager().getPackageInfo(androidContext.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取SDK版本号
     */
    @JavascriptInterface
    public String getSDKVersion() {
        // A fixed string, not read from the SDK.
        return "2.0.19";
    }


    public String getDeviceType() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public void setSpTime(byte[] buffer) {
        // The byte layout of the buffer is whatever PosAccessoryManager expects; it is passed
        // through without checks.
        PosAccessoryManager.getDefault().setDateTime(buffer);
    }

    @JavascriptInterface
    public byte[] getSpTime() {
        return PosAccessoryManager.getDefault().getDateTime();
    }

    @JavascriptInterface
    public String getSystemVersion() {
        return PosAccessoryManager.getDefault().getVersion(3);
    }


    @JavascriptInterface
    public String getSystemSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }
}
