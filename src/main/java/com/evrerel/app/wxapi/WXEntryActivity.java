/*
 * Receives results that WeChat sends back to the app. onCreate hands the launching intent to the
 * shared API from WeChatSDK, and that API dispatches it to onReq or onResp here. Login results go
 * to WeChatSDK.deliverLogin along with the authorization code. Sharing and the other listed
 * actions only show a toast. Every path ends by finishing the activity.
 */
package com.evrerel.app.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.evrerel.app.WeChatSDK;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IWXAPI api = WeChatSDK.api();
        // When WeChatSDK.api() returns null, the intent is never dispatched and the activity
        // simply closes.
        if (api != null) api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) { finish(); }

    @Override
    public void onResp(BaseResp resp) {
        // A null response returns before the switch, so deliverLogin is not called for it.
        if (resp == null) { finish(); return; }

        int type = resp.getType();
        int code = resp.errCode;

        switch (type) {
            // login authorization
            case ConstantsAPI.COMMAND_SENDAUTH: {
                // Assumes every SENDAUTH response is a SendAuth.Resp; any other class here throws
                // ClassCastException.
                SendAuth.Resp r = (SendAuth.Resp) resp;
                if (code == BaseResp.ErrCode.ERR_OK) {
                    // Only a successful login passes the authorization code. Any other error code
                    // is passed through with a null code, so the receiver must check the code
                    // before using the value.
                    WeChatSDK.deliverLogin(BaseResp.ErrCode.ERR_OK, r.code);
                    Toast.makeText(this, "微信授权成功", Toast.LENGTH_SHORT).show();
                } else {
                    WeChatSDK.deliverLogin(code, null);
                    Toast.makeText(this, "微信授权取消或失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // message sharing
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                Toast.makeText(this, code == BaseResp.ErrCode.ERR_OK ? "分享成功" : "分享已取消", Toast.LENGTH_SHORT).show();
                break;

            // other actions that only report success or cancellation
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
            case ConstantsAPI.COMMAND_FINDER_OPEN_LIVE:
            case ConstantsAPI.COMMAND_FINDER_OPEN_FEED:
            case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT:
                Toast.makeText(this, code == BaseResp.ErrCode.ERR_OK ? "操作成功" : "已取消", Toast.LENGTH_SHORT).show();
                break;
            // Command types not listed above show no toast and just close.
            default: break;
        }
        finish();
    }
}
