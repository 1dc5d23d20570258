package com.evrerel.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 更新包提供者：把下载到缓存目录的 apk 以 content:// Uri 只读地交给系统安装器 */
public class ApkProvider extends ContentProvider {
    private static final String NAME = "update.apk";
    private static final String AUTHORITY = "com.evrerel.app.apk"; // 与清单中 provider 的 authorities 一致

    /** 更新包下载位置：应用缓存目录 */
    public static File getApkFile(Context ctx) { return new File(ctx.getCacheDir(), NAME); }

    /** 安装器读取更新包的 Uri */
    public static Uri buildUri() { return new Uri.Builder().scheme("content").authority(AUTHORITY).path(NAME).build(); }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!NAME.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(getApkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
