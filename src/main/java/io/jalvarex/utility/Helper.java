/*
 * Static helpers shared by screens: writing and wiping the MyPrefs SharedPreferences file, showing
 * or hiding a spinning progress overlay, converting between the server's UTC timestamp pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSS and display strings in the device's zone, hiding the soft keyboard,
 * reading or replacing the selected lead in the AppData singleton, and sizing a ListView to the
 * full height of its rows. A new SimpleDateFormat is built on each call, so the date methods keep
 * no shared state.
 */
package io.jalvarex.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import io.jalvarex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helper {
    /**
     * Writes one string into the MyPrefs file; apply() updates memory at once and saves to disk in
     * the background.
     */
    static void savePreference(String key, String value, Context context) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        sharedPreferences = context.getSharedPreferences(Config.MyPREFERENCES, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void clear(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Config.MyPREFERENCES, Context.MODE_PRIVATE);
        // Removes every key in MyPrefs, which drops both the saved UserData and the Twilio number.
        sharedPreferences.edit().clear().apply();
    }

    /**
     * flag is a boxed Boolean and must not be null, since testing it unboxes it.
     */
    public static void showProgressView(Context context, RelativeLayout progressView, ImageView imgProgress, Boolean flag) {
        if (progressView == null) {
            return;
        }

        // Hidden first so each call starts from the same state before choosing to show or hide.
        progressView.setVisibility(View.GONE);

        Animation aniFade = null;

        if (flag) {
            progressView.setVisibility(View.VISIBLE);
            // Turns 0 to 350 degrees around the image centre, one turn each 500 ms with linear
            // speed, repeating until the animation is cleared.
            RotateAnimation rotate = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setDuration(500);

            if (imgProgress != null) {
                imgProgress.startAnimation(rotate);
            }
        } else {
            // The hide branch loads the fadeout animation and attaches it to the overlay below,
            // while also dropping the image's rotation.
            aniFade = AnimationUtils.loadAnimation(context, R.anim.fadeout);
            if (progressView == null) {
                throw new AssertionError("Object cannot be null");
            }
            progressView.setVisibility(View.GONE);
            if (imgProgress != null) {
                imgProgress.setAnimation(null);
            }
        }
        if (aniFade != null) {
            progressView.setAnimation(aniFade);
            aniFade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    public static String updateTimeGMT(String strTime) {
        // Null or empty input returns an empty string.
        String dataAsStringonGMT = "";

        if (strTime != null && !strTime.isEmpty()) {
            // Falls back to the raw input when it cannot be parsed
            dataAsStringonGMT = strTime;
            // Server times are parsed as UTC; parse() reads only as far as the pattern, so
            // trailing text such as a zone suffix is ignored.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date date = sdf.parse(strTime);
                // Reformats the parsed instant through the Date overload, so the result is in the
                // device's zone.
                dataAsStringonGMT = Helper.updateTimeGMT(date);
            } catch (ParseException e) {
                e.getLocalizedMessage();
            }
        }
        return dataAsStringonGMT;
    }

    public static String updateTimeGMT(Date d) {
        // Produces the display form hour:minute am/pm, then month name, day and year, using the
        // device's locale and zone.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa - MMM dd yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(d);
    }

    /**
     * The input is parsed in UTC, so the returned millis are already zone-free and no offset is
     * added.
     */
    public static long convertServerTimeToMillisWithGMT(String strDate) {
        // The server's times are UTC and parsed as such, so no zone offset is added.
        return Helper.convertServerTimeToMillisWithUTC(strDate);
    }

    public static long convertServerTimeToMillisWithUTC(String strDate) {
        long millis = 0;

        // Null, empty and unparseable input all return 0, so callers cannot tell a failed parse
        // from the epoch.
        if (strDate == null || strDate.isEmpty()) {
            return millis;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date date = simpleDateFormat.parse(strDate);
            millis = date.getTime();
        } catch (ParseException parseException) {
            // ignore
        }
        return millis;
    }


    /**
     * Current time in the server's UTC pattern, suitable for sending back as a timestamp.
     */
    public static String getCurrentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());
    }

    public static String humanRedeableTime(String strTime) {
        return Helper.updateTimeGMT(strTime);
    }

    public static String toDayString(Calendar c) {
        // Formats in the device's default zone with a 12-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.getDefault());
        return sdf.format(c.getTime());
    }

    public static String serverTime(Calendar c) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Uses a 24-hour hour with an am/pm marker and formats in UTC, not the device's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm aa", Locale.getDefault());
        sdf.setTimeZone(utc);
        return sdf.format(c.getTime());
    }


    /**
     * Returns the input unchanged when it does not match the server pattern; otherwise yields a
     * date and 12-hour time in the device's zone.
     */
    public static String updateTimeMin(String strTime) {
        String dataAsStringonGMT = strTime;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = sdf.parse(strTime);
            sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.getDefault());
            dataAsStringonGMT = sdf.format(date);

        } catch (ParseException e) {
            e.getLocalizedMessage();
        }
        return dataAsStringonGMT;
    }


    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // Without a focused view there is no window token to pass, so nothing is done.
        if (activity.getCurrentFocus() == null) {
            return;
        }

        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    @Nullable
    public static AppData.Lead getCurrentLead() {
        // The index refers to whichever list getSelectedLeads() returns, so it must be reset
        // whenever searchLeads is switched.
        int selectedIndex = AppData.sharedInstance().selectedLeadIndex;
        if (selectedIndex == -1) {
            return null;
        }
        // An index outside the active list throws instead of returning null.
        return AppData.sharedInstance().getSelectedLeads().get(selectedIndex);
    }

    public static void updateCurrentLead(AppData.Lead lead) {
        int selectedIndex = AppData.sharedInstance().selectedLeadIndex;
        // Replaces the element at the selected index; with no lead selected the index is -1 and
        // set() throws.
        AppData.sharedInstance().getSelectedLeads().set(selectedIndex, lead);
    }

    public static void setListViewHeightBasedOnChildren(ListView listView, DisplayMetrics displayMetrics) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // The list's width is passed with an UNSPECIFIED mode, so rows are measured without a
        // width constraint.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // position.
            view = listAdapter.getView(i, null, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus one divider between each pair: three rows of 100 px with a 2 px divider give
        // 300 + 2 × 2 = 304.
        int objHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // With an empty adapter the divider count is -1 and the sum goes negative, so the height
        // is clamped to 0.
        if (objHeight >= 0)
            params.height = objHeight;
        else
            params.height = 0;
        listView.setLayoutParams(params);
        // Requests a new layout pass so the changed height takes effect.
        listView.requestLayout();
    }
}
