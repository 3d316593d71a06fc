/*
 * Wraps two permission flows behind one callback type. The first asks for runtime permissions, and
 * the system's answer arrives through a listener set on BaseActivity. The second checks the
 * Android 8.0+ switch that lets the app install packages: it opens the system settings page and
 * checks again when the user comes back. Each flow ends by calling permissIsPass once to say
 * whether everything was granted.
 */
package com.brivoto.lxtvaudio.permissions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.brivoto.lxtvaudio.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionsTool {

    /**
     * Request code for the unknown-sources settings page; the activity-result listener below
     * ignores results that carry any other code.
     */
    public static final int requestInstall = 123;//打开未知来源应用安装权限设置页的request码

    /**
     * Receives the outcome: result is true when everything asked for is granted; on a runtime
     * denial the array holds only the denied permissions, and the install flow always passes null.
     */
    public interface PerMissionCallBack {
        public void permissIsPass(String[] permission, boolean result);
    }

    public  static  void requestPermiss(String[] permiss, final PerMissionCallBack callback, BaseActivity activity) {
        // The listener is registered before the empty-input check and before any request, so it is
        // in place when the system answer arrives; it does not look at requestCode.
        activity.setOnPermissionsResultCallBack(new BaseActivity.OnRequestPermissionsResultCallBack() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permission, int[] grantResults) {
                // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only
                // when every entry is granted; for results [0, -1, 0] res becomes -1 and the
                // failure branch runs.
                int res = 0;
                List<String> deniedPermisArr = new ArrayList();
                for(int i = 0; i < grantResults.length; i++){
                    res = res + grantResults[i];
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        try {
                            deniedPermisArr.add(permission[i]);//申请失败的权限
                        } catch (Exception e) {}
                    }
                }
                if (callback != null) {
                    if (res == 0) {//权限全部通过回调
                        callback.permissIsPass(permission, true);
                    } else {//权限失败回调
                        String[] tem = new String[deniedPermisArr.size()];
                        for (int i = 0; i < deniedPermisArr.size(); i++) {
                            tem[i] = deniedPermisArr.get(i);
                        }
                        callback.permissIsPass(tem, false);
                    }
                }
            }
        });

        if (permiss == null || permiss.length == 0) {
            // Null or empty input is reported as a failure with a null array, without asking the
            // system.
            callback.permissIsPass(null, false);
            return;
        }
        // On API 17 and above a request is made only if at least one permission is not yet held;
        // below that, everything is reported as granted without a check.
        if (Build.VERSION.SDK_INT > 16) {
            boolean needRequest = false;
            for (int i = 0; i < permiss.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity, permiss[i]) != PackageManager.PERMISSION_GRANTED) {//有未授予的权限
                    needRequest = true;
                    break;
                }
            }
            if (needRequest) {
                // The answer comes back through the listener registered above.
                ActivityCompat.requestPermissions(activity, permiss, 1);
            } else {
                callback.permissIsPass(permiss, true);
            }
        } else {
            callback.permissIsPass(permiss, true);
        }
    }

    /**
     * Checks the install-unknown-apps permission for this package; before API 26 there is no such
     * per-app switch and the result is always a pass.
     */
    public static  void requestPermiss(final BaseActivity activity, final PerMissionCallBack callback) {
        if (Build.VERSION.SDK_INT >= 26) {//是否是8.0及以上
            boolean installAllowed = activity.getPackageManager().canRequestPackageInstalls();
            if (installAllowed) {//已开启未知来源权限
                callback.permissIsPass(null, true);
            } else {//开启未知来源权限
                // The package: URI makes the settings page open directly on this app's entry.
                Uri packageUri = Uri.parse("package:" + activity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                activity.startActivityForResult(intent, requestInstall);
                activity.setOnActivityResultCallBack(new BaseActivity.OnActivityResultCallBack() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        // Reports whether the user enabled the switch on the settings page.
                        if (requestCode == requestInstall) {
                            // resultCode is not used; the package manager is asked again, so the
                            // answer reflects the real state of the switch after the user leaves
                            // the page.
                            callback.permissIsPass(null, activity.getPackageManager().canRequestPackageInstalls());
                        }
                    }
                });
            }
        } else {
            callback.permissIsPass(null, true);
        }
    }
}
