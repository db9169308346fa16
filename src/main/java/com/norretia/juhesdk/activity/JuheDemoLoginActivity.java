/*
 * Shows a login form for local debugging: on tap it checks that both fields are non-empty, packs
 * them into a JSON string and sends it through LittleApiImp.juheLogin with the app id and channel
 * from ConfigManager. The response comes back through WebAPICallback and is turned into one call
 * on the static loginSuccessCallBack, either onLoginSuccess with a result object or onLoginFailed
 * with a JUHE_RESULT code. The channelId read from the launching Intent is echoed into the success
 * result. The activity closes itself only after a successful login or on cancel.
 */
package com.norretia.juhesdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norretia.juhesdk.interfaces.JuheDemoOnLoginSuccess;
import com.norretia.juhesdk.middle.common.JUHE_RESULT;
import com.norretia.juhesdk.middle.manager.ConfigManager;
import com.norretia.juhesdk.middle.manager.LittleApiImp;
import com.norretia.juhesdk.notchlib.NotchScreenManager;
import com.norretia.juhesdk.web.WebAPICallback;

import org.json.JSONException;
import org.json.JSONObject;

// 本地调试模拟登录时使用，登录结果通过 loginSuccessCallBack 返回
public class JuheDemoLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name at runtime through getIdentifier against the
        // running package, so the resources must exist under these exact names.
        setContentView(getResources().getIdentifier("juhe_login", "layout", getPackageName()));
        // 适配刘海屏
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        Intent intent = getIntent();
        if (intent != null) {
            String channelId = intent.getStringExtra("channelId");
            // Without the extra, channelId stays null, and org.json's put with a null value
            // removes the key, so the success result then has no "channelId" at all.
            if (channelId != null) {
                this.channelId = channelId;
            }
        }

        final TextView loginNameEditText = this.findViewById(getResources().getIdentifier("login_name_editText", "id", getPackageName()));
        final TextView passwordEditText = this.findViewById(getResources().getIdentifier("password_editText", "id", getPackageName()));
        // Both fields start prefilled and stay editable; whatever they hold at tap time is what
        // gets sent.
        loginNameEditText.setText("demo_user");
        passwordEditText.setText("<password>");

        Button loginBtn = this.findViewById(getResources().getIdentifier("login_action_btn", "id", getPackageName()));

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes whitespace-only input count as empty, so "   " becomes "" and
                // triggers the toast below.
                String loginName = loginNameEditText.getText().toString().trim();
                String password = passwordEditText.getText().toString().trim();

                if (loginName.length() == 0) {
                    Toast.makeText(JuheDemoLoginActivity.this, "请输入账号", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (password.length() == 0) {
                    Toast.makeText(JuheDemoLoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // This catch covers only building the request; if it fires, the failure is printed
                // and no callback is made.
                try {
                    JSONObject jsonValues = new JSONObject();
                    jsonValues.put("loginName", loginName);
                    jsonValues.put("password", password);
                    // loginParams is a two-key JSON string, e.g.
                    // {"loginName":"demo_user","password":"..."}.
                    String loginParams = jsonValues.toString();

                    int appId = ConfigManager.instance().getAppId();

                    Log.d("DefaultImp", "============Login Start==============");
                    LittleApiImp.juheLogin(appId, ConfigManager.instance().getJuheChannel(), loginParams, null, null, new WebAPICallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            Log.d("DefaultImp", "============Login Success==============" + data.toString());
                            JSONObject juheData = new JSONObject();

                            try {
                                // A response without "code" or "msg" throws here: a toast and a
                                // JSON_EXCEPTION failure.
                                int code = data.getInt("code");
                                String msg = data.getString("msg");

                                // Code 0 is the only success case; any other code becomes
                                // SERVER_ERROR carrying the server's msg, and the activity stays
                                // open so the form can be sent again.
                                if (code == 0) {
                                    JSONObject dataJson = data.getJSONObject("data");
                                    String token = "";

                                    // token is optional and defaults to "", but channelUserName
                                    // and channelUserId are required; if either is missing, the
                                    // catch below reports the failure.
                                    if (dataJson.has("token")) {
                                        token = dataJson.getString("token");
                                    }

                                    // The result renames the server fields: channelUserName
                                    // becomes userName, channelUserId becomes userId, and token
                                    // becomes accessToken.
                                    juheData.put("userName", dataJson.getString("channelUserName"));
                                    juheData.put("userId", dataJson.getString("channelUserId"));
                                    juheData.put("accessToken", token);

                                    juheData.put("code", 0);
                                    juheData.put("msg", msg);
                                    juheData.put("channelId", channelId);
                                    // The callback runs before finish, so the receiver gets the
                                    // result while this activity still exists.
                                    loginSuccessCallBack.onLoginSuccess(juheData);
                                    finish();
                                } else {
                                    loginSuccessCallBack.onLoginFailed(JUHE_RESULT.SERVER_ERROR.code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(JuheDemoLoginActivity.this, "发生错误", Toast.LENGTH_SHORT).show();
                                loginSuccessCallBack.onLoginFailed(JUHE_RESULT.JSON_EXCEPTION.code, JUHE_RESULT.JSON_EXCEPTION.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String error) {
                            Log.v("DefaultImp", error);
                            Log.d("DefaultImp:", "============Login Fail=============");
                            // The HTTP status code is dropped; only the error text reaches the
                            // callback, under NETWORK_ERROR.
                            loginSuccessCallBack.onLoginFailed(JUHE_RESULT.NETWORK_ERROR.code, error);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        Button cancelBtn = this.findViewById(getResources().getIdentifier("cancel_action_btn", "id", getPackageName()));
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the form without calling either loginSuccessCallBack method.
                finish();
            }
        });
    }

    private String channelId; // 通过 Intent 传入的渠道标识

    /**
     * Static and shared by every instance; it must be assigned before a response arrives, because
     * every path above calls it without a null check.
     */
    public static JuheDemoOnLoginSuccess loginSuccessCallBack;
}
