/*
 * Lets the user attach a named custom value to the current lead. The layout's save and back
 * buttons call onSave and onBack. onSave hides the keyboard and validates both inputs through
 * checkFields. It then writes the pair into the lead's custom_fields and closes, with no server
 * request.
 */
package io.jalvarex;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import io.jalvarex.utility.AppData;
import io.jalvarex.utility.Helper;

public class InfoAddActivity extends AppCompatActivity {

    AppData.Lead lead;

    EditText leadName, leadValue;
    TextInputLayout nameLayout, valueLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_info);

        setupUI();
    }

    private void setupUI() {
        lead = Helper.getCurrentLead();

        leadName = findViewById(R.id.name);
        leadValue = findViewById(R.id.value);

        nameLayout = findViewById(R.id.name_layout);
        valueLayout = findViewById(R.id.value_layout);

    }

    /**
     * Returns true only when both fields are non-empty. Errors are cleared first so a corrected
     * field loses its old message. The value field is checked only when the name passed, so at
     * most one error shows at a time and focus moves to that field.
     */
    private boolean checkFields(){
        nameLayout.setErrorEnabled(false);
        valueLayout.setErrorEnabled(false);

        boolean cancel = false;
        View focusView = null;

        // check name
        if(leadName.getText().toString().isEmpty()){
            focusView = leadName;
            cancel = true;
            nameLayout.setError(getString(R.string.error_field_required));
        }

        // check value
        if(!cancel && leadValue.getText().toString().isEmpty()){
            focusView = leadValue;
            cancel = true;
            valueLayout.setError(getString(R.string.error_field_required));
        }

        if (cancel && focusView != null) {
            if(focusView.isFocusable()){
                focusView.requestFocus();
            }
        }

        return !cancel;
    }

    public void onBack(View view) {
        this.finish();
    }

    public void onSave(View view) {
        Helper.hideSoftKeyboard(this);

        if(!checkFields())
            return;

        String name = leadName.getText().toString();
        String value = leadValue.getText().toString();

        // add custom field
        lead.custom_fields.put(name, value);

        this.finish();
    }
}
