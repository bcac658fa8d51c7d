/*
 * Builds JSON request bodies for diet and user-profile calls and posts them with Ion, passing
 * parsed replies to a JsonCallback. Each public method puts type, version, token and identifiers
 * at the top level, nests the payload under content, and hands the result to doNetRequest. The two
 * prepareRequestJson variants build the body from maps and return null on a JSON error, and the
 * caller then logs and sends nothing. The single-field uploads build the body inline and still
 * send it if building fails partway. Request logs go through toLogString, so the token is masked.
 */
package com.elvarix.net;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvarix.config.Config;
import com.elvarix.utils.FileUtil;
import com.elvarix.utils.Lg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Net {
    /**
     * Unlike the user calls, this sends no duid or uid. Version, pid and token go into info and
     * become top-level fields, data becomes content, and the body is posted to
     * Config.URL_GET_DIET.
     */
    public static void requestDietData(Context context, int type, String version, String pid, String token,
                                      Map<String, String> data, JsonCallback cb) {
        Map<String, String> info = new HashMap<>();
        info.put("version", version);
        info.put("pid", pid);
        info.put("token", token);
        JSONObject reqJson = prepareRequestJson(type, info, data);
        if (reqJson == null) {
            Lg.e("Net/requestDietData error : data invalid !");
        } else {
            doNetRequest(context, Config.URL_GET_DIET, reqJson, cb);
        }
    }

    public static void downloadBasicPersonalInfo(Context context,int type,String version,String duid,
                                                 String token,Map<String,Object> data,
                                                 final JsonCallback cb) {
        JSONObject reqJson = prepareRequestJson(type, version, duid, token, data);
        if (reqJson == null) {
            Lg.e("Net/downloadBasicPersonalInfo error : data invalid !");
        } else {
            doNetRequest(context, Config.URL_USER, reqJson, cb);
        }
    }

    /**
     * Builds the same body as downloadBasicPersonalInfo and posts it to the same URL_USER. Only
     * type and the extra request log differ.
     */
    public static void uploadBasicPersonalInfo(Context context,int type,String version,String duid,
                                               String token,Map<String,Object> data,
                                               final JsonCallback cb) {
        JSONObject reqJson = prepareRequestJson(type, version, duid, token, data);
        if (reqJson == null) {
            Lg.e("Net/uploadBasicPersonalInfo error : data invalid !");
        } else {
            Log.d("uploadBasicPersonalInfo",toLogString(reqJson));
            doNetRequest(context, Config.URL_USER, reqJson, cb);
        }
    }

    public static <T> void uploadNonStringInfo(Context context,int type,String version,String duid,
                                               String token,String name,T data,
                                               final JsonCallback cb){
        JSONObject reqJson = new JSONObject();
        // If a put fails, the exception is only printed and the partly built reqJson is still
        // sent.
        try {
            reqJson.put("type",type);
            reqJson.put("version",version);
            reqJson.put("duid",duid);
            // The duid is sent twice, once as duid and once as pid.
            reqJson.put("pid",duid);
            reqJson.put("token",token);
            JSONObject json = new JSONObject();
            // data goes through org.json put, so a value it rejects, such as a non-finite double,
            // throws here and leaves content unset.
            json.put(name,data);
            json.put("uid", Config.getUid());
            reqJson.put("content",json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("person",toLogString(reqJson));
        doNetRequest(context, Config.URL_USER, reqJson, cb);
    }

    public static void uploadStringListInfo(Context context,int type,String version,String duid,
                                            String token,String name,List<String> value,
                                            final JsonCallback cb){
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("type",type);
            reqJson.put("version", version);
            reqJson.put("duid", duid);
            reqJson.put("pid",duid);
            reqJson.put("token", token);
            JSONObject json = new JSONObject();
            json.put("uid",Config.getUid());
            // Gson turns the list into JSON text, which is parsed back into a JSONArray, so the
            // list is sent as a real array and not as a quoted string.
            json.put(name,new JSONArray(new Gson().toJson(value)));
            reqJson.put("content",json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("person",toLogString(reqJson));
        doNetRequest(context, Config.URL_USER, reqJson, cb);
    }

    public static void uploadHebingzhengInfo(Context context,int type,String version,String duid,
                                             String token,int values,
                                             final JsonCallback cb){
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("type",type);
            reqJson.put("version", version);
            reqJson.put("duid", duid);
            reqJson.put("pid",duid);
            reqJson.put("token",token);
            JSONObject json = new JSONObject();
            // values is a bit mask where bit 0 sets isHypertension and bit 1 sets isHyperlipemia.
            // So 3 sends both true, 2 sends only isHyperlipemia true, 0 sends both false, and
            // higher bits are ignored. Unlike the other uploads, content carries no uid.
            json.put("isHyperlipemia",((values & 1<<1) > 0)?true:false);
            json.put("isHypertension",((values & 1) > 0)?true:false);
            reqJson.put("content",json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("person",toLogString(reqJson));
        doNetRequest(context, Config.URL_USER, reqJson, cb);
    }

    /**
     * value must serialize to a JSON array, or new JSONArray throws and the request is sent
     * without content. Unlike the List overload, this one adds no uid.
     */
    public static <T> void uploadStringListInfo(Context context,int type,String version,String duid,
                                                String token,String name,T value,
                                               final JsonCallback cb){
        JSONObject reqJson = new JSONObject();
        try {
            reqJson.put("type",type);
            reqJson.put("version", version);
            reqJson.put("duid", duid);
            reqJson.put("pid",duid);
            reqJson.put("token", token);
            JSONObject json = new JSONObject();
            json.put(name,new JSONArray(new Gson().toJson(value)));
            reqJson.put("content",json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("person",toLogString(reqJson));
        doNetRequest(context, Config.URL_USER, reqJson, cb);
    }

    private static void doNetRequest(Context context, String url, JSONObject reqJson, final JsonCallback cb) {
        Lg.i("Net/request/" + toLogString(reqJson));

        // The body is posted as a plain string and the reply is parsed as a JsonObject. cb runs
        // only when there is no exception, the reply is non-null and its success field is true, so
        // on any failure the caller is never notified.
        Ion.with(context).load(url).setStringBody(reqJson.toString()).asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e != null) {
                            Lg.e("Net/doNetRequest error : net exception !");
                            e.printStackTrace();
                        } else {
                            Lg.i("Net/response/" + result);

                            if (result != null) {
                                boolean success = result.get("success").getAsBoolean();
                                if (success) {
                                    if (cb != null) cb.onSuccess(result);
                                }
                            }
                        }
                    }
                });
    }

    private static void doNetRequest_AsString(Context context, String url, JSONObject reqJson, final JsonCallback cb) {
        Lg.i("Net/request/url/" + url);
        Lg.i("Net/request/data/" + toLogString(reqJson));

        Ion.with(context).load(url).setStringBody(reqJson.toString()).asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e != null) {
                            Lg.e("Net/doNetRequestForString error : net exception !");
                            e.printStackTrace();
                        } else {
                            Lg.i("Net/response/" + result);

                            FileUtil.saveTempData("resp.json", result);
                        }
                    }
                });
    }

    // Copy of the request for logging, with the token hidden
    private static String toLogString(JSONObject reqJson) {
        try {
            // Round-tripping through a string gives an independent copy, so masking the token
            // leaves the object that is actually sent unchanged. If this throws a JSON error, an
            // empty string is logged instead.
            JSONObject copy = new JSONObject(reqJson.toString());
            if (copy.has("token")) {
                copy.put("token", "***");
            }
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Called only for replies whose success flag is true, and there is no failure callback.
     */
    public interface JsonCallback {
        public void onSuccess(JsonObject result);
    }

    private static JSONObject prepareRequestJson(int type,  Map<String, String> info, Map<String, String> data) {
        JSONObject req = new JSONObject();
        boolean success = false;
        try {
            req.put("type", type);
            // info may be null, which leaves only type at the top level. data is used without a
            // check, so it must be non-null, and an empty map gives an empty content object.
            if (info != null) {
                Set<String> keys = info.keySet();
                for (String key : keys) {
                    req.put(key, info.get(key));
                }
            }

            Set<String> keys = data.keySet();
            JSONObject json = new JSONObject();
            for (String key : keys) {
                json.put(key, data.get(key));
            }
            req.put("content", json);

            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // success stays false only when a put threw, so null tells the caller the build failed and
        // the request is skipped.
        if (!success) req = null;
        return req;
    }

    private static JSONObject prepareRequestJson(int type,String version,String duid,String token,
                                                 Map<String,Object> data) {
        JSONObject req = new JSONObject();
        boolean success = false;
        try {
            req.put("type", type);
            req.put("version", version);
            req.put("duid", duid);
            req.put("pid",duid);
            req.put("token", token);
            Set<String> keys = data.keySet();
            JSONObject json = new JSONObject();
            for (String key : keys) {
                json.put(key, data.get(key));
            }
            // uid is added after the data entries, so it overwrites any uid key that data
            // supplies.
            json.put("uid", Config.getUid());
            req.put("content", json);

            success = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!success) req = null;
        return req;
    }
}
