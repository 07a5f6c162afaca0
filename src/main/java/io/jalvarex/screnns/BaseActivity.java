/*
 * Common base for screens. It wires the layout's toolbar as the action bar with an up arrow,
 * closes the screen when that arrow is pressed, builds JSON request headers carrying the stored
 * access token, shows a radio-button chooser dialog, and toggles a progress overlay. Subclasses
 * must set a layout containing the toolbar before calling a configureToolbar variant. That layout
 * also needs progressView and animateView before showProgress is called; these views are looked up
 * lazily and cached in fields.
 */
package io.jalvarex.screnns;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import io.jalvarex.R;
import io.jalvarex.screnns.touchpoints.AddTouchPointActivity;
import io.jalvarex.utility.AppData;
import io.jalvarex.utility.Helper;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Cached lookups for the progress overlay, filled on the first showProgress call.
     */
    private RelativeLayout progressView;
    private ImageView animateView;


    /**
     * Does nothing when the layout has no toolbar view. A colorIcon of 0 keeps the navigation
     * icon's own colour, and any other value is painted over it with SRC_ATOP.
     */
    private void configureToolbar(String aTitle, int colorIcon)
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setTitle(aTitle);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Read after home-as-up is enabled, since that setting is what gives the toolbar its
            // navigation icon.
            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null && colorIcon != 0)
            {
                upArrow.setColorFilter(colorIcon, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    protected void configureToolbar(String aTitle)
    {
        configureToolbar(aTitle, getResources().getColor(R.color.pale_salmon));
    }

    protected void configureDefaultToolbar(String aTitle)
    {
        // Passing 0 skips tinting, so the default arrow colour stays.
        configureToolbar(aTitle, 0);
    }


    /**
     * Builds one radio button per name and uses its index in nameList as its id. Tapping the third
     * name closes the dialog and passes 2 to counter.set.
     */
    public void showRadioButtonDialog(final Activity activity, final AddTouchPointActivity.Counter counter, String[] nameList) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.radiobutton_dialog);

        RadioGroup rg = dialog.findViewById(R.id.radio_group);
        // A minus sign before a state attribute matches its absence. The first row therefore picks
        // black for disabled buttons, and the second row picks the bluish colour for enabled ones.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_enabled} // enabled
        };

        int[] colors = new int[] {
                Color.BLACK,
                ContextCompat.getColor(this, R.color.bluish)
        };

        ColorStateList radioButtonColors = new ColorStateList(states, colors);
        for(int i = 0; i< nameList.length; i++){
            RadioButton rb= new RadioButton(activity);
            // setButtonTintList exists only from API 21, so older devices keep the default tint.
            if(Build.VERSION.SDK_INT>=21) {
                rb.setButtonTintList(radioButtonColors);
            }
            rb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension( R.dimen.dialog_item_height)));
            rb.setId(i);
            rb.setText(nameList[i]);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    dialog.cancel();
                    counter.set(view.getId());
                }
            });
            rg.addView(rb);
        }
        dialog.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The home id belongs to the up arrow enabled by configureToolbar; pressing it ends
            // the screen rather than navigating to a parent.
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }



    @NonNull
    public Map<String, String> getHeaderWithAuth() {
        // The token is read from the shared AppData on each call, so a token replaced there is
        // used by the next request.
        String auth = "Bearer " + AppData.sharedInstance().userData.access_token;
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("Authorization", auth);

        return headers;
    }

    public void showProgress(boolean show)
    {
        initProgressViewsIfNull();
        Helper.showProgressView(this, progressView, animateView, show);
    }

    private void initProgressViewsIfNull()
    {
        // Both views are looked up again if either is missing, for example when an earlier call
        // ran before the layout was set.
        if (progressView == null || animateView == null)
        {
            progressView = findViewById(R.id.progressView);
            animateView = findViewById(R.id.animateView);
        }
    }
}
