/*
 * Stand-in for the phone's calendar provider (CalendarContract, authority com.android.calendar),
 * which Robolectric lacks. It keeps calendars and events in an in-memory SQLite database and
 * answers query (with selection), insert and delete. Whatever starts the app registers it with
 * Robolectric.setupContentProvider(CalendarStandIn.class, CalendarContract.AUTHORITY).
 */
package crmstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

public class CalendarStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Calendars.NAME + ", " + Calendars.ACCOUNT_NAME + ", " + Calendars.ACCOUNT_TYPE + ", "
                + Calendars.CALENDAR_DISPLAY_NAME + ", " + Calendars.CALENDAR_ACCESS_LEVEL + ", "
                + Calendars.SYNC_EVENTS + ", " + Calendars.OWNER_ACCOUNT + ", " + Calendars._SYNC_ID + ")");
        db.execSQL("CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Events.CALENDAR_ID + ", " + Events.TITLE + ", " + Events.DESCRIPTION + ", "
                + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.DURATION + ", "
                + Events.EVENT_TIMEZONE + ", " + Events.ALL_DAY + ", " + Events.ORGANIZER + ", "
                + Events.STATUS + ", " + Events._SYNC_ID + ")");
        return true;
    }

    /** Calendars.CONTENT_URI and Events.CONTENT_URI (and their rows) map to the two tables. */
    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if ("calendars".equals(first) || "events".equals(first)) {
            return first;
        }
        throw new IllegalArgumentException("Unknown calendar URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // As the phone's provider does, an event needs its time zone and an end or a duration.
        if ("events".equals(table(uri)) && (values.getAsString(Events.EVENT_TIMEZONE) == null
                || values.getAsLong(Events.DTEND) == null && values.getAsString(Events.DURATION) == null)) {
            throw new IllegalArgumentException("Event values must include an eventTimezone and a dtend or duration");
        }
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
