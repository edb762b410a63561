package com.torrivia.android.paymentgateway.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.torrivia.android.paymentgateway.NumberedException;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Persistent settings stored in database. */
public final class Setting {
	
	public static final String TABLE_NAME="settings";

	/** Database column names. */
	public final class Columns implements BaseColumns {
		public static final String KEY="key";
		public static final String VALUE="value";
		public static final String INSERTED_EPOCH_TIME="inserted_epoch_time";
		public static final String LAST_UPDATED_EPOCH_TIME="last_updated_epoch_time";
	}
	
	private long id= -1;
	private String key;
	private String value;
	private Date insertedDate;
	private Date lastUpdatedDate;
	private DbHelper dbHelper;
	
	/** Use this constructor to create a transient (not stored in database) instance. */
	public Setting(Context context, String key, String value) {
		this.key=key;
		this.value=value;
		dbHelper=new DbHelper(context);
	}
	
	/** Use this constructor to create a persistent instance with all parameters. */
	private Setting(DbHelper dbHelper, long id, String key, String value, Date insertedDate, Date lastUpdatedDate) {
		this.id=id;
		this.key=key;
		this.value=value;
		this.insertedDate=insertedDate;
		this.lastUpdatedDate=lastUpdatedDate;
		this.dbHelper=dbHelper;
	}
    
	/** Field getter */
	public final long getId() {
		return id;
	}
	
	/** Field getter */
	public final String getKey() {
		return key;
	}
	
	/** Field getter */
	public final String getValue() {
		return value;
	}
	
	/** Field getter */
	public final Date getInsertedDate() {
		return insertedDate;
	}
	
	/** Field getter */
	public final Date getLastUpdatedDate() {
		return lastUpdatedDate;
	}
	
	/** Field setter */
	public final void setValue(String value) {
		this.value=value;
	}
	
	/** Stores or updates this instance to the persistent data storage. */
	public final void put() throws NumberedException {
		SQLiteDatabase database=null;
		// Only a -1 from replace becomes a NumberedException. An exception from opening the
		// database propagates unwrapped.
		try {
			database=dbHelper.getWritableDatabase();
			
			// Update the time stamp
			lastUpdatedDate=new Date();
			// A transient instance whose key already exists still has a null insertedDate here.
			// The replacing row's inserted time therefore becomes now.
			if (insertedDate==null)
				insertedDate=lastUpdatedDate;

			// Create the content values object
			ContentValues values=new ContentValues();
			// Only loaded or already stored instances carry an id. For a transient instance (id
			// -1), SQLite assigns one.
			if (id>0)
				values.put(Columns._ID, id);
			values.put(Columns.KEY, key);
			values.put(Columns.VALUE, value);
			values.put(Columns.INSERTED_EPOCH_TIME, DbHelper.toEpochMillis(insertedDate));
			values.put(Columns.LAST_UPDATED_EPOCH_TIME, DbHelper.toEpochMillis(lastUpdatedDate));
			
			// Try to replace the existing, or insert new
			long newId=database.replace(TABLE_NAME, null, values);
			// replace returns -1 when the write fails. Because the key is unique, writing an
			// existing key deletes that row and inserts a new one. Without a supplied _id, the new
			// row gets a fresh AUTOINCREMENT id rather than the old one.
			if (newId <= 0)
				throw new NumberedException(-5580, "Unable to insert/update record in database (no rows affected).");
			
			// Set the ID returned by the database (if it's a new row)
			id=newId;
		}
		finally {
	    	// Close failures are swallowed so they can't replace an exception thrown in the try
	    	// block.
	    	try {
	    		if (database!=null)
	    			database.close();
	    	}
	    	catch(Exception e) {
	    		;
	    	}
	    }
	}
	
	/** Deletes this instance from the persistent data storage. */
	public final void del() throws NumberedException {
		SQLiteDatabase database=null;
		try {
			// A transient instance still has id -1, matches no row and throws -5580. The id is
			// kept after deletion, so a later put reinserts the row under that same id.
			database=dbHelper.getWritableDatabase();
			
			// Execute delete 
			long count=database.delete(TABLE_NAME, Columns._ID + "=?", new String[] { Long.toString(id) });
			
			// If no rows were deleted
			if (count <= 0)
				throw new NumberedException(-5580, "Unable to delete record in database (no rows affected).");
		}
		catch(SQLException e) {
			throw new NumberedException(-5580, "Unable to execute delete command to database.", e);
		}
		catch(NumberedException e) {
			throw e;
		}
		finally {
	    	try {
	    		if (database!=null)
	    			database.close();
	    	}
	    	catch(Exception e) {
	    		;
	    	}
	    }
    }
    
    /** Returns a Setting object from the database, returns NULL if not found.
     * If only one instance is required, this is a convenient method for returning it. */
	public static Setting get(Context context, String key) throws NumberedException {
		SQLiteDatabase database=null;
		Cursor cursor=null;
		try {
			// Create the database helper and open database
			DbHelper dbHelper=new DbHelper(context);
			database=dbHelper.getReadableDatabase();
		    
		    // Query, move to first record (if found) and return null if not found
		    cursor=database.query(TABLE_NAME, null, Columns.KEY + "=?", new String[] { key }, null, null, null);
		    if (!cursor.moveToFirst())
		    	return null;
			
		    // Read the object properties
		    long id=cursor.getLong(cursor.getColumnIndex(Columns._ID));
		    String asKey=cursor.getString(cursor.getColumnIndex(Columns.KEY));
		    String value=cursor.getString(cursor.getColumnIndex(Columns.VALUE));
		    long insertedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.INSERTED_EPOCH_TIME));
		    long lastUpdatedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.LAST_UPDATED_EPOCH_TIME));
		    
		    // Convert and return
		    return new Setting(dbHelper, id, asKey, value, DbHelper.toDate(insertedEpochTimeMillis), DbHelper.toDate(lastUpdatedEpochTimeMillis));
		}
		catch(Exception e) {
			throw new NumberedException(-5580, "Unable to read record from database.", e);
		}
		finally {
			try {
				if (cursor!=null)
					cursor.close();
			}
			catch(Exception e) {
				;
			}
			try {
				if (database!=null)
					database.close();
			}
			catch(Exception e) {
				;
			}
		}
	}
	
	@Override
	public final String toString() {
		StringBuilder bld=new StringBuilder();
		bld.append(Setting.class.getName()).append(" object:");
		// -1 marks an instance that was never stored or loaded.
		bld.append(" id=[").append((id==-1) ? "(not defined)" : id).append("],");
		bld.append(" key=[").append(key).append("],");
		bld.append(" value=[").append(value).append("],");
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe.
		bld.append(" insertedDate=[").append((insertedDate!=null) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(insertedDate) : "(not defined)").append("],");
		bld.append(" lastUpdatedDate=[").append((lastUpdatedDate!=null) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(lastUpdatedDate) : "(not defined)").append("].");
		return bld.toString();
	}
}
