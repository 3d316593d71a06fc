/*
 * Sends HTTP requests described by a RequestAction through OkHttp and hands the raw response text
 * to a NetworkResult on the Activity's UI thread. post, postGuid and getRequest first check
 * connectivity with NetUtils, then build the request, create their own OkHttpClient, record the
 * Call in the static calls set and enqueue it. Each callback reads the body on OkHttp's thread and
 * then posts to runOnUiThread. There, failed and sucess drop the result if the Activity is already
 * destroyed. The reply is never parsed, so any non-empty body counts as success. cancalUrl walks
 * the same calls set to cancel requests still in flight to a given URL.
 */
package com.brivoto.lxtvaudio.utils.network;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EncodeNetWorkUtils {
    /** The calls made here, held weakly: OkHttp holds each one while it runs. */
    private static final Set<Call> calls = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Supplies runOnUiThread for the callbacks and isDestroyed for the guard in failed and sucess,
     * and is what NetUtils.networkTest receives.
     */
    private Activity context;
    private String noNetWork;
    private String noJson;

    public EncodeNetWorkUtils(Activity context) {
        this.context = context;
        // Passed to failed when NetUtils.networkTest reports no connection; in that case no
        // request is built at all.
        noNetWork = "没有网络，请联网重试";
        noJson = "数据解析失败";
    }

    /**
     * Posts entity and reports the raw body; with no connection, failed runs synchronously on the
     * caller's thread and nothing is sent.
     */
    public void post(RequestAction entity, NetworkResult result) {
        if (NetUtils.networkTest(context)) {
            String netUrl = entity.netUrl;
            Map<String, String> headerMap = entity.headerMap;
            Map<String, Object> requestMap = entity.requestMap;
            String contentType = entity.contentType;
            FormBody.Builder build = new FormBody.Builder();
            // requestMap and headerMap must be non-null here, because getJsonStr calls toString on
            // anything that is not a Map or List. RequestAction's constructor creates both as
            // empty maps.
            String json = Json.getJsonStr(requestMap);
            String header = Json.getJsonStr(headerMap);
            // Each form value goes through getJsonStr, so a String is sent as is and a nested
            // value as JSON text. For example, {id: 7, tags: [a]} gives the fields id=7 and
            // tags=["a"]. Only the branch below decides whether this form body or the JSON text is
            // sent.
            if (requestMap != null && requestMap.size() != 0)
                for (String s : requestMap.keySet())
                    build.add(s, Json.getJsonStr(requestMap.get(s)));
            Request.Builder request = new Request.Builder().url(netUrl);
            // contentType must not be null. Any value other than APPLICATIONJSON, including
            // APPLICATIONURLENCODED, sends the form body instead.
            if (contentType.equals(RequestAction.APPLICATIONJSON))
                request = request.post(RequestBody.create(MediaType.parse(RequestAction.APPLICATIONJSON + "; charset=utf-8"), json));
            else request = request.post(build.build());
            if (headerMap != null && headerMap.size() != 0) {
                for (String s : headerMap.keySet()) {
                    // header() replaces any earlier value for the same name rather than adding a
                    // second line.
                    request.header(s, headerMap.get(s));
                }
            }
            Request requestsed = request.build();
            Log.i("网络请求post", "请求地址：" + netUrl + "\nContent-Type:" + contentType + "\nHeader：" + header + "\nBody：" + json);
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(60, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(60, TimeUnit.SECONDS)//设置写的超时时间
                    .connectTimeout(60, TimeUnit.SECONDS)//设置连接超时时间
                    .build();
            Call call = client.newCall(requestsed);
            // Registered before enqueue, so cancalUrl can find the call while it runs.
            calls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("网络请求post失败" + netUrl, e.getMessage());
                    // OkHttp calls back on a worker thread, so the result is moved to the UI
                    // thread before the NetworkResult sees it.
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failed(result, e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, off Android's main thread, and only the finished
                    // string crosses to the UI thread. Every HTTP status reaches onResponse, so a
                    // 404 or 500 body is delivered through sucess just like a 200.
                    final String strJson = response.body().string();
                    Log.i("网络请求post成功" + netUrl, strJson);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // resultMap is null because nothing here parses the body; sucess
                                // looks only at the text.
                                sucess(result, null, strJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed(result, e.getMessage());
                            }
                        }
                    });
                }
            });
        } else {
            failed(result, noNetWork);
        }
    }
    /**
     * Works like post, with 120-second timeouts, but moves a "count" entry out of the form fields
     * and appends "-" plus its text to every reply and error message. For example, requestMap
     * {count: 3, id: x} in form mode sends id=x, and a body "ok" arrives as "ok-3". Without a
     * count key, the suffix is "-null".
     */
    public void postGuid(Boolean runOut,RequestAction entity, NetworkResult result) {
        if (NetUtils.networkTest(context)) {
            String count = null;
            String netUrl = entity.netUrl;
            Map<String, String> headerMap = entity.headerMap;
            Map<String, Object> requestMap = entity.requestMap;
            String contentType = entity.contentType;
            FormBody.Builder build = new FormBody.Builder();
            // The JSON text is built from the whole requestMap, so in JSON mode count is still
            // sent; only the form body leaves it out.
            String json = Json.getJsonStr(requestMap);
            String header = Json.getJsonStr(headerMap);
            if (requestMap != null && requestMap.size() != 0)
                for (String s : requestMap.keySet()){
                    if (s.equals("count")){
                        count = Json.getJsonStr(requestMap.get(s));
                    }else{
                        build.add(s, Json.getJsonStr(requestMap.get(s)));
                    }
                }
            Request.Builder request = new Request.Builder().url(netUrl);
            if (contentType.equals(RequestAction.APPLICATIONJSON))
                request = request.post(RequestBody.create(MediaType.parse(RequestAction.APPLICATIONJSON + "; charset=utf-8"), json));
            else request = request.post(build.build());
            if (headerMap != null && headerMap.size() != 0) {
                for (String s : headerMap.keySet()) {
                    request.header(s, headerMap.get(s));
                }
            }
            Request requestsed = request.build();
            Log.i("网络请求post", "请求地址：" + netUrl + "\nContent-Type:" + contentType + "\nHeader：" + header + "\nBody：" + json);
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(120, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(120, TimeUnit.SECONDS)//设置写的超时时间
                    .connectTimeout(120, TimeUnit.SECONDS)//设置连接超时时间
                    .build();
            Call call = client.newCall(requestsed);
            calls.add(call);
            // Copied into a final local so the anonymous callbacks can capture it.
            final String sentCount = count;

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i("网络请求post失败" + netUrl, e.getMessage());
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failed(result, e.getMessage()+"-"+sentCount);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String strJson = response.body().string()+"-"+sentCount;
                    Log.i("网络请求post成功" + netUrl, strJson);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sucess(result, null, strJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed(result, e.getMessage()+"-"+sentCount);
                            }
                        }
                    });
                }
            });

            // When runOut is true, the call is cancelled right after it is enqueued. Unless it has
            // already finished, OkHttp then reports it through onFailure, whose message also
            // carries the -count suffix.
            if (runOut) {
                call.cancel();
            }


        } else {
            failed(result, noNetWork);
        }
    }

    /**
     * Sends a GET with 1-minute timeouts and reports the raw body. No headers from entity are sent
     * and nothing is logged.
     */
    public void getRequest(RequestAction entity, NetworkResult result) {
        if (NetUtils.networkTest(context)) {
            Map<String, Object> requestMap = entity.requestMap;
            FormBody.Builder build = new FormBody.Builder();
            String netUrl = entity.netUrl;
            if (requestMap != null && requestMap.size() != 0)
                for (String s : requestMap.keySet()) {
                    build.add(s, String.valueOf(requestMap.get(s)));
                    // Keys and values are appended straight onto netUrl, so the caller's URL must
                    // already end where a key may start, such as with "?". Values go in as their
                    // string form, without encoding. For example, "…/judge?" with {a=1, b=2}
                    // becomes "…/judge?a=1&b=2&"; HashMap decides the key order.
                    netUrl += s + "=" + requestMap.get(s) + "&";
                }
            // Strips only the final separator, turning "…a=1&b=2&" into "…a=1&b=2". An empty
            // requestMap leaves the URL untouched.
            if (netUrl.endsWith("&")) {
                netUrl = netUrl.substring(0, netUrl.length() - 1);
            }
            Request request = new Request.Builder()
                    .url(netUrl)
                    .build();
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(1, TimeUnit.MINUTES)//设置读取超时时间
                    .writeTimeout(1, TimeUnit.MINUTES)//设置写的超时时间
                    .connectTimeout(1, TimeUnit.MINUTES)//设置连接超时时间
                    .build();
            Call call = client.newCall(request);
            calls.add(call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failed(result, e.getMessage());
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String strJson = response.body().string();
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                sucess(result, null, strJson);
                            } catch (Exception e) {
                                e.printStackTrace();
                                failed(result, e.getMessage());
                            }
                        }
                    });
                }
            });
        } else {
            // Calls result directly, skipping the isDestroyed check in failed; this runs
            // synchronously on the caller's thread.
            result.failed(noNetWork);
        }
    }

    /**
     * Returns silently when the Activity is destroyed, so callbacks that arrive after it closes
     * never reach its UI.
     */
    public void failed(NetworkResult result, Object msg) {
        if (context.isDestroyed()) {
            return;
        }
        result.failed(msg);
    }

    /**
     * Any non-empty text succeeds, wrapped as {data: text}; for example, "ok" gives {data=ok}. An
     * empty body goes to failed with "" as the message. resultMap is not read.
     */
    public void sucess(NetworkResult result, Map resultMap, String str) throws Exception {
        if (context.isDestroyed()) {
            return;
        }
        if (str.length() > 0) {
            Map<String, Object> data = new HashMap<>();
            data.put("data", str);
            result.sucess(data, str);
        } else {
            result.failed(str);
        }
    }
    /**
     * Builds the request the same way post does, only to get its parsed URL, then cancels matching
     * calls in the calls set; nothing is sent. result is used only when there is no connection.
     */
    public void cancalUrl(RequestAction entity, NetworkResult result) {
        if (NetUtils.networkTest(context)) {
            String netUrl = entity.netUrl;
            Map<String, String> headerMap = entity.headerMap;
            Map<String, Object> requestMap = entity.requestMap;
            String contentType = entity.contentType;
            FormBody.Builder build = new FormBody.Builder();
            String json = Json.getJsonStr(requestMap);
            String header = Json.getJsonStr(headerMap);
            if (requestMap != null && requestMap.size() != 0)
                for (String s : requestMap.keySet())
                    build.add(s, Json.getJsonStr(requestMap.get(s)));
            Request.Builder request = new Request.Builder().url(netUrl);
            if (contentType.equals(RequestAction.APPLICATIONJSON))
                request = request.post(RequestBody.create(MediaType.parse(RequestAction.APPLICATIONJSON + "; charset=utf-8"), json));
            else request = request.post(build.build());
            if (headerMap != null && headerMap.size() != 0) {
                for (String s : headerMap.keySet()) {
                    request.header(s, headerMap.get(s));
                }
            }
            Request requestsed = request.build();
            Log.i("网络请求post", "请求地址：" + netUrl + "\nContent-Type:" + contentType + "\nHeader：" + header + "\nBody：" + json);
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(120, TimeUnit.SECONDS)//设置读取超时时间
                    .writeTimeout(120, TimeUnit.SECONDS)//设置写的超时时间
                    .connectTimeout(120, TimeUnit.SECONDS)//设置连接超时时间
                    .build();
            // Cancels the calls this app made to the same address that may still run.
            synchronized (calls) {
                // Iterating a synchronizedSet requires holding its lock, as the block does. Calls
                // that are no longer referenced may already have dropped out of the weak set.
                for (Call call : calls) {
                    // HttpUrl equality compares the full URL, query included. POSTs to the same
                    // address therefore all match whatever their bodies, while GETs match only
                    // when their parameters match too.
                    if (call.request().url().equals(requestsed.url())) {
                        call.cancel();
                    }
                }
            }

        } else {
            failed(result, noNetWork);
        }
    }
}
