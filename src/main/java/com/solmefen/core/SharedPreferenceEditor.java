/*
 * Saves a SharedPreferences edit in a way that suits the platform version, chosen once and cached.
 * On API 10 and later it uses apply, which writes to disk in the background; otherwise it uses
 * commit.
 */
package com.solmefen.core;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

public abstract class SharedPreferenceEditor {
    private static SharedPreferenceEditor sInstance;

    public static SharedPreferenceEditor getInstance() {
        if (sInstance == null) {
            // The comparison is strict, so API 9 itself still gets the commit path.
            if (Core.sdkVersion > Build.VERSION_CODES.GINGERBREAD)
                sInstance = new ApplySharedPreferenceEditor();
            else
                sInstance = new CommitSharedPreferenceEditor();
        }

        return sInstance;
    }

    public abstract void save(SharedPreferences.Editor editor);

    public static class CommitSharedPreferenceEditor extends SharedPreferenceEditor {
        @Override
        public void save(SharedPreferences.Editor editor) {
            // Blocks until the write finishes.
            editor.commit();
        }
    }

    public static class ApplySharedPreferenceEditor extends SharedPreferenceEditor {
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void save(SharedPreferences.Editor editor) {
            editor.apply();
        }
    }
}
