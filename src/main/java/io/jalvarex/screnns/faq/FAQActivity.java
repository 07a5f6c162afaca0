/*
 * Loads the FAQ list from the server once, when the activity is created, and shows it in a
 * vertical list. getAllFaq shows the progress bar and enqueues an asynchronous Retrofit call. Both
 * callbacks hide the bar again, but only onResponse hands the result to setItems. A failure leaves
 * the list empty and shows no message.
 */
package io.jalvarex.screnns.faq;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import io.jalvarex.R;
import io.jalvarex.adapter.faq.FaqAdapter;
import io.jalvarex.screnns.BaseActivity;
import io.jalvarex.server.ServerAPI;
import io.jalvarex.utility.FAQItem;
import io.jalvarex.utility.rest.ServiceGenerator;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FAQActivity extends BaseActivity {

	private ProgressBar progress;
	private RecyclerView faqList;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		configureToolbar(getString(R.string.faq_title));

		faqList = findViewById(R.id.faq_list);
		progress = findViewById(R.id.load_faq_progress);

		// The layout manager is set here, before the adapter arrives from the network callback.
		faqList.setLayoutManager(new LinearLayoutManager(this));
		getAllFaq();
	}

	private void setItems(List<FAQItem> items) {
		// Each load builds a new adapter around the given list instead of updating an existing
		// one.
		faqList.setAdapter(new FaqAdapter(this, items));
	}

	private void getAllFaq() {
		progress.setVisibility(View.VISIBLE);
		ServiceGenerator.createService(ServerAPI.class)
				.getFaq()
				.enqueue(new Callback<List<FAQItem>>() {
					@Override
					public void onResponse(Call<List<FAQItem>> call, Response<List<FAQItem>> response) {
						progress.setVisibility(View.GONE);
						// Any HTTP response reaches this callback, including error statuses. For a
						// non-success status, Retrofit's body() is null, and that value goes to
						// setItems unchanged.
						setItems(response.body());
					}

					@Override
					public void onFailure(Call<List<FAQItem>> call, Throwable t) {
						progress.setVisibility(View.GONE);
					}
				});
	}
}
