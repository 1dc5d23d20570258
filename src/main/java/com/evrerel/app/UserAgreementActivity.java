/*
 * Reuses PrivacyPolicyActivity's page and overrides only the title and the asset page it loads.
 */
package com.evrerel.app;

/** 用户协议：与隐私政策同样的页面，换标题与 assets 中的页面 */
public class UserAgreementActivity extends PrivacyPolicyActivity {
    @Override protected String pageTitle() { return "用户协议"; }
    @Override protected String pageUrl() { return "file:///android_asset/user_agreement.html"; }
}
