/*
 * Composes one SMS for the recipients held in LeadSelectedActivity.recipients and posts it through
 * the server API. onCreate loads shared app data, reads the workflow key, stage key and last
 * selected position from the intent, and uses that position to fill containerForActions with
 * read-only views. The send button dims while the message is empty. A tap posts the JSON body with
 * Retrofit and disables the button. A successful response returns result 100 and closes the
 * screen; an error shows a Toast and enables the button again.
 */
package io.jalvarex.screnns.sms;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tokenautocomplete.TokenCompleteTextView;

import io.jalvarex.R;
import io.jalvarex.adapter.sms.Person;
import io.jalvarex.adapter.sms.SpinnerWithHintAdapter;
import io.jalvarex.screnns.BaseActivity;
import io.jalvarex.server.ServerAPI;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.rest.APIError;
import io.jalvarex.utility.rest.ErrorUtils;
import io.jalvarex.utility.rest.ServiceGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SmsActivity extends BaseActivity {

    public static final String EXTRA_SELECTED_LEAD_TYPE = "EXTRA_SELECTED_LEAD_TYPE";
    /**
     * Alpha values for the send button: 0.3 while the message is empty, 1 once it has text.
     */
    public static final float HIDE_BTN_ALPHA = 0.3f;
    public static final float SHOW_BTN_ALPHA = 1f;

    private TextView btnSend;
    private EditText msgToSend;
    private String workflowKey;
    private String stageKey;

    private LinearLayout containerForActions;
    private Spinner smsTypes;

    private final TextWatcher msgToSendListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: an empty field gives 0.3 and one typed character gives 1. Only the look
            // changes; emptiness is checked again on click.
            float alpha = s.length() > 0 ? SHOW_BTN_ALPHA : HIDE_BTN_ALPHA;
            btnSend.setAlpha(alpha);
        }
    };

    private final View.OnClickListener btnSendListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps while the message is empty send nothing and leave the button as it is.
            if (msgToSend.getText().length() > 0) {
                String content = getContentTxt();
                sendSms(LeadSelectedActivity.recipients, content);
                // Disabled once the request is queued, so further taps send nothing until it fails.
                disableBtnSend();
            }
        }
    };

    private void sendSms(Set<WorkflowSelectedManager.Recipient> recipients, String content) {
        // Runs before getSmsJson, which reads the sender number from the same shared AppData user.
        AppData.sharedInstance().readTwilioPhone(this);
        Map<String, String> header = getHeaderWithAuth();
        ServerAPI api = ServiceGenerator.createService(ServerAPI.class);
        Call<AppData> call = api.sendSms(header, getSmsJson(recipients, content));
        // Asynchronous; both callbacks update views and show Toasts on this activity.
        call.enqueue(new Callback<AppData>() {
            @Override
            public void onResponse(Call<AppData> call, Response<AppData> response) {
                Log.d("DDD", "send sms was " + response.code() + ", body " + response.body());

                if (response.isSuccessful()) {
                    // Result code 100 tells the calling screen that the message was sent.
                    SmsActivity.this.setResult(100);
                    SmsActivity.this.finish();
                } else {
                    // A non-successful HTTP code is parsed into an APIError, and its text is shown
                    // to the user.
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(SmsActivity.this, error.getErrors(), Toast.LENGTH_LONG).show();
                    enableBtnSend();
                }

            }

            @Override
            public void onFailure(Call<AppData> call, Throwable t) {
                // Reached on network or conversion failure, where there is no HTTP response at
                // all.
                Toast.makeText(SmsActivity.this, t.toString(), Toast.LENGTH_LONG).show();
                enableBtnSend();
            }
        });
    }

    @NonNull
    private JsonObject getSmsJson(Set<WorkflowSelectedManager.Recipient> recipients, String content) {
        String default_twilio_number = AppData.sharedInstance().user.default_twilio_number;
        // This only warns; the body is still built and the request still goes out.
        if (default_twilio_number == null) {
            Toast.makeText(this, getResources().getText(R.string.no_twilio_nubmer_connected), Toast.LENGTH_SHORT).show();
        }
        // Resulting shape: {"mass_sms_log": {"content": text, "from": number, "lead_ids": [ids]}}.
        JsonObject all = new JsonObject();
        JsonObject smsObj = new JsonObject();

        JsonArray leadIds = new JsonArray();
        // One lead id is added per recipient, in the set's iteration order.
        for (WorkflowSelectedManager.Recipient recipient : recipients) {
            leadIds.add(recipient.getLeadId());
        }

        smsObj.addProperty("content", content);
        smsObj.addProperty("from", default_twilio_number);
        smsObj.add("lead_ids", leadIds);

        all.add("mass_sms_log", smsObj);
        return all;
    }

    private void disableBtnSend() {
        btnSend.setEnabled(false);
        btnSend.setClickable(false);
        btnSend.setFocusable(false);
        // 0.5 sets the sending state apart from both the empty (0.3) and ready (1) looks.
        btnSend.setAlpha(0.5f);
    }

    /** After a failed send, so the user can send again. */
    private void enableBtnSend() {
        btnSend.setEnabled(true);
        btnSend.setClickable(true);
        btnSend.setFocusable(true);
        btnSend.setAlpha(SHOW_BTN_ALPHA);
    }

    @NonNull
    private String getContentTxt() {
        return msgToSend.getText().toString();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);
        configureToolbar(getString(R.string.sms));

        smsTypes = findViewById(R.id.sms_type);
        // The type spinner is display-only; the mode comes from the intent, not from the user.
        smsTypes.setClickable(false);
        smsTypes.setEnabled(false);
        btnSend = findViewById(R.id.btn_send);
        msgToSend = findViewById(R.id.sms_message);
        containerForActions = findViewById(R.id.container_for_actions);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.sms_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        smsTypes.setAdapter(adapter);
        // Loads shared data before the mode views are built and before any send reads the user's
        // number.
        AppData.sharedInstance().readData(this);

        btnSend.setOnClickListener(btnSendListener);
        msgToSend.addTextChangedListener(msgToSendListener);
        initWithArgs();
        updateLeadData();
    }

    private void updateLeadData() {
        Intent intent = getIntent();
        if (null != intent) {
            intent.getBooleanExtra(EXTRA_SELECTED_LEAD_TYPE, false);
        }
    }

    private void initWithArgs() {
        Intent intent = getIntent();
        // Without an intent the position stays 0, which shows the no-action view.
        int selectedPosition = 0;
        if (null != intent) {
            LeadSelectedData data = LeadSelectedActivity.getData(intent);
            selectedPosition = data.getLastSelectedPosition();
            workflowKey = data.getWorkFlowKey();
            stageKey = data.getStageKey();
        }
        itemSelected(selectedPosition);
    }

    private void itemSelected(int position) {
        // Clears the container so that views from a previous mode do not stack up.
        if (null != containerForActions)
            containerForActions.removeAllViews();
        smsTypes.setSelection(position);

        // 0 collapses the container; 1 shows the workflow; 2 shows the workflow and the stage; 3
        // shows the recipient tokens. Any other value leaves the container empty, but the spinner
        // selection is still set.
        switch (position) {
            case 0:
                initNoActionView();
                break;
            case 1:
                initWorkflowView();
                break;
            case 2:
                initWorkflowView();
                initStageView();
                break;
            case 3:
                initActionSearchView();
                break;
            default:
                break;
        }
    }

    private void initNoActionView() {
        if (null != containerForActions) {
            containerForActions.removeAllViews();
            // A height of 0 collapses the container so that no action area is visible.
            containerForActions.getLayoutParams().height = 0;
            btnSend.setBackgroundColor(getResources().getColor(R.color.paleTeal));
        }
    }

    private void initActionSearchView() {
        if (null != containerForActions) {
            containerForActions.removeAllViews();
            containerForActions.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            View actionView = View.inflate(this, R.layout.layout_sms_action_search_view, null);
            containerForActions.addView(actionView);
            ContactsCompletionView completionView =
                    actionView.findViewById(R.id.searchView);
            // Each person from LeadSelectedActivity.personsList becomes a token, and the view is
            // then disabled, so the list is display-only.
            for (Person person : LeadSelectedActivity.personsList) {
                completionView.addObject(person);
            }
            completionView.setEnabled(false);
            completionView.setClickable(false);


            completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Select);
            btnSend.setBackgroundColor(getResources().getColor(R.color.pale_salmon));
        }
    }

    private void initWorkflowView() {
        if (null != containerForActions) {
            // Sized for one row; in mode 2 initStageView then doubles it to fit the stage row
            // below.
            containerForActions.getLayoutParams().height =
                    (int) getResources().getDimension(R.dimen.sms_container_min_height);
            View workflows = View.inflate(this, R.layout.layout_sms_action_workflow_view, null);
            containerForActions.addView(workflows);
            Spinner spinner = workflows.findViewById(R.id.sms_workflow);
            spinner.setEnabled(false);
            spinner.setClickable(false);

            List<String> workflowsList = new ArrayList<>();
            // A single entry, the workflow key from the intent, so the spinner can only show that
            // workflow.
            workflowsList.add(workflowKey);
            spinner.setAdapter(new SpinnerWithHintAdapter(this, workflowsList, R.string.selecte_workflow));
            btnSend.setBackgroundColor(getResources().getColor(R.color.paleTeal));
        }
    }

    private void initStageView() {
        if (null != containerForActions) {
            containerForActions.getLayoutParams().height =
                    (int) (getResources().getDimension(R.dimen.sms_container_min_height)) * 2;
            // Reuses the workflow layout and its sms_workflow spinner id; only the hint string
            // tells the two rows apart.
            View stages = View.inflate(this, R.layout.layout_sms_action_workflow_view, null);
            containerForActions.addView(stages);
            List<String> stagesList = new ArrayList<>();
            stagesList.add(this.stageKey);
            Spinner spinner = stages.findViewById(R.id.sms_workflow);
            spinner.setEnabled(false);
            spinner.setClickable(false);
            final SpinnerWithHintAdapter adapter = new SpinnerWithHintAdapter(this, stagesList, R.string.select_stage);
            btnSend.setBackgroundColor(getResources().getColor(R.color.paleTeal));
            spinner.setAdapter(adapter);
        }
    }
}
