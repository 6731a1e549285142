/*
 * Builds a login form and serves as the only click listener and text watcher for its own widgets.
 * The constructor inflates the layout, looks up both text fields and their clear icons, and
 * registers itself on the four buttons, both icons and both fields. Clicks are dispatched by view
 * id: login passes the two fields' current text to the LoginViewInputEvents callback, while reset,
 * register and Facebook are forwarded without data. A clear icon empties its field, and that
 * change raises onTextChanged, which hides the icon again.
 */
package com.jalnolor.app.mvc.views.my_jalnolor.sub_pages;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.views.base.MVCViewBaseDelegate;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Login form for the Jalnolor pages. It forwards button presses to a LoginViewInputEvents and
 * shows each field's clear icon only while that field has text.
 */
public class LoginView implements MVCViewBaseDelegate, TextWatcher, View.OnClickListener {
    private final View frag;
    private final EditText usernameText;
    private final EditText passwordText;
    private final ImageView clearUsername;
    private final ImageView clearPassword;
    private final LoginViewInputEvents inputListener;

    public LoginView(LayoutInflater inflater, ViewGroup container, LoginViewInputEvents inputListener) {
        // attachToRoot is false, so the caller adds the root view returned by getRootView to the
        // container itself.
        frag = inflater.inflate(R.layout.my_jalnolor_login_icon, container, false);

        usernameText = frag.findViewById(R.id.username_text);
        passwordText = frag.findViewById(R.id.password_text);
        clearUsername =  frag.findViewById(R.id.clear_username);
        clearPassword =  frag.findViewById(R.id.clear_password);

        // setup listeners
        int[] listenersToAdd= {R.id.login_button, R.id.reset_password_button, R.id.register_button, R.id.facebook_login};
        // Each of these ids must resolve to a FancyButton in this layout, or the cast throws.
        for(int listenerID: listenersToAdd) ((FancyButton) frag.findViewById(listenerID)).setOnClickListener(this);
        usernameText.addTextChangedListener(this);
        passwordText.addTextChangedListener(this);
        clearUsername.setOnClickListener(this);
        clearPassword.setOnClickListener(this);

        this.inputListener = inputListener;
    }

    @Override
    public View getRootView() {
        return frag;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields share this watcher. s is matched to the username field's own text;
        // anything else toggles the password icon.
        ImageView view = (s == usernameText.getText()) ? clearUsername : clearPassword;
        // Example: typing one character gives length 1 and shows the icon; deleting it gives
        // length 0 and hides it. INVISIBLE keeps the icon's space in the layout.
        if(s.length() > 0) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.login_button:
                // Both fields are read as strings at click time with no checks here, so empty
                // fields reach the callback as empty strings.
                String username = usernameText.getText().toString();
                String password = passwordText.getText().toString();
                inputListener.loginButtonClick(username, password);
            break;
            case R.id.reset_password_button:
                inputListener.resetPasswordClick();
            break;
            case R.id.register_button:
                inputListener.registerAccountClick();
            break;
            case R.id.facebook_login:
                inputListener.facebookLoginClick();
                break;
            case R.id.clear_username:
                usernameText.setText("");
            break;
            case R.id.clear_password:
                passwordText.setText("");
            break;
        }
    }

    public interface LoginViewInputEvents{
        void facebookLoginClick();
        void registerAccountClick();
        void resetPasswordClick();
        void loginButtonClick(String username, String password);
    }
}
