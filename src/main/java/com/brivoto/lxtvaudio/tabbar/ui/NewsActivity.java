/*
 * Shows a web page whose URL and title arrive as Intent extras. Before loading, it probes that URL
 * with an OkHttp GET and loads it into the WebView only when the response body looks like HTML;
 * otherwise it swaps the WebView for an error image. The probe callbacks run off the main thread,
 * so every view change is posted back with runOnUiThread, and init() installs the WebView settings
 * and clients only on the success path. MyWebChromeClient drives the progress bar and moves
 * fullscreen video into mFrameLayout, hiding the title bar and forcing landscape until the video
 * exits.
 */
package com.brivoto.lxtvaudio.tabbar.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.lxtvaudio.BaseActivity;
import com.brivoto.lxtvaudio.R;
import com.brivoto.lxtvaudio.utils.HookUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 协议、隐私保护、用户协议
 */
public class NewsActivity extends BaseActivity {

    /**
     * Owned by the layout; init() configures it only after a successful probe, so on error paths
     * it keeps default settings and clients.
     */
    private WebView mWebView;
    private MyWebChromeClient mMyWebChromeClient;
    private FrameLayout mFrameLayout;
    private RelativeLayout relativeLayout;
    private ProgressBar pg1;
    private ImageView imageView;

    /**
     * Declared but not read anywhere in this class.
     */
    private final static int REQUEST_CODE_WEB = 0x15;
    /**
     * urlStr stays null until onCreate reads the "url" extra. reft starts empty and becomes "YES"
     * only when the probe body contains "NoSuchKey"; the back button returns it to the caller as
     * the "refresh" extra.
     */
    private String urlStr,reft = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // Called once with the application context and once with this activity, before the network
        // probe starts.
        HookUtils.hookMacAddress("Z-Application", getApplicationContext());
        HookUtils.hookMacAddress("Z-Activity", this);

        setDarkTextBar();

        TextView textView = findViewById(R.id.text_title);
        textView.setText(getIntent().getStringExtra("title"));

        relativeLayout = findViewById(R.id.title_nav);

        imageView = findViewById(R.id.error_img);
        // Hidden at start; each failure path (probe failure, non-HTML body, WebView load error)
        // makes it visible in place of the WebView.
        imageView.setVisibility(View.GONE);

        mFrameLayout = findViewById(R.id.mFrameLayout);
        mWebView = findViewById(R.id.webview1);
        pg1 = findViewById(R.id.progressBar1);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("refresh",reft);
                // The caller receives result code 200 rather than RESULT_OK, together with the
                // current reft value.
                setResult(200,intent);
                finish();
            }
        });

        // Must be read before getWeb(), because the request builder and the later loadUrl both use
        // this field.
        urlStr = getIntent().getStringExtra("url");

        getWeb();

    }

    public void getWeb() {
        // A new client is built for each call; the request is sent once and the WebView then
        // fetches the same URL again itself.
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request getRequest = new Request.Builder()
                .get()
                .url(urlStr)
                .build();
        okHttpClient.newCall(getRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {

                Log.d("fail", "请求失败");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {

                // The body is read here on OkHttp's background thread, and it can be consumed only
                // once, so the text is captured before switching to the UI thread.
                String responseStr = response.body().string();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the body content is checked, not the HTTP status. A body containing
                        // "<html>" or "</html>" matches "html>" and is loaded; anything else falls
                        // through to the error image.
                        if (responseStr.contains("html>")){

                            // Settings and clients must be in place before loadUrl so that the
                            // first load already uses JavaScript, the progress client and in-view
                            // navigation.
                            init();

                            //加载网络url
                            mWebView.loadUrl(urlStr);
                        }else if (responseStr.contains("NoSuchKey")){
                            mWebView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);

                            reft = "YES";

                        }else {
                            mWebView.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                        }

                    }

                });
            }
        });
    }
    private void init() {

        WebSettings mWebSettings = mWebView.getSettings();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        mWebSettings.setJavaScriptEnabled(true);

        //设置是否支持执行JavaScript 打开窗口
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);//支持插件
        //设置是否可以访问本地文件
        mWebSettings.setAllowFileAccess(false);
        //设置自适应屏幕，两者合用
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        //缓存存在的有效期内，使用缓存里的资源，否则链接网页拉取
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //缩放操作
        mWebSettings.setBuiltInZoomControls(true); //支持缩放

        mWebSettings.setDomStorageEnabled(true); //开启 DOM storage API 功能
        mWebSettings.setGeolocationEnabled(false); //禁止网页定位

        mMyWebChromeClient = new MyWebChromeClient();
        // 自己处理WebChromeClient事件
        mWebView.setWebChromeClient(mMyWebChromeClient);

        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the new URL in this same view and returning true keeps every link inside
                // this WebView instead of handing it to another app.
                view.loadUrl(url);  //在当前的webview中跳转到新的url
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Applies to any failing load, including later link navigations, not just the
                // first page.
                mWebView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //清除缓存
        mWebView.clearCache(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history; the activity handles it only when there is
        // no page to go back to.
        if (keyCode ==KeyEvent.KEYCODE_BACK && mWebView.canGoBack()){
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 继承WebChromeClient类，处理加载进度和全屏视频
    private class MyWebChromeClient extends WebChromeClient {

        /**
         * Set together with mCustomView while a fullscreen view is shown, and cleared in
         * onHideCustomView.
         */
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private View mCustomView;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden; any lower value shows it again, so a new navigation makes
            // it reappear.
            if (newProgress == 100) {
                pg1.setVisibility(View.GONE);//加载完网页进度条消失
            } else {
                pg1.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                pg1.setProgress(newProgress);//设置进度值
            }

        }
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one custom view is kept at a time; a second request is declined at once through
            // its own callback.
            if (this.mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            this.mCustomView = view;
            mFrameLayout.addView(this.mCustomView);
            this.mCustomViewCallback = callback;

            mWebView.setVisibility(View.GONE);//设置WebView不可见
            relativeLayout.setVisibility(View.GONE);
            pg1.setVisibility(View.GONE);//设置进度条不可见
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 横屏
        }
        @Override
        public void onHideCustomView() {
            mWebView.setVisibility(View.VISIBLE);
            relativeLayout.setVisibility(View.VISIBLE);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//清除全屏

            // WebView, title bar and fullscreen flag are restored even when no custom view was
            // showing, but orientation and the callback are handled only when one was.
            if (this.mCustomView == null) {
                return;
            }
            this.mCustomView.setVisibility(View.GONE);
            mFrameLayout.removeView(this.mCustomView);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomView = null;
            // Forces portrait rather than restoring whatever orientation was in effect before.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏
            super.onHideCustomView();
        }
    }

}
