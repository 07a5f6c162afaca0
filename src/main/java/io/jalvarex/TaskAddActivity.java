/*
 * Collects a new task for the current lead and posts it to the server; on success it adds the task
 * to the shared list and can add a device calendar event. onCreate sets up the label and assignee
 * callbacks, builds the form and asks for calendar permissions. The due field opens a date dialog
 * and then a time dialog, which fill two millisecond fields. The assignee field starts
 * UniversalList for a result. onSave checks the form, builds a JSON body with a bearer token and
 * sends it asynchronously. Its callbacks hide the progress overlay, store the returned task and
 * close the screen.
 */
package io.jalvarex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.JsonObject;

import io.jalvarex.adapter.AssignUserAdapter;
import io.jalvarex.adapter.TaskLabelAdapter;
import io.jalvarex.screnns.UniversalList;
import io.jalvarex.server.ServerAPI;
import io.jalvarex.tagview.Constants;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.CalendarUtil;
import io.jalvarex.utility.Helper;
import io.jalvarex.utility.rest.APIError;
import io.jalvarex.utility.rest.ErrorUtils;
import io.jalvarex.utility.rest.ServiceGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskAddActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "TaskAddActivity_";
    /**
     * Stays null until a user is picked, through the adapter callback or the UniversalList result.
     * While null, onSave leaves assigned_to_id out of the request.
     */
    private AppData.User assignedUser = null;
    /**
     * Set from the tapped TASK_LABEL's name. It starts empty, so if no label is tapped the request
     * carries an empty label. It is lowercased when sent.
     */
    private String label = "";

    private AssignUserAdapter.AssignedUserCallback assignedUserCallback;
    private TaskLabelAdapter.SelectedLabelCallback selectedLabelCallback;

    private TextInputLayout descriptionLayout;
    private EditText descriptionView;
    private EditText dueView;
    private EditText noteView;
    private GridView labelsGridView;

    private TextView selectedUser;

    private RelativeLayout mProgressView;
    private ImageView mAnimateView;
    /**
     * True while the create request is in flight. Helper.showProgressView reads it to show or hide
     * the overlay, and both callbacks reset it to false.
     */
    private boolean mAuthTask = false;
    /**
     * Request code for the UniversalList picker. onActivityResult ignores any result that does not
     * carry it.
     */
    private int CODE = 115;
    /**
     * Set only in onTimeSet. While it is 0, onSave sends no due.
     */
    private long currentTimeToSaveMillis;

    /** calendar **/
    private static final int REQUEST_PERMISSION_CALENDAR = 1003;
    /**
     * Holds the same picked instant as currentTimeToSaveMillis, but is read after a successful
     * save to decide on the calendar event. At 0 it is always in the past, so no event is made.
     */
    private long timeTimeInMillis;
    /**
     * The picker returns a position into this list, so the names sent to UniversalList must keep
     * the same order.
     */
    private ArrayList<AppData.User> users;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_add);
        // The callbacks are built before setupUI because the adapters created there receive them
        // in their constructors.
        selectedLabelCallback = new TaskLabelAdapter.SelectedLabelCallback() {
            @Override
            public void selectedLabel(Constants.TASK_LABEL taskLabel) {
                label = taskLabel.getName();
            }
        };

        assignedUserCallback = new AssignUserAdapter.AssignedUserCallback() {
            @Override
            public void assignedUser(AppData.User user) {
                assignedUser = user;
            }
        };
        setupUI();
        // Runs on every creation. When permission is already held, CalendarUtil is set up at once;
        // otherwise the system prompt is shown.
        calendarAccessGranted();

    }


    private void setupUI() {
        // Copied into a new ArrayList so positions stay fixed for this screen even if the shared
        // list changes later.
        users = new ArrayList<>(AppData.sharedInstance().getNotBannedUsers());

        mProgressView = findViewById(R.id.progress_view);
        mAnimateView = findViewById(R.id.animateView);
        descriptionLayout = findViewById(R.id.description_layout);
        descriptionView = findViewById(R.id.description);
        dueView = findViewById(R.id.due);
        noteView = findViewById(R.id.note);
        labelsGridView = findViewById(R.id.labels_grid_view);
        selectedUser = findViewById(R.id.list_user);

        dueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.hideSoftKeyboard( TaskAddActivity.this);
                showDatePicker();
            }
        });

        // Every TASK_LABEL value, in enum order, fills the label grid.
        final ArrayList<Constants.TASK_LABEL> labels = new ArrayList<>(Arrays.asList(Constants.TASK_LABEL.values()));
        final TaskLabelAdapter adapter = new TaskLabelAdapter(this, labels, selectedLabelCallback);
        labelsGridView.setAdapter(adapter);


        final AssignUserAdapter userAdapter = new AssignUserAdapter(this, users, assignedUserCallback);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUniversavlList();
            }
        };
        findViewById(R.id.user_title).setOnClickListener(listener);
        selectedUser.setOnClickListener(listener);

        if (users.size() > 0) {
            userAdapter.setSelectedItem(0);
        }
    }

    private void openUniversavlList() {
        if (users != null) {
            // The names are copied in the order of users, so the index UniversalList returns maps
            // straight back to a user.
            String[] list = new String[users.size()];
            for (int i = 0; i < users.size(); i++) {
                list[i] = users.get(i).name;
            }

            Intent intent = new Intent(this, UniversalList.class);
            intent.putExtra("EXTRA_DATA", list);
            startActivityForResult(intent, CODE);
        } else {
            Toast.makeText(this, "no users found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE) {
            if (resultCode == RESULT_OK) {
                // -1 is the fallback when the result carries no position, and it leaves the
                // current assignee unchanged.
                int position = data.getIntExtra("EXTRA_POSITION", -1);
                if (position != -1) {
                    AppData.User selectedUser = users.get(position);
                    this.selectedUser.setText(selectedUser.name);
                    assignedUser = selectedUser;
                }
            }
        }
    }

    private void showDatePicker() {
        // Starts at the current moment, so both dialogs open on today's date and the current time.
        final Calendar dateTime = Calendar.getInstance();
        new DatePickerDialog(this, R.style.datePicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                dateTime.set(year, month, day);

                // The time dialog opens at once, and the field shows the date right away. If the
                // time dialog is dismissed, the millisecond fields keep their earlier values (0 on
                // first use).
                showTimePicker(dateTime);
                /** lead time values to display, on activity **/
                final String currentDueDate = Helper.toDayString(dateTime);
                dueView.setText(currentDueDate);
            }
        }, dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(Calendar dateTime) {
        // false gives a 12-hour clock. Seconds and milliseconds stay as they were when the date
        // dialog opened, because only the hour and minute are set.
        new TimePickerDialog(this, R.style.datePicker, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minutee) {
                dateTime.set(Calendar.HOUR_OF_DAY, hour);
                dateTime.set(Calendar.MINUTE, minutee);
                /** time to send **/
                currentTimeToSaveMillis = dateTime.getTimeInMillis();
                /** lead time values to display, on activity **/
                String currentDueDate = Helper.toDayString(dateTime);
                dueView.setText(currentDueDate);

                // Kept apart from currentTimeToSaveMillis for the calendar check in the save
                // callback.
                timeTimeInMillis = dateTime.getTimeInMillis();

            }
        }, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE), false).show();
    }

    /**
     * Only the description is required. Returns false and moves focus to that field when it is
     * empty.
     */
    private boolean checkFields() {
        boolean valid = true;
        View focusView = null;
        // Clears any earlier error, so a field the user has corrected loses its message on the
        // next save.
        descriptionLayout.setErrorEnabled(false);
        if (descriptionView.getText().toString().isEmpty()) {
            descriptionLayout.setError(getString(R.string.error_field_required));
            focusView = descriptionView;
            valid = false;
        }
        if (!valid) {
            if (focusView != null && focusView.isFocusable())
                focusView.requestFocus();
        }
        return valid;

    }

    public void onLoading(View view) {
    }

    /**
     * Takes a View so it matches an XML onClick handler. The view is never read, so the save
     * callback passes null.
     */
    public void onBack(View view) {
        Helper.hideSoftKeyboard(this);
        finish();
    }

    public void onSave(View view) {
        Helper.hideSoftKeyboard(this);
        // Returns before the overlay and the request when the form is invalid, so nothing is sent.
        if (!checkFields()) return;

        /** get lead info **/
        AppData.Lead lead = Helper.getCurrentLead();
        final String name = descriptionView.getText().toString();
        Calendar calendar = Calendar.getInstance();
        // Uses the millis from the time picker. Helper.serverTime formats them for the "due"
        // property; with no time picked, no due is sent.
        calendar.setTimeInMillis(currentTimeToSaveMillis);
        // For example, if no time was picked the value is 0 and due is null; a picked time is
        // formatted by Helper.serverTime.
        final String due = currentTimeToSaveMillis != 0 ? Helper.serverTime(calendar) : null;
        Log.d(TAG, "time to send: "+ due);

        final String description = noteView.getText().toString();

        // The flag is raised before sending. Both callbacks lower it, so the overlay is hidden
        // whatever the outcome.
        mAuthTask = true;
        Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

        /**   params  setup **/
        String authorizationWithToken = "Bearer " + AppData.sharedInstance().userData.access_token;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authorizationWithToken);

        JsonObject params = new JsonObject();
        JsonObject task = new JsonObject();
        task.addProperty("name", name);
        task.addProperty("description", description);
        task.addProperty("due", due); // timestamp
        // The task is tied to the current lead and to the logged-in user as assigner. It is always
        // created as not completed and as a reminder.
        task.addProperty("lead_id", lead.id);
        task.addProperty("assigned_by_id", AppData.sharedInstance().user.id);
        task.addProperty("completed", false);
        task.addProperty("is_reminder", true);
        if (assignedUser != null) {
            task.addProperty("assigned_to_id", assignedUser.id);
        }
        if (label != null) {
            task.addProperty("label", label.toLowerCase());
        }
        params.add("task", task);

        /** SETUP the request  **/
        ServerAPI httpService = ServiceGenerator.createService(ServerAPI.class);
        // enqueue sends the request asynchronously. Retrofit on Android delivers the callbacks on
        // the main thread, so they can touch views and show toasts.
        Call<AppData> taskCreate = httpService.taskCreate(headers, params);
        taskCreate.enqueue(new Callback<AppData>() {
            @Override
            public void onResponse(Call<AppData> call, Response<AppData> response) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                if (response.isSuccessful()) {

                    long time = System.currentTimeMillis();
                    // only future reminders go into the device calendar
                    if (time <= timeTimeInMillis) {
                        CalendarUtil.INSTANCE.insertEvent(TaskAddActivity.this, timeTimeInMillis, name, description);

                    }

                    AppData data = response.body();
                    // A null body shows a toast. A body without a task does nothing further, and
                    // the screen stays open.
                    if (data != null) {
                        if (data.task != null) {
                            // Appended to the shared task list so other screens see the new task;
                            // onBack then closes this screen.
                            AppData.sharedInstance().tasks.add(data.task);
                            onBack(null);
                        }
                    } else {
                        Toast.makeText(TaskAddActivity.this, "on failure : sign up", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Non-2xx replies are parsed by ErrorUtils into an APIError, whose message is
                    // shown.
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(TaskAddActivity.this, error.getErrors(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AppData> call, Throwable t) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                Toast.makeText(TaskAddActivity.this, "on failure : "+ t.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions lets it call the PermissionCallbacks and re-run the
        // @AfterPermissionGranted method once access is given.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * EasyPermissions calls this again after the request code's permissions are granted, and it
     * then takes the first branch.
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_CALENDAR)
    public void calendarAccessGranted() {
        String[] perms = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission, do the thing
            calendarActions();
        } else {
            // Do not have calendar permissions, request them now
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_CALENDAR, perms);
        }
    }

    @SuppressLint("MissingPermission")
    private void calendarActions() {
        // Runs only after hasPermissions succeeds or after EasyPermissions re-invokes
        // calendarAccessGranted on a grant. If the user denies, CalendarUtil is never set up here.
        CalendarUtil.INSTANCE.init(this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
