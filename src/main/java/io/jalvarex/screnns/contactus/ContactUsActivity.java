/*
 * Lets the user pick a request type and write a message, then hands both to an external mail app
 * through a chooser. onCreate wires three listeners. The spinner listener keeps `subject` in step
 * with the selected entry of the request_types array. The text watcher dims or brightens the send
 * button. Both the button and the toolbar send action go through sendMessage. The activity
 * finishes itself once it is stopped.
 */
package io.jalvarex.screnns.contactus;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.jalvarex.R;
import io.jalvarex.adapter.sms.SpinnerWithHintAdapter;
import io.jalvarex.screnns.BaseActivity;

public class ContactUsActivity extends BaseActivity {

	/**
	 * Full opacity marks send as usable, and HIDE_BTN_ALPHA dims it. Only the alpha changes: the
	 * button stays clickable, and the length check in sendMessage is what stops an empty send.
	 */
	public static final float SHOW_BTN_ALPHA = 1.0f;
	public static final float HIDE_BTN_ALPHA = 0.3f;

	private TextView btnSend;
	private EditText msgToSend;
	private String subject;

	private final TextWatcher msgToSendListener = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// Typing "Hi" gives length 2 and alpha 1.0. Deleting all the text gives length 0 and
			// alpha 0.3.
			float newAlpha = editable.length() > 0 ? SHOW_BTN_ALPHA : HIDE_BTN_ALPHA;
			btnSend.setAlpha(newAlpha);
		}
	};

	private final AdapterView.OnItemSelectedListener emailSubjectSelection = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Position is used directly as an index into the same array the adapter was built
			// from, so position 2 selects the third request type.
			subject = getResources().getStringArray(R.array.request_types)[position];
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private final View.OnClickListener btnSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sendMessage();
		}
	};

	private void sendMessage() {
		Editable message = msgToSend.getText();
		// An empty message does nothing and shows no feedback.
		if (message.length() > 0) {
			sendEmail("support@mail.example", subject, message.toString());
		}
	}

	private void sendEmail(String email,String subject, String message){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		// The message/rfc822 MIME type limits the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, "Choose an application to send your mail with"));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);

		configureToolbar(getString(R.string.title_contact_us));

		btnSend = findViewById(R.id.btn_send);
		msgToSend = findViewById(R.id.sms_message);
		Spinner spinner = findViewById(R.id.request_type);

		// Seeds the subject with the first entry, so a send before any selection callback still
		// has a subject.
		subject = getResources().getStringArray(R.array.request_types)[0];
		spinner.setAdapter(new SpinnerWithHintAdapter(this, R.array.request_types, R.string.trouble));
		spinner.setOnItemSelectedListener(emailSubjectSelection);
		btnSend.setOnClickListener(btnSendListener);
		msgToSend.addTextChangedListener(msgToSendListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means leaving the screen discards it and any typed text. Coming back
		// creates a fresh instance.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_contact, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar send item shares sendMessage with the on-screen button, so the same empty
		// check applies.
		if (item.getItemId() == R.id.action_send) {
			sendMessage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
