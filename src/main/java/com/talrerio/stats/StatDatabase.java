package com.talrerio.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class StatDatabase extends SQLiteOpenHelper {
	private static StatDatabase instance;

	private StatDatabase(Context context) {
		super(context, "talrerio.db", null, 1);
	}

	public static synchronized StatDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new StatDatabase(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE talrerio (_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized long insert(String table, ContentValues values) {
		return getWritableDatabase().insert(table, null, values);
	}

	public synchronized Cursor query(String table, String limit) {
		return getReadableDatabase().query(table, null, null, null, null, null, "_id", limit);
	}

	public synchronized int delete(String table, String whereClause) {
		return getWritableDatabase().delete(table, whereClause, null);
	}
}
