/*
 * Keeps a local SQLite table of ads, each with an id, image URL and click URL, and converts rows
 * to and from AdsData. The shared db connection is opened lazily by openDB, whose OpenHelper
 * creates the table on first use. createOrUpdateAds, deleteOldAds and getAds each open it and
 * close it again in a finally block, so no connection stays open between those calls.
 * createOrUpdateAds asks ifExists whether the id is already stored and then updates or inserts;
 * insertAllAds repeats this for each item. deleteOldAds empties the table and getAds loads every
 * row into adslist.
 */
package com.brilevio.android.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brilevio.android.util.AdsData;

import java.util.ArrayList;

public class AdsDB {

	private static final String DATABASE_NAME = "ads.db";
	private static final String TAG="CATPrep";
	public static final String ADS_ID="ad_id";
	public static final String ADS_NAME = "ad_name";
	public static final String ADS_URL = "ad_url";
private static final String [] ADS_COLUMNS =new String[]{ADS_ID,ADS_NAME,ADS_URL};
private static final String ADS_TABLE_NAME = "appads";
private static  final int DATABASE_VERSION = 1;
/**
 * Rebuilt by each getAds call and returned directly, so the caller holds the same list object this
 * field points to until the next call.
 */
public ArrayList<AdsData> adslist;
	private Context context;
	/**
	 * Shared connection: null until the first openDB, and closed again by the methods that open
	 * it, so it is usually closed between calls.
	 */
	private SQLiteDatabase db;
	
	public AdsDB (Context context) {
		this.context = context;
		
	}

	public void closeDB() {
		if (db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Counts rows by loading all of them into a cursor. It does not call openDB, so it needs a
	 * connection that was opened beforehand and is still open.
	 */
	public int countAllAds() {
		Cursor c = db.query(ADS_TABLE_NAME, ADS_COLUMNS, null, null, null, null, null);
		int count= c.getCount();
		c.close();
		return count;
	}

	public void openDB() {
		// Reopens only when there is no connection yet or the last one was closed;
		// getWritableDatabase runs OpenHelper.onCreate when the file has no schema yet.
		if (db==null || !db.isOpen()) {
			OpenHelper l_Helper = new OpenHelper(context);
			db = l_Helper.getWritableDatabase();

		}
	}
	boolean ifExists(String tablename, String column_name,
                     String uniqueValue) {
		// Treated as existing unless the count row says otherwise
		boolean exists = true;
		Cursor cur = null;
		try {
			Log.e("wquery", "SELECT count(*) FROM  " + tablename
					+ "  WHERE " + column_name + "='" + uniqueValue + "'");
			// The value is bound as a ? argument, so quotes inside it are not read as SQL; the
			// table and column names are concatenated and must come from constants.
			cur = db.rawQuery("SELECT count(*) FROM  " + tablename
					+ "  WHERE " + column_name + "=?", new String[]{uniqueValue});
			// count(*) yields one row, and a count of 0 marks the value as absent.
			if (cur.moveToFirst()) {
				if (cur.getInt(0) <= 0) {
					exists = false;
				} else {
					exists = true;
				}
			}

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return exists;
	}

	public void createOrUpdateAds(AdsData pAds){
		openDB();
		try {
			if (pAds!=null) {
				ContentValues cv = new ContentValues();
				// ad_id is put only when present; a null id skips the lookup below and goes
				// straight to insert without a key, and the table declares that column NOT NULL.
				if (pAds.getId()!=null) {
					cv.put(ADS_ID, pAds.getId());
				}
				// The image URL is stored in the ad_name column and the click URL in ad_url;
				// getAds reads them back with the same mapping.
				cv.put(ADS_NAME, pAds.getImageUrl());
				cv.put(ADS_URL, pAds.getClickUrl());
				// Example: an id of 7 that is already stored updates that row in place, while an
				// unseen id 8 inserts a new row, keeping one row per ad_id.
				if (pAds.getId() != null && ifExists(ADS_TABLE_NAME,ADS_ID, pAds.getId())) {
					db.update(ADS_TABLE_NAME, cv, ADS_ID + "=?", new String[]{pAds.getId()});
				} else {
					db.insert(ADS_TABLE_NAME, null, cv);
				}

			}else{
				Log.e(TAG,"Exception occured in inserting the user details ,USER DATA IS NULL ");
				this.closeDB();
			}

		}catch(Exception e){
			Log.e(TAG,"Exception occured in inserting the user details " + e.getMessage());
			this.closeDB();
		}finally{
			this.closeDB();
		}
	}

	/**
	 * Each item opens and closes the connection on its own; a null element is only logged, and a
	 * null list throws.
	 */
	public void insertAllAds(ArrayList<AdsData> adsData) {
		for (AdsData ads : adsData) {
			this.createOrUpdateAds(ads);			
		}
	}
	
	public void deleteOldAds() {
		try {
			this.openDB();
			// A null where clause removes every row but keeps the table.
			db.delete(ADS_TABLE_NAME, null, null);
		} catch (Exception e) {
			Log.e(TAG,"Error in deleting the old ads"+e.getMessage());
		} finally {
			this.closeDB();
		}

		
	}
	
	
	public ArrayList<AdsData> getAds() {
		this.openDB();
		Cursor c = db.query(ADS_TABLE_NAME, ADS_COLUMNS, null, null, null, null, null);
		try {
			Log.i("No Of Items Selected::::",""+c.getCount());
		// A fresh list on each call; an empty table gives an empty list.
		adslist = new ArrayList<AdsData>();
	

		if (c != null && c.moveToFirst()) {
			do {
				AdsData oAds = new AdsData();
				// Columns are looked up by name, so the order of ADS_COLUMNS does not matter here.
				oAds.setId(c.getString(c.getColumnIndex(ADS_ID)));
				oAds.setImageUrl(c.getString(c.getColumnIndex(ADS_NAME)));
				oAds.setClickUrl(c.getString(c.getColumnIndex(ADS_URL)));
				adslist.add(oAds);

			} while (c.moveToNext());
		}
		} catch (Exception e) {
			Log.e(TAG, "Error in deleting the old ads" + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
			this.closeDB();
		}
		return adslist;
		
	}

	
	private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            // Raising DATABASE_VERSION makes onUpgrade drop and recreate the table, losing every
            // stored ad.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            Log.i("constructor", "Open Helper Initialized.");

        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            createAdsTable(db);
            Log.i("ON CREATE", "database on create called.");

        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w("Example",
                    "Upgrading database, this will drop tables and recreate.");
            dropAdsTable(db);
           onCreate(db);

        }
        private void dropAdsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + ADS_TABLE_NAME);

        }
        private void createAdsTable(SQLiteDatabase db) {

            // ad_id is the text primary key, so each id can appear only once; the other two
            // columns may be null.
            db.execSQL("CREATE TABLE " + ADS_TABLE_NAME +
                    " ( " +
                    ADS_ID+" TEXT PRIMARY KEY NOT NULL , " +
                    ADS_NAME + " TEXT, "

                    + ADS_URL + " TEXT"

                    + ")"

            );

        }
    }
	
	
}
