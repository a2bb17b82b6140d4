/*
 * Keeps the app's local SQLite store of stops, services, stars, updates and version stamps. On a
 * first launch the bundled database file is copied into place; a higher schema version clears the
 * service, update and stop tables and refills them from SQL script assets in onUpgrade. Read
 * methods turn cursor rows into beans by column position. The stop and route readers mark the
 * leading rows as starred by comparing each row index with a separate count query. Write methods
 * replace whole tables or add and remove single star rows, and each opens and closes its own
 * connection.
 */
package uk.tordatra.tmtravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import uk.tordatra.tmtravel.R;
import uk.tordatra.tmtravel.beans.RouteBean;
import uk.tordatra.tmtravel.beans.ServiceBean;
import uk.tordatra.tmtravel.beans.StopBean;
import uk.tordatra.tmtravel.beans.UpdateBean;

/**
 * Opens tordatra.sqlite, whose schema and data come from a prebuilt asset. Every public method is
 * synchronized and closes the database before returning. The lock belongs to this instance only,
 * so two helpers can still run queries at the same time.
 */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Used for the database path, the asset files and drawable lookups. The constructor stores
     * whatever Context it is given.
     */
    private Context context;
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. When the file's version
     * is lower, the next getReadableDatabase or getWritableDatabase call runs onUpgrade.
     */
    public static final int VERSION = 2;

    public DbHelper(Context context) {
        super(context, "tordatra.sqlite", null, VERSION);
        this.context = context;
    }

    /**
     * Must run before the first query on a fresh install, because onCreate builds no tables. An
     * existing file is kept as it is, and schema changes then reach it only through onUpgrade.
     */
    public void createDatabaseFromAsset() {
        File DB_FILEPATH = context.getDatabasePath("tordatra.sqlite");

        if (!DB_FILEPATH.exists()) {
            // Creates the empty database file and its parent folder first; without that folder the
            // FileOutputStream below cannot open the path. The connection is closed before the copy
            // replaces the file, so none is left on the old content.
            this.getWritableDatabase().close();

            copyDatabaseFromAsset(DB_FILEPATH);
        }
    }

    /**
     * Copies the asset in 1024-byte chunks until read returns -1. On an IOException only a log
     * line is written, and the caller receives no signal.
     */
    private void copyDatabaseFromAsset(File DB_FILEPATH) {
        // The streams are closed on a failed read or write too.
        try (InputStream assetDB = context.getAssets().open("tordatra.sqlite");
             OutputStream appDB = new FileOutputStream(DB_FILEPATH)) {

            byte[] buffer = new byte[1024];
            int length;
            while ((length = assetDB.read(buffer)) > 0) {
                appDB.write(buffer, 0, length);
            }

            assetDB.close();
            appDB.flush();
            appDB.close();
        } catch (IOException e) {
            Log.e("", "Error while copying database from asset");
        }
    }

    /**
     * Returns the name from the first matching row, or an empty string when nothing matches.
     * String.valueOf turns a null code into the text "null", so a null argument is looked up as
     * that text.
     */
    public synchronized String getStopName(String atcoCode) {
        String query = "SELECT name FROM stop WHERE atco_code = ?";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(atcoCode)});
        cursor.moveToFirst();

        String stopName = "";
        if (cursor.getCount() > 0) {
            stopName = cursor.getString(0);
        }

        cursor.close();
        db.close();
        return stopName;
    }

    /**
     * Same pattern as getStopName: returns the description of the first service with this code, or
     * "" when there is none.
     */
    public synchronized String getServiceDescription(String serviceCode) {
        String query = "SELECT description FROM service WHERE code = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(serviceCode)});
        cursor.moveToFirst();

        String serviceDesc = "";
        if (cursor.getCount() > 0) {
            serviceDesc = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return serviceDesc;
    }

    public synchronized ArrayList<StopBean> getStopData() {
        // Starred stops are tagged n=1 and all stops n=2. UNION drops only identical rows, so
        // starred stops appear twice: at the top and again in the full list. Requires star_stop to
        // hold each code once, or the count no longer matches the number of leading rows; codes
        // no longer in stop are left out of both.
        String query = "SELECT stop.*, 1 as n FROM star_stop INNER JOIN stop ON stop.atco_code = star_stop.atco_code UNION SELECT stop.*, 2 as n FROM stop ORDER BY n";
        // The count comes from its own query before the list query runs. getStarStopCount closes
        // its connection, and the reentrant lock lets this synchronized method call it.
        int starStopCount = getStarStopCount();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<StopBean> stopBeanList = new ArrayList<StopBean>();
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            StopBean stopBean = new StopBean();
            // Columns are read by position from stop.*: index 0 is skipped, and indices 1 to 7 map
            // to code, name, locality, bearing, latitude, longitude and line. The n tag follows
            // the stop columns and is not read.
            stopBean.setAtco_code(cursor.getString(1));
            stopBean.setName(cursor.getString(2));
            stopBean.setLocality(cursor.getString(3));
            String bearing = cursor.getString(4);
            stopBean.setBearing(bearing);
            stopBean.setLatitude(cursor.getString(5));
            stopBean.setLongitude(cursor.getString(6));
            stopBean.setLine(cursor.getString(7));
            // Example: with 2 starred stops and 5 stops in total, the cursor holds 7 rows. Indices
            // 0 and 1 get star icons and starred=true. Indices 2 to 6 get plain icons, including
            // the second copies of the two starred stops.
            if (starStopCount > 0 && i < starStopCount) {
                stopBean.setIconId(getStarredIconId(bearing));
                stopBean.setStarred(true);
            } else {
                stopBean.setIconId(getIconId(bearing));
                stopBean.setStarred(false);
            }
            stopBeanList.add(stopBean);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return stopBeanList;
    }

    public synchronized ArrayList<RouteBean> getRouteData() {
        // Same starred-first scheme as getStopData. Within each group rows follow service.id. A
        // star_service code missing from service drops out of the join and out of the count.
        String query = "SELECT service.code,service.line,service.description, 1 as n, service.id a FROM star_service INNER JOIN service ON service.code = star_service.service UNION SELECT service.code,service.line,service.description, 2 as n, service.id a FROM service ORDER BY n,a";
        int starCount = getStarRouteCount();
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        ArrayList<RouteBean> routeBeanList = new ArrayList<RouteBean>();
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            RouteBean routeBean = new RouteBean();
            // Only columns 0 to 2 (code, line, description) are read; n and a serve only to order
            // the rows.
            routeBean.setCode(cursor.getString(0));
            routeBean.setLine(cursor.getString(1));
            routeBean.setDescription(cursor.getString(2));
            // Example: with 3 starred services, rows 0 to 2 are marked starred, and those same
            // services appear again later in the list, unstarred, with n=2.
            if (starCount > 0 && i < starCount) {
                routeBean.setStarred(true);
            } else {
                routeBean.setStarred(false);
            }
            routeBeanList.add(routeBean);
            cursor.moveToNext();
        }
        cursor.close();
        db.close();
        return routeBeanList;
    }

    public synchronized int getStarRouteCount() {
        // COUNT(*) returns exactly one row even on an empty table, so column 0 needs no row check.
        // Only stars whose code is still in the service table are counted, as getRouteData lists
        // only those.
        String query = "SELECT COUNT(*) FROM star_service INNER JOIN service ON service.code = star_service.service";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int starCount = cursor.getInt(0);

        cursor.close();
        db.close();
        return starCount;
    }

    /**
     * Mirrors getStarRouteCount for stops. Its join must match the one in getStopData so that the
     * first starStopCount rows there are exactly the starred ones.
     */
    public synchronized int getStarStopCount() {
        String query = "SELECT COUNT(*) FROM star_stop INNER JOIN stop ON stop.atco_code = star_stop.atco_code";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        int starCount = cursor.getInt(0);

        cursor.close();
        db.close();
        return starCount;
    }

    /**
     * Maps a compass bearing to a stop marker drawable. Matching is exact and case-sensitive, so a
     * lowercase "n" gets the generic marker. A null bearing throws NullPointerException, because a
     * switch on a String dereferences it.
     */
    private int getIconId(String bearing) {
        switch (bearing) {
            case "N":
                return R.drawable.stop_n;
            case "S":
                return R.drawable.stop_s;
            case "E":
                return R.drawable.stop_e;
            case "W":
                return R.drawable.stop_w;
            case "NE":
                return R.drawable.stop_ne;
            case "SE":
                return R.drawable.stop_se;
            case "SW":
                return R.drawable.stop_sw;
            case "NW":
                return R.drawable.stop_nw;
            default:
                return R.drawable.stop_marker;
        }
    }

    /**
     * Starred counterpart of getIconId, with the same eight bearings and a generic starred marker
     * for any other text.
     */
    private int getStarredIconId(String bearing) {
        switch (bearing) {
            case "N":
                return R.drawable.star_stop_n;
            case "S":
                return R.drawable.star_stop_s;
            case "E":
                return R.drawable.star_stop_e;
            case "W":
                return R.drawable.star_stop_w;
            case "NE":
                return R.drawable.star_stop_ne;
            case "SE":
                return R.drawable.star_stop_se;
            case "SW":
                return R.drawable.start_stop_sw;
            case "NW":
                return R.drawable.star_stop_nw;
            default:
                return R.drawable.star_stop;
        }
    }

    /**
     * starred is the route's current state, so the call toggles it: false adds a star row, and
     * true deletes every star row with this code.
     */
    public synchronized void updateStarRoute(String serviceCode, boolean starred) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!starred) {
            ContentValues values = new ContentValues();
            values.put("service", serviceCode);
            db.insert("star_service", null, values);
        } else {
            String query = "DELETE FROM star_service WHERE service = ?";
            db.execSQL(query, new Object[]{String.valueOf(serviceCode)});
        }

        db.close();
    }

    /**
     * Returns at most 50 updates; with no ORDER BY, which rows come back and in what order is left
     * to SQLite. The inner join keeps only updates whose category exists in update_category.
     */
    public synchronized ArrayList<UpdateBean> getUpdates() {
        String query = "SELECT `update`.*, `update_category`.`name` FROM `update` INNER JOIN `update_category` ON `update_category`.`id` = `update`.`category` LIMIT 50";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();

        ArrayList<UpdateBean> updateList = new ArrayList<UpdateBean>();
        while (!cursor.isAfterLast()) {
            UpdateBean bean = new UpdateBean();
            // Columns 1 to 4 are read as title, body, date and category, and column 5 as the
            // joined category name. The value in column 0 is not copied into the bean.
            bean.setTitle(cursor.getString(1));
            bean.setBody(cursor.getString(2));
            bean.setDate(cursor.getString(3));
            bean.setCategory(cursor.getInt(4));
            String fname = cursor.getString(5);
            Log.e("", "image name = " + fname);
            // Treats the category name as the name of a drawable resource in this package.
            // getIdentifier returns 0 when no drawable matches, and that 0 becomes the icon id.
            int imageId = context.getResources().getIdentifier(fname, "drawable", context.getPackageName());
            bean.setIconId(imageId);
            updateList.add(bean);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return updateList;
    }

    /**
     * Same toggle as updateStarRoute, keyed on atco_code in star_stop. The log lines only echo the
     * code.
     */
    public synchronized void updateStarStop(String atcoCode, boolean starred) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (!starred) {
            ContentValues values = new ContentValues();
            values.put("atco_code", atcoCode);
            db.insert("star_stop", null, values);
            Log.i("DbHelper", "INSERT INTO star_stop WHERE = '"
                    + atcoCode + "'");
        } else {
            String query = "DELETE FROM star_stop WHERE atco_code = ?";
            Log.i("DbHelper", "DELETE FROM star_stop WHERE atco_code = '"
                    + atcoCode + "'");
            db.execSQL(query, new Object[]{String.valueOf(atcoCode)});
        }
        db.close();
    }


    /**
     * Reads the last_updated value of the app_data row named updates. Unlike getVersion, it reads
     * column 0 with no row check, so that row must exist.
     */
    public synchronized String getUpdateVersion() {
        String query = "SELECT last_updated FROM app_data WHERE name = 'updates'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(query, null);
        c.moveToFirst();
        String version = c.getString(0);
        c.close();
        db.close();
        return version;
    }

    /**
     * Replaces the whole update table with beanList, and an empty list leaves the table empty. The
     * table name is quoted because update is an SQL keyword.
     */
    public synchronized void insertUpdate(ArrayList<UpdateBean> beanList) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM 'update'";
        db.execSQL(query);

        for (UpdateBean bean : beanList) {
            int id = bean.getId();
            String title = bean.getTitle();
            String body = bean.getBody();
            String date = bean.getDate();
            int category = bean.getCategory();
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("title", title);
            values.put("body", body);
            values.put("date", date);
            values.put("category", category);
            db.insert("'update'", null, values);
        }
        db.close();
    }

    /**
     * Only newTime is bound as a parameter, while name is pasted into the SQL text. A text name
     * must therefore carry its own quotes, e.g. "'updates'", to be compared as a string.
     */
    public synchronized void updateTimeStamp(String newTime, String name) {
        String query = "UPDATE app_data SET last_updated = ?"
                + " where name = " + name;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(query, new Object[]{newTime});
        db.close();
    }

    /**
     * Replaces every service row. star_service is left as is; stars on codes that disappear are
     * not counted by getStarRouteCount, and count again if the code comes back.
     */
    public synchronized void updateService(ArrayList<ServiceBean> serviceDataList) {
        SQLiteDatabase db = this.getWritableDatabase();

        String query = "DELETE FROM 'service'";
        db.execSQL(query);
        Log.e("", "service size = " + serviceDataList.size());
        for (ServiceBean bean : serviceDataList) {
            String code = bean.getCode();
            String line = bean.getLine();
            String origin = bean.getOrigin();
            String destination = bean.getDestination();
            String description = bean.getDescription();
            ContentValues values = new ContentValues();
            values.put("code", code);
            values.put("line", line);
            values.put("origin", origin);
            values.put("destination", destination);
            values.put("description", description);
            db.insert("'service'", null, values);
        }
        db.close();
    }

    /**
     * Replaces every stop row. The delete and all the inserts commit together in one transaction
     * instead of committing once per insert.
     */
    public synchronized void updateStop(ArrayList<StopBean> beanList) {
        SQLiteDatabase db = this.getWritableDatabase();
        String query = "DELETE FROM 'stop'";
        db.beginTransaction();
        db.execSQL(query);
        for (StopBean bean : beanList) {
            ContentValues values = new ContentValues();
            values.put("atco_code", bean.getAtco_code());
            values.put("name", bean.getName());
            values.put("locality", bean.getLocality());
            values.put("bearing", bean.getBearing());
            // Coordinates are stored as text, e.g. 53.5 becomes "53.5".
            values.put("latitude", Double.toString(bean.getLatitude()));
            values.put("longitude", Double.toString(bean.getLongitude()));
            values.put("line", bean.getLine());
            db.insert("stop", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Reads every service row by position: columns 1 to 5 become code, line, origin, destination
     * and description, and column 0 is skipped. An empty table gives an empty list, because
     * isAfterLast is already true after moveToFirst.
     */
    public synchronized ArrayList<ServiceBean> getServiceData() {
        String query = "SELECT * FROM service";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();

        ArrayList<ServiceBean> serviceBeanList = new ArrayList<ServiceBean>();
        ServiceBean serviceBean;
        while (!cursor.isAfterLast()) {
            serviceBean = new ServiceBean();
            serviceBean.setCode(cursor.getString(1));
            serviceBean.setLine(cursor.getString(2));
            serviceBean.setOrigin(cursor.getString(3));
            serviceBean.setDestination(cursor.getString(4));
            serviceBean.setDescription(cursor.getString(5));
            serviceBeanList.add(serviceBean);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return serviceBeanList;
    }

    /**
     * Looks up last_updated for any app_data name and returns "" when no row has that name.
     */
    public synchronized String getVersion(String name) {
        String query = "SELECT last_updated FROM app_data where name = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(name)});
        cursor.moveToFirst();

        String version = "";
        if (cursor.getCount() > 0) {
            version = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return version;
    }


    /**
     * Left empty on purpose. createDatabaseFromAsset triggers this for a new file through
     * getWritableDatabase, and the copied asset then supplies the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase dbase) {

    }

    /**
     * Runs an asset file as SQL, one statement per line, and returns how many lines it executed. A
     * statement split across several lines would be sent in pieces and fail. It uses the context
     * argument, not the field.
     */
    public int insertFromFile(Context context, String fileName,
                              SQLiteDatabase db) throws IOException {
        int result = 0;
        InputStream insertsStream = context.getAssets().open(fileName);
        BufferedReader insertReader = new BufferedReader(
                new InputStreamReader(insertsStream));
        String insertStmt;
        while (insertReader.ready()) {
            insertStmt = insertReader.readLine();
            db.execSQL(insertStmt);
            result++;
        }
        insertReader.close();
        return result;

    }

    /**
     * SQLiteOpenHelper calls this when the stored version is below VERSION. It clears service,
     * update and stop, then refills them from the updates, services and stops SQL assets in that
     * order. star_service, star_stop and app_data are not touched, so stars survive the refresh.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbase, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            dbase.execSQL("DELETE FROM `service`");
            dbase.execSQL("DELETE FROM `update`");
            dbase.execSQL("DELETE FROM `stop`");
            try {
                insertFromFile(context, "updates.sql", dbase);
                insertFromFile(context, "services.sql", dbase);
                insertFromFile(context, "stops.sql", dbase);
                dbase.setVersion(newVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
