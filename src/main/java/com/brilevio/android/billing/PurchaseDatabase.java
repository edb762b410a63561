package com.brilevio.android.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * An app's interface to its local storage.
 *
 */
public class PurchaseDatabase {
	/**
	 * history keeps one row per order; purchased keeps one summary row per product.
	 */
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 2;
	private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	private static final String TAG = "PurchaseDatabase";
	private SQLiteDatabase mDb;
    private DatabaseHelper mDatabaseHelper;

    /**
     * In history, _id holds the order id.
     */
    static final String HISTORY_ORDER_ID_COL = "_id";
    static final String HISTORY_PRODUCT_ID_COL = "productId";
    static final String HISTORY_STATE_COL = "state";
    static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String HISTORY_PURCHASE_TOKEN_COL = "purchaseToken";

    /**
     * In purchased, _id holds the product id.
     */
    static final String PURCHASED_PRODUCT_ID_COL = "_id";
    static final String PURCHASED_QUANTITY_COL = "quantity";
    static final String PURCHASED_STATE_COL = "state";
    static final String PURCHASED_PURCHASE_TIME_COL = "purchaseTime";
    static final String PURCHASED_DEVELOPER_PAYLOAD_COL = "developerPayload";
    static final String PURCHASED_PURCHASE_TOKEN_COL = "purchaseToken";

    private static final String[] HISTORY_COLUMNS = {
            HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL,
            HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL,
            HISTORY_PURCHASE_TOKEN_COL
    };

    private static final String[] PURCHASED_COLUMNS = {
            PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL, PURCHASED_STATE_COL,
            PURCHASED_PURCHASE_TIME_COL, PURCHASED_DEVELOPER_PAYLOAD_COL,
            PURCHASED_PURCHASE_TOKEN_COL
    };

    private static final String[] STATE_COLUMNS = {
            PURCHASED_STATE_COL
    };

    /**
     * States are stored as their ordinal (PURCHASED=0, CANCELED=1, REFUNDED=2, EXPIRED=3), so
     * declaration order is part of the stored format. Reordering or inserting constants changes
     * the meaning of existing rows.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED,
        EXPIRED;

        // Converts from an ordinal value to the PurchaseState
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            // An out-of-range ordinal such as -1 or 7 maps to CANCELED, which updatePurchase does
            // not count.
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * The database is opened here, so creating or upgrading the tables happens during
     * construction.
     */
    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }

    private void insertOrder(String orderId, String productId,
            PurchaseState purchaseState,
            long purchaseTime,
            String developerPayload,
            String purchaseToken) {
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, productId);
        values.put(HISTORY_STATE_COL, purchaseState.ordinal());
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, developerPayload);
        values.put(HISTORY_PURCHASE_TOKEN_COL, purchaseToken);
        // replace on the _id primary key overwrites the row when an order id repeats. Each order
        // is therefore counted once in updatePurchase, with its newest state.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null /* nullColumnHack */, values);
    }

    /**
     * Stores the given quantity and latest purchase state for an item.
     * A quantity of zero removes the item from the purchased table.
     * @param productId product identifier
     * @param quantity quantity to store for the item
     */
    private void updatePurchasedItem(String productId, int quantity,
            PurchaseState purchaseState, long purchaseTime,
            String developerPayload,
            String purchaseToken) {
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
                    new String[] { productId });
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            // Replace the existing state and purchase time because the newer state
            // overwrites previous states.
            values.put(PURCHASED_STATE_COL, purchaseState.ordinal());
            values.put(PURCHASED_PURCHASE_TIME_COL, purchaseTime);
            values.put(PURCHASED_DEVELOPER_PAYLOAD_COL, developerPayload);
            values.put(PURCHASED_PURCHASE_TOKEN_COL, purchaseToken);
            // The row takes the state, time, payload and token of the order just recorded, which
            // need not be the one with the latest purchaseTime.
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null /* nullColumnHack */, values);
        }
    }

    /**
     * Updates the transaction state for the given order in the database. Also updates
     * the purchased item table with the resulting quantity.
     * @param orderId order identifier
     * @param productId product identifier
     * @param purchaseState purchase state of the order
     * @return the number of purchased or refunded orders for the product
     */
    public synchronized int updatePurchase(String orderId, String productId,
            PurchaseState purchaseState,
            long purchaseTime,
            String developerPayload,
            String purchaseToken) {
        int quantityChange = 0;
        // The order is written before counting so that it is included in the tally.
        insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload,
                purchaseToken);

        Cursor cursor = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS,
                HISTORY_PRODUCT_ID_COL + "=?", new String[] { productId },
                null /* groupBy */, null /* having */, null /* orderBy */);
        // A null cursor returns 0 and leaves the purchased table untouched.
        if (cursor == null) {
            return quantityChange;
        }

        try {
            // Counts the purchased or refunded orders for the given productId.
            while (cursor.moveToNext()) {
                int columnIndex;
                columnIndex = cursor.getColumnIndex(HISTORY_STATE_COL);
                int stateOrdinal = cursor.getInt(columnIndex);
                PurchaseState state = PurchaseState.valueOf(stateOrdinal);
                // Example: orders A PURCHASED, B CANCELED and C REFUNDED give 2. If every order is
                // CANCELED or EXPIRED the result is 0, and the product's row is deleted.
                if (state == PurchaseState.PURCHASED || state == PurchaseState.REFUNDED) {
                    ++quantityChange;
                }
            }
            updatePurchasedItem(productId, quantityChange, purchaseState, purchaseTime,
                    developerPayload, purchaseToken);
            return quantityChange;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns a cursor with all the purchased items stored in the database.
     * @return a cursor with all the purchased items
     */
    public Cursor queryAllPurchasedItems() {
        // The caller owns the returned cursor and must close it.
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    }

    /**
     * Returns the purchase state for the last purchased item with the given
     * productId. Returns null if there is no such purchased item stored in the
     * database.
     * @param productId product identifier of the desired item
     * @return the purchase state for the last purchased item
     */
    public PurchaseState getStateForPurchasedItem(String productId) {
        // The product id is the primary key of purchased, so at most one row matches.
        PurchaseState state = null;
        Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, STATE_COLUMNS,
                PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId },
                null /* groupBy */, null /* having */, null /* orderBy */);
        try {
            if (cursor != null && cursor.moveToNext()) {
                int stateOrdinal = cursor.getInt(0);
                state = PurchaseState.valueOf(stateOrdinal);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    /**
     * Returns null when the product has no row, which includes a product whose count reached zero,
     * or when the token was stored as null.
     */
    public String getTokenForPurchasedItem(String productId) {
        String token = null;
        Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME,
                new String[]{PURCHASED_PURCHASE_TOKEN_COL},
                PURCHASED_PRODUCT_ID_COL + "=?", new String[]{productId},
                null /* groupBy */, null /* having */, null /* orderBy */);
        try {
            if (cursor != null && cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(PURCHASED_PURCHASE_TOKEN_COL);
                token = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return token;
    }

    /**
     * Opens, creates and upgrades the purchase database.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int from, int to) {
            if (to != DATABASE_VERSION) {
                Log.w(TAG, "Database upgrade from old: " + from + " to: " + to);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASE_HISTORY_TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME);
                createPurchaseTable(db);
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // Purchase times are stored as INTEGER, holding the long passed to updatePurchase.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME +
                    "(" + HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY" +
                    ", " + HISTORY_STATE_COL + " INTEGER" +
                    ", " + HISTORY_PRODUCT_ID_COL + " TEXT" +
                    ", " + HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT" +
                    ", " + HISTORY_PURCHASE_TIME_COL + " INTEGER" +
                    ", " + HISTORY_PURCHASE_TOKEN_COL + " TEXT" +
                    ")");
            // The primary key on _id keeps one row per product, which is what replace in
            // updatePurchasedItem relies on.
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME +
                    "(" + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY" +
                    ", " + PURCHASED_QUANTITY_COL + " INTEGER" +
                    ", " + PURCHASED_STATE_COL + " INTEGER" +
                    ", " + PURCHASED_PURCHASE_TIME_COL + " INTEGER" +
                    ", " + PURCHASED_DEVELOPER_PAYLOAD_COL + " TEXT" +
                    ", " + PURCHASED_PURCHASE_TOKEN_COL + " TEXT" +
                    ")");
        }
    }

}
