/*
 * Edits the task at AppData's selected index and sends the changes to the server, then replaces
 * that entry in the shared list. onCreate runs setupUI first, which finds the views and shows the
 * current assignee. initialize then fills the fields from the stored task and marks its label and
 * assignee. The due and assignee pickers work as on the add screen. A new due is sent only if a
 * time was picked; otherwise the stored due string goes back. onSave sends an update for the
 * task's id, and on success the returned task takes the same list slot.
 */
package io.jalvarex;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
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
import io.jalvarex.utility.Helper;
import io.jalvarex.utility.rest.APIError;
import io.jalvarex.utility.rest.ErrorUtils;
import io.jalvarex.utility.rest.ServiceGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskEditActivity extends AppCompatActivity {

    TextInputLayout descriptionLayout;
    EditText descriptionView;
    EditText dueView;
    EditText noteView;
    GridView labelsGridView;

    RelativeLayout mProgressView;
    ImageView mAnimateView;
    private boolean mAuthTask = false;

    ArrayList<String> listMans;
    /**
     * The shared task at the selected index, read by both setupUI and initialize. Its id names the
     * update and its due is the fallback value.
     */
    AppData.Task task;
    AppData.User assignedUser = null;
    /**
     * Every user, not only the unbanned ones, so an assignee who is now banned can still be
     * matched.
     */
    ArrayList<AppData.User> allUsers;
    TaskLabelAdapter.SelectedLabelCallback selectedLabelCallback;
    AssignUserAdapter.AssignedUserCallback assignedUserCallback;

    /**
     * Read once in initialize. The success callback writes the returned task back to this same
     * index.
     */
    int taskIndex = 0;
    /**
     * Copied from the stored task in initialize, so it can be null. In that case onSave leaves
     * label out unless one is tapped.
     */
    String label = "";
    /**
     * Millis of the picked due, set in onTimeSet; 0 while no new time has been picked.
     */
    private long currentTimeToSaveMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_edit);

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
        // Must follow setupUI, because it writes into views that setupUI finds.
        initialize();

    }

    private void initialize() {
        allUsers = AppData.sharedInstance().getUsers();

        taskIndex = AppData.sharedInstance().selectedTaskIndex;
        task = AppData.sharedInstance().tasks.get(taskIndex);
        descriptionView.setText(task.name);
        if (task.due != null && !task.due.isEmpty()) {
            dueView.setText(Helper.updateTimeMin(task.due));

        } else {
            dueView.setText("");
        }
        noteView.setText(task.description);
        label = task.label;

        for (AppData.User user : allUsers) {
            // Takes the first user whose id equals the stored assignee id. With no match,
            // assignedUser stays null and no assigned_to_id is sent.
            if (user.id == task.assigned_to_id) {
                assignedUser = user;
                break;
            }
        }

        final ArrayList<Constants.TASK_LABEL> labels = new ArrayList<>(Arrays.asList(Constants.TASK_LABEL.values()));
        final TaskLabelAdapter adapter = new TaskLabelAdapter(this, labels, selectedLabelCallback);
        labelsGridView.setAdapter(adapter);

        // Matching ignores case, since labels are sent lowercased and compared with enum names.
        // For example, a stored "urgent" would select the label named "Urgent".
        if (task.label != null && !task.label.isEmpty()) {
            for (int i = 0; i < labels.size(); i++) {
                if (task.label.equalsIgnoreCase(labels.get(i).getName())) {
                    adapter.setSelectedItem(i);
                    break;
                }
            }
        }

        final AssignUserAdapter userAdapter = new AssignUserAdapter(this, allUsers, assignedUserCallback);
        if (assignedUser != null) {
            if (allUsers.contains(assignedUser)) {
                for (int i = 0; i < allUsers.size(); i++) {
                    // Compares by reference, which works because assignedUser was taken from this
                    // same allUsers list.
                    if (allUsers.get(i) == assignedUser) {
                        userAdapter.setSelectedItem(i);
                    }
                }
            }
        }


    }

    TextView listUsers;

    /**
     * Not-banned users only. The picker's returned position indexes into this list.
     */
    private ArrayList<AppData.User> users;
    /**
     * Request code for the UniversalList picker on this screen.
     */
    private int CODE = 116;

    private void setupUI() {
        // Read here as well because setupUI runs before initialize.
        task = AppData.sharedInstance().tasks.get(AppData.sharedInstance().selectedTaskIndex);

        listMans = new ArrayList<>();
        listMans.clear();
        listMans.add("-   -");
        users = AppData.sharedInstance().getNotBannedUsers();
        for (AppData.User user : users) {
            listMans.add(user.name);
        }

        mProgressView = findViewById(R.id.progress_view);
        mAnimateView = findViewById(R.id.animateView);
        descriptionLayout = findViewById(R.id.description_layout);
        descriptionView = findViewById(R.id.description);
        dueView = findViewById(R.id.due);
        noteView = findViewById(R.id.note);
        labelsGridView = findViewById(R.id.labels_grid_view);
        listUsers = findViewById(R.id.list_user);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUniversavlList();
            }
        };
        findViewById(R.id.user_title).setOnClickListener(listener);
        listUsers.setOnClickListener(listener);

        // This local list shadows the field, which is still unset at this point. Searching all
        // users lets a banned assignee's name still show.
        ArrayList<AppData.User> allUsers = AppData.sharedInstance().getUsers();
        for (AppData.User user : allUsers) {
            if (user.id == task.assigned_to_id) {
                if (user.name != null) {
                    listUsers.setText(user.name);
                }
                break;
            }
        }

        dueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.hideSoftKeyboard( TaskEditActivity.this);
                showDatePicker();
            }
        });
    }

    private void openUniversavlList() {
        if (users != null) {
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
                int position = data.getIntExtra("EXTRA_POSITION", -1);
                if (position != -1) {
                    // Valid because the picker's names were built from users in the same order.
                    AppData.User selectedUser = users.get(position);
                    listUsers.setText(selectedUser.name);
                    assignedUser = selectedUser;
                }
            }
        }
    }

    private void showDatePicker() {
        // Starts at now, so the dialogs open on today's date and the current time. The stored due
        // is not used as the start.
        final Calendar dateTime = Calendar.getInstance();
        new DatePickerDialog(this, R.style.datePicker, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                dateTime.set(year, month, day);

                // The date shows right away. The saved millis change only once a time is set.
                showTimePicker(dateTime);
                /** lead time values to display, on activity **/
                final String currentDueDate = Helper.toDayString(dateTime);
                dueView.setText(currentDueDate);
            }
        }, dateTime.get(Calendar.YEAR), dateTime.get(Calendar.MONTH), dateTime.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showTimePicker(Calendar dateTime) {
        new TimePickerDialog(this, R.style.datePicker, new TimePickerDialog.OnTimeSetListener() {
            // false gives a 12-hour clock. Seconds and milliseconds stay as they were when the
            // date dialog opened.
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minutee) {
                dateTime.set(Calendar.HOUR_OF_DAY, hour);
                dateTime.set(Calendar.MINUTE, minutee);
                currentTimeToSaveMillis = dateTime.getTimeInMillis();
                /** lead time values to display, on activity **/
                String currentDueDate = Helper.toDayString(dateTime);
                dueView.setText(currentDueDate);
            }
        }, dateTime.get(Calendar.HOUR_OF_DAY), dateTime.get(Calendar.MINUTE), false).show();
    }

    private boolean checkFields() {
        boolean valid = true;
        View focusView = null;
        // Clears any earlier error first, so a corrected description loses its message.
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

    public void onLoading(View view) {}

    public void onBack(View view) {
        Helper.hideSoftKeyboard(this);
        finish();
    }

    public void onSave(View view) {
        Helper.hideSoftKeyboard(this);
        // An empty description stops the save before the overlay or the request.
        if (!checkFields()) return;

        /** get lead info **/
        Helper.getCurrentLead();
        final String name = descriptionView.getText().toString();
        // A picked due is sent as TaskAddActivity sends it, with Helper.serverTime; without a new
        // pick the stored due is sent back unchanged.
        String due = this.task.due;
        if (currentTimeToSaveMillis != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTimeToSaveMillis);
            due = Helper.serverTime(calendar);
        }
        final String description = noteView.getText().toString();
        // Raised before sending; both callbacks lower it, so the overlay always goes away.
        mAuthTask = true;
        Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

        /**   params  setup **/
        String authorizationWithToken = "Bearer " + AppData.sharedInstance().userData.access_token;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authorizationWithToken);

        JsonObject params = new JsonObject();
        // Unlike the create body, it carries only name, description, due, assignee and label.
        // Lead, assigner, completed and reminder fields are not sent.
        JsonObject task = new JsonObject();
        task.addProperty("name", name);
        task.addProperty("description", description);
        task.addProperty("due", due);

        if (assignedUser != null) {
            task.addProperty("assigned_to_id", assignedUser.id);
        }
        if (label != null) {
            task.addProperty("label", label.toLowerCase());
        }
        params.add("task", task);

        /** SETUP the request  **/
        ServerAPI httpService = ServiceGenerator.createService(ServerAPI.class);
        // The task id from the stored entry picks which server task is updated.
        Call<AppData> call = httpService.taskUpdate(this.task.id, headers, params);
        call.enqueue(new Callback<AppData>() {
            @Override
            public void onResponse(Call<AppData> call, Response<AppData> response) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                if (response.isSuccessful()) {
                    AppData data = response.body();
                    if (data != null) {
                        if (data.task != null) {
                            // Replaces the entry at the original index, so the list keeps its
                            // order. A body without a task leaves the screen open.
                            AppData.sharedInstance().tasks.set(taskIndex, data.task);
                            onBack(null);
                        }
                    } else {
                        Toast.makeText(TaskEditActivity.this, "on failure : sign up", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Non-2xx replies are parsed by ErrorUtils, and the error text is shown in a
                    // toast.
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(TaskEditActivity.this, error.getErrors(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AppData> call, Throwable t) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                Toast.makeText(TaskEditActivity.this, "on failure : "+ t.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
