package com.evrerel.app;

public class AchievementActivity extends BaseActivity {
}
