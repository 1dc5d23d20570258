package com.evrerel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

public class ApkProvider extends ContentProvider {
    public static File getApkFile(Context ctx) { return new File(ctx.getCacheDir(), "update.apk"); }
    public static Uri buildUri() { return Uri.parse("content://com.evrerel.app.apk/update.apk"); }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
