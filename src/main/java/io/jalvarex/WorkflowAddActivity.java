/*
 * Lets the user attach to the current lead a workflow it does not already have, with an optional
 * deal value, by creating a new instance on the server. setupUI builds addableWorkflows by
 * collecting the workflow ids of the lead's existing instances and leaving those workflows out.
 * setSelectedWorkflow takes an index into that list and rebuilds the users who can access the
 * chosen workflow. onSave needs a selection, posts lead id, deal value and workflow id with the
 * user's bearer token, and on success records the new instance in the shared AppData before
 * closing. mAuthTask drives the progress view around the request.
 */
package io.jalvarex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;

import io.jalvarex.adapter.WorkflowSelectAdapter;
import io.jalvarex.server.ServerAPI;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.Helper;
import io.jalvarex.utility.rest.APIError;
import io.jalvarex.utility.rest.ErrorUtils;
import io.jalvarex.utility.rest.ServiceGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkflowAddActivity extends AppCompatActivity {
    /**
     * Taken from Helper.getCurrentLead in setupUI; its id and instance_ids decide which workflows
     * are offered, and its id is sent on save.
     */
    AppData.Lead lead;
    EditText dealValueView;
    TextView leadNameView;
    ListView listWorkflow;
    WorkflowSelectAdapter workflowSelectAdapter;

    /**
     * Every index held in selectedWorkflow points into this list, so its order must stay as
     * setupUI built it.
     */
    ArrayList<AppData.Workflow> addableWorkflows = new ArrayList<>();

    /**
     * -1 means nothing chosen; onSave shows a toast and sends nothing while it stays -1.
     */
    int selectedWorkflow = -1;

    /**
     * Cleared and refilled by filterWorkersPerWorkflow each time a workflow is selected.
     */
    ArrayList<AppData.User> usersPerWorkflow = new ArrayList<>();

    /**
     * Display names: the "-   -" placeholder first, then one name per entry of usersPerWorkflow,
     * so user i appears at position i+1.
     */
    ArrayList<String> listMans = new ArrayList<>();


    /**
     * Whether a save request is in progress.
     */

    private boolean mAuthTask = false;


    // UI references.

    RelativeLayout mProgressView;
    ImageView mAnimateView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_add);

        setupUI();
    }

    private void setupUI() {
        // get workflows with diffrent from added workflows
        lead = Helper.getCurrentLead();
        ArrayList<Integer> workflowIds = new ArrayList<>();
        // Maps each instance id on the lead to its workflow id by scanning the selected instances;
        // an id with no matching instance adds nothing.
        for (Integer instanceId: lead.instance_ids) {
            // The same list is fetched again on every pass of the outer loop.
            ArrayList<AppData.Instance> instances = AppData.sharedInstance().getSelectedInstances();
            for (AppData.Instance instance: instances) {
                if (instance.id == instanceId) {
                    workflowIds.add(instance.workflow_id);
                }
            }
        }
        // Drops any workflow the lead already has. Repeated ids in workflowIds do no harm because
        // only contains() is checked.
        for(AppData.Workflow workflow: AppData.sharedInstance().workflows) {
            if (!workflowIds.contains(workflow.id)) {
                addableWorkflows.add(workflow);
            }
        }


        mProgressView = findViewById(R.id.progress_view);
        mAnimateView = findViewById(R.id.animateView);

        listWorkflow = findViewById(R.id.list);
        dealValueView = findViewById(R.id.deal);
        leadNameView= findViewById(R.id.lead_name);

        // No workflow is chosen yet, so usersPerWorkflow is empty and listMans ends up holding
        // only the placeholder.
        updateUserList();

        workflowSelectAdapter = new WorkflowSelectAdapter(this, addableWorkflows);
        listWorkflow.setAdapter(workflowSelectAdapter);
        listWorkflow.setDivider(null);
        DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
        // The list height is set through the helper from its rows, using the screen's display
        // metrics.
        Helper.setListViewHeightBasedOnChildren(listWorkflow, displaymetrics);

        // The name is shown only when a current lead is returned.
        if (Helper.getCurrentLead() != null) {
            leadNameView.setText(Helper.getCurrentLead().name);
        }

    }

    /**
     * index must be a valid position in addableWorkflows, or the get in filterWorkersPerWorkflow
     * throws.
     */
    public void setSelectedWorkflow(int index) {
        selectedWorkflow = index;
        filterWorkersPerWorkflow();
    }

    private void filterWorkersPerWorkflow() {
        usersPerWorkflow.clear();
        // A user is kept when their id is in the workflow's accessible_ids; for example, ids [3,
        // 7] and users 1, 3 and 7 keep users 3 and 7, in the order getUsers returns them.
        ArrayList<Integer> ids = addableWorkflows.get(selectedWorkflow).accessible_ids;
        for(AppData.User user: AppData.sharedInstance().getUsers()) {
            if (ids.contains(user.id))
                usersPerWorkflow.add(user);

        }
        updateUserList();
    }

    private void updateUserList() {
        listMans.clear();

        // The placeholder fills position 0, so listMans is always one entry longer than
        // usersPerWorkflow.
        listMans.add("-   -");
        for (AppData.User user: usersPerWorkflow) {
            listMans.add(user.name);
        }
    }

    public void onBack(View view) {
        // Also called with a null view from the success callback, which works because the view is
        // never read.
        Helper.hideSoftKeyboard(this);
        finish();
    }

    public void onSave(View view) {
        Helper.hideSoftKeyboard(this);
        if (selectedWorkflow == -1) {
            Toast.makeText(this, "Please select workflow", Toast.LENGTH_LONG).show();
            return;
        }

        // Read here rather than stored, since selectedWorkflow is an index and not a workflow.
        AppData.Workflow workflow = addableWorkflows.get(selectedWorkflow);
        String dealText = dealValueView.getText().toString();

        // An empty field, or text that is not a number such as ".", sends 0.
        float deal = 0;
        // "12.5" gives 12.5; an empty field or text such as "abc" leaves 0.
        if (!dealText.isEmpty()) {
            try {
                deal = Float.valueOf(dealText);
            } catch (NumberFormatException e) {
                deal = 0;
            }
        }

        mAuthTask = true;
        Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);
        // The header value has the form "Bearer " followed by the stored access token.
        final String access_token = "Bearer " + AppData.sharedInstance().userData.access_token;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");

        headers.put("Authorization", access_token);

        // Body shape: {"instance": {"lead_id": …, "deal_value": …, "workflow_id": …}}.
        JsonObject requestJson = new JsonObject();
        JsonObject instanceJson = new JsonObject();
        instanceJson.addProperty("lead_id", lead.id);
        instanceJson.addProperty("deal_value", deal);
        instanceJson.addProperty("workflow_id", workflow.id);
        requestJson.add("instance", instanceJson);

        ServerAPI service = ServiceGenerator.createService(ServerAPI.class);
        Call<AppData> call = service.instanceCreate(headers, requestJson);
        // Runs asynchronously; Retrofit on Android delivers these callbacks on the main thread, so
        // they can touch views and show toasts.
        call.enqueue(new Callback<AppData>() {
            @Override
            public void onResponse(Call<AppData> call, Response<AppData> response) {
                // The progress view is hidden first, in every response branch.
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                if(response.isSuccessful()) {
                    AppData data = response.body();
                    if (data != null) {
                        if (data.instance != null) {
                            // Updates the shared data so the new instance is known locally without
                            // fetching it again.
                            AppData.sharedInstance().instances.add(data.instance);

                            // The lead is looked up at selectedLeadIndex in getSelectedLeads,
                            // separately from the lead field, and the new instance id is appended
                            // to it.
                            AppData.Lead lead = AppData.sharedInstance().getSelectedLeads().get(AppData.sharedInstance().selectedLeadIndex);
                            lead.instance_ids.add(data.instance.id);

                            // The screen closes only when the body carries an instance; a body
                            // without one leaves the screen open.
                            onBack(null);
                        }
                    } else {
                        Toast.makeText(WorkflowAddActivity.this, "on failure : " , Toast.LENGTH_LONG).show();
                    }
                } else {
                    // For a non-2xx reply the error body is parsed and its getErrors text is
                    // shown.
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(WorkflowAddActivity.this, error.getErrors(), Toast.LENGTH_LONG).show();
                }
            }


            @Override
            public void onFailure(Call<AppData> call, Throwable t) {
                // Network or conversion failures land here; the progress view is hidden and the
                // exception text is shown.
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                Toast.makeText(WorkflowAddActivity.this, "on failure : " + t.toString(), Toast.LENGTH_LONG).show();
            }
        });


    }

    public void onLoading(View view) {
    }

}
