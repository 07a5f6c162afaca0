package io.jalvarex.screnns.sms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tokenautocomplete.TokenCompleteTextView;

import io.jalvarex.adapter.sms.Person;

/**
 * Token field that shows each chosen Person as a TokenTextView with the person's name.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Person> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Person person) {
        TokenTextView token = new TokenTextView(getContext());
        token.setText(person.getName());
        return token;
    }

    /**
     * Typed text that matches no person makes no token.
     */
    @Override
    protected Person defaultObject(String completionText) {
        return null;
    }
}
