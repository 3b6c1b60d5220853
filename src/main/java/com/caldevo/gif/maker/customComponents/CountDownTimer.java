/*
 * Counts down on a Handler: start() and resume() go through run(), which fixes a deadline on the
 * elapsedRealtime clock and posts one message. Each message reads the time left and either calls
 * onFinish, or calls onTick and posts the next message. pause() keeps the time left, and cancel()
 * drops the queued message. The public methods and the message handler all lock the same instance,
 * so state changes and the callbacks never overlap.
 */
package com.caldevo.gif.maker.customComponents;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/**
 * A count-down like android.os.CountDownTimer that can also be paused and resumed: pause() stops
 * it and keeps the time that was left, resume() goes on with that time. resume() does nothing
 * after cancel() or once the timer has finished.
 */
public abstract class CountDownTimer {

    private static final int MSG = 1;

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    private long mMillisLeft;
    private boolean mRunning = false;
    private boolean mPaused = false;

    public CountDownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized CountDownTimer start() {
        return run(mMillisInFuture);
    }

    public final synchronized void cancel() {
        mRunning = false;
        mPaused = false;
        mHandler.removeMessages(MSG);
    }

    public final synchronized void pause() {
        if (mRunning) {
            mMillisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            // cancel clears mPaused, so the flag is set only after it.
            cancel();
            mPaused = true;
        }
    }

    public final synchronized void resume() {
        if (mPaused) {
            run(mMillisLeft);
        }
    }

    private CountDownTimer run(long millis) {
        mPaused = false;
        mRunning = true;
        mStopTimeInFuture = SystemClock.elapsedRealtime() + millis;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        return this;
    }

    /**
     * Built with no Looper argument, so it runs on the looper of the thread that creates the
     * timer, and that thread must have one.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountDownTimer.this) {
                // A message that was posted after onTick called cancel or pause ends here.
                if (!mRunning) {
                    return;
                }
                // With 10000 ms and an interval of 1000, the first tick comes at once with about
                // 10000 left; when 500 remain, the next message waits only 500 and then finishes.
                long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    mRunning = false;
                    onFinish();
                } else {
                    onTick(millisLeft);
                    sendMessageDelayed(obtainMessage(MSG), Math.min(millisLeft, mCountdownInterval));
                }
            }
        }
    };
}
