/*
 * Converts between objects and JSON text with one shared default Gson instance, and parses text
 * into an org.json JSONObject.
 */
package com.obvalin.rongtalk.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class CodecUtil {
	//默认配置的Gson实例
	private static Gson gson = new Gson();
	/**
	 * 将对象转化成json字符串
	 * @param object
	 * @return json 字符串
	 */
	public static String toJson(Object object) {
		return gson.toJson(object);
	}
	public static <T> T fromJson(String json, Class<T> classOfT) {
		T obj = gson.fromJson(json, classOfT);
		return obj;
	}
	public static <T> T fromJson(String json, Type typeOfT){
		return gson.fromJson(json, typeOfT);
	}
	/**
	 * 将字符串解析为JSONObject，json为null时返回null
	 * @param json
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject fromJson(String json) throws JSONException {
		// Null input gives null instead of an exception, but text that is not a JSON object still
		// throws JSONException.
		return (json == null) ? null : new JSONObject(json);
	}

}
