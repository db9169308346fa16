/*
 * A single shared uploader. uploadFile posts the form fields and one file with a blocking OkHttp
 * call, then reports through the listener set beforehand. The listener hears initUpload with the
 * file size, onUploadProcess with the same size once the response arrives, and onUploadDone with a
 * result code and a message. onUploadDone also gets the Message passed in, so the caller can tie
 * each outcome to its chat message.
 */
package com.brinefen.sdk.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brinefen.sdk.imp.middle.data.Message;

import java.io.File;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads a chat picture as a multipart form; call it off the main thread.
 */
public class UploadUtil {
    /** onUploadDone's responseCode: the server took the file. */
    public static final int UPLOAD_SUCCESS_CODE = 1;
    /** onUploadDone's responseCode: no file, no answer, or the server refused it. */
    public static final int UPLOAD_FAILED_CODE = 2;
    private static final UploadUtil INSTANCE = new UploadUtil();

    private final OkHttpClient client = new OkHttpClient();
    private OnUploadProcessListener onUploadProcessListener;

    public interface OnUploadProcessListener {
        void initUpload(int total);

        void onUploadProcess(int uploadSize);

        void onUploadDone(int responseCode, String message, Message msg);
    }

    public static UploadUtil getInstance() {
        return INSTANCE;
    }

    public void setOnUploadProcessListener(OnUploadProcessListener listener) {
        onUploadProcessListener = listener;
    }

    /** Posts params and the file (form field fileKey) to url, then tells the listener how it went. */
    public void uploadFile(File file, String fileKey, String url, Map<String, String> params, Message msg) {
        // Read once, so a listener set while an upload runs only hears later uploads.
        // setOnUploadProcessListener must be called first, because the listener is used without a
        // null check.
        OnUploadProcessListener listener = onUploadProcessListener;
        if (file == null || !file.exists()) {
            listener.onUploadDone(UPLOAD_FAILED_CODE, "no file", msg);
            return;
        }
        // The int cast means sizes above Integer.MAX_VALUE bytes wrap.
        listener.initUpload((int) file.length());
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> e : params.entrySet()) {
            body.addFormDataPart(e.getKey(), e.getValue());
        }
        // The file part comes after every param, and the file's own name is used as the filename.
        body.addFormDataPart(fileKey, file.getName(), RequestBody.create(file, MediaType.parse("image/png")));
        // execute blocks the calling thread until the server answers, and try-with-resources
        // closes the response.
        try (Response response = client.newCall(new Request.Builder().url(url).post(body.build()).build()).execute()) {
            // Nothing is measured while sending: the whole size is reported once, after the
            // response is back.
            listener.onUploadProcess((int) file.length());
            String text = response.body().string();
            // A non-2xx answer is reported with its raw body as the message. For a 2xx answer,
            // {"code":0,"msg":"ok"} gives UPLOAD_SUCCESS_CODE with "ok", and code 3 gives
            // UPLOAD_FAILED_CODE with the server's msg.
            JSONObject json = response.isSuccessful() ? JSON.parseObject(text) : null;
            boolean ok = json != null && json.getIntValue("code") == 0;
            listener.onUploadDone(ok ? UPLOAD_SUCCESS_CODE : UPLOAD_FAILED_CODE, json == null ? text : json.getString("msg"), msg);
        } catch (Exception e) {
            Log.e("YofiUpload", "upload failed: " + e);
            listener.onUploadDone(UPLOAD_FAILED_CODE, e.toString(), msg);
        }
    }
}
