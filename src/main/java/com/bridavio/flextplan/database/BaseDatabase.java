/*
 * Opens one SQLite database on first use and fills it from a SQL script in the app's assets. The
 * first getWritableDatabase call builds a single SQLiteOpenHelper with the current version. That
 * helper's create and upgrade callbacks both pass the connection to runSchema, and later calls
 * reuse the same helper.
 */
package com.bridavio.flextplan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the named database and brings it to {@link #version} by running the schema in
 * assets/databases/&lt;name&gt;.sql, both when it is created and when its stored version is lower.
 * The schema is written so that running it again keeps existing rows.
 */
public class BaseDatabase {

    private final Context context;
    private final String name;
    private SQLiteOpenHelper helper;

    /** Set by the subclass after the constructor; read when the database is first opened. */
    protected int version;

    public BaseDatabase(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Synchronized so that two threads cannot each build a helper. The subclass must set version
     * before the first call, because the helper keeps the value it was built with.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    runSchema(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    runSchema(db);
                }
            };
        }
        return helper.getWritableDatabase();
    }

    private void runSchema(SQLiteDatabase db) {
        try {
            InputStream input = context.getAssets().open("databases/" + name + ".sql");
            String script = IoUtils.readAll(input);
            input.close();
            // Each non-empty statement from the script runs in order, so later statements may
            // depend on tables that earlier ones create.
            for (String statement : IoUtils.splitStatements(script)) {
                if (!statement.isEmpty()) {
                    db.execSQL(statement);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable script stops the open with an unchecked exception instead of
            // leaving a half-built database unreported.
            throw new RuntimeException(e);
        }
    }
}
