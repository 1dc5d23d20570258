package com.evrerel.app;

public class UserAgreementActivity extends BaseActivity {
}
