/*
 * Creates and migrates the app's SQLite database, "sharptools.db". A fresh install builds the
 * commands_extra table, seeded from a bundled JSON asset, plus the subscriptions and
 * subscribed_type tables, the widgets table and the locations table. Upgrades run version-gated
 * steps in ascending order, so one call can bring any older schema to the current one. The static
 * appContext is set by the constructor and used by the static asset reader, so seeding works only
 * after a helper has been constructed, which is always true inside onCreate and onUpgrade.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class SharpToolsDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sharptools.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version. Every new
     * schema step must be added there under an oldVersion guard.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * This field is static and shared, so the most recently constructed helper's context is the
     * one readAssetText uses.
     */
    private static Context appContext;

    public SharpToolsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;
    }

    private void createWidgetsTable ( SQLiteDatabase db ) {
        // The full current column set, including attribute and flags, is created here. That is why
        // addWidgetColumns must not run on tables made by this method.
        String sql = "create table widgets(widget_id integer primary key, label text not null, thing_id text not null, command text not null, attribute text, flags text, parameter_types text, parameters text);";
        db.execSQL(sql);
    }

    private void addWidgetColumns ( SQLiteDatabase db ) {
        // SQLite rejects adding a column that already exists, so this runs only on widgets tables
        // that predate these columns.
        String sql = "alter table widgets ADD COLUMN attribute text;";
        db.execSQL(sql);

        sql = "alter table widgets ADD COLUMN flags text;";
        db.execSQL(sql);
    }

    private void createCommandsExtraTable ( SQLiteDatabase db ) {
        String sql = "create table commands_extra" +
                     "(_id integer primary key autoincrement, capability text not null, command text not null, argument text not null);";
        db.execSQL(sql);

        // Seeding runs every time the table is created, so both onCreate and resetCommandsExtra
        // leave it populated from the asset.
        seedCommandsExtra(db);
    }

    public void createLocationsTable ( SQLiteDatabase db ) {
        String sql = "create table locations(_id integer primary key autoincrement, location_id text not null, name text not null, uri text not null);";
        db.execSQL(sql);
    }

    private void createSubscriptionTables ( SQLiteDatabase db ) {
        String sql = "create table subscriptions" +
                "(_id integer primary key autoincrement, subscription_id text not null, thing_id text not null,attribute text not null,reg_id text not null,location_id text not null);";
        db.execSQL(sql);

         // subscription_id is both unique and the primary key, so each subscription has at most
         // one type_flag row, and a second insert for the same id fails.
         sql = "create table subscribed_type" +
                "(subscription_id text not null unique, type_flag text not null, PRIMARY KEY(subscription_id) );";
        db.execSQL(sql);
    }

    private void addSubscriptionLocationColumn ( SQLiteDatabase db ) {
        String sql = "alter table subscriptions ADD COLUMN location_id text;";
        db.execSQL(sql);
    }

    public void resetCommandsExtra ( SQLiteDatabase db ) {
        // Existing rows are discarded; the table is rebuilt and reseeded from the asset.
        dropExtraCommands(db);
        createCommandsExtraTable(db);
    }
    public void resetSubscriptions ( SQLiteDatabase db ) {
        dropSubscriptions(db);
        createSubscriptionTables(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createCommandsExtraTable(db);

        createSubscriptionTables(db);

        createWidgetsTable(db);

        createLocationsTable(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    private void dropExtraCommands (SQLiteDatabase db ) {
        // IF EXISTS lets the reset run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS commands_extra");
    }


    private void dropSubscriptions ( SQLiteDatabase db ) {
        db.execSQL("DROP TABLE IF EXISTS subscriptions");
        db.execSQL("DROP TABLE IF EXISTS subscribed_type");
    }

    private static String readAssetText(String assetName) {
        try {
            InputStream is = appContext.getAssets().open(assetName);
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void seedCommandsExtra (SQLiteDatabase db) {
        // Each array element is itself a three-string array whose items 0, 1 and 2 bind to
        // capability, command and argument.
        String jsonString = readAssetText("sql/data/commands_extra.json");
        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            SQLiteStatement statement = db.compileStatement("INSERT INTO commands_extra (capability, command, argument) VALUES  (?, ?, ?);");
            // All inserts share one transaction, so the seed data commits in a single write once
            // setTransactionSuccessful has been called.
            db.beginTransaction();
            for (int i = 0; i < jsonArray.length(); i++) {
                // The one compiled statement is reused for every row, so old bindings are cleared
                // before new ones are bound.
                statement.clearBindings();
                statement.bindString(1, jsonArray.getJSONArray(i).getString(0));
                statement.bindString(2, jsonArray.getJSONArray(i).getString(1));
                statement.bindString(3, jsonArray.getJSONArray(i).getString(2));
                statement.execute();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            statement.close();

        } catch (JSONException json) {
            json.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(SharpToolsDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");

        // Steps are cumulative. From version 3: commands_extra is reset, subscriptions and widgets
        // are created with full columns, locations is created, and no columns are added. From
        // version 5: locations is created, location_id is added to subscriptions, and the widget
        // columns are added. From version 6: only the widget columns are added.
        if ( oldVersion < 4 ) {
            resetCommandsExtra(db);
        }
        if ( oldVersion < 5 ) {
            createSubscriptionTables(db);
            createWidgetsTable(db);
        }

        if ( oldVersion < 6 ) {
            createLocationsTable(db);
            // Only a version 5 subscriptions table lacks location_id. Tables created in the
            // version-below-5 step already include it.
            if ( oldVersion == 5 ) {
                addSubscriptionLocationColumn(db);
            }
        }

        // A widgets table created above already has these columns
        if ( oldVersion >= 5 && oldVersion < 7 ) {
            addWidgetColumns(db);
        }
    }

}
