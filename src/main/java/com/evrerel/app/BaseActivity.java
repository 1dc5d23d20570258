package com.evrerel.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

/** 二级页面基类：页面根布局、顶部返回栏、提示与系统分享。 */
public class BaseActivity extends Activity {
    protected LinearLayout root;

    /** 纵向根布局，顶部留出状态栏高度 */
    protected LinearLayout root(int statusBarHeight) {
        LinearLayout r = Ui.linear(this, LinearLayout.VERTICAL);
        r.setBackgroundColor(Ui.BG);
        r.setPadding(0, statusBarHeight, 0, 0);
        return r;
    }

    protected View nav(String title) { return nav(title, null); }

    /** 顶部栏：左返回、居中标题、右侧可选操作 */
    protected View nav(String title, View right) {
        FrameLayout bar = new FrameLayout(this);
        bar.setBackgroundColor(0xFFFFFFFF);
        bar.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(this, 52)));
        TextView back = Ui.text(this, "‹", 28, Ui.TEXT);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription("返回");
        back.setOnClickListener(v -> finish());
        bar.addView(back, new FrameLayout.LayoutParams(Ui.dp(this, 52), -1, Gravity.START));
        TextView t = Ui.text(this, title, 17, Ui.TEXT, true);
        t.setSingleLine(true);
        bar.addView(t, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        if (right != null) {
            bar.addView(right, new FrameLayout.LayoutParams(right.getLayoutParams() != null
                    ? right.getLayoutParams().width : -2, -2, Gravity.END | Gravity.CENTER_VERTICAL));
        }
        return bar;
    }

    protected void toast(String msg) { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); }

    /** 系统分享面板 */
    protected void share(String title, String text) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_SUBJECT, title);
        it.putExtra(Intent.EXTRA_TEXT, title + "\n" + text);
        startActivity(Intent.createChooser(it, "分享"));
    }

    /** 微信支付：未安装微信时提示；结果经 WeChatSDK.payCallback 回到本页 */
    protected void startWeChatPay(String orderId, String productName) {
        if (!WeChatSDK.isWXInstalled()) {
            toast("请先安装微信");
            return;
        }
        toast("正在唤起微信支付…");
        PayReq req = new PayReq();
        req.partnerId = "MERCHANT_ID";
        req.prepayId = "prepay_demo";
        req.nonceStr = "nonce_" + System.currentTimeMillis();
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        req.packageValue = "Sign=WXPay";
        req.sign = "sign_demo";
        req.extData = orderId;
        WeChatSDK.payCallback = (errCode, errMsg) -> runOnUiThread(() -> {
            if (errCode == BaseResp.ErrCode.ERR_OK) toast("支付成功，已购买：" + productName);
            else if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) toast("已取消支付");
            else {
                String msg = errMsg != null ? errMsg : "请检查商户配置";
                toast("支付失败：" + msg);
            }
        });
        WeChatSDK.pay(req);
    }
}
