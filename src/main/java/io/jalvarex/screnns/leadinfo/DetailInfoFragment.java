/*
 * Shows the current lead's contact details, tags and custom fields, and sends edits back to the
 * server. onStart reloads everything from Helper.getCurrentLead through updatePage, so the form is
 * refreshed each time the fragment starts. onSave copies the edit fields into that lead object and
 * builds a JSON body that includes tags and custom fields. It sends the body with the user's
 * bearer token, and mAuthTask blocks a second save until a callback clears it. After a successful
 * reply that carries a lead, the lead is stored with Helper.updateCurrentLead and the fragment
 * goes back after half a second. Adding tags or info is delegated to the host LeadInfoActivity.
 */
package io.jalvarex.screnns.leadinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mikepenz.iconics.view.IconicsImageButton;

import io.jalvarex.R;
import io.jalvarex.server.ServerAPI;
import io.jalvarex.tagview.Constants;
import io.jalvarex.tagview.Tag;
import io.jalvarex.tagview.TagView;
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

public class DetailInfoFragment extends Fragment {

	private IconicsImageButton leadphoneIcon;
	private View iconAddress;
	private EditText leadName;
	private EditText leadPhone;
	private EditText leadEmail;
	private EditText leadCompany;
	private EditText leadSite;
	private EditText leadState;
	private EditText leadCity;
	private EditText leadStreet;
	private EditText leadPostalCode;
	private TextView emptyTags;
	private TagView leadTagGroup;
	private TextView leadAdditional;
	private Button addTag;
	private Button addInfo;
	private AppData.Lead lead;
	/**
	 * True while an update request is in flight. It is also passed to Helper.showProgressView to
	 * show or hide the overlay.
	 */
	private boolean mAuthTask = false;
	private ImageView mAnimateView;
	private RelativeLayout mProgressView;

	/**
	 * One listener serves all four buttons and dispatches on the view id. Save hides the soft
	 * keyboard before starting the request.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.add_tag:
					getDetailActivity().onAddTag();
					break;
				case R.id.add_info:
					getDetailActivity().onAddInfo();
					break;
				case R.id.btn_back:
					onBack();
					break;
				case R.id.btn_save:
					hideKeyboard();
					onSave();
					break;
			}
		}
	};


	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail_info, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		setupUI(view);
	}

	private void setupUI(View view) {
		mProgressView = view.findViewById(R.id.progress_view);
		mAnimateView = view.findViewById(R.id.animateView);

		leadName = view.findViewById(R.id.name);
		leadPhone = view.findViewById(R.id.phone);
		leadEmail = view.findViewById(R.id.email);
		leadCompany = view.findViewById(R.id.company);
		leadSite = view.findViewById(R.id.website);
		iconAddress = view.findViewById(R.id.icon_address);
		leadState = view.findViewById(R.id.state);
		leadCity = view.findViewById(R.id.city);
		leadStreet = view.findViewById(R.id.street);
		leadPostalCode = view.findViewById(R.id.postal);
		emptyTags = view.findViewById(R.id.workflows_empty);
		leadTagGroup = view.findViewById(R.id.tag_group);
		leadAdditional = view.findViewById(R.id.additional);
		addTag = view.findViewById(R.id.add_tag);
		addInfo = view.findViewById(R.id.add_info);
		leadphoneIcon = view.findViewById(R.id.icon_phone);

		// The back and save buttons are looked up only here. Add tag and add info are kept as
		// fields because updatePage changes addTag.
		initListeners(addTag, addInfo, view.findViewById(R.id.btn_back), view.findViewById(R.id.btn_save));

	}

	private void initListeners(View... views) {
		for (View view : views) {
			view.setOnClickListener(clickListener);
		}
	}

	private LeadInfoActivity getDetailActivity() {
		// The cast requires the host to be a LeadInfoActivity; any other host throws
		// ClassCastException here.
		return (LeadInfoActivity) getActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, not only on creation, so returning to the fragment shows the lead
		// as Helper holds it at that moment.
		updatePage();
	}

	private void updatePage() {

		lead = Helper.getCurrentLead();

		leadName.setText(lead.name);
		leadPhone.setText(lead.phone);

		if (!lead.phone.isEmpty()) {
			leadphoneIcon.getIcon().color(getResources().getColor(R.color.main_red));
			leadphoneIcon.getIcon().contourColor(getResources().getColor(R.color.icon_border_grey));
		} else {
			leadphoneIcon.getIcon().color(getResources().getColor(R.color.main_red));
			leadphoneIcon.getIcon().contourColor(getResources().getColor(R.color.icon_border_grey));
		}

		// The listener reads the `lead` field at click time, so it uses whatever lead is current
		// then, including one replaced after a save.
		iconAddress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String uri = "http://maps.google.co.in/maps?q=" + lead.getAddress();
				startActivity(new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(uri)));

			}
		});

		leadEmail.setText(lead.email);
		leadCompany.setText(lead.company);
		leadSite.setText(lead.website);
		leadState.setText(lead.state);
		leadCity.setText(lead.city);
		leadStreet.setText(lead.street);
		leadPostalCode.setText(lead.zip);

		// Resets the button first, so it becomes usable again if the lead has lost tags since the
		// last refresh.
		addTag.setEnabled(true);
		addTag.setAlpha((float) 1.0);

		// Disabled when the lead has as many tags as the first account defines. For example, 5
		// tags against 5 account tags counts as nothing left to add.
		if (lead.tags != null && AppData.sharedInstance().accounts != null && lead.tags.size() == AppData.sharedInstance().accounts.get(0).tags.size()) {
			addTag.setEnabled(false);
			addTag.setAlpha((float) 0.5);
		}

		emptyTags.setVisibility(View.GONE);
		// Clearing before adding keeps tags from piling up each time onStart runs.
		leadTagGroup.removeAll();
		if (lead.tags.size() == 0) {
			emptyTags.setVisibility(View.VISIBLE);
		} else {
			for (String s : lead.tags) {
				final Tag tag = new Tag(s, "");
				tag.tagTextColor = Constants.DEFAULT_TAG_TEXT_COLOR_ACTIVE;
				tag.isShowState = false;
				leadTagGroup.addTag(tag);
			}

		}

		String additional = "";
		Map<String, Object> custom_fields = lead.custom_fields;
		if (custom_fields != null) {
			for (Map.Entry<String, Object> entry : custom_fields.entrySet()) {
				// Each entry becomes one line in the form "key : value". For example, {source=web}
				// gives "source : web\n". Line order follows the map's iteration order.
				additional = additional + entry.getKey() + " : " + entry.getValue() + "\n";
			}
		}
		leadAdditional.setText(additional);

	}

	private boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public void onBack() {
		getActivity().onBackPressed();
	}

	public void onSave() {

		// Repeated taps while a request is pending are ignored.
		if (mAuthTask) {
			return;
		}

		// The edits are written into the lead object from updatePage before the request. They stay
		// changed locally whether or not the server accepts them.
		lead.name = leadName.getText().toString();
		lead.phone = leadPhone.getText().toString();
		lead.email = leadEmail.getText().toString();
		lead.company = leadCompany.getText().toString();
		lead.website = leadSite.getText().toString();
		lead.state = leadState.getText().toString();
		lead.city = leadCity.getText().toString();
		lead.street = leadStreet.getText().toString();
		lead.zip = leadPostalCode.getText().toString();

		mAuthTask = true;
		Helper.showProgressView(getActivity().getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

		String accessHeader = "Bearer " + AppData.sharedInstance().userData.access_token;

		Map<String, String> httpRequestHeaders = new HashMap<>();
		httpRequestHeaders.put("Accept", "application/json");
		httpRequestHeaders.put("Content-Type", "application/json");
		httpRequestHeaders.put("Authorization", accessHeader);

		JsonObject jsonBody = new JsonObject();
		JsonObject jsonLead = new JsonObject();
		jsonLead.addProperty("name", lead.name);
		jsonLead.addProperty("phone", lead.phone);
		jsonLead.addProperty("email", lead.email);
		jsonLead.addProperty("company", lead.company);
		jsonLead.addProperty("website", lead.website);
		jsonLead.addProperty("state", lead.state);
		jsonLead.addProperty("city", lead.city);
		jsonLead.addProperty("street", lead.street);
		jsonLead.addProperty("zip", lead.zip);

		JsonArray tagsJSONArray = new JsonArray();
		// Tags are sent exactly as the lead holds them; this screen shows them but does not edit
		// them.
		for (String tag : lead.tags) {
			tagsJSONArray.add(tag);
		}
		jsonLead.add("tags", tagsJSONArray);

		JsonObject additionalJSON = new JsonObject();
		Map<String, Object> custom_fields = lead.custom_fields;
		if (custom_fields != null) {
			for (Map.Entry<String, Object> entry : custom_fields.entrySet()) {
				additionalJSON.addProperty(entry.getKey(), (String) entry.getValue());
			}
		}
		jsonLead.add("custom_fields", additionalJSON);
		jsonBody.add("lead", jsonLead);

		// Sends the body for lead.id with the headers above. Retrofit on Android delivers these
		// callbacks on the main thread.
		ServiceGenerator.createService(ServerAPI.class)
				.leadUpdate(lead.id, httpRequestHeaders, jsonBody)
				.enqueue(new Callback<AppData>() {
					@Override
					public void onResponse(Call<AppData> call, Response<AppData> response) {

						// The flag is cleared before the detach check, so a later save is not
						// blocked even if the fragment left the screen.
						mAuthTask = false;
						// The user may have left the screen while the request was in flight.
						if (getActivity() == null) {
							return;
						}
						Helper.showProgressView(getActivity().getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

						if (response.isSuccessful()) {
							AppData appData = response.body();
							if (appData != null) {
								// The screen leaves only when the reply has both selected
								// instances and a lead. Otherwise it stays open with no message.
								if (appData.getSelectedInstances() != null && appData.lead != null) {
									lead = appData.lead;
									Helper.updateCurrentLead(lead);
									// Waits 500 ms after storing the updated lead before going
									// back.
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											// Not when the user has gone back meanwhile.
											if (getActivity() != null) {
												onBack();
											}
										}
									}, 500);
								}
							} else {
								// Reached when the status is successful but the body is empty.
								Toast.makeText(getContext(), "on failure : sign up", Toast.LENGTH_LONG).show();
							}
						} else {
							// For a non-2xx status, the error body is parsed and its errors are
							// shown as a toast.
							APIError error = ErrorUtils.parseError(response);
							Toast.makeText(getContext(), error.getErrors(), Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Call<AppData> call, Throwable t) {
						// A network or conversion failure clears the flag the same way onResponse
						// does, so saving can be retried.
						mAuthTask = false;
						if (getActivity() == null) {
							return;
						}
						Helper.showProgressView(getActivity().getApplicationContext(), mProgressView, mAnimateView, mAuthTask);

						Toast.makeText(getActivity().getApplicationContext(), "on failure : " + t.toString(), Toast.LENGTH_LONG).show();
					}
				});
	}

	private void hideKeyboard() {
		// The keyboard is closed through the focused view's window token. If nothing has focus,
		// nothing happens.
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}
}
