/*
 * Receives WeChat payment results. onCreate routes the launching intent through the shared API,
 * and onResp forwards PayResp results to WeChatSDK.deliverPay, then shows a toast and closes.
 */
package com.evrerel.app.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.evrerel.app.WeChatSDK;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IWXAPI api = WeChatSDK.api();
        if (api != null) api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) { finish(); }

    @Override
    public void onResp(BaseResp resp) {
        int code = resp.errCode;
        // Only PayResp instances reach deliverPay, but any other response type still gets the
        // payment toast below.
        if (resp instanceof PayResp) {
            WeChatSDK.deliverPay(code, resp.errStr);
        }
        // ERR_OK maps to success and ERR_USER_CANCEL to cancel. Every other error code counts as
        // failure.
        String msg = code == BaseResp.ErrCode.ERR_OK ? "支付成功"
                : (code == BaseResp.ErrCode.ERR_USER_CANCEL ? "支付取消" : "支付失败");
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }
}
