package com.evrerel.app;

public class StudyActivity extends BaseActivity {
}
