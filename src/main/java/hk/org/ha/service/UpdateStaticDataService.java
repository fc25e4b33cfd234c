/*
 * Runs as a started service that launches a CheckNUpdateStaticDataTask for each start request; it
 * does not support binding.
 */
package hk.org.ha.service;

import app.task.CheckNUpdateStaticDataTask;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import hk.org.ha.mshr.MyApplication;

/**
 * 更新靜態資料的背景服務
 */
public class UpdateStaticDataService extends Service {
    MyApplication app;

    /**
     * 當服務綁定時回調
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Binding always fails with UnsupportedOperationException, so the service can only be
        // started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * 服務建立時回調
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 服務銷毀時回調
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
    }

    /**
     * 記憶體不足時回調
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * 啟動服務時回調
     *
     * @param intent 啟動意圖
     * @param flags 啟動旗標
     * @param startId 啟動 ID
     * @return 服務啟動模式
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, so no task runs. In both cases the default Service return
        // value is passed on.
        if (null != intent) {
            String tag = intent.getStringExtra("tag");

            app = (MyApplication) this.getApplication();
            AsyncTask task;
            // Callers must put a "tag" string extra. "Activation" pairs the task with the
            // application's activation activity, any other tag pairs it with its MshrView
            // activity, and the tag itself is handed to the task.
            if (tag.equals("Activation")) {
                task = new CheckNUpdateStaticDataTask(app.getActivationActivity(), tag);
            } else {
                task = new CheckNUpdateStaticDataTask(app.getMshrViewActivity(), tag);
            }
            // The task runs on the shared thread pool, so several start requests can update in
            // parallel.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 當任務移除時回調
     *
     * @param rootIntent 最近移除的根意圖
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * 系統要求修整記憶體時回調
     * @param level 記憶體修整級別
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
