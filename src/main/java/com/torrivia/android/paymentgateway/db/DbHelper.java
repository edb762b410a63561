/*
 * Creates and versions the SQLite database that holds settings and transactions, and converts
 * between Date and epoch milliseconds for its INTEGER time columns. Setting and Transaction each
 * build a helper from a Context, open a database through it for every read or write, and map time
 * columns with toDate and toEpochMillis.
 */
package com.torrivia.android.paymentgateway.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public final class DbHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME="torrivia_data.db";
	/**
	 * Raising this number runs onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION=1;
	
	static Date toDate(long epochTime) {
		return new Date(epochTime);
	}
	
	static long toEpochMillis(Date date) {
		// A null date is stored as the current time, never as NULL.
		return (date != null) ? date.getTime() : new Date().getTime();
	}
	
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + Setting.TABLE_NAME + " (" +
				Setting.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				Setting.Columns.KEY + " TEXT NOT NULL," +
				Setting.Columns.VALUE + " TEXT NULL," +
				Setting.Columns.INSERTED_EPOCH_TIME + " INTEGER NULL," +
				Setting.Columns.LAST_UPDATED_EPOCH_TIME + " INTEGER NULL);");
		db.execSQL("CREATE TABLE " + Transaction.TABLE_NAME + " (" +
				Transaction.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				Transaction.Columns.TRANSACTION_ID + " INTEGER NOT NULL," +
				Transaction.Columns.TYPE + " TEXT NULL," +
				Transaction.Columns.ACTION_ID + " TEXT NOT NULL," +
				Transaction.Columns.SERVICE_ID + " INTEGER NOT NULL," +
				Transaction.Columns.BRAND_ID + " INTEGER NOT NULL," +
				Transaction.Columns.SUBSCRIPTION + " INTEGER NOT NULL," +
				Transaction.Columns.PRICE + " DOUBLE NULL," +
				Transaction.Columns.CAMPAIGN_ID + " INTEGER NULL," +
				Transaction.Columns.STATUS + " INTEGER NOT NULL," +
				Transaction.Columns.INSERTED_EPOCH_TIME + " INTEGER NULL," +
				Transaction.Columns.LAST_UPDATED_EPOCH_TIME + " INTEGER NULL," +
				Transaction.Columns.CUSTOM_DATA_1 + " TEXT NULL," +
				Transaction.Columns.CUSTOM_DATA_2 + " TEXT NULL," +
				Transaction.Columns.CUSTOM_DATA_3 + " TEXT NULL);");
		// Unique, so Setting.put's replace on an existing key deletes the old row and inserts the
		// new one, keeping one row per key.
		db.execSQL("CREATE UNIQUE INDEX idx_settings_key ON " + Setting.TABLE_NAME +
				" (" + Setting.Columns.KEY + ");");
		// Unique for the same reason, so Transaction.put's replace overwrites a row with the same
		// transaction id.
		db.execSQL("CREATE UNIQUE INDEX idx_transactions_transaction_id ON " + Transaction.TABLE_NAME +
				" (" + Transaction.Columns.TRANSACTION_ID + ");");
		// Not unique, because several rows can share one action id, which Transaction.get(Context,
		// String) looks up.
		db.execSQL("CREATE INDEX idx_transactions_action_id ON " + Transaction.TABLE_NAME +
				" (" + Transaction.Columns.ACTION_ID + ");");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// On version upgrading, drop and recreate all the tables
        db.execSQL("DROP TABLE IF EXISTS " + Setting.TABLE_NAME + ";");
        db.execSQL("DROP TABLE IF EXISTS " + Transaction.TABLE_NAME + ";");
        // Both tables are dropped first, because onCreate's CREATE statements would fail on tables
        // that already exist.
        onCreate(db);
	}

}
