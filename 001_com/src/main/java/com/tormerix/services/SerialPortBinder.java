/*
 * Exposes a serial tty device to JavaScript in a WebView through methods marked
 * @JavascriptInterface. The call order is open, then init, then any mix of readData and sendData,
 * then close. mTtyDevice is only assigned in open, so every other method needs open to have run
 * first. Each failure is thrown as an Exception whose message LanguageUtils picks in Chinese or
 * English, and @SneakyThrows lets these checked exceptions leave methods that declare no throws
 * clause.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

import lombok.SneakyThrows;

public class SerialPortBinder extends BaseService{

    /**
     * Shared by every method; null until open runs, and each later open replaces it with a new
     * instance.
     */
    private TtyDevice mTtyDevice;
    private static final String TTY_DEV = "/dev/ttyGS1";
    private static final String TTY_DEV_P2000L = "/dev/ttyGS0";
    /**
     * Size of the scratch buffer in readData, so one call returns at most 1024 bytes.
     */
    private static final int READ_BUF_LENGTH = 1024;

    public SerialPortBinder(Context context) {
        this.androidContext = context;

        LogUtil.e(getClass(),"安卓sdk版本 " + Build.VERSION.SDK_INT );
    }

    @JavascriptInterface
    @SneakyThrows
    public boolean close() {
        LogUtil.i(getClass(),"close");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(),"not opened");
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "串口未打开", "Unopened serial port"));
        }

        // Only a return of 0 counts as success. The field keeps the closed device, so a later open
        // builds a fresh one.
        int ret = mTtyDevice.ttyClose();
        if (ret != 0) {
            LogUtil.i(getClass(),"init error: " + ret);
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "串口关闭失败", "Serial port closure failed"));
        }
        return true;
    }

    @JavascriptInterface
    @SneakyThrows
    public boolean init(int brt, byte datab, byte stop, byte parity, boolean usb) {
        LogUtil.i(getClass(),"init");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(),"init error, not opened");
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "init失败,串口未打开", "Init failed and the string is not opened"));
        }
        // In USB mode brt, datab, stop and parity are ignored; only ttyUsbInit(true) is called.
        if (usb) {
            int ret = mTtyDevice.ttyUsbInit(true);
            if (ret != 0) {
                LogUtil.i(getClass(),"open2 error: " + ret);
                throw new Exception(
                    LanguageUtils.getInstanse().getLanguageString(
                        "ttyUsbInit失败 " + ret, "ttyUsbInit failure " + ret));
            }
        } else {
            // ttyInit takes parity before stop, the reverse of this method's parameter order.
            int ret = mTtyDevice.ttyInit(brt, datab, parity, stop);
            if (ret != 0) {
                LogUtil.i(getClass(),"init error: " + ret);
                throw new Exception(
                    LanguageUtils.getInstanse().getLanguageString(
                        "ttyInit失败 " + ret, "ttyInit failure " + ret));
            }
        }
        return true;
    }

    @JavascriptInterface
    @SneakyThrows
    public boolean open() {
        // Below API level 22 the device is TTY_DEV, otherwise TTY_DEV_P2000L. Each call closes the
        // previous TtyDevice, if open, and builds a new one.
        if (mTtyDevice != null && mTtyDevice.isOpened()) {
            mTtyDevice.ttyClose();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            LogUtil.e(getClass(),"/dev/ttyGS1串口");
            mTtyDevice = new TtyDevice(TTY_DEV);
        } else {
            LogUtil.e(getClass(),"/dev/ttyGS10串口");
            mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
        }
        // Only a negative result counts as failure; zero and positive values are accepted.
        int ret = mTtyDevice.ttyOpen(1026);
        if (ret < 0) {
            LogUtil.i(getClass(), "open1 error: " + ret);
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "ttyOpen失败 " + ret, "ttyOpen failure " + ret));
        }
        return true;
    }

    @JavascriptInterface
    @SneakyThrows
    public byte[] readData(int timeout_ms) {
        LogUtil.i(getClass(),"readData ");
        validateMinNumber(timeout_ms, "timeout", 0);
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(),"readData error, not opened");
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "readData error,串口未打开", "readData error, the serial port is not opened"));
        }
        LogUtil.i(getClass(),"timeout:" + timeout_ms);
        // The deadline is measured from here, so the time spent on the open check and logging is
        // not counted.
        long beginTime = System.currentTimeMillis();
        byte[] temp  = new byte[READ_BUF_LENGTH];
        int ret;
        do {
            // Time is checked only between reads, so a call to ttyReadBlock that blocks can run
            // past the deadline before the timeout is seen.
            if (isTimeout(beginTime,timeout_ms)) {
                throw new Exception(
                    LanguageUtils.getInstanse().getLanguageString(
                        "串口超时", "A serial port timeout"));
            }
            // A positive result is the number of bytes read into temp. Zero and any negative value
            // other than -1 go round the loop again, while -1 ends it with an error.
            ret = mTtyDevice.ttyReadBlock(temp);
            if (ret > 0) {
                LogUtil.i(getClass(),"read ok:" + ret);
                // Copies into an array of exactly ret bytes, so the caller never sees the unused
                // tail of the 1024-byte buffer. For example, a 7-byte reply yields byte[7].
                byte[] data = new byte[ret];
                System.arraycopy(temp, 0, data, 0, ret);
                return data;
            }
        } while (ret != -1);
        throw new Exception(
            LanguageUtils.getInstanse().getLanguageString(
                "ttyReadBlock出错 " + ret, "ttyReadBlock error " + ret));
    }

    @JavascriptInterface
    @SneakyThrows
    public boolean sendData(byte[] data) {
        LogUtil.i(getClass(),"sendData");
        validateNull(data, "data");
        if (!mTtyDevice.isOpened()) {
            LogUtil.i(getClass(),"readData error, not opened");
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "readData error,串口未打开", "readData error, the serial port is not opened"));
        }
        if (mTtyDevice.isOpened() && data != null) {
            int ret = mTtyDevice.ttyWrite(data);
            // A partial write counts as failure. Writing 10 bytes with ret 6 throws an error
            // carrying 6, and nothing is retried.
            if (ret == data.length) {
                LogUtil.i(getClass(),"sendData:" + BCDHelper.bcdToString(data,0,data.length));
                return true;
            }
            LogUtil.i(getClass(),"sendData error:" + ret);
            throw new Exception(
                LanguageUtils.getInstanse().getLanguageString(
                    "串口发送数据异常 " + ret, "The serial port sends the data exception " + ret));
        }
        LogUtil.i(getClass(),"not opened or data null");
        // Reached only when the device is closed or data is null after the checks above.
        throw new Exception(
            LanguageUtils.getInstanse().getLanguageString(
                "串口发送数据异常 not opened or data null", "The serial port sends the data exception not opened or data nul"));
    }

    // A negative timeout never expires; otherwise 20 ms of slack are allowed
    private boolean isTimeout(long beginTime, int time_ms) {
        LogUtil.i(getClass(),"isTimeout: beginTime = " + beginTime
                                    + " timeout = " + time_ms
        );

        if (time_ms < 0) {
            return false;
        }
        long diffTime = System.currentTimeMillis() - beginTime;
        // Example: with time_ms 500, an elapsed time of 520 ms is still in time and 521 ms times
        // out, because the test is strictly greater than.
        long timeOut = time_ms + 20;
        if (diffTime > timeOut) {
            return true;
        }
        else {
            return false;
        }
    }

}
