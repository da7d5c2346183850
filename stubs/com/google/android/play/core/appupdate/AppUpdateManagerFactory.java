// Stand-in for Google Play Core's in-app update (served as com.google.android.play:app-update; the
// update service is the Play Store app, which is not here).
// The store here has no update unless the system property "playstore.availableVersionCode" names a
// version code above the installed one. A started flow "downloads" at once and reports DOWNLOADED;
// completeUpdate records the install. Each step is logged and kept in the manager's events.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands out a manager that asks no store, so its steps only log, record events and notify
 * listeners.
 */
public final class AppUpdateManagerFactory {
    private static final String TAG = "PlayCoreUpdate";

    private AppUpdateManagerFactory() {}

    public static AppUpdateManager create(Context context) {
        return new StoreAppUpdateManager(context.getApplicationContext());
    }

    public static final class StoreAppUpdateManager implements AppUpdateManager {
        private final Context context;
        private final List<InstallStateUpdatedListener> listeners = new CopyOnWriteArrayList<>();
        public final List<String> events = new CopyOnWriteArrayList<>();

        StoreAppUpdateManager(Context context) {
            this.context = context;
        }

        private void event(String event) {
            events.add(event);
            Log.i(TAG, event);
        }

        @Override
        public Task<AppUpdateInfo> getAppUpdateInfo() {
            int installed = 0;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                installed = (int) info.getLongVersionCode();
            } catch (Exception e) {
                Log.w(TAG, "Installed version unknown", e);
            }
            int available = Integer.getInteger("playstore.availableVersionCode", 0);
            AppUpdateInfo info = available > installed
                    ? new AppUpdateInfo(available, UpdateAvailability.UPDATE_AVAILABLE)
                    : new AppUpdateInfo(installed, UpdateAvailability.UPDATE_NOT_AVAILABLE);
            event("appUpdateInfo " + info);
            return Tasks.forResult(info);
        }

        @Override
        public void registerListener(InstallStateUpdatedListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(InstallStateUpdatedListener listener) {
            listeners.remove(listener);
        }

        @Override
        public Task<Integer> startUpdateFlow(AppUpdateInfo appUpdateInfo, Activity activity, AppUpdateOptions options) {
            event("startUpdateFlow type=" + options.appUpdateType() + " version=" + appUpdateInfo.availableVersionCode());
            // Listeners get DOWNLOADING then DOWNLOADED on the calling thread before the task
            // returns, and nothing is shown on the activity, unlike Play Core, which shows an
            // update screen and reports progress later.
            for (int status : new int[]{InstallStatus.DOWNLOADING, InstallStatus.DOWNLOADED}) {
                for (InstallStateUpdatedListener listener : listeners) {
                    listener.onStateUpdate(new InstallState(status));
                }
            }
            return Tasks.forResult(Activity.RESULT_OK);
        }

        @Override
        public Task<Void> completeUpdate() {
            event("completeUpdate");
            return Tasks.forResult(null);
        }
    }
}
