package com.brivoto.lxtvaudio.utils.network;

import java.util.Map;

public interface NetworkResult {
    void sucess(Map<String, Object> responce, String str) throws Exception;
    void failed(Object responce);
}
