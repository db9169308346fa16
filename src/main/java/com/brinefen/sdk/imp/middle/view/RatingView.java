/*
 * Shows a rating bar with Close and Submit buttons in the host activity. Close sets its result and
 * finishes at once. Submit builds a signed JSON body from the access token, the conversation id,
 * the bundle's createTime and the whole-star score, then posts it asynchronously with OkHttp. Both
 * network callbacks funnel into answer, which switches to the UI thread and either finishes with
 * the rated result or shows a toast and keeps the screen open.
 */
package com.brinefen.sdk.imp.middle.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.brinefen.sdk.imp.middle.common.SQLFunction;
import com.brinefen.sdk.interfaces.IContainerView;
import com.brinefen.sdk.utils.CommonUtils;
import com.brinefen.sdk.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * FUNCTION_CODE 22: the player rates the service that ended at "createTime". Answers result 101
 * once the server took the rating, 100 when closed unrated.
 */
public class RatingView implements IContainerView {
    public static final int RESULT_RATED = 101;
    public static final int RESULT_CLOSED = 100;
    /**
     * One client serves every RatingView, so repeated submits share its connection pool and
     * threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public RatingView(final Activity activity, Bundle bundle) {
        // Read once when the screen is built; if the key is missing, Bundle.getLong gives 0.
        final long createTime = bundle.getLong("createTime");
        activity.setContentView(activity.getResources().getIdentifier("yofi_rating", "layout", activity.getPackageName()));
        final RatingBar rbScore = activity.findViewById(activity.getResources().getIdentifier("rb_score", "id", activity.getPackageName()));
        Button btnClose = activity.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(RESULT_CLOSED);
                activity.finish();
            }
        });
        Button btnSubmit = activity.findViewById(activity.getResources().getIdentifier("btn_submit", "id", activity.getPackageName()));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is sent as a string. sign must be put last, because getSign hashes
                // every key already present except sign itself.
                JSONObject json = new JSONObject();
                try {
                    json.put("accessToken", YoFiSdkImp.instance().getAccessToken());
                    json.put("contentId", String.valueOf(SQLFunction.content.getId()));
                    json.put("createTime", String.valueOf(createTime));
                    // The cast drops any half star, e.g. a rating of 3.5 is sent as "3".
                    json.put("score", String.valueOf((int) rbScore.getRating()));
                    json.put("timestamp", String.valueOf(System.currentTimeMillis()));
                    json.put("sign", CommonUtils.instance().getSign(json));
                } catch (JSONException e) {
                }
                // The debug flag chooses between the test gateway host and the live gateway host.
                String url = YoFiSdkImp.instance().getIsDebug() ? "https://sdktest.gateway.vendor.example" : "https://sdk.gateway.vendor.example";
                Request request = new Request.Builder().url(url + "/sdk/api/v1/playerCenter/message/evaluate")
                        .post(RequestBody.create(json.toString(), MediaType.get("application/json; charset=utf-8"))).build();
                // enqueue runs the call on OkHttp's threads, so neither callback may touch views
                // directly; both go through answer.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // -1 marks a local failure and can never equal the success code 0.
                        answer(activity, -1, e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // If the body is not JSON or has no int code, the parse throws and the
                            // catch below handles it. If msg is missing, optString gives an empty
                            // toast text.
                            JSONObject obj = new JSONObject(response.body().string());
                            answer(activity, obj.getInt("code"), obj.optString("msg"));
                        } catch (JSONException e) {
                            answer(activity, -1, e.toString());
                        }
                    }
                });
            }
        });
    }

    /**
     * Any nonzero code, including -1 from a local failure, leaves the screen open so the player
     * can submit again.
     */
    private void answer(final Activity activity, final int code, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    activity.setResult(RESULT_RATED);
                    activity.finish();
                } else {
                    ToastUtils.show(activity, msg);
                }
            }
        });
    }
}
