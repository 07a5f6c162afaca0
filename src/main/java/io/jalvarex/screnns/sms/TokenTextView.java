/*
 * A FrameLayout that inflates the token_view layout into itself and forwards setText to the
 * TextView with id title in that layout. Every constructor calls init, so title is found whichever
 * way the view is created.
 */
package io.jalvarex.screnns.sms;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.jalvarex.R;

public class TokenTextView extends FrameLayout {

    private TextView title;

    public TokenTextView(Context context) {
        super(context);
        init();
    }

    public TokenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TokenTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // With a null parent, the root's own layout_ attributes are not applied; addView then
        // gives it default FrameLayout params.
        View root = inflate(getContext(), R.layout.token_view, null);
        addView(root);
        title = root.findViewById(R.id.title);
    }

    public void setText(String text) {
        // title is null if token_view has no view with id title, and this call would then throw.
        title.setText(text);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
