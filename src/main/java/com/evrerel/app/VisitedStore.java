/*
 * Persists a capped record of visited items in a SQLite table keyed by id, holding a title, a
 * category and a millisecond timestamp. Each static method builds a new helper, opens the
 * database, runs its statement and closes it. Exceptions are swallowed, so add silently does
 * nothing, list returns what was read so far, and count and distinctDays derive their results from
 * the stored rows.
 */
package com.evrerel.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// 已访问过的资源记录（SQLite 持久化）
public class VisitedStore {
    private static final String DB_NAME = "yxm_visited.db";
    /**
     * On any version change onUpgrade drops the table and recreates it, so stored visits do not
     * survive an upgrade.
     */
    private static final int DB_VER = 2;
    private static final String TABLE = "visited";
    /**
     * This is the most rows add leaves behind after trimming.
     */
    private static final int MAX_KEEP = 200;

    /**
     * A new helper is built per call on the application context, so no activity is held by it.
     */
    private static SQLiteOpenHelper helper(Context ctx) {
        return new SQLiteOpenHelper(ctx.getApplicationContext(), DB_NAME, null, DB_VER) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id TEXT PRIMARY KEY, title TEXT, category TEXT, ts INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    // 写入/刷新一条访问记录（同 id 覆盖并更新时间），按 id 去重
    public static void add(Context ctx, String id, String title, String category) {
        // A null or empty id is ignored because id is the primary key.
        if (id == null || id.isEmpty()) return;
        try {
            SQLiteDatabase db = helper(ctx).getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("id", id);
            v.put("title", title == null ? "" : title);
            v.put("category", category == null ? "" : category);
            v.put("ts", System.currentTimeMillis());
            // CONFLICT_REPLACE overwrites a row with the same id, so revisiting an item refreshes
            // its ts and moves it to the front. For example, with 200 rows stored, a new id makes
            // 201, and the delete below removes the row with the oldest ts.
            db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            // 仅保留最近 MAX_KEEP 条，避免无限增长
            db.execSQL("DELETE FROM " + TABLE + " WHERE id NOT IN (SELECT id FROM " + TABLE
                    + " ORDER BY ts DESC LIMIT " + MAX_KEEP + ")");
            db.close();
        } catch (Exception ignore) {
        }
    }

    // 读取全部记录（按时间倒序）
    public static List<Visit> list(Context ctx) {
        List<Visit> out = new ArrayList<>();
        try {
            SQLiteDatabase db = helper(ctx).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT id, title, category, ts FROM " + TABLE + " ORDER BY ts DESC", null);
            while (c.moveToNext()) {
                out.add(new Visit(c.getString(0), c.getString(1), c.getString(2), c.getLong(3)));
            }
            c.close();
            db.close();
        } catch (Exception ignore) {
        }
        return out;
    }

    /**
     * The whole table is loaded to count it, which is at most MAX_KEEP rows.
     */
    public static int count(Context ctx) {
        return list(ctx).size();
    }

    // 实际已访问天数：存过的去重"日期"数
    public static int distinctDays(Context ctx) {
        // Dates are formatted in the device's default time zone. Visits at 23:00 and at 01:00 the
        // next day count as two days, and only rows that survived trimming are counted.
        Set<String> days = new HashSet<>();
        try {
            SQLiteDatabase db = helper(ctx).getReadableDatabase();
            Cursor c = db.rawQuery("SELECT ts FROM " + TABLE, null);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            while (c.moveToNext()) {
                long ts = c.getLong(0);
                days.add(sdf.format(new Date(ts)));
            }
            c.close();
            db.close();
        } catch (Exception ignore) {
        }
        return days.size();
    }

    /**
     * Visit is an immutable snapshot of one row. Rows written by add hold empty strings rather
     * than null for title and category.
     */
    public static class Visit {
        public final String id;
        public final String title;
        public final String category;
        public final long ts;

        Visit(String id, String title, String category, long ts) {
            this.id = id;
            this.title = title;
            this.category = category;
            this.ts = ts;
        }
    }
}
