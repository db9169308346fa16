/*
 * Receives the callback intent from the WeChat SDK and hands it to the SDK's shared API object to
 * parse. The activity never shows anything, and it finishes as soon as that handoff is done.
 */
package com.talneto.xingqiu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brinefen.sdk.imp.middle.YoFiSdkImp;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat answers here; a sign-in answer's code goes to the login page as WECHAT_BROADCAST.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YoFiSdkImp.instance().wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Cancelled or failed sign-ins and other response types send nothing.
        if (baseResp instanceof SendAuth.Resp && baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            Intent intent = new Intent("WECHAT_BROADCAST");
            // setPackage limits the broadcast to this app, so only its own receivers get the code.
            intent.setPackage(getPackageName());
            intent.putExtra("code", ((SendAuth.Resp) baseResp).code);
            sendBroadcast(intent);
        }
    }
}
