package com.evrerel.app;

import android.app.Activity;

public class MainActivity extends Activity {
    public void openMyStudy() {}
    public void openMyCourses() {}
    public void openKnowledge() {}
}
