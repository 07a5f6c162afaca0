/*
 * Lets the user pick a date, time, title and description, then stores a timed event in the device
 * calendar provider. On creation it shows the current date and time and requests account and
 * calendar permissions. Once those are held, it looks for a calendar owned by a fixed account,
 * creates one if none exists, and keeps that calendar's id in calendarID. The date and time
 * pickers write the year, month, day, hour and minutes fields shared with the save handler. The
 * save handler builds the start time from them, rejects past times and empty titles, and inserts
 * the event through a URI marked as a sync adapter for the fixed account.
 */
package io.jalvarex.screnns.calendar;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import io.jalvarex.R;
import io.jalvarex.screnns.BaseActivity;
import io.jalvarex.tagview.Utils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class AddEvent extends BaseActivity implements EasyPermissions.PermissionCallbacks
{

    /**
     * Request code that ties the permission prompt to calendarAccessGranted, which EasyPermissions
     * runs again once the grant arrives.
     */
    private static final int REQUEST_PERMISSION_CALENDAR = 1001;
    private static final String TAG = "AddEvent_";
    private int year;
    /**
     * Zero-based, as Calendar and DatePickerDialog use it.
     */
    private int month;
    private int day;
    private int hour;
    private int minutes;
    private TextView dateView;
    private TextView timeView;
    /**
     * Id of the app's calendar, used by every event insert. It stays 0 until getAllCalendars finds
     * the calendar or insertGoGrowCalendar creates it.
     */
    private long calendarID;
    private EditText msgEventTitle;
    private EditText msgEventDescription;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        configureToolbar(getString(R.string.add_event_title));
        Calendar c = Calendar.getInstance();
        dateView = findViewById(R.id.date);
        timeView = findViewById(R.id.time);
        msgEventTitle = findViewById(R.id.msgEvent);
        msgEventDescription = findViewById(R.id.msgDescriptoin);
        findViewById(R.id.btn_save).setOnClickListener(btnCreateEvent);
        dateView.setOnClickListener(datePicker);
        timeView.setOnClickListener(timePicker);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        // initViews reads the fields set just above, so it must run after them.
        initViews();
        calendarAccessGranted();
    }

    /**
     * Runs from onCreate and again through the annotation once the permissions are granted. When
     * they are already held, it goes straight to the calendar lookup.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_CALENDAR)
    public void calendarAccessGranted()
    {
        String[] perms = {android.Manifest.permission.GET_ACCOUNTS, android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR};
        if (EasyPermissions.hasPermissions(this, perms))
        {
            calendarActions();
        }
        else
        {
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", REQUEST_PERMISSION_CALENDAR,
                    perms);
        }
    }

    @SuppressLint("MissingPermission")
    private void calendarActions()
    {
        getAllCalendars();
    }

    @SuppressLint("MissingPermission")
    public void getAllCalendars()
    {
        ContentResolver cr = getContentResolver();
        // Only _ID and OWNER_ACCOUNT are read from the result.
        String[] COL_PROJECTION = {CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.ACCOUNT_TYPE,
                CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.OWNER_ACCOUNT};
        Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, COL_PROJECTION, null, null, null);

        int id = -1;
        boolean calendarIsOur = false;
        if (!Utils.isCursorEmpty(cursor))
        {

            // Scans rows until one is owned by the fixed account; that row's id becomes calendarID
            // and the loop stops. If no row matches, calendarIsOur stays false and a new calendar
            // is inserted.
            while (cursor.moveToNext())
            {
                id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));

                String accountName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT));

                calendarIsOur = "calendar-owner@app.example".equals(accountName);
                if (calendarIsOur)
                {
                    calendarID = id;
                    break;
                }
            }
        }
        if (!calendarIsOur)
        {
            insertGoGrowCalendar();
        }
        // ContentResolver.query can return null, so only a real cursor is closed.
        if (cursor != null)
        {
            cursor.close();
        }
    }


    /**
     * Creates a synced calendar with full access, owned by the fixed account, and stores the
     * provider's new row id in calendarID. An error is logged and leaves calendarID unchanged, and
     * the method returns null in every case.
     */
    @SuppressLint("MissingPermission")
    public Set<Pair<String, String>> insertGoGrowCalendar()
    {
        ContentResolver cr = getContentResolver();

        ContentValues cv = new ContentValues();

        cv.put(CalendarContract.Calendars.NAME, "ClickHook's calendar");
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "ClickHook's calendar");
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "calendar-owner@app.example");
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "calendar-owner@app.example");
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_ROOT);
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The current time in milliseconds, as text, serves as the sync id.
        cv.put(CalendarContract.Calendars._SYNC_ID, System.currentTimeMillis() + "");

        try
        {
            // The calendars table accepts inserts only from a sync adapter, so the URI is rebuilt
            // as one for the fixed account.
            Uri calUri = eventUriAsSyncAdapter(CalendarContract.Calendars.CONTENT_URI);
            if (calUri != null)
            {
                calUri = cr.insert(calUri, cv);
                // parseId reads the trailing numeric path segment of the returned URI; for
                // example, a URI ending in /calendars/7 gives 7.
                calendarID = ContentUris.parseId(calUri);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "error while inserting", e);
        }
        return null;
    }


    /**
     * Returns the new event's URI, or null when the event was not stored; failures are logged.
     */
    private String insertEvent(final long timeSchedule, String titleEvent, String description)
    {
        ContentResolver cr = getContentResolver();

        ContentValues cv = new ContentValues();

// put event info
        cv.put(CalendarContract.Events.TITLE, titleEvent);
        cv.put(CalendarContract.Events.DESCRIPTION, description);
        cv.put(CalendarContract.Events.ALL_DAY, Utils.getSqlLiteBoolean(false));
        // If both finding and creating the calendar failed, this is still 0.
        cv.put(CalendarContract.Events.CALENDAR_ID, calendarID);
        cv.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        cv.put(CalendarContract.Events.DTSTART, timeSchedule);
        // DTEND equals DTSTART, so the event has zero length.
        cv.put(CalendarContract.Events.DTEND, timeSchedule);
        // The provider needs a time zone for a timed event. The device default matches the local
        // Calendar fields the start time was built from.
        cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        cv.put(CalendarContract.Events.ORGANIZER, "ClickHook");
        cv.put(CalendarContract.Events._SYNC_ID, System.currentTimeMillis() + "");
        try
        {
            Uri eventUri = eventUriAsSyncAdapter(CalendarContract.Events.CONTENT_URI);
            if (eventUri != null)
                eventUri = cr.insert(eventUri, cv);
            // insert returns null when the provider stored nothing, and that becomes the null
            // result.
            return eventUri != null ? eventUri.toString() : null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "error while inserting", e);
        }

        return null;
    }

    /**
     * Adds caller_is_syncadapter=true plus the account name and type as query parameters to the
     * given URI. The provider then handles the insert as that account's sync adapter.
     */
    private Uri eventUriAsSyncAdapter(Uri uri)
    {
        String uri_args = uri.toString();
        final Uri.Builder builder = Uri.parse(uri_args).buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "calendar-owner@app.example")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");

        return builder.build();
    }


    /**
     * Rebuilds both labels from the fields; each picker callback calls it after storing its
     * selection.
     */
    private void initViews()
    {
        Calendar aCal = Calendar.getInstance();
        aCal.set(Calendar.HOUR_OF_DAY, hour);
        aCal.set(Calendar.MINUTE, minutes);

        // A 12-hour clock with an AM/PM marker, so hour 14 and minutes 5 show as "02:05 PM".
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");
        String mTimestr = timeFormat.format(aCal.getTime());

        // Day 9 and month 0 give "9 Jan" followed by the year, with the month name taken from the
        // default locale.
        dateView.setText(day + " " + getMonth(month) + " " + year);
        timeView.setText(mTimestr);
    }

    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute)
        {
            hour = selectedHour;
            minutes = selectedMinute;
            initViews();
        }
    };
    private View.OnClickListener timePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // false selects 12-hour mode, matching the label format.
            TimePickerDialog time = new TimePickerDialog(AddEvent.this, timePickerListener, hour, minutes, false);
            time.show();
        }
    };

    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
        {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            initViews();
        }
    };
    private View.OnClickListener datePicker = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            DatePickerDialog datpic = new DatePickerDialog(AddEvent.this, datePickerListener, year, month, day);
            datpic.show();
        }
    };

    private View.OnClickListener btnCreateEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {

            // Only the listed fields are overwritten, so seconds and milliseconds keep their
            // values from the moment of the click.
            Calendar cal = Calendar.getInstance();

// set date
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minutes);
            long startTime = cal.getTimeInMillis();

            if (startTime < System.currentTimeMillis())
            {
                Toast.makeText(AddEvent.this, "event time less then current", Toast.LENGTH_SHORT).show();
                return;
            }

            String eventTitle = msgEventTitle.getText().toString();
            String eventDescription = msgEventDescription.getText().toString();

            // Only the title is required; an empty description is stored as it is.
            if (eventTitle.isEmpty())
            {
                Toast.makeText(AddEvent.this, "event title is null", Toast.LENGTH_SHORT).show();
                return;
            }

            try
            {
                // A null result means the provider stored nothing.
                if (insertEvent(startTime, eventTitle, eventDescription) == null)
                {
                    // The screen stays open, so the user can try again.
                    Toast.makeText(AddEvent.this, "event was not saved", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            catch (Exception e)
            {
                // An exception here is only printed, and execution continues to finish().
                e.printStackTrace();
            }

            // Closes the screen once the event is stored.
            finish();
        }
    };


    /**
     * Left empty because the annotated calendarAccessGranted handles a grant.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * A denial leaves calendarID at 0 and shows nothing to the user.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
    }

    /**
     * Indexes the default locale's short month names with a zero-based month, so 0 gives the first
     * month.
     */
    public String getMonth(int month)
    {
        return new DateFormatSymbols().getShortMonths()[month];
    }
}
