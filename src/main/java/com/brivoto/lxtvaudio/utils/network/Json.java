/*
 * Converts between app-side Maps and Lists and org.json values in both directions. getJsonStr and
 * getJson turn Maps, with nested Maps and Lists, into JSON text for request bodies and form
 * fields. getMap and getListJson turn response text back into HashMaps, ArrayLists and plain
 * values, recursing into nested objects.
 */
package com.brivoto.lxtvaudio.utils.network;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {
    /**
     * A plain value returns its toString, not quoted JSON, so "abc" gives abc and 5 gives "5". A
     * null value throws NullPointerException.
     */
    public static String getJsonStr(Object value) {
        String json = "";
        if (value instanceof Map) {
            try {
                json = getJson((Map<String, Object>) value).toString();
            } catch (JSONException e) {
                e.printStackTrace();
                // If conversion fails, for example on a NaN double, the Map's own toString text is
                // returned instead of JSON.
                json = value.toString();
            }
        } else if (value instanceof List) {
            List<Object> items = (List<Object>) value;
            JSONArray mJSONArray = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                // Non-Map items are put as they are; a Map item whose conversion throws is left
                // out of the array.
                if (!(items.get(i) instanceof Map)) {
                    mJSONArray.put(items.get(i));
                    continue;
                }
                Map<String, Object> m_data_model = (Map<String, Object>) items.get(i);
                JSONObject m_jsonobj;
                try {
                    m_jsonobj = getJson(m_data_model);
                    mJSONArray.put(m_jsonobj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            json = mJSONArray.toString();
        } else {
            json = value.toString();
        }
        return json;
    }
    /*
     *将Map转换json 如果嵌套List或者map则用list
     */
    public static JSONObject getJson(Map<String, Object> map) throws JSONException {
        // Recurses into nested Maps and into Maps directly inside a List. Other List items,
        // including nested Lists, are put unchanged.
        Iterator<String> iterator = map.keySet().iterator();
        JSONObject object = new JSONObject();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (map.get(key) instanceof List) {
                JSONArray array = new JSONArray();
                List<Object> list = (List<Object>) map.get(key);
                for (int i = 0; i < list.size(); i++) {
                    array.put(list.get(i) instanceof Map ? getJson((Map<String, Object>) list.get(i)) : list.get(i));
                }
                object.put(key, array);
            } else if (map.get(key) instanceof Map) {
                object.put(key, getJson((Map<String, Object>) map.get(key)));
            } else {
                // org.json removes a key when put with null, so null-valued entries never appear
                // in the output.
                object.put(key, map.get(key));
            }
        }
        return object;
    }

    /*
     *将json转换 Map 如果嵌套List或者map则用list或map
     */
    public static Map<String, Object> getMap(String jsonStr) throws JSONException {
        JSONObject jsonObject;
        // Null or empty text yields an empty map instead of a JSONException.
        if (TextUtils.isEmpty(jsonStr)) {
            jsonObject = new JSONObject();
        } else {
            jsonObject = new JSONObject(jsonStr);
        }
        return getMap(jsonObject);
    }

    /**
     * Nested objects become HashMaps and arrays become ArrayLists. JSONObject.NULL and plain
     * values are stored unchanged.
     */
    public static Map<String, Object> getMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> valueMap = new HashMap<>();
        Iterator<String> keyIter = jsonObject.keys();
        while (keyIter.hasNext()) {
            String key = keyIter.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                List<Object> valueList = new ArrayList<>();
                JSONObject item;
                JSONArray jsonArray = (JSONArray) value;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        item = jsonArray.getJSONObject(i);
                        valueList.add(getMap(item));
                    } catch (JSONException e) {
                        // An array element that is not an object is stored as its string form, so
                        // [1, {"a":2}] becomes ["1", {a=2}].
                        valueList.add(jsonArray.get(i).toString());
                    }
                }
                valueMap.put(key, valueList);
            } else if (value instanceof JSONObject) {
                valueMap.put(key, getMap((JSONObject) value));
            } else {
                valueMap.put(key, value);
            }
        }
        return valueMap;
    }

    /**
     * Expects a top-level array of objects; any element that is not an object makes getJSONObject
     * throw JSONException. Null or empty text gives an empty list.
     */
    public static List<Map<String, Object>> getListJson(String str) throws JSONException {
        List<Map<String, Object>> data = new ArrayList<>();
        JSONObject item;
        JSONArray jsonArray;
        if (TextUtils.isEmpty(str)) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = new JSONArray(str);
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            item = jsonArray.getJSONObject(i);
            data.add(getMap(item));
        }
        return data;
    }
}
