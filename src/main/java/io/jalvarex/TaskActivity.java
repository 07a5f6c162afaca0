/*
 * Shows the shared AppData task list and lets the user toggle a task's completion on the server,
 * open a task for editing or start adding one. onStart refreshes the adapter from AppData each
 * time the screen becomes visible, so changes made on the add and edit screens appear on return.
 * updateCompleted flips the shared task first, sends the new state through ServerAPI.taskUpdate,
 * and on success swaps in the task the server returns. The mAuthTask flag and the progress view
 * keep one update in flight at a time.
 */
package io.jalvarex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;

import io.jalvarex.adapter.TaskAdapter;
import io.jalvarex.server.ServerAPI;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.Helper;
import io.jalvarex.utility.rest.APIError;
import io.jalvarex.utility.rest.ErrorUtils;
import io.jalvarex.utility.rest.ServiceGenerator;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TaskActivity extends AppCompatActivity {

    // UI Data
    TaskAdapter taskAdapter;
    ListView taskList;

    // Progress Dialog
    RelativeLayout mProgressView;
    ImageView mAnimateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);

        setupUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updatePage();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void setupUI() {
        mProgressView = findViewById(R.id.progress_view);
        mAnimateView = findViewById(R.id.animateView);

        // task list
        taskList = findViewById(R.id.task_list);
        // The adapter is built on the shared task list; updatePage and the success callback hand
        // it the same list again through setData to redraw.
        taskAdapter = new TaskAdapter(this, AppData.sharedInstance().tasks);
        taskList.setAdapter(taskAdapter);
        taskList.setDivider(null);
    }

    private void updatePage() {
        // task list
        taskAdapter.setData(AppData.sharedInstance().tasks);
    }

    private boolean mAuthTask = false;
    /**
     * index is a position in AppData's tasks list and must be valid when called. Extra calls while
     * a request is pending are dropped, not queued.
     */
    public void updateCompleted(final int index) {
        if(mAuthTask){
            return;
        }

        mAuthTask = true;
        Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

        // change task
        final AppData.Task task = AppData.sharedInstance().tasks.get(index);
        // The flip is applied to the shared task before sending, and undone if the request fails
        // or returns an error.
        task.completed = !task.completed;

        // Access Token
        String authToken = "Bearer " + AppData.sharedInstance().userData.access_token;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authToken);

        // Sever Request
        JsonObject json = new JsonObject();
        JsonObject taskJson = new JsonObject();
        taskJson.addProperty("name", task.name);
        // The body is {"task": {"name": ..., "completed": ...}} carrying the flipped value, so a
        // task that was open is sent with completed true.
        taskJson.addProperty("completed", task.completed);
        json.add("task", taskJson);

        ServerAPI service = ServiceGenerator.createService(ServerAPI.class);
        Call<AppData> call = service.taskUpdate(task.id, headers, json);
        call.enqueue(new Callback<AppData>() {
            @Override
            public void onResponse(Call<AppData> call,  Response<AppData> response) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                if (response.isSuccessful()) {
                    // Handle Response
                    AppData data = response.body();

                    if(data == null) {
                        Toast.makeText(TaskActivity.this, "on failure : sign up",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    AppData.Task data_task = data.task;
                    if(data_task != null){
                        // Replaces the local object with the server's version at the same index,
                        // so any fields the server changed are picked up too.
                        AppData.sharedInstance().tasks.set(index, data.task);

                        // Refresh task list
                        taskAdapter.setData(AppData.sharedInstance().tasks);
                    }

                } else {
                    // Handle Errors
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(TaskActivity.this, error.getErrors(), Toast.LENGTH_LONG).show();
                    // Undoes the flip on the same task object captured before the request,
                    // restoring the state shown before the tap.
                    task.completed = !task.completed;
                }
            }

            @Override
            public void onFailure(Call<AppData> call, Throwable t) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                Toast.makeText(TaskActivity.this, "on failure : " + t.toString(), Toast.LENGTH_LONG).show();
                // Network failures revert the flip the same way error replies do.
                task.completed = !task.completed;
            }
        });
    }

    /**
     * Records the index in AppData.selectedTaskIndex before starting TaskEditActivity; the Intent
     * itself carries no extras.
     */
    public void editTask(int index){
        AppData.sharedInstance().selectedTaskIndex = index;
        Intent intent = new Intent(this, TaskEditActivity.class);
        startActivity(intent);
    }
    public void onBack(View view) {
        this.finish();
    }

    public void onAdd(View view) {
        Intent intent = new Intent(this, TaskAddActivity.class);
        startActivity(intent);
    }

    public void onLoading(View view) { /* Don't remove */ }
}
