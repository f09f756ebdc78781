/*
 * Stores the package names that a clean pass skips, one row per package in a one-column SQLite
 * table, and reads them back as AppEntity objects. getAll opens its own helper on the application
 * context on each call and closes it when done.
 */
package com.privenex.freejunkcleaner.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privenex.freejunkcleaner.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps that a clean pass leaves out, in a SQLite table.
 */
public class ExceptionAppDB extends SQLiteOpenHelper
{
    public static final String DB_NAME = "exceptions.db";
    public static final String TABLE = "exception_apps";
    public static final String COLUMN_PACKAGE = "package";

    private ExceptionAppDB(Context context)
    {
        // There is no cursor factory, and version 1 means onCreate runs once, when the file is
        // first made.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The package name is the primary key, so a second insert of the same name is rejected.
        db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMN_PACKAGE + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public static List<AppEntity> getAll()
    {
        List<AppEntity> apps = new ArrayList<>();
        // Closes the cursor and then the helper, whether the loop ends normally or throws; an
        // empty table gives an empty list.
        try (ExceptionAppDB db = new ExceptionAppDB(App.getContext());
             Cursor cursor = db.getReadableDatabase().query(TABLE, new String[]{COLUMN_PACKAGE},
                     null, null, null, null, null))
        {
            while (cursor.moveToNext())
            {
                apps.add(new AppEntity(cursor.getString(0)));
            }
        }
        return apps;
    }
}
