/*
 * Builds the login form and acts as click listener and text watcher for its own widgets. The
 * constructor inflates the layout, finds both fields and their clear icons, and registers itself
 * on the login, register and reset buttons, the two icons and the two fields. onClick dispatches
 * by view id: login hands the fields' current text to LoginViewInputEvents, and register and reset
 * are forwarded without data. A clear icon sets its field to empty, and that empty text reaches
 * onTextChanged, which hides the icon again.
 */
package com.jalnolor.app.mvc.views.my_yesplanet.sub_pages;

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
 * Yes Planet login form. It differs from the Jalnolor one only in layout and in having no
 * Facebook button.
 */
public class LoginView implements MVCViewBaseDelegate, TextWatcher, View.OnClickListener {
    private final View frag;
    private final EditText usernameText;
    private final EditText passwordText;
    private final ImageView clearUsername;
    private final ImageView clearPassword;
    private final LoginViewInputEvents inputListener;

    public LoginView(LayoutInflater inflater, ViewGroup container, LoginViewInputEvents inputListener) {
        // Inflated without attaching, so the caller places the result of getRootView in the
        // container.
        frag = inflater.inflate(R.layout.my_yesplanet_login_icon, container, false);

        usernameText = frag.findViewById(R.id.username_text);
        passwordText = frag.findViewById(R.id.password_text);
        clearUsername =  frag.findViewById(R.id.clear_username);
        clearPassword =  frag.findViewById(R.id.clear_password);

        int[] listeners = {R.id.login_button, R.id.register_button, R.id.reset_password_button};
        for(int i : listeners)
        {
            // The generic return of findViewById is bound to FancyButton here, so each id must be
            // one in this layout or the assignment throws.
            FancyButton button = frag.findViewById(i);
            button.setOnClickListener(this);
        }

        // setup listeners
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
        // One watcher serves both fields. The username field is recognised by its own text, and any
        // other text drives the password icon.
        ImageView view = (s == usernameText.getText()) ? clearUsername : clearPassword;
        // Example: the first typed character makes length 1 and shows the icon; clearing the field
        // makes length 0 and hides it, keeping its layout space.
        if(s.length() > 0) view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.INVISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.login_button:
                // Text is read at click time without validation, so empty fields are passed on as
                // empty strings.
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
            case R.id.clear_username:
                usernameText.setText("");
            break;
            case R.id.clear_password:
                passwordText.setText("");
            break;
        }
    }

    public interface LoginViewInputEvents{
        void registerAccountClick();
        void resetPasswordClick();
        void loginButtonClick(String username, String password);
    }
}
