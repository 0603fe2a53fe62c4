/*
 * Local SQLite access through a lazily created singleton: purchase rows come from the history
 * table and plan rows from the table named by ApiUrls.planTable. Instance methods open the
 * writable database from the base class. Most of them wrap their query in a transaction that
 * commits only if setTransactionSuccessful is reached and always ends in finally. Those methods
 * print any exception and return their default (empty list, null, false or 0). The static
 * clearPlans and insertPlan act on a database the caller passes in, so the caller decides which
 * connection and transaction they use.
 */
package com.bridavio.flextplan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bridavio.flextplan.model.BundleModel;
import com.bridavio.flextplan.model.PurchaseModel;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

/**
 * Singleton over BaseDatabase that reads purchase history and the plan table, whose name comes
 * from ApiUrls.planTable.
 */
public class PlanDatabase extends BaseDatabase {

    private static final String TAG = "a";
    private static PlanDatabase instance;

    private PlanDatabase(final Context context) {
        super(context, "dalnolin.db");
        // This is assigned after super returns, so anything the base constructor does with version
        // sees the value from before this line.
        version = 40;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. The context from the
     * first call is kept and later contexts are ignored.
     */
    public static synchronized PlanDatabase getInstance(final Context context) {
        if (instance == null) {
            instance = new PlanDatabase(context);
        }
        return instance;
    }

    public final ArrayList<PurchaseModel> getPurchases(final String minDate, final String maxDate) {
        ArrayList<PurchaseModel> purchases = new ArrayList<>();

        SQLiteDatabase sqLiteDb = getWritableDatabase();
        sqLiteDb.beginTransaction();

        try {
            // Both bounds are inclusive and are normalised with DATETIME before a text comparison
            // against the stored purchaseTime. A bound that SQLite cannot parse becomes NULL, and
            // then no row matches. Rows come back newest first.
            String query = "SELECT * FROM history WHERE purchaseTime>= DATETIME(?) AND purchaseTime<= DATETIME(?)"
                    + " ORDER BY DATETIME(purchaseTime) DESC ;";
            Cursor cursor = sqLiteDb.rawQuery(query, new String[]{minDate, maxDate});

            if (cursor.moveToFirst()) {
                do {
                    PurchaseModel purchase = new PurchaseModel();
                    // The model's planId is filled from the history row's own id column.
                    purchase.planId = cursor.getString(cursor.getColumnIndex("id"));
                    purchase.number = cursor.getString(cursor.getColumnIndex("number"));
                    purchase.purchaseTime = cursor.getString(cursor.getColumnIndex("purchaseTime"));
                    purchase.purchaseNumber = cursor.getString(cursor.getColumnIndex("purchase_number"));
                    purchase.priceWithSdVat = cursor.getString(cursor.getColumnIndex("price_with_sd_vat"));
                    purchase.discount = cursor.getString(cursor.getColumnIndex("discount"));

                    purchases.add(purchase);

                } while (cursor.moveToNext());
            }

            // The transaction only reads, so committing here changes no data; it just ends the
            // transaction normally.
            sqLiteDb.setTransactionSuccessful();

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDb.endTransaction();
        }

        return purchases;
    }

    public final String getMinPurchaseTime(final String minDate, final String maxDate) {
        String minTime = null;
        SQLiteDatabase sqLiteDb = getWritableDatabase();
        sqLiteDb.beginTransaction();

        try {
            // An aggregate over an empty filtered set still returns one row holding NULL.
            // getString then gives null, which is the same result as the failure path.
            String query = "SELECT DATETIME(MIN(purchaseTime)) FROM (SELECT purchaseTime FROM history WHERE purchaseTime >= DATETIME(?) AND purchaseTime <= DATETIME(?))";
            Cursor cursor = sqLiteDb.rawQuery(query, new String[]{minDate, maxDate});
            if (cursor.moveToFirst()) {
                minTime = cursor.getString(0);
            }
            cursor.close();
            sqLiteDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDb.endTransaction();
        }
        return minTime;
    }

    public final String getMaxPurchaseTime(final String minDate, final String maxDate) {
        String maxTime = null;
        SQLiteDatabase sqLiteDb = getWritableDatabase();
        sqLiteDb.beginTransaction();

        try {
            // Same as getMinPurchaseTime but with MAX over the same inclusive range.
            String query = "SELECT DATETIME(MAX(purchaseTime)) FROM (SELECT purchaseTime FROM history WHERE purchaseTime >= DATETIME(?) AND purchaseTime <= DATETIME(?))";
            Cursor cursor = sqLiteDb.rawQuery(query, new String[]{minDate, maxDate});
            if (cursor.moveToFirst()) {
                maxTime = cursor.getString(0);
            }
            cursor.close();
            sqLiteDb.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDb.endTransaction();
        }
        return maxTime;
    }

    /**
     * The id is matched against the history table's id column. Returns null when no row has that
     * id. Only number, purchase_number and purchaseTime are filled.
     */
    public final PurchaseModel getPurchase(final String id) {
        PurchaseModel purchase = null;

        String query = "SELECT * FROM history WHERE id = ?";
        SQLiteDatabase sqLiteDb = getWritableDatabase();
        sqLiteDb.beginTransaction();

        try {
            Cursor cursor = sqLiteDb.rawQuery(query, new String[]{id});
            if (cursor.moveToFirst()) {
                purchase = new PurchaseModel();

                purchase.number = cursor.getString(cursor.getColumnIndex("number"));
                purchase.purchaseNumber = cursor.getString(cursor.getColumnIndex("purchase_number"));
                purchase.purchaseTime = cursor.getString(cursor.getColumnIndex("purchaseTime"));

                // This is reached only when a row exists. Otherwise endTransaction rolls back,
                // which changes nothing for this read.
                sqLiteDb.setTransactionSuccessful();
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDb.endTransaction();
        }

        return purchase;
    }

    public final boolean hasPlan(final String planId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean exists = false;

        try {
            // The table name is concatenated because placeholders can bind only values, not
            // identifiers. SELECT 1 reads no columns, and exists is simply whether any row came
            // back.
            Cursor cursor = db.rawQuery("SELECT 1 FROM " + ApiUrls.planTable + " WHERE id=?", new String[]{planId});
            exists = cursor.moveToFirst();
            db.setTransactionSuccessful();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        return exists;
    }

    public static void clearPlans(SQLiteDatabase db) {
        // Passing null as the where clause deletes every row of the plan table.
        db.delete(ApiUrls.planTable, null, null);
    }

    public static void insertPlan(SQLiteDatabase db, ContentValues values) {
        // insertOrThrow throws SQLException instead of returning -1, so a failed insert reaches
        // the caller. The logged id is the new row id.
        long id = db.insertOrThrow(ApiUrls.planTable, null, values);
        Log.d("dbinsert", "inserted local plan id : " + String.valueOf(id));
    }

    public final BundleModel getBundle(final String planId) {
        BundleModel bundleModel = null;
        String query = "SELECT * FROM " + ApiUrls.planTable + " WHERE id = ?";
        SQLiteDatabase db = getWritableDatabase();
        // Unlike the purchase queries, this one runs without a transaction and catches nothing.
        // Cursor errors propagate to the caller.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(planId)});

        if (cursor.moveToFirst()) {
            bundleModel = new BundleModel();
            bundleModel.id = cursor.getString(cursor.getColumnIndex("id"));
            bundleModel.type = cursor.getString(cursor.getColumnIndex("type"));
            bundleModel.voice = cursor.getString(cursor.getColumnIndex("voice"));
            bundleModel.data = cursor.getString(cursor.getColumnIndex("data"));
            bundleModel.sms = cursor.getString(cursor.getColumnIndex("sms"));
            bundleModel.validity = cursor.getString(cursor.getColumnIndex("validity"));
            bundleModel.priceWithSdVat = cursor.getString(cursor.getColumnIndex("price_with_sd_vat"));
            // The percent sign is stripped, so a stored "15%" becomes "15".
            bundleModel.discount = cursor.getString(cursor.getColumnIndex("discount")).replace("%", "");

        }
        cursor.close();
        // The result is null when no plan has that id.
        return bundleModel;
    }


    /**
     * The caller's SQL runs as given, with no bound arguments. type selects which column is read
     * from each row. An unrecognised type adds 0 for every row.
     */
    public final JSONArray getSortedValues(final String query, final String type) {
        ArrayList<Integer> numbers = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int value = 0;
                if (type.equals("voice")) {
                    // parseInt throws NumberFormatException on non-numeric text. Nothing here
                    // catches it, so it propagates to the caller and leaves the cursor open.
                    value = Integer.parseInt(cursor.getString(cursor.getColumnIndex("voice")));
                } else if (type.equals("data")) {
                    value = Integer.parseInt(cursor.getString(cursor.getColumnIndex("data")));
                    Log.e("getData", String.valueOf(value));
                } else if (type.equals("sms")) {
                    value = Integer.parseInt(cursor.getString(cursor.getColumnIndex("sms")));
                } else if (type.equals("validity")) {
                    value = Integer.parseInt(cursor.getString(cursor.getColumnIndex("validity")));
                }
                numbers.add(value);
            } while (cursor.moveToNext());
        }

        // The order comes from AppUtils.IntegerComparator. The sorted list is then wrapped as a
        // JSON array of the numbers.
        Collections.sort(numbers, new AppUtils.IntegerComparator());
        JSONArray jsonArray = new JSONArray(numbers);

        cursor.close();
        return jsonArray;
    }


    public final int getColumnValue(final String query, final String type) {
        int value = 0;
        SQLiteDatabase sqLiteDb = getWritableDatabase();
        sqLiteDb.beginTransaction();

        try {
            Cursor cursor = sqLiteDb.rawQuery(query, null);
            // Only the first row is read. Unlike getSortedValues, "validity" has no branch here,
            // so that type or any other unknown type returns 0.
            if (cursor.moveToFirst()) {
                int columnIndex;
                if (type.equals("voice")) {
                    columnIndex = cursor.getColumnIndex("voice");
                    value = cursor.getInt(columnIndex);
                } else if (type.equals("data")) {
                    columnIndex = cursor.getColumnIndex("data");
                    value = cursor.getInt(columnIndex);
                } else if (type.equals("sms")) {
                    columnIndex = cursor.getColumnIndex("sms");
                    value = cursor.getInt(columnIndex);
                }
            }

            sqLiteDb.setTransactionSuccessful();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sqLiteDb.endTransaction();
        }
        return value;
    }

    public final BundleModel queryBundle(final String query) {
        // The model is created before the query, so a query with no rows returns an empty model
        // rather than null, unlike getBundle.
        BundleModel model = new BundleModel();
        SQLiteDatabase db = getWritableDatabase();
        // The caller's SQL must select every column named below. getColumnIndex returns -1 for a
        // missing column, and getString then fails.
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            model.id = cursor.getString(cursor.getColumnIndex("id"));
            model.type = cursor.getString(cursor.getColumnIndex("type"));
            model.voice = cursor.getString(cursor.getColumnIndex("voice"));
            model.data = cursor.getString(cursor.getColumnIndex("data"));
            model.sms = cursor.getString(cursor.getColumnIndex("sms"));
            model.validity = cursor.getString(cursor.getColumnIndex("validity"));
            model.priceWithSdVat = cursor.getString(cursor.getColumnIndex("price_with_sd_vat"));
            model.discount = cursor.getString(cursor.getColumnIndex("discount")).replace("%", "");
        }
        cursor.close();
        return model;
    }

}
