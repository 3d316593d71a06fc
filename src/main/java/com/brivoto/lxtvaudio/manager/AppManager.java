/*
 * Holds one lazily created, shared list of activities that screens add themselves to and remove
 * themselves from. finishAllActivity finishes every listed screen not already finishing, then
 * empties the list. Nothing here synchronises access to the instance or the list.
 */
package com.brivoto.lxtvaudio.manager;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open screens so that they can all be closed at once.
 */
public class AppManager {
    private static AppManager instance;
    private List<Activity> activities = new ArrayList<>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        // remove drops only the first matching entry and ignores an activity that is not listed.
        activities.remove(activity);
    }

    /**
     * 关闭所有界面
     */
    public void finishAllActivity() {
        // The loop walks a copy, so a removeActivity call made while it runs cannot change the
        // list being iterated.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is cleared at once, so later onDestroy calls find nothing to remove, which
        // remove tolerates.
        activities.clear();
    }
}
