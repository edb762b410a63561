package com.torrivia.android.paymentgateway.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.torrivia.android.paymentgateway.NumberedException;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Payment transaction. This class can be used to write payment records to the database
 * and read payments from the database. */
public final class Transaction {
	
	public static final String TABLE_NAME="transactions";

	/** Database column names. */
	public final class Columns implements BaseColumns {
		public static final String TRANSACTION_ID="transaction_id";
		public static final String TYPE="type";
		public static final String ACTION_ID="action_id";
		public static final String SERVICE_ID="service_id";
		public static final String CAMPAIGN_ID="campaign_id";
		public static final String BRAND_ID="brand_id";
		public static final String SUBSCRIPTION="subscription";
		public static final String PRICE="price";
		public static final String STATUS="status";
		public static final String INSERTED_EPOCH_TIME="inserted_epoch_time";
		public static final String LAST_UPDATED_EPOCH_TIME="last_updated_epoch_time";
		public static final String CUSTOM_DATA_1="custom_data_1";
		public static final String CUSTOM_DATA_2="custom_data_2";
		public static final String CUSTOM_DATA_3="custom_data_3";
	}
	
	private long id= -1;
	private long transactionId= -1;
	private String type;
	private String actionId;
	private long serviceId= -1;
	private long campaignId= -1;
	private long brandId= -1;
	private boolean subscription= false;
	private double price= -1.0;
	/**
	 * New instances start with status 2 until setStatus changes it.
	 */
	private int status= 2;
	private Date insertedDate;
	private Date lastUpdatedDate;
	private String customData1;
	private String customData2;
	private String customData3;
	private boolean isActionLog= false;
	private DbHelper dbHelper;
	
	/** Use this constructor to create a transient (not stored in database) instance. */
	public Transaction(Context context, String actionId, long transactionId, String type, long serviceId, long campaignId, long brandId, boolean subscription, double price) {
		this.transactionId=transactionId;
		this.campaignId=campaignId;
		this.type=type;
		this.serviceId=serviceId;
		this.subscription=subscription;
		this.brandId=brandId;
		this.price=price;
		this.actionId=actionId;
		// Only instances built here may be stored; their custom data fields stay null.
		isActionLog=false;
		dbHelper=new DbHelper(context);
	}
	
	// Constructor for instances read from the database; these are marked as action log entries and can't be stored again
	private Transaction(DbHelper dbHelper, long id, long transactionId, String type, long serviceId, long campaignId, int status, long brandId, boolean subscription, double price,
			String customData1, String customData2, String customData3, Date insertedDate, Date lastUpdatedDate) {
		this.id=id;
		this.transactionId=transactionId;
		this.type=type;
		this.campaignId=campaignId;
		this.serviceId=serviceId;
		this.status=status;
		this.subscription=subscription;
		this.brandId=brandId;
		this.price=price;
		this.insertedDate=insertedDate;
		this.lastUpdatedDate=lastUpdatedDate;
		this.isActionLog=true;
		this.customData1=customData1;
		this.customData2=customData2;
		this.customData3=customData3;
		this.dbHelper=dbHelper;
	}
	
	/** Field getter */
	public final long getId() {
		return id;
	}
	
	/** Field getter */
	public final long getTransactionId() {
		return transactionId;
	}
	
	/** Field getter */
	public final String getType() {
		return type;
	}
	
	/** Field getter */
	public final long getServiceId() {
		return serviceId;
	}
	
	/** Field getter */
	public final long getCampaignId() {
		return campaignId;
	}
	
	/** Field getter */
	public final long getBrandId() {
		return brandId;
	}
	
	/** Field getter */
	public final boolean isSubscription() {
		return subscription;
	}
	
	/** Field getter */
	public final double getPrice() {
		return price;
	}
	
	/** Field getter */
	public final int getStatus() {
		return status;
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
	public final void setStatus(int status) {
		this.status=status;
	}
	
	/** Stores or updates this instance to the persistent data storage. */
	public final void put() throws NumberedException {
		SQLiteDatabase database=null;
		// Rows read through get or all are marked isActionLog, so they can never be written again,
		// even after setStatus.
		if (isActionLog)
			throw new NumberedException(-5580, "Can not update action log entries.");
		// Only a -1 from replace becomes a NumberedException. An exception from opening the
		// database propagates unwrapped.
		try {
			database=dbHelper.getWritableDatabase();
			
			// Update the time stamp
			lastUpdatedDate=new Date();
			// insertedDate is null only before the first put of a transient instance. Later puts
			// of the same object keep the first stored time.
			if (insertedDate==null)
				insertedDate=lastUpdatedDate;

			// Create the content values object
			ContentValues values=new ContentValues();
			// Only set once this instance has been stored. A transient instance (id -1) gets its
			// id from SQLite.
			if (id>0)
				values.put(Columns._ID, id);
			values.put(Columns.TRANSACTION_ID, transactionId);
			values.put(Columns.TYPE, type);
			values.put(Columns.SERVICE_ID, serviceId);
			// A campaign ID of 0 or below, including the -1 default, is left out, so the column
			// stays NULL.
			if (campaignId>0)
				values.put(Columns.CAMPAIGN_ID, campaignId);
			values.put(Columns.STATUS, status);
			values.put(Columns.ACTION_ID, actionId);
			values.put(Columns.BRAND_ID, brandId);
			// Stored as 1 or 0.
			values.put(Columns.SUBSCRIPTION, subscription ? 1 : 0);
			// A negative price, including the -1.0 default, leaves the price column NULL.
			if (price>=0)
				values.put(Columns.PRICE, price);
			values.put(Columns.CUSTOM_DATA_1, customData1);
			values.put(Columns.CUSTOM_DATA_2, customData2);
			values.put(Columns.CUSTOM_DATA_3, customData3);
			values.put(Columns.INSERTED_EPOCH_TIME, DbHelper.toEpochMillis(insertedDate));
			values.put(Columns.LAST_UPDATED_EPOCH_TIME, DbHelper.toEpochMillis(lastUpdatedDate));
			
			// Try to replace the existing, or insert new
			long newId=database.replace(TABLE_NAME, null, values);
			// replace returns -1 on failure. Because transaction_id is unique, storing an existing
			// ID deletes that row and inserts this one. The old row's inserted time and custom
			// data are replaced by this instance's values, which are null for a transient
			// instance.
			if (newId <= 0)
				throw new NumberedException(-5580, "Unable to insert/update record in database (no rows affected).");
			
			// Set the ID returned by the database (if it's a new row)
			id=newId;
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
	
    /** Returns a Transaction object from the database, returns NULL if not found.
     * If only one instance (or one instance that is known to be the only matching one) is required,
     * this is a convenient method for returning it. */
    public static Transaction get(Context context, long transactionId) {
        SQLiteDatabase database=null;
        Cursor cursor=null;
        try {
            // Create the database helper and open database
            DbHelper dbHelper=new DbHelper(context);
            database=dbHelper.getReadableDatabase();
            
            // Query, move to first record (if found) and return null if not found
            cursor=database.query(TABLE_NAME, null, Columns.TRANSACTION_ID + "=?", new String[] { String.valueOf(transactionId) }, null, null, null);
            // transaction_id is unique, so at most one row can match.
            if (!cursor.moveToFirst())
                return null;
            
            // Read the object properties
            long id=cursor.getLong(cursor.getColumnIndex(Columns._ID));
            long atransactionId=cursor.getLong(cursor.getColumnIndex(Columns.TRANSACTION_ID));
            String type=cursor.getString(cursor.getColumnIndex(Columns.TYPE));
            long serviceId=cursor.getLong(cursor.getColumnIndex(Columns.SERVICE_ID));
            long campaignId=cursor.isNull(cursor.getColumnIndex(Columns.CAMPAIGN_ID)) ? -1 : cursor.getLong(cursor.getColumnIndex(Columns.CAMPAIGN_ID));
            long brandId=cursor.getLong(cursor.getColumnIndex(Columns.BRAND_ID));
            // Only 1 reads as true; any other stored value reads as false.
            boolean subscription=(cursor.getInt(cursor.getColumnIndex(Columns.SUBSCRIPTION))==1);
            double price=cursor.isNull(cursor.getColumnIndex(Columns.PRICE)) ? -1.0 : cursor.getDouble(cursor.getColumnIndex(Columns.PRICE));
            int status=cursor.getInt(cursor.getColumnIndex(Columns.STATUS));
            long insertedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.INSERTED_EPOCH_TIME));
            long lastUpdatedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.LAST_UPDATED_EPOCH_TIME));
            String customData1=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_1));
            String customData2=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_2));
            String customData3=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_3));
            
            // Convert and return
            return new Transaction(dbHelper, id, atransactionId, type, serviceId, campaignId, status, brandId, subscription, price, customData1, customData2, customData3, DbHelper.toDate(insertedEpochTimeMillis), DbHelper.toDate(lastUpdatedEpochTimeMillis));
        }
        catch(Exception e) {
            // Null means not found or read failure alike.
            return null;
        }
        finally {
            // Close failures are swallowed so they can't replace the value being returned.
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
	
	/** Returns an array of the Transaction objects with the given action ID from the database,
	 * returns NULL if none found. On a read error the rows read so far are returned. */
	public static Transaction[] get(Context context, String actionId) {
		SQLiteDatabase database=null;
		Cursor cursor=null;
		Transaction[] transactions=null;
		try {
			// Create the database helper and open database
			DbHelper dbHelper=new DbHelper(context);
			database=dbHelper.getReadableDatabase();
		    
		    // Query, move to first record (if found) and return null if not found
		    cursor=database.query(TABLE_NAME, null, Columns.ACTION_ID + "=?", new String[] { String.valueOf(actionId) }, null, null, null);
		    // String.valueOf turns a null actionId into the text "null", which then matches only
		    // rows holding that text.
		    if (!cursor.moveToFirst())
		    	return null;
			
		    // Loop
		    transactions=new Transaction[cursor.getCount()];
		    // The array is sized to the full row count before any row is read. If a read fails
		    // midway, the catch returns it with the unread slots still null.
		    for (int i=0; i<cursor.getCount(); i++) {
			    // Read the object properties
		    	long id=cursor.getLong(cursor.getColumnIndex(Columns._ID));
			    long atransactionId=cursor.getLong(cursor.getColumnIndex(Columns.TRANSACTION_ID));
			    String type=cursor.getString(cursor.getColumnIndex(Columns.TYPE));
			    long serviceId=cursor.getLong(cursor.getColumnIndex(Columns.SERVICE_ID));
			    long campaignId=cursor.isNull(cursor.getColumnIndex(Columns.CAMPAIGN_ID)) ? -1 : cursor.getLong(cursor.getColumnIndex(Columns.CAMPAIGN_ID));
			    long brandId=cursor.getLong(cursor.getColumnIndex(Columns.BRAND_ID));
			    boolean subscription=(cursor.getInt(cursor.getColumnIndex(Columns.SUBSCRIPTION))==1);
			    double price=cursor.isNull(cursor.getColumnIndex(Columns.PRICE)) ? -1.0 : cursor.getDouble(cursor.getColumnIndex(Columns.PRICE));
			    int status=cursor.getInt(cursor.getColumnIndex(Columns.STATUS));
			    long insertedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.INSERTED_EPOCH_TIME));
			    long lastUpdatedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.LAST_UPDATED_EPOCH_TIME));
			    String customData1=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_1));
			    String customData2=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_2));
			    String customData3=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_3));
			    
			    // Convert 
			    Transaction transaction=new Transaction(dbHelper, id, atransactionId, type, serviceId, campaignId, status, brandId, subscription, price, customData1, customData2, customData3, DbHelper.toDate(insertedEpochTimeMillis), DbHelper.toDate(lastUpdatedEpochTimeMillis));
			    transactions[i]=transaction;
			    
			    // Move to next row
			    cursor.moveToNext();
		    }
		    
		    // Return
		    return transactions;
		}
		catch(Exception e) {
			// This is the partly filled array from the loop, or null if the failure came before it
			// was allocated.
			return transactions;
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
	
	/** Returns an array of all transaction records in the database, newest first, or NULL if none found.
	 * On a read error the rows read so far are returned. */
	public static Transaction[] all(Context context) {
		SQLiteDatabase database=null;
		Cursor cursor=null;
		Transaction[] transactions=null;
		try {
			// Create the database helper and open database
			DbHelper dbHelper=new DbHelper(context);
			database=dbHelper.getReadableDatabase();
		    
		    // Query, move to first record (if found) and return null if not found
		    cursor=database.query(TABLE_NAME, null, null, null, null, null, Columns.INSERTED_EPOCH_TIME + " DESC");
		    // Rows come newest first by inserted_epoch_time; rows with equal times have no defined
		    // order.
		    if (!cursor.moveToFirst())
		    	return null;
			
		    // Loop
		    transactions=new Transaction[cursor.getCount()];
		    // Same read loop as get by action ID; unread slots stay null on failure.
		    for (int i=0; i<cursor.getCount(); i++) {
			    // Read the object properties
		    	long id=cursor.getLong(cursor.getColumnIndex(Columns._ID));
			    long atransactionId=cursor.getLong(cursor.getColumnIndex(Columns.TRANSACTION_ID));
			    String type=cursor.getString(cursor.getColumnIndex(Columns.TYPE));
			    long serviceId=cursor.getLong(cursor.getColumnIndex(Columns.SERVICE_ID));
			    long campaignId=cursor.isNull(cursor.getColumnIndex(Columns.CAMPAIGN_ID)) ? -1 : cursor.getLong(cursor.getColumnIndex(Columns.CAMPAIGN_ID));
			    long brandId=cursor.getLong(cursor.getColumnIndex(Columns.BRAND_ID));
			    boolean subscription=(cursor.getInt(cursor.getColumnIndex(Columns.SUBSCRIPTION))==1);
			    double price=cursor.isNull(cursor.getColumnIndex(Columns.PRICE)) ? -1.0 : cursor.getDouble(cursor.getColumnIndex(Columns.PRICE));
			    int status=cursor.getInt(cursor.getColumnIndex(Columns.STATUS));
			    long insertedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.INSERTED_EPOCH_TIME));
			    long lastUpdatedEpochTimeMillis=cursor.getLong(cursor.getColumnIndex(Columns.LAST_UPDATED_EPOCH_TIME));
			    String customData1=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_1));
			    String customData2=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_2));
			    String customData3=cursor.getString(cursor.getColumnIndex(Columns.CUSTOM_DATA_3));
			    
			    // Convert 
			    Transaction transaction=new Transaction(dbHelper, id, atransactionId, type, serviceId, campaignId, status, brandId, subscription, price, customData1, customData2, customData3, DbHelper.toDate(insertedEpochTimeMillis), DbHelper.toDate(lastUpdatedEpochTimeMillis));
			    transactions[i]=transaction;
			    
			    // Move to next row
			    cursor.moveToNext();
		    }
		    
		    // Return
		    return transactions;
		}
		catch(Exception e) {
			// Partly filled array, or null if the failure came before allocation.
			return transactions;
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
		bld.append(this.getClass().getName()).append(" object:");
		// -1 marks an instance never stored or loaded. Other fields print raw, including their -1
		// defaults.
		bld.append(" id=[").append((id==-1) ? "(not defined)" : id).append("],");
		bld.append(" transactionId=[").append(transactionId).append("],");
		bld.append(" type=[").append(type).append("],");
		bld.append(" serviceId=[").append(serviceId).append("],");
		bld.append(" campaignId=[").append(campaignId).append("],");
		bld.append(" brandId=[").append(brandId).append("],");
		bld.append(" subscription=[").append(subscription).append("],");
		bld.append(" price=[").append(price).append("],");
		bld.append(" status=[").append(status).append("],");
		// A new formatter per call, since SimpleDateFormat instances are not thread-safe.
		bld.append(" insertedDate=[").append((insertedDate!=null) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(insertedDate) : "(not defined)").append("],");
		bld.append(" lastUpdatedDate=[").append((lastUpdatedDate!=null) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(lastUpdatedDate) : "(not defined)").append("],");
		bld.append(" customData1=[").append(customData1).append("],");
		bld.append(" customData2=[").append(customData2).append("],");
		bld.append(" customData3=[").append(customData3).append("].");
		return bld.toString();
	}
}
