package com.lorvibex.videoeditor;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lorvibex.videoeditor.utils.LogConfig;
import com.lorvibex.videoeditor.utils.VideoUtil;

import java.io.File;
import java.io.IOException;

import sge.ght.bg.oozs;

public class ApplicationController extends Application {
    private static String TAG = "KM";
    private static ApplicationController applicationController = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before installFfmpeg so getInstance works from here on; calling getInstance before
        // onCreate throws IllegalStateException.
        applicationController = this;
        installFfmpeg();
    }


    @SuppressLint("NewApi")
    public void installFfmpeg() {
        File ffmpegFile = new File(getCacheDir(), "ffmpeg");
        String mFfmpegInstallPath = ffmpegFile.toString();
        LogConfig.logD(TAG, "ffmpeg install path: " + mFfmpegInstallPath);
        // The binary is copied only when the file is missing, so a file left by an earlier run is
        // reused as it is. A failed createNewFile is only logged, and the copy is still attempted.
        if (!ffmpegFile.exists()) {
            try {
                ffmpegFile.createNewFile();
                LogConfig.logD(TAG, "Created FFMPEG File. Need to write to it");
            } catch (IOException e) {
                LogConfig.logD(TAG, "Failed to create new file!", e);
            }
            VideoUtil.installBinaryFromRaw(this, R.raw.ffmpeg, ffmpegFile);
        } else {
            LogConfig.logD(TAG, "It was already installed");
        }
        // File.setExecutable exists from API 9 on, which is why NewApi is suppressed and the call
        // is guarded. Below that the execute bit is never set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            ffmpegFile.setExecutable(true);
            LogConfig.logD(TAG, String.valueOf(ffmpegFile.canExecute()));
        }
    }

    public static ApplicationController getInstance() {
        checkInstance();
        return applicationController;
    }

    private static void checkInstance() {
        if (applicationController == null) {
            throw new IllegalStateException("Application not yet created !");
        }
    }

    private static final String PROPERTY_ID = "UA-00000000-0";

    /**
     * Synchronized so concurrent callers create only one Tracker. It is built on first use and
     * reused afterwards.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(0);
            tracker = analytics.newTracker(PROPERTY_ID);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    private Tracker tracker;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        oozs.x(this);
    }
}
