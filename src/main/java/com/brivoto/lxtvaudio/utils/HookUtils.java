package com.brivoto.lxtvaudio.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Finds out who reads the MAC address: the Wi-Fi service binder of a context is wrapped so that
 * each getConnectionInfo call is logged with its caller's stack trace.
 */
public class HookUtils {

    public static void hookMacAddress(String tag, Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Field field = WifiManager.class.getDeclaredField("mService");
            field.setAccessible(true);
            Object service = field.get(wifiManager);
            Class<?> type = field.getType();
            // Only an interface can be proxied; a service this class already wrapped is left as it is.
            if (service == null || !type.isInterface()
                    || (Proxy.isProxyClass(service.getClass()) && Proxy.getInvocationHandler(service) instanceof MacHandler)) {
                return;
            }
            Object proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new MacHandler(tag, service));
            field.set(wifiManager, proxy);
        } catch (Exception e) {
            Log.e(tag, "hookMacAddress 失败", e);
        }
    }

    private static class MacHandler implements InvocationHandler {
        private String tag;
        private Object service;

        MacHandler(String tag, Object service) {
            this.tag = tag;
            this.service = service;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("getConnectionInfo".equals(method.getName())) {
                Log.i(tag, "获取MAC地址: getConnectionInfo\n" + Log.getStackTraceString(new Throwable()));
            }
            try {
                return method.invoke(service, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
