/*
 * Watches the system log for lines carrying key codes 35 and 36 and turns each into a key action.
 * start() launches one daemon Reader thread, which clears the log buffer, runs logcat and scans
 * its output line by line, calling dispatch for each match; stop() only clears the shared running
 * flag. The reader keeps going only while running is set and mThread still names it, so a start()
 * that replaces mThread retires an older reader. dispatch drops a repeat of the same code within
 * 300 ms, then offers it to LogcatLearnBridge before LogKeyBridge.
 */
package com.evvelin.xcertplay;

import android.os.SystemClock;
import android.util.Log;

import java.io.DataInputStream;

public final class WheelLogObserver {

    /**
     * Created lazily by getInstance with double-checked locking; volatile keeps a half-built
     * instance from being seen by another thread.
     */
    private static volatile WheelLogObserver mInstance;
    public static volatile boolean running = false;
    private static volatile Thread mThread;
    /**
     * Debounce state, written only by dispatch; lastKeyCode starts at 0, so the first code 35 or
     * 36 is never dropped.
     */
    private static int lastKeyCode;
    private static long lastDispatchTime = 0;

    public static WheelLogObserver getInstance() {
        if (mInstance == null) {
            synchronized (WheelLogObserver.class) {
                if (mInstance == null) {
                    mInstance = new WheelLogObserver();
                }
            }
        }
        return mInstance;
    }

    public static synchronized void start() {
        // The check and set run under the class lock, which the reader's exit block also takes, so
        // concurrent calls launch one reader.
        if (running) {
            return;
        }
        running = true;
        Log.i("WheelLogObserver", "start");
        // mThread is set before the thread runs, so the reader's loop condition sees it as current
        // from the first pass.
        mThread = new Thread(new Reader());
        mThread.setDaemon(true);
        mThread.start();
    }

    public static void stop() {
        // Only clears the flag. The reader exits after its current readLine returns, which waits
        // for logcat to print another line; a reader that a later start() replaced exits then too.
        running = false;
        Log.i("WheelLogObserver", "stop");
    }

    public static void dispatch(int keyCode) {
        Log.i("WheelLogObserver", "dispatch");
        
        if (keyCode == lastKeyCode) {
            long now = SystemClock.uptimeMillis();
            // Example: code 35 at 1000 ms, then again at 1200 ms, is dropped; a dropped call
            // leaves the stored time, so 35 at 1350 ms passes.
            if (now - lastDispatchTime < 300) {
                return;
            }
        }

        lastKeyCode = keyCode;
        lastDispatchTime = SystemClock.uptimeMillis();
        
        // A true result from feed consumes the code; otherwise 35 goes to byCode(6) and any other
        // code to byCode(7).
        if (LogcatLearnBridge.feed(keyCode)) {
            return;
        }
        if (keyCode == 35) {
            LogKeyBridge.byCode(6);
            return;
        }
        LogKeyBridge.byCode(7);
    }

    static class Reader implements Runnable {
        @Override
        public void run() {
            Log.i("WheelLogObserver", "reader thread start");
            try {
                // Clearing first keeps lines logged before start from being replayed as key
                // presses; a failure here is ignored.
                Runtime.getRuntime().exec("logcat -c").waitFor();
            } catch (Exception e) {
            }
            Process logcat;
            try {
                logcat = Runtime.getRuntime().exec("logcat -v raw");
            } catch (Exception e) {
                Log.w("WheelLogObserver", "cannot start logcat", e);
                WheelLogObserver.running = false;
                return;
            }
            DataInputStream stream = new DataInputStream(logcat.getInputStream());
            Log.i("WheelLogObserver", "stream ready");
            while (WheelLogObserver.running && mThread == Thread.currentThread()) {
                try {
                    String line = stream.readLine();
                    if (line != null) {
                        // Both branches for a code dispatch the same value, so any line containing
                        // "keyCode:35" dispatches 35, and 35 is tested before 36.
                        if (line.contains("state:0 keyCode:35")) {
                            WheelLogObserver.dispatch(35);
                        } else if (line.contains("keyCode:35")) {
                            WheelLogObserver.dispatch(35);
                        } else if (line.contains("state:0 keyCode:36")) {
                            WheelLogObserver.dispatch(36);
                        } else if (line.contains("keyCode:36")) {
                            WheelLogObserver.dispatch(36);
                        }
                    } else {
                        // The end of logcat's output ends the reader.
                        break;
                    }
                } catch (Exception e) {
                    Log.w("WheelLogObserver", "read error", e);
                    break;
                }
            }
            // The logcat process and its pipe end with the reader.
            logcat.destroy();
            synchronized (WheelLogObserver.class) {
                // Clearing the flag lets a later start() launch a fresh reader, unless one already
                // replaced this one.
                if (mThread == Thread.currentThread()) {
                    WheelLogObserver.running = false;
                }
            }
            Log.i("WheelLogObserver", "reader thread exit");
        }
    }
}
