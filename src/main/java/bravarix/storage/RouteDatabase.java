/*
 * Keeps walk-by routes and their expected meters in SQLite and turns incoming readings into item
 * status changes. createRoute adds a route row with status 2, which marks the open route, and then
 * its items as NotFound. Each onReading call either turns a matching NotFound item into Found or
 * adds an AdHoc item, and tells the RouteListener objects. finishRoute moves the open route to
 * status 1, after which getRoutes returns it with its items. Item lookups find the open route
 * afresh through findOpenRouteId, which takes the first route with status 2.
 */
package bravarix.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obronex.energymetering.comunicationlibrary.sonoread868handler.TelegramListener;

import app.meter.log.DeviceInfo;
import app.meter.log.Route;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class RouteDatabase extends SQLiteOpenHelper implements TelegramListener {

    /**
     * Any change of this number makes onUpgrade drop both tables, discarding every stored route
     * and item.
     */
    private static final int DATABASE_VERSION = 15;

    private static final String DATABASE_NAME = "walk_by.db";

    private static final String START_DATE = "start_date";

    private static final String FINISHED_DATE = "finished_date";

    /**
     * Status 2 marks the open route and 1 a finished one; the two date columns hold milliseconds
     * from getLocalTimeMillis.
     */
    private static final String CREATE_TABLE_WALK_BY = "CREATE TABLE IF NOT EXISTS walk_by_routes " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, status INT NOT NULL, " +
            START_DATE + " INTEGER, " +
            FINISHED_DATE + " INTEGER" +
            ");";

    /**
     * Each item points at its route through route_id; status holds DeviceStatus values and date
     * holds seconds, while device_type, date, error and data stay empty until a reading arrives.
     */
    private static final String CREATE_TABLE_WALK_BY_ITEMS = "CREATE TABLE IF NOT EXISTS walk_by_routes_items " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT, route_id INT NOT NULL, street TEXT NOT NULL, zip TEXT NOT NULL, " +
            "city TEXT NOT NULL, secondary_address TEXT NOT NULL, status INT NOT NULL, " +
            "device_type TEXT, date INT, error INTEGER, data BLOB, FOREIGN KEY (route_id) REFERENCES walk_by_routes(_id));";

    /**
     * Guards insertRoute, the thread start in insertItems, queryItems and the status lookup and
     * write in onReading; the other methods use the database without it.
     */
    private final Lock lock = new ReentrantLock();

    private List<RouteListener> listeners = new ArrayList<>();

    /**
     * Last activity flag seen by onReading; it starts false and only a change is reported.
     */
    private Boolean active = false;

    public RouteDatabase(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the _id of the first route with status 2, or -1 when there is none or the query
     * throws; callers pass the value on as route_id unchanged.
     */
    private int findOpenRouteId() {
        int routeId = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] cols = new String[]{"_id"};
            String where = "status=?";
            String[] whereArgs = new String[]{String.valueOf(2)};
            cursor = db.query("walk_by_routes", cols, where, whereArgs, null, null, null);
            if (cursor.getCount() > 0) {
                int columnId = cursor.getColumnIndex("_id");
                cursor.moveToFirst();
                return cursor.getInt(columnId);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return routeId;
    }

    /**
     * Adds the zone and DST offsets to epoch milliseconds, so the stored number is local
     * wall-clock time written as if it were UTC; at UTC+1 in summer it adds 3,600,000 + 3,600,000
     * = 7,200,000 ms.
     */
    private long getLocalTimeMillis() {
        Calendar calendar = Calendar.getInstance();
        long localMillis = calendar.getTimeInMillis();
        int zoneOffsetMillis = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffsetMillis = calendar.get(Calendar.DST_OFFSET);
        return localMillis + (dstOffsetMillis + zoneOffsetMillis);
    }

    /**
     * Matches the address within the open route and reads only the first row. Returns UnknownDevice
     * when there is no row or the query fails.
     */
    private DeviceInfo.DeviceStatus getStatusByAddress(String secondaryAddress) {
        DeviceInfo.DeviceStatus status = DeviceInfo.DeviceStatus.UnknownDevice;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] cols = new String[]{"status"};
            String where = "secondary_address=? AND route_id=?";
            // findOpenRouteId runs inside the lookup, so an address counts as known only within
            // the current open route; one seen only in a finished route comes back UnknownDevice.
            String[] whereArgs = new String[]{secondaryAddress, String.valueOf(findOpenRouteId())};
            cursor = db.query("walk_by_routes_items", cols, where, whereArgs, null, null, null);
            if (cursor.getCount() > 0) {
                int columnId = cursor.getColumnIndex("status");
                cursor.moveToFirst();
                status = DeviceInfo.DeviceStatus.byInt(cursor.getInt(columnId));
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Returns the new route's row id, or -1 for an empty name or when SQLiteDatabase.insert
     * reports a failure by returning -1.
     */
    private int insertRoute(String routeName) {
        lock.lock();

        SQLiteDatabase db = this.getWritableDatabase();
        if (routeName.isEmpty()) {
            lock.unlock();
            return -1;
        }
        ContentValues ctv = new ContentValues();
        ctv.put("name", routeName);
        // Status 2 is what findOpenRouteId and getActiveRouteName look for, so this route becomes
        // the open one.
        ctv.put("status", (byte) 2);
        ctv.put(START_DATE, getLocalTimeMillis());
        long rowId = db.insert("walk_by_routes", null, ctv);
        lock.unlock();
        return (int) rowId;
    }

    /**
     * Writes the items on a new thread, so the caller returns before any row exists; the lock
     * covers only starting the thread, not the inserts.
     */
    private void insertItems(final int routeId, final List<DeviceInfo> items) {
        lock.lock();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = RouteDatabase.this.getWritableDatabase();
                String routeName = getActiveRouteName();
                // When no route has status 2 at this point, none of the items is written.
                if (routeName.isEmpty())
                    return;
                for (DeviceInfo dv : items) {
                    ContentValues ctv = new ContentValues();
                    ctv.put("route_id", routeId);
                    ctv.put("street", dv.street);
                    ctv.put("zip", dv.zipcode);
                    ctv.put("city", dv.city);
                    ctv.put("secondary_address", dv.secondaryaddress);
                    // NotFound is the status onReading looks for when it turns an expected meter
                    // into a found one.
                    ctv.put("status", DeviceInfo.DeviceStatus.NotFound.getValue());
                    db.insert("walk_by_routes_items", null, ctv);
                }
            }
        }).start();
        lock.unlock();
    }

    /**
     * Stores a reading whose address is not part of the open route; the address columns get empty
     * strings because the schema forbids nulls there.
     */
    private void insertAdHocItem(String secondaryAddress, String devicetype, boolean error, byte[] rawdata) {
        ContentValues ctv = new ContentValues();
        int routeId = findOpenRouteId();
        ctv.put("route_id", routeId);
        ctv.put("street", "");
        ctv.put("zip", "");
        ctv.put("city", "");
        ctv.put("secondary_address", secondaryAddress);
        // The status is passed as text; the column's INT affinity makes SQLite keep it as an
        // integer.
        ctv.put("status", String.valueOf(DeviceInfo.DeviceStatus.AdHoc.getValue()));
        ctv.put("device_type", devicetype);
        // Item dates are whole seconds, unlike route dates, which stay in milliseconds.
        long tstamp = getLocalTimeMillis() / 1000L;
        ctv.put("date", tstamp);
        ctv.put("error", error);
        ctv.put("data", rawdata);

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.insert("walk_by_routes_items", null, ctv);
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        }
    }

    /**
     * Builds one DeviceInfo per row, filling only fields whose columns were requested, so the rest
     * keep DeviceInfo's defaults. Query errors are not caught and reach the caller, while finally
     * still closes the cursor and releases the lock. With no rows, isAfterLast is already true
     * after moveToFirst and an empty list comes back.
     */
    private List<DeviceInfo> queryItems(List<String> columns, String where, String[] whereArgs, String order) {
        lock.lock();
        List<DeviceInfo> items = new ArrayList<DeviceInfo>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("walk_by_routes_items", columns.toArray(new String[]{}), where, whereArgs, null, null, order);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                DeviceInfo info = new DeviceInfo();
                if (columns.contains("street"))
                    info.street = cursor.getString(cursor.getColumnIndex("street"));
                if (columns.contains("zip"))
                    info.zipcode = cursor.getString(cursor.getColumnIndex("zip"));
                if (columns.contains("city"))
                    info.city = cursor.getString(cursor.getColumnIndex("city"));
                if (columns.contains("secondary_address"))
                    info.secondaryaddress = cursor.getString(cursor.getColumnIndex("secondary_address"));
                if (columns.contains("status"))
                    info.status = DeviceInfo.DeviceStatus.byInt(cursor.getInt(cursor.getColumnIndex("status")));
                if (columns.contains("device_type")) {
                    String s = cursor.getString(cursor.getColumnIndex("device_type"));
                    // Rows written by insertItems have no device type, so null becomes an empty
                    // string.
                    s = s == null ? "" : s;
                    info.deviceType = s;
                }
                if (columns.contains("date"))
                    info.date = (long)cursor.getInt(cursor.getColumnIndex("date"));
                if (columns.contains("error")) {
                    int errval = cursor.getInt(cursor.getColumnIndex("error"));
                    info.hasError = errval != 0;
                }
                if (columns.contains("data")) {
                    byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
                    info.rawdata = data;
                }
                items.add(info);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
            lock.unlock();
        }
        return items;
    }

    /**
     * Updates every row with this address, in the open route, to Found.
     */
    private void updateFoundItem(String secondaryAddress, String devicetype, boolean error, byte[] rawdata) {
        ContentValues ctv = new ContentValues();
        // Found moves the row out of NotFound, so later readings of this address in this route no
        // longer hit the NotFound case in onReading.
        ctv.put("status", String.valueOf(DeviceInfo.DeviceStatus.Found.getValue()));
        ctv.put("device_type", devicetype);
        long tstamp = getLocalTimeMillis() / 1000L;
        ctv.put("date", tstamp);
        ctv.put("error", error);
        ctv.put("data", rawdata);

        String where = "secondary_address=? AND route_id=?";
        String[] whereArgs = new String[] {secondaryAddress, String.valueOf(findOpenRouteId())};

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.update("walk_by_routes_items", ctv, where, whereArgs);
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        }
    }

    /**
     * The route row is written at once but its items asynchronously; routeId is passed on even
     * when insertRoute returned -1.
     */
    public void createRoute(String name, List<DeviceInfo> items) {
        int routeId = insertRoute(name);
        insertItems(routeId, items);
    }

    public void addListener(RouteListener listener) {
        listeners.add(listener);
    }

    /**
     * Closes every route with status 2 by setting status 1 and the finish time in milliseconds;
     * with no open route nothing changes. Afterwards findOpenRouteId returns -1 until createRoute
     * opens a new route.
     */
    public void finishRoute() {
        ContentValues ctv = new ContentValues();
        ctv.put("status", String.valueOf(1));

        long tstamp = getLocalTimeMillis();
        ctv.put(FINISHED_DATE, tstamp);

        String where = "status=?";
        String[] whereArgs = new String[] {String.valueOf(2)};
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.update("walk_by_routes", ctv, where, whereArgs);
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        }
    }

    /**
     * Returns the name of the first route with status 2, or an empty string when there is none or
     * the query throws; insertItems relies on that empty string to skip writing.
     */
    public String getActiveRouteName() {
        String result = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String[] cols = new String[]{"name"};
            String where = "status=?";
            String[] whereArgs = new String[]{String.valueOf(2)};
            cursor = db.query("walk_by_routes", cols, where, whereArgs, null, null, null);
            if (cursor.getCount() > 0) {
                int columnId = cursor.getColumnIndex("name");
                cursor.moveToFirst();
                return cursor.getString(columnId);
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Lists only finished routes, those with status 1, in _id order, loading each route's items
     * with a separate queryItems call. A failure is logged and the routes collected so far are
     * returned.
     */
    public List<Route> getRoutes() {
        List<Route> result = new ArrayList<Route>();
        String[] cols = new String[]{"_id", "name", START_DATE, FINISHED_DATE};
        String where = "status=?";
        String[] whereArgs = new String[] {String.valueOf(1)};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.query("walk_by_routes", cols, where, whereArgs, null, null, "_id ASC");
            cursor.moveToFirst();

            List<String> columnsItems = new ArrayList<String>();
            columnsItems.add("street");
            columnsItems.add("zip");
            columnsItems.add("city");
            columnsItems.add("secondary_address");
            columnsItems.add("error");
            columnsItems.add("device_type");
            columnsItems.add("status");
            columnsItems.add("date");
            columnsItems.add("data");

            while(!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                long startDate = cursor.getLong(cursor.getColumnIndex(START_DATE));
                // Route dates are read as long because they hold milliseconds, which exceed int
                // range.
                long finishedDate = cursor.getLong(cursor.getColumnIndex(FINISHED_DATE));

                Route r = new Route();
                r.setIdentifier(id);
                r.setName(name);
                r.setStartDate(startDate);
                r.setFinishedDate(finishedDate);

                String whereItems = "route_id=?";
                String[] whereArgsItems = new String[]{String.valueOf(id)};
                List<DeviceInfo> routeItems = queryItems(columnsItems, whereItems, whereArgsItems, "_id ASC");
                r.setItems(routeItems);
                result.add(r);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e("DatabaseHelper", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Returns the open route's AdHoc items; date and data are not loaded, and with no order clause
     * the row order is left to SQLite.
     */
    public List<DeviceInfo> getAdHocItems() {
        List<String> columns = new ArrayList<String>();
        columns.add("street");
        columns.add("zip");
        columns.add("city");
        columns.add("secondary_address");
        columns.add("error");
        columns.add("device_type");
        columns.add("status");

        String where = "route_id=? AND status=?";
        String[] whereArgs = new String[]{String.valueOf(findOpenRouteId()), String.valueOf(DeviceInfo.DeviceStatus.AdHoc.getValue())};
        return queryItems(columns, where, whereArgs, null);
    }

    public List<DeviceInfo> getFoundItems() {
        List<String> columns = new ArrayList<String>();
        columns.add("street");
        columns.add("zip");
        columns.add("city");
        columns.add("secondary_address");
        columns.add("error");
        columns.add("device_type");
        columns.add("status");

        String where = "route_id=? AND status=?";
        String[] whereArgs = new String[]{String.valueOf(findOpenRouteId()), String.valueOf(DeviceInfo.DeviceStatus.Found.getValue())};
        // Only this list is sorted, by city and then street; the AdHoc and NotFound lists keep
        // SQLite's order.
        return queryItems(columns, where, whereArgs, "city ASC, street ASC");
    }

    public List<DeviceInfo> getNotFoundItems() {
        List<String> columns = new ArrayList<String>();
        columns.add("street");
        columns.add("zip");
        columns.add("city");
        columns.add("secondary_address");
        columns.add("error");
        columns.add("device_type");
        columns.add("status");

        String where = "route_id=? AND status=?";
        String[] whereArgs = new String[]{String.valueOf(findOpenRouteId()), String.valueOf(DeviceInfo.DeviceStatus.NotFound.getValue())};
        return queryItems(columns, where, whereArgs, null);
    }

    public void removeListener(RouteListener listener) {
        listeners.remove(listener);
    }

    /**
     * Removes the items before the route row, so no item is left pointing at a deleted route; any
     * route id is accepted, including the open one.
     */
    public void deleteRoute(int routeId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("walk_by_routes_items", "route_id=?", new String[]{String.valueOf(routeId)});
        db.delete("walk_by_routes", "_id=?", new String[]{String.valueOf(routeId)});
    }

    /**
     * Classifies each reading by the stored status of its address in the open route and notifies
     * listeners while holding the lock. UnknownDevice adds an AdHoc row and NotFound marks the row
     * Found; any other status from getStatusByAddress changes nothing and reports nothing.
     */
    @Override
    public void onReading(String deviceNumber, String deviceType, boolean hasError, byte[] rawData, boolean active) {
        lock.lock();
        DeviceInfo.DeviceStatus status = getStatusByAddress(deviceNumber);
        switch (status) {
            case UnknownDevice:
                insertAdHocItem(deviceNumber, deviceType, hasError, rawData);
                for (RouteListener l: listeners) {
                    l.onAdHocItemAdded(deviceNumber, deviceType, hasError);
                }
                break;
            case NotFound:
                updateFoundItem(deviceNumber, deviceType, hasError, rawData);
                for (RouteListener l: listeners) {
                    l.onItemFound(deviceNumber, hasError);
                }
                break;
            default:
                break;
        }
        lock.unlock();
        // Checked after the lock is released; a first reading with active true differs from the
        // initial false and fires onActiveChanged(true), while later true readings fire nothing.
        if (this.active != active) {
            this.active = active;
            for (RouteListener l : listeners) {
                l.onActiveChanged(this.active);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_WALK_BY);
        db.execSQL(CREATE_TABLE_WALK_BY_ITEMS);
    }

    /**
     * Drops the items table first, since it holds the foreign key to routes, then recreates both
     * empty without migrating any data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS walk_by_routes_items");
        db.execSQL("DROP TABLE IF EXISTS walk_by_routes");
        onCreate(db);
    }
}
