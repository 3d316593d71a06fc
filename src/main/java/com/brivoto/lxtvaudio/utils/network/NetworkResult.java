package com.brivoto.lxtvaudio.utils.network;

import java.util.Map;

/**
 * The methods sit in a plain (non-generic) parent: a raw NetworkResult would otherwise erase
 * Map<String, Object> to Map, and the app's raw callbacks would no longer override sucess.
 */
public interface NetworkResult<T> extends NetworkCallBack {
}

interface NetworkCallBack {
    void sucess(Map<String, Object> responce, String str) throws Exception;
    void failed(Object responce);
}
