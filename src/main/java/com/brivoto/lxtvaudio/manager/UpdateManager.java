/*
 * Runs the update flow as a chain of callbacks. checkUpdate posts a version request and shows a
 * prompt only when the server's version code is higher than the installed one. Accepting starts a
 * background download to update.apk. After a successful download, the UI thread asks for a
 * permission and, if it is granted, opens the package installer through a FileProvider URI. The
 * context is cast to Activity, and to BaseActivity for the install, so it must be one. Failures
 * are logged, and only a failed download shows a toast.
 */
package com.brivoto.lxtvaudio.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.customview.AlertDialog;
import com.brivoto.lxtvaudio.permissions.PermissionsTool;
import com.brivoto.lxtvaudio.utils.network.NetUrl;
import com.brivoto.lxtvaudio.utils.network.NetWorkUtils;
import com.brivoto.lxtvaudio.utils.network.NetworkResult;
import com.brivoto.lxtvaudio.utils.network.RequestAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 检查应用更新：有新版本时提示，下载安装包并在取得安装权限后打开安装界面。
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkUpdate() {
        RequestAction action = new RequestAction(NetUrl.checkAppVersion);
        action.contentType = "application/x-www-form-urlencoded";
        NetWorkUtils netWorkUtils = new NetWorkUtils((Activity) context);
        netWorkUtils.post(action, new NetworkResult() {
            @Override
            public void sucess(Map<String, Object> data, String str) throws Exception {
                // The version is read through its string form and parsed as a double, so 3 and 3.0
                // both give 3. A missing key becomes "null", and parseDouble throws
                // NumberFormatException out of sucess.
                int version = (int) Double.parseDouble(String.valueOf(data.get("version")));
                // versionCode is the installed build's integer code, so an equal or lower server
                // value shows nothing.
                int currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                if (version > currentVersion) {
                    // notes and url go through String.valueOf, so a missing value appears as the
                    // text "null".
                    showUpdateDialog(String.valueOf(data.get("notes")), String.valueOf(data.get("url")));
                }
            }

            @Override
            public void failed(Object msg) {
                Log.i(TAG, "检查更新失败：" + msg);
            }
        });
    }

    private void showUpdateDialog(String notes, final String url) {
        // The prompt ignores the back key and outside taps. "以后再说" only closes it, and "立即更新"
        // starts the download and then closes it.
        new AlertDialog(context).builder()
                .setCancelable(false)
                .setGone()
                .setTitle("发现新版本")
                .setMsg(notes)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(url);
                    }
                }).show();
    }

    private void download(String url) {
        // Uses the app's external files directory when one is available, otherwise internal files;
        // neither needs a storage permission. The fixed name means each download overwrites the
        // previous file.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        final File file = new File(dir, "update.apk");
        final Activity activity = (Activity) context;
        Request request = new Request.Builder().url(url).build();
        // A new OkHttpClient is made per download. enqueue delivers its callbacks on a background
        // thread, which is why the toast and the install go through runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "下载失败：" + e.getMessage());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), "下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply is closed and sent down the same failure path as a network
                // error; e.g. a 404 logs "HTTP 404".
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    InputStream in = response.body().byteStream();
                    // FileOutputStream truncates any earlier update.apk. The 8 KB buffer copies
                    // the body in chunks until read returns -1.
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.close();
                    in.close();
                } catch (IOException e) {
                    // A read or write error during the copy is reported like a failed request, and
                    // the install is skipped.
                    onFailure(call, e);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        install(file);
                    }
                });
            }
        });
    }

    private void install(final File file) {
        // The install waits for PermissionsTool's callback. A false result drops the install
        // silently and leaves the file where it is.
        PermissionsTool.requestPermiss((BaseActivity) context, new PermissionsTool.PerMissionCallBack() {
            @Override
            public void permissIsPass(String[] permission, boolean result) {
                if (!result) {
                    return;
                }
                try {
                    // The authority must match a FileProvider the app declares. getUriForFile
                    // throws if the file lies outside that provider's configured paths, and the
                    // catch below only logs it.
                    Uri uri = FileProvider.getUriForFile(context, "com.brivoto.lxtvaudio.fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer open the content URI, which it could not
                    // do with the app's private file path.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Log.i(TAG, "安装失败：" + e.getMessage());
                }
            }
        });
    }
}
