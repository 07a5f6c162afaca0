/*
 * Composes a note for the current lead and posts it to the server, with an @-mention picker over
 * the app's not-banned users. Each text change takes the text after the last '@' as a search, and
 * onSelectUser replaces that search with the chosen username. onSave sends the note through
 * ServerAPI.addNote, and on success appends the returned note to AppData's shared notes and
 * closes. The mAuthTask flag and progress view block a second save while a request is pending.
 */
package io.jalvarex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;

import io.jalvarex.adapter.UserAdapter;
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

public class NoteAddActivity extends AppCompatActivity {

    AppData.Lead lead;

    // Progress Dialog
    RelativeLayout mProgressView;
    ImageView mAnimateView;

    // KeyWord Views
    ListView userList;
    EditText noteView;
    /**
     * Holds the users the picker shows; updatePicker clears and refills this same list before
     * handing it to the adapter.
     */
    ArrayList<AppData.User> listMachtedUsers = new ArrayList<>();
    /**
     * Index just after the last '@' in the note, set on each text change and used by onSelectUser
     * to cut off the partial name.
     */
    int userNameCursorPoint = 0;

    // UI Data
    UserAdapter userAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_note);

        setupUI();
    }

    private void setupUI() {
        lead = Helper.getCurrentLead();

        mProgressView = findViewById(R.id.progress_view);
        mAnimateView = findViewById(R.id.animateView);

        noteView = findViewById(R.id.note);
        userList = findViewById(R.id.user_list);
        userList.setVisibility(View.GONE);

        listMachtedUsers = new ArrayList<>(AppData.sharedInstance().getNotBannedUsers());
        userAdapter = new UserAdapter(this, listMachtedUsers);
        userList.setAdapter(userAdapter);

        // add text changed listener
        noteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Hidden on every edit and shown again by updatePicker only if the text still
                // contains an '@' and some user matches.
                userList.setVisibility(View.GONE);

                String text = String.valueOf(s);
                // Only the last '@' counts: for "hi @ann and @jo", cursorNumber is 12,
                // userNameCursorPoint is 13 and the search is "jo"; text ending in '@' gives an
                // empty search.
                int cursorNumber = text.lastIndexOf("@");
                if( cursorNumber != -1 && cursorNumber < text.length() ){
                    userNameCursorPoint = cursorNumber + 1;
                    String userSearch = text.substring(userNameCursorPoint);
                    updatePicker(userSearch);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Matching is a case-sensitive substring test against name, '-' and email joined together, so
     * searching "ann-" finds any user whose name ends in ann; an empty search lists every
     * not-banned user.
     */
    private void updatePicker(String search) {
        listMachtedUsers.clear();
        for(AppData.User item : AppData.sharedInstance().getNotBannedUsers()){
            if(search.isEmpty()){
                listMachtedUsers.add(item);
            }else if((item.name + "-" + item.email).contains(search)){
                listMachtedUsers.add(item);
            }
        }

        if(listMachtedUsers.size() > 0){
            userList.setVisibility(View.VISIBLE);
        }

        userAdapter.setData(listMachtedUsers);
    }

    public void onSelectUser(AppData.User user){
        userList.setVisibility(View.GONE);
        String textPregix = noteView.getText().toString();
        textPregix = textPregix.substring(0, userNameCursorPoint);

        String text = textPregix + user.username + " ";

        noteView.setText(text);
        noteView.setSelection(noteView.getText().length());
    }

    public void onBack(View view) {
        this.finish();
    }

    private boolean mAuthTask = false;
    public void onSave(View view) {
        Helper.hideSoftKeyboard(this);

        // Ignores taps while a request is pending; the flag is cleared in both callbacks.
        if(mAuthTask){
            return;
        }

        // check note text
        String note = noteView.getText().toString();
        if(note.isEmpty()){
            Toast.makeText(this, "Please add note", Toast.LENGTH_LONG).show();
            return;
        }

        mAuthTask = true;
        Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

        // Access Token
        String authToken = "Bearer " + AppData.sharedInstance().userData.access_token;
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", authToken);

        // Sever Request
        JsonObject json = new JsonObject();
        // Body is {"note": {"text": ..., "lead_id": ...}}, sent with the bearer token from the
        // signed-in user's data.
        JsonObject noteJson = new JsonObject();
        noteJson.addProperty("text", note);
        noteJson.addProperty("lead_id", lead.id);
        json.add("note", noteJson);

        ServerAPI service = ServiceGenerator.createService(ServerAPI.class);
        Call<AppData>call = service.addNote(headers, json);
        call.enqueue(new Callback<AppData>() {
            @Override
            public void onResponse(Call<AppData> call, Response<AppData> response) {
                // The pending flag and progress view are reset before the response is inspected,
                // so every outcome re-enables saving.
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                if(response.isSuccessful()) {
                    // Handle Response
                    AppData data = response.body();

                    if(data == null) {
                        Toast.makeText(NoteAddActivity.this, "on failure : sign up",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    AppData.Note noteData = data.note;
                    // The screen closes only when the body carries a note; otherwise it stays open
                    // with the text intact.
                    if(noteData != null){
                        AppData.sharedInstance().notes.add(noteData);
                        onBack(null);
                    }
                } else {
                    // Handle Errors
                    APIError error = ErrorUtils.parseError(response);
                    Toast.makeText(NoteAddActivity.this, error.getErrors(),
                            Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(Call<AppData> call, Throwable t) {
                mAuthTask = false;
                Helper.showProgressView(getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

                Toast.makeText(NoteAddActivity.this, "on failure : " + t.toString(),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onLoading(View view) {
        // Don't remove
    }
}
