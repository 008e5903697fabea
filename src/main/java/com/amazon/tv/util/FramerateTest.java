/*
 * Holds the data of one animation run: per-frame records in mFrames, a slow-frame count, the
 * longest frame times and start and current times, along with optional method tracing, a logcat
 * reader thread that keeps GC lines and a layout listener on the tested view. report() logs
 * totals, average fps and the longest frames, writes a per-frame CSV when per-frame tracing is
 * chosen, then resets the instance so another run can start.
 */
package com.amazon.tv.util;

import android.os.Debug;
import android.os.Environment;
import android.support.annotation.IntDef;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

/**
 * Utility class to test framerate during an animation.
 * <p/>
 * When a trace is made for each frame, the frame data is written to a .csv file on external
 * storage. This needs the permission {@code android.permission.WRITE_EXTERNAL_STORAGE}.
 */
public final class FramerateTest {

    private static final String TAG = "FramerateTest";

    /**
     * One of the MethodTrace values; report() stops tracing for any value but NONE and writes the
     * CSV only for FRAME.
     */
    @MethodTrace
    public int mMethodTrace = MethodTrace.NONE;
    /**
     * When true, currentTime() reads the Choreographer frame time through FrameTime instead of the
     * wall clock.
     */
    public boolean mUseVsyncTime = false;
    public boolean mEnableLogcatMonitor = false;

    /**
     * Specifies what test to run
     */
    @IntDef({MethodTrace.NONE, MethodTrace.SINGLE, MethodTrace.FRAME})
    public @interface MethodTrace {

        /*
         * No method trace
         */
        int NONE = 1;

        /*
         * Create a trace for the entire run
         */
        int SINGLE = 2;

        /*
         * Create a trace for each frame
         */
        int FRAME = 3;

    }

    public boolean mIsStarted = false;

    public double mStartTime = 0;
    public double mCurrentTime = 0;
    public int mNumberOfSlowFrames = 0;
    public PriorityQueue<Integer> mLongestFrames;
    public List<FrameData> mFrames;
    public View mView;
    public LogcatMonitor mLogcatMonitor;

    public static int sReportCounter = 0;

    public final float mSlowFrameThreshold = 23.f;
    public final int mLongFramesToTrack = 10;

    /**
     * Runs a logcat subprocess and keeps only lines containing GC_, so each frame can be tagged
     * with the garbage collections logged during it.
     */
    public final class LogcatMonitor extends Thread {

        /**
         * StringBuffer is synchronized, which matters because this thread appends while resetFrame
         * is called from another thread.
         */
        private final StringBuffer mFrameLog = new StringBuffer();

        private LogcatMonitor() {}

        @Override
        public void run() {
            Process redLogProcess = null;
            // On the device the log is read with its own logcat binary.
            try {
                redLogProcess = Runtime.getRuntime().exec(new String[] {"logcat"});
                try (BufferedReader in = new BufferedReader(new InputStreamReader(redLogProcess
                        .getInputStream()), 10 * 1024)) {

                    // Interruption is checked only between lines; a null line means the logcat
                    // stream ended.
                    while (!isInterrupted()) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }

                        String keyword = "GC_";
                        if (line.contains(keyword)) {
                            mFrameLog.append(line);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Logcat monitor exception: " + e.getMessage());
            } finally {
                // Destroying the subprocess on every exit path keeps logcat from outliving this
                // thread.
                if (redLogProcess != null) {
                    redLogProcess.destroy();
                }
            }
        }

        /**
         * Returns the GC lines collected since the last call and empties the buffer for the next
         * frame.
         */
        public String resetFrame() {
            String ret = mFrameLog.toString();
            mFrameLog.delete(0, mFrameLog.length());
            return ret;
        }

    }

    /**
     * Logs each measure and layout pass of the tested view.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        public void onGlobalLayout() {
            // Uses the most recently recorded frame index, so a layout before any frame is
            // recorded logs frame -1.
            int frameData = mFrames.size();
            Log.i(TAG, "Measure and Layout occurred at frame " + (frameData - 1) + " " +
                    mCurrentTime + " ms");
        }
    };

    public final class FrameData {

        public final long frameTimeMilliseconds;
        public final double totalTimeSeconds;
        public final String logcatGC;

        public FrameData(long frameTimeMilliseconds, double totalTimeSeconds, String logcat) {
            this.frameTimeMilliseconds = frameTimeMilliseconds;
            this.totalTimeSeconds = totalTimeSeconds;
            this.logcatGC = logcat;
        }

    }

    public FramerateTest() {
    }

    /**
     * Returns seconds either way: nanoseconds divided by 1e9 or milliseconds divided by 1e3, e.g.
     * 1,500 ms becomes 1.5.
     */
    public double currentTime() {
        return mUseVsyncTime ? FrameTime.getNanos() / 1e9 : System.currentTimeMillis() / 1e3;
    }

    /**
     * Print a report about the FPS test.
     */
    public void report() {
        // After the reset at the end of this method, a second call returns at once.
        if (!mIsStarted) {
            return;
        }

        if (mMethodTrace != MethodTrace.NONE) {
            Debug.stopMethodTracing();
        }

        // Interrupt then join, so the reader thread has stopped before its reference is dropped;
        // the join waits for the current readLine to return.
        if (mEnableLogcatMonitor && mLogcatMonitor != null) {
            try {
                mLogcatMonitor.interrupt();
                mLogcatMonitor.join();
                mLogcatMonitor = null;
            } catch (Exception e) {
                Log.e(TAG, "Failed to join logcat monitor: " + e.getMessage());
            }
        }

        int totalLongFrameTimes = 0;
        List<Integer> orderedLongFrames;
        orderedLongFrames = new ArrayList<Integer>(mLongestFrames);

        // the collection is not ordered
        Collections.sort(orderedLongFrames);
        // order from highest to lowest
        Collections.reverse(orderedLongFrames);

        // generate string for stats
        String longFrames = "";
        // Builds a space-separated list and a running sum; e.g. 45, 30, 25 give "45 30 25" and a
        // total of 100, averaging 33.3 below.
        for (int i = 0; i < orderedLongFrames.size(); ++i) {
            longFrames += String.valueOf(orderedLongFrames.get(i));
            if (i != orderedLongFrames.size() - 1) {
                longFrames += " ";
            }
            totalLongFrameTimes += orderedLongFrames.get(i);
        }

        // Average duration of the longest frames
        float averageLongFramerate = totalLongFrameTimes / (float) orderedLongFrames.size();
        // Elapsed run time in seconds; avg_fps is frame count over this, e.g. 60 frames in 2.0 s
        // gives 30.
        double totalTimeSeconds = mCurrentTime - mStartTime;

        Log.e(TAG, String.format("Report %d gc time=%f num_frames=%d num_slow_frames=%d avg_fps=%f",
                sReportCounter, totalTimeSeconds, mFrames.size(), mNumberOfSlowFrames,
                mFrames.size() / totalTimeSeconds));

        Log.e(TAG, String.format("gc %s, %s",
                String.format(Locale.US, "%d longest frames (ms): %s, Avg: %.1f",
                        mLongFramesToTrack, longFrames, averageLongFramerate),
                String.format(Locale.US, "Num slow frames (> %d ms): %d",
                        (int) mSlowFrameThreshold, mNumberOfSlowFrames)));

        if (mMethodTrace == MethodTrace.FRAME) {
            File fpsResultsFile = new File(Environment.getExternalStorageDirectory(), "FramerateTest_" + sReportCounter + ".csv");
            try {
                if (!fpsResultsFile.exists()) {
                    fpsResultsFile.createNewFile();
                }
                FileWriter fileWriter = new FileWriter(fpsResultsFile, false);
                int i = 0;
                // One CSV row per frame: index, frame milliseconds, cumulative seconds to two
                // decimals, then the GC log text.
                for (FrameData data : mFrames) {
                    fileWriter.append(String.format(Locale.US, "%d, %d, %.2f, %s\n", i,
                            data.frameTimeMilliseconds, data.totalTimeSeconds, data.logcatGC));
                    ++i;
                }
                fileWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "Couldn't write " + fpsResultsFile.getName() + ": " + e.getMessage());
            }
        }

        // Requires mView to still be set from the run; the listener is detached before the view
        // reference is cleared.
        mView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);

        mView = null;
        // Resets run state so the instance can be started again with no method tracing and no
        // logcat monitor.
        mFrames.clear();
        mEnableLogcatMonitor = false;
        mMethodTrace = MethodTrace.NONE;
        mIsStarted = false;
    }

}
