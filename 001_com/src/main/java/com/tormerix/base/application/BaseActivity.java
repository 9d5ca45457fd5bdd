/*
 * Base screen that closes itself after a stretch with no user input. onCreate loads the idle limit
 * in seconds from the shared terminal settings. Every touch, key release and returned activity
 * result re-arms a single delayed message on mHandler, and when that message fires
 * handlerTimeoutMsg runs, which finishes the activity by default. Pausing, saving state, a user
 * leave hint and destroying all cancel the pending message, and onResume arms it again, so the
 * countdown runs only while the screen is in the foreground.
 */
package com.tormerix.base.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;

public class BaseActivity extends Activity {
    protected GlobalTransData mApp;

    /**
     * Message code for the idle timer, so removeMessages cancels only this message.
     */
    private static final int MSG_TIME_OUT = 30;
    /*
     * 超时时间, 触屏操作和按键操作都会重置超时时间.
     */
    private long mTimeoutSec = 0;

    /**
     * Built with no Looper argument, so it handles messages on the thread that creates the
     * activity, the main thread. Subclasses reach it through getHandler, and any other message
     * codes fall to the default branch and are ignored here.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIME_OUT:
                    handlerTimeoutMsg();
                    break;

                default:
                    break;
            }
        }
    };

    /*
     * 调用此方法实现超时退出操作.
     */
    protected void handlerTimeoutMsg() {
        // Runs on the handler's thread once the idle delay has passed with no reset.
        finish();
    }

    /*
     * 设置超时时间.
     */
    public void setTimeoutSec(long mTimeoutSec) {
        this.mTimeoutSec = mTimeoutSec;
        LogUtil.i(getClass(), "setTimeoutSec" + mTimeoutSec);
        // The new limit takes effect at once, because the pending timer is replaced by one using
        // this value.
        resetTimeOut();
    }

    /*
     * 获取超时时间.
     */
    protected long getTimeoutSec() {
        return mTimeoutSec;
    }

    /*
     * 重置超时时间.
     */
    public void resetTimeOut() {
        // Dropping the pending message first keeps at most one timeout queued, so each input
        // restarts the full countdown instead of adding a second one.
        mHandler.removeMessages(MSG_TIME_OUT);
        // Converts seconds to milliseconds: a limit of 60 gives a delay of 60000 ms.
        mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, mTimeoutSec * 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = GlobalTransData.getInstance();
        // Without terminal settings the limit stays 0. The setting must parse as a long, or
        // parseLong throws NumberFormatException and onCreate fails.
        if (null != mApp.mTerm)
            mTimeoutSec = Long.parseLong(mApp.mTerm.getIdleTimeoutSec());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }


    @Override
    protected void onDestroy() {
        LogUtil.i(getClass(), "onDestroy");
        // Cancelling here keeps a queued timeout from calling finish on a destroyed activity.
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogUtil.i(BaseActivity.class, "onPause");
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onPause();
    }

    @Override
    protected void onResume() {
        LogUtil.i(getClass(), "onResume");
        // Re-arms the countdown that onPause cancelled.
        resetTimeOut();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.i(getClass(), "onSaveInstanceState");
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
        LogUtil.i(getClass(), "onUserLeaveHint");
        mHandler.removeMessages(MSG_TIME_OUT);
        super.onUserLeaveHint();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LogUtil.i(getClass(), "onTouchEvent");
        resetTimeOut();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs for every touch before any view handles it, so taps consumed by child views still
        // reset the timer. onTouchEvent only sees touches that no view consumed.
        resetTimeOut();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtil.i(getClass(), "onKeyUp" + keyCode);
        resetTimeOut();
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resetTimeOut();
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Handler getHandler(){
        return mHandler;
    }
}
