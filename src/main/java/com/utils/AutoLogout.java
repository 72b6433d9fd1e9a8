/*
 * A WorkManager worker that sets one flag in UserDefaults, saves it and returns success. It never
 * fails and never asks for a retry, and running it twice leaves the same stored state.
 */
package com.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Marks the automatic logout as due; the screens and the next launch carry it out. */
public class AutoLogout extends Worker {

    public AutoLogout(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setShouldAutoLogout(true);
        defaults.save();
        return Result.success();
    }
}
