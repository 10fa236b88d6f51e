/*
 * Stores and reads back local subscription, location, widget and command-argument rows through one
 * SQLiteDatabase handle obtained from SharpToolsDbHelper. Callers construct it, call open() to get
 * the writable handle, run any number of insert, update, delete or query methods, then call
 * close(), since every method uses the database field that open() fills. Subscriptions live in a
 * "subscriptions" table with their type flag kept in a separate "subscribed_type" table keyed by
 * subscription id, so writes touch both tables and reads left-join them back together. The private
 * readers turn the current cursor row into model objects, and every query closes its cursor before
 * returning.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.TextWidgetRecord;
import com.tortelor.stwidgets.model.Thing;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SubscriptionDatabase {

    /**
     * Null until open() runs; every query and write method dereferences it.
     */
    private SQLiteDatabase database;
    private SharpToolsDbHelper dbHelper;

    /**
     * Column projection for commands_extra queries; readCapabilityPair looks up "capability" and
     * "argument" by name from these.
     */
    private static String[] commandExtraColumns = new String[] {
            "_id",
            "capability",
            "command",
            "argument"
    };
    
    /**
     * Builds the body of an SQL IN list by quoting each element with sqlEscapeString, which wraps
     * it in single quotes and doubles embedded quotes: ["switch", "it's"] gives 'switch', 'it''s'.
     * An empty list gives an empty string.
     */
    private String toSqlList(List<String> list) {
    	StringBuilder sb = new StringBuilder();
    	
    	int count = list.size();
    	for (int i = 0; i < count; i++) {
    		sb.append(DatabaseUtils.sqlEscapeString(list.get(i)));
    		// A separator goes after every element except the last, so no trailing comma is
    		// produced.
    		if (i < count - 1) {
    			sb.append(", ");
    		}
    	}
    	
    	return sb.toString();
    }
    
    // Column Readers
    private Pair<String, String> readCapabilityPair(Cursor cursor) {
    	int capabilityColumn = cursor.getColumnIndex("capability");
    	int argumentColumn = cursor.getColumnIndex("argument");
    	
    	String capability = cursor.getString(capabilityColumn);
    	String argument = cursor.getString(argumentColumn);
    	
    	return new Pair<String, String>(capability, argument);
    }

    /**
     * Builds a DeviceKey from the location_id, name and uri columns of the current locations row.
     */
    private DeviceKey readLocation(Cursor cursor) {
    	int idColumnIndex = cursor.getColumnIndex("location_id");
    	int nameColumnIndex = cursor.getColumnIndex("name");
    	int uriColumnIndex = cursor.getColumnIndex("uri");

        String locationId = cursor.getString(idColumnIndex);
        String name = cursor.getString(nameColumnIndex);
        String uri = cursor.getString(uriColumnIndex);

        return new DeviceKey(locationId, name, uri);
    }
    /**
     * Maps one row of the subscriptions/subscribed_type join to a Subscription; the row must carry
     * all six columns, which both subscription queries select explicitly.
     */
    private Subscription readSubscription(Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndex("subscription_id");
        int thingColumnIndex = cursor.getColumnIndex("thing_id");
        int attrColumnIndex = cursor.getColumnIndex("attribute");
        int regIdColumnIndex = cursor.getColumnIndex("reg_id");
        int typeFlagColumnIndex = cursor.getColumnIndex("type_flag");
        int locationIdColumnIndex = cursor.getColumnIndex("location_id");

        String sid = cursor.getString(idColumnIndex);
        String thingId = cursor.getString(thingColumnIndex);
        String attribute = cursor.getString(attrColumnIndex);
        String regId = cursor.getString(regIdColumnIndex);
        // A null location_id becomes an empty string, so callers comparing locationId with
        // contentEquals never see null from this reader.
        String locationId = cursor.isNull(locationIdColumnIndex) ? "" : cursor.getString(locationIdColumnIndex);
        int typeFlag = cursor.getInt(typeFlagColumnIndex);

        return new Subscription(sid, thingId, attribute, regId, locationId, typeFlag);
    }
    /**
     * Maps one widgets row to a TextWidgetRecord, turning the pipe-joined parameter columns
     * written by insertWidgetWithParams back into arrays.
     */
    private TextWidgetRecord readWidget(Cursor cursor) {
        int widgetIdColumnIndex = cursor.getColumnIndex("widget_id");
        int thingColumnIndex = cursor.getColumnIndex("thing_id");
        int labelColumnIndex = cursor.getColumnIndex("label");
        int commandColumnIndex = cursor.getColumnIndex("command");
        int attributeColumnIndex = cursor.getColumnIndex("attribute");
        int flagsColumnIndex = cursor.getColumnIndex("flags");
        int parameterTypesColumnIndex = cursor.getColumnIndex("parameter_types");
        int parametersColumnIndex = cursor.getColumnIndex("parameters");

        Integer wid = cursor.getInt(widgetIdColumnIndex);
        String thingId = cursor.getString(thingColumnIndex);
        String label = cursor.getString(labelColumnIndex);
        String command = cursor.getString(commandColumnIndex);
        String attribute = cursor.getString(attributeColumnIndex);
        String flags = cursor.getString(flagsColumnIndex);
        String parameterTypes = cursor.getString(parameterTypesColumnIndex);
        String parameters = cursor.getString(parametersColumnIndex);
        String[] paramTypes;
        String[] params;
        if (parameterTypes != null) {
            // TextUtils.split takes a regex, hence the escaped pipe: "int|string" becomes ["int",
            // "string"].
            paramTypes = TextUtils.split(parameterTypes, "\\|");
        } else {
            // A widget stored without parameters has null columns and gets empty arrays, so
            // callers can always take the length.
            paramTypes = new String[0];
        }
        if (parameters != null) {
            params = TextUtils.split(parameters, "\\|");
        } else {
            params = new String[0];
        }

        return new TextWidgetRecord(wid, label, thingId, command, attribute, flags, paramTypes, params);
    }

    // SubscriptionDatabase actions
    public boolean setSubscriptionLocation(String subscriptionId, String locationId) {
        ContentValues values = new ContentValues();
        values.put("location_id", locationId);

        long result = database.update(
                "subscriptions",
                values,
                "subscription_id = ? ",
                new String[]{subscriptionId});

        return result >= 0;
    }

    /**
     * Writes the type flag through replace, which inserts the row or replaces one that conflicts
     * on a unique key, so repeated calls keep one current flag per subscription as far as the
     * table's keys allow; replace returns -1 on failure.
     */
    public boolean setSubscriptionType(String subscriptionId, int type_flag) {
        ContentValues values = new ContentValues();
        values.put("subscription_id", subscriptionId);
        values.put("type_flag", type_flag);

        long after = database.replace("subscribed_type", null, values);
        return after >= 0;
    }

    public boolean insertLocation(String locationId, String name, String uri) {
        ContentValues values = new ContentValues();
        values.put("location_id", locationId);
        values.put("name", name);
        values.put("uri", uri);

        // insert returns -1 when the row can't be written, such as on a constraint conflict, so
        // the result is false only then.
        long rowId = database.insert("locations", null, values);
        return rowId >= 0;
    }

    public boolean insertSubscription(Subscription sub) {
        return insertSubscriptionWithType(sub.subscriptionId, sub.thingId, sub.attribute, sub.registrationId, sub.locationId, sub.typeFlag);
    }

    /**
     * Inserts the subscription row and then its type row; the type is written even if the first
     * insert fails, and the result is true only when both succeed.
     */
    public boolean insertSubscriptionWithType(String subId, String thingId, String attribute, String regId, String locationId, int typeFlag) {
        ContentValues values = new ContentValues();
        values.put("subscription_id", subId);
        values.put("thing_id", thingId);
        values.put("attribute", attribute);
        values.put("reg_id", regId);
        values.put("location_id", locationId);
        long rowId = database.insert("subscriptions", null, values);
        boolean typeInserted = this.setSubscriptionType(subId, typeFlag);

        return rowId >= 0 && typeInserted;
    }

    /**
     * With clearFirst, the helper resets the subscription tables before inserting. The result
     * reflects only the last insert: an empty list returns false, and earlier failures are not
     * reported.
     */
    public boolean insertSubscriptions(List<Subscription> subscriptions, boolean clearFirst) {
        boolean lastInserted = false;
        if (clearFirst) {
            dbHelper.resetSubscriptions(database);
        }

        for (Subscription sub : subscriptions) {
            lastInserted = insertSubscription(sub);
        }
        return lastInserted;
    }
    public boolean insertWidget(Integer widgetId, String label, String thingId, String command, String attribute, String flags) {
        return insertWidgetWithParams(widgetId, label, thingId, command, attribute, flags, null, null);
    }
    /**
     * Stores a widget row; parameter arrays are saved as pipe-joined strings, e.g. types
     * ["int","string"] become "int|string". When parameters is null, both parameter columns are
     * left unset.
     */
    public boolean insertWidgetWithParams(Integer widgetId, String label, String thingId, String command, String attribute, String flags, String[] parameterTypes, String[] parameters) {
        ContentValues values = new ContentValues();
        values.put("widget_id", widgetId);
        values.put("thing_id", thingId);
        values.put("label", label);
        values.put("command", command);
        values.put("attribute", attribute);
        values.put("flags", flags);

        if (parameters != null) {
            // Types and values must pair up one-to-one; a length mismatch rejects the widget
            // before anything is written.
            if (parameterTypes.length != parameters.length) {
                return false;
            }
            values.put("parameter_types", TextUtils.join("|", parameterTypes));
            values.put("parameters", TextUtils.join("|", parameters));
        }

        long rowId = database.insert("widgets", null, values);
        return rowId >= 0;
    }

    /**
     * Stores a widget that has a command with typed parameters but no attribute or flags.
     */
    public boolean insertTypedWidget(Integer widgetId, String label, String thingId, String command, String[] parameterTypes, String[] parameters) {
        return insertWidgetWithParams(widgetId, label, thingId, command, null, null, parameterTypes, parameters);
    }

    public void clearLocations() {
      // An empty where clause makes delete remove every row of the locations table.
      database.delete("locations", "", new String[] {});
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Deletes the subscription row for this id and registration id, and then the type row for the
     * id, inside one transaction so both deletes commit together.
     */
    public void removeSubscription(String subscriptionId, String registrationId) {
        database.beginTransaction();
        try {
            database.delete("subscriptions",
                    "subscription_id = ? AND reg_id = ? ", new String[] {subscriptionId, registrationId});

            // The type row is matched by subscription id alone, whatever registration the deleted
            // row had.
            database.delete("subscribed_type",
                    "subscription_id = ? ", new String[] {subscriptionId});
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            // Any failure is logged, and because setTransactionSuccessful was not reached,
            // endTransaction rolls back both deletes.
            Timber.tag("SQLite").e(ex, "Part of Subscription delete transaction failed");
        } finally {
            database.endTransaction();
        }
    }
    public void removeWidget(Integer widgetId) {
        database.delete("widgets",
                    "widget_id = ?",
                    new String[] {widgetId.toString()});
    }
    /**
     * Returns the arguments stored for this command under the capabilities the thing has, taken
     * from the alphabetically first matching capability. Capability names are compared
     * case-insensitively while walking the sorted rows.
     */
    public List<String> getCommandArguments(Thing thing, String command) {
    	List<String> arguments = new ArrayList<String>();
    	
    	// Both values are escaped into the SQL text rather than bound; String.valueOf turns a null
    	// command into the literal text "null".
    	String where = "command = " + DatabaseUtils.sqlEscapeString(String.valueOf(command)) + " AND " +
    				   "capability IN (" + this.toSqlList(thing.capabilities) + ")";
    	
	    Cursor cursor = database.query("commands_extra", commandExtraColumns, where, null, null, null,
                "capability ASC, command ASC");
	    cursor.moveToFirst();	    
	    
    	String lastCapability = null;
	    while (!cursor.isAfterLast()) {
	    	Pair<String, String> pair = readCapabilityPair(cursor);
	    	// Example: rows (level, setLevel, 50) then (switch, setLevel, on) yield ["50"], since
	    	// the loop stops when the capability changes from level to switch.
	    	if (lastCapability != null && !lastCapability.toUpperCase().contentEquals(pair.first.toUpperCase())) {
	    		// If we found a capability, but it's not our first capability, break.
	    		// (This causes us to only get the extra attributes from the first capability)
	    		break;
	    	}
	    	
	    	lastCapability = pair.first;
	    	arguments.add(pair.second);
	    	
	    	cursor.moveToNext();
	    }
	    cursor.close();
    	
    	return arguments;
    }
    
    /**
     * Reads every stored location in table order; an empty table gives an empty list.
     */
    public List<DeviceKey> getLocations() {
        Cursor cursor = database.query("locations",
                null, null, null, null, null, null);

        List<DeviceKey> locations = new ArrayList<DeviceKey>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            DeviceKey key = readLocation(cursor);
            locations.add(key);
            cursor.moveToNext();
        }
        cursor.close();

        return locations;
    }

    /**
     * Looks up one subscription by subscription id and registration id. The CASE turns a missing
     * subscribed_type row into type flag 0, and only the first matching row is returned, or null
     * when none matches.
     */
    public Subscription getSubscription(String subId, String regId) {
        String rawQuery = "select s.subscription_id, s.thing_id, s.attribute, s.reg_id, s.location_id, " +
                "(CASE WHEN t.type_flag is null THEN 0 ELSE t.type_flag END) as type_flag " +
                "from subscriptions as s left join subscribed_type t on s.subscription_id = t.subscription_id " +
                "WHERE s.subscription_id = ?  AND s.reg_id = ? ";

        Cursor cursor = database.rawQuery(rawQuery, new String[] { subId, regId });
        cursor.moveToFirst();
        Subscription foundSubscription = null;
        if (!cursor.isAfterLast()) {
            foundSubscription = readSubscription(cursor);
        }
        cursor.close();
        return foundSubscription;
    }

    public List<Subscription> getAllSubscriptions() {
        return getSubscriptionsByRegId(null);
    }

    public List<Subscription> getSubscriptionsByRegId(String regId) {
        return getSubscriptionsForThing(regId, null, null);
    }

    public List<Subscription> getSubscriptionsByRegIdAndLocation(String regId, String locationId) {
        return querySubscriptions(regId, null, null, locationId);
    }

    public List<Subscription> getSubscriptionsForThing(String regId, String thingId, String attribute) {
        return querySubscriptions(regId, thingId, attribute, null);
    }

    /**
     * Builds the WHERE clause from whichever filters are non-null, using criteria to choose WHERE
     * for the first clause and AND after it. With regId "r1", locationId null, thingId "t" and
     * attribute "a", the query ends " WHERE reg_id = ?  AND thing_id = ? AND attribute = ? " with
     * args [r1, t, a]. With every filter null there is no WHERE, so all rows come back.
     */
    public List<Subscription> querySubscriptions(String regId, String thingId, String attribute, String locationId) {
        String rawQuery = "select s.subscription_id, s.thing_id, s.attribute, s.reg_id, s.location_id, " +
                "(CASE WHEN t.type_flag is null THEN 0 ELSE t.type_flag END) as type_flag " +
                "from subscriptions as s left join subscribed_type t on s.subscription_id = t.subscription_id";

        int criteria = 0;
        List<String> args = new ArrayList<String>();
        if (regId != null) {
            rawQuery += " WHERE reg_id = ? ";
            args.add(regId);
            criteria++;
        }

        if (locationId != null) {
            rawQuery += ((criteria > 0) ? " AND " : " WHERE ") + "location_id = ? ";
            args.add(locationId);
            criteria++;
        }

        // The thing filter applies only when both thingId and attribute are given; either one
        // alone is ignored and adds no condition.
        if (thingId != null && attribute != null) {
            rawQuery += ((criteria > 0) ? " AND " : " WHERE ") + "thing_id = ? AND attribute = ? ";
            args.add(thingId);
            args.add(attribute);
        }

    	Cursor cursor = database.rawQuery(rawQuery, args.toArray(new String[args.size()]));
        cursor.moveToFirst();

        List<Subscription> subscriptions = new ArrayList<Subscription>();
        while (!cursor.isAfterLast()) {
            Subscription subscription = readSubscription(cursor);
            subscriptions.add(subscription);
            cursor.moveToNext();
        }
        cursor.close();
        return subscriptions;
    }

    /**
     * Returns the first widgets row with this id, or null when there is none.
     */
    public TextWidgetRecord getWidget(Integer widgetId) {
        String selectByWidget =
                "widget_id = ?";

        Cursor cursor = database.query(
                "widgets",
                null,
                selectByWidget,
                new String[] {widgetId.toString()},
                null, null, null);

        TextWidgetRecord widget = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            widget = readWidget(cursor);
        }
        cursor.close();
        return widget;
    }

    /**
     * Returns every widget bound to the thing; syncSubscriptions uses this to tell whether a new
     * subscription's thing has widgets.
     */
    public List<TextWidgetRecord> getWidgetsForThing(String thingId) {
        String selectByThing =
                "thing_id = ?";

        Cursor cursor = database.query(
                "widgets",
                null,
                selectByThing,
                new String[] {thingId.toString()},
                null, null, null);

        List<TextWidgetRecord> widgetsForThing = new ArrayList<TextWidgetRecord>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TextWidgetRecord widget = readWidget(cursor);
            widgetsForThing.add(widget);
            cursor.moveToNext();
        }
        cursor.close();
        return widgetsForThing;
    }

    /**
     * Must be called before any other method here; getWritableDatabase may create or upgrade the
     * database and throws SQLException when it can't be opened.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Only creates the helper; no database is opened until open() is called.
     */
    public SubscriptionDatabase(Context context) {
        dbHelper = new SharpToolsDbHelper(context);
    }
}
