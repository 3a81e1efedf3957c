/*
 * Registers a user. validateInput copies the fields into email and password on the UI thread, then
 * a DialogTask runs registerCallback. runInBackground posts register_user_android with those
 * values, and onResult checks the returned user_number. On success the credentials are saved in
 * AppState and the preferences, copied into the sign-in screen if one is reachable, and the
 * activity finishes.
 */
package com.prirono.bio2.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.prirono.bio2.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.localserver.DialogTask;
import app.localserver.HttpHelper;
import app.state.AppState;
import app.util.DeviceUtils;

/**
 * Registers a new user by email and password, then returns to sign-in with them filled in.
 */
public class SignUpActivity extends Activity {
	public EditText emailField;
	public EditText passwordField;
	/**
	 * Set by validateInput before the task starts and read by the background call, so the request
	 * uses the text as it was when Register was pressed.
	 */
	public String email, password;

	public final DialogTask.Callback registerCallback = new DialogTask.Callback() {
		@Override
		public Object runInBackground(DialogTask task, Object... params) {
			Map<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("storeprocedure", "register_user_android");
			urlParams.put("param1", email);
			urlParams.put("param2", password);
			// onResult receives whatever AppState.firstElement returns for the response list.
			return AppState.firstElement(HttpHelper.create().postForObject(AppState.databaseUrl, urlParams, List.class));
		}

		@Override
		public void onResult(DialogTask task, Object result) {
			// A missing result, or a user_number of zero or less, counts as failure; the activity
			// stays open so the user can try again.
			if (result == null || DeviceUtils.parseInt(((Map) result).get("user_number")) <= 0) {
				Toast.makeText(SignUpActivity.this, "Registration failed!", Toast.LENGTH_SHORT).show();
				return;
			}
			AppState.email = email;
			AppState.password = password;
			AppState.savePreferences(getApplicationContext());
			// When SignInActivity.instance is null, only the saved preferences carry the new
			// credentials.
			if (SignInActivity.instance != null) {
				SignInActivity.instance.emailField.setText(email);
				SignInActivity.instance.passwordField.setText(password);
			}
			Toast.makeText(SignUpActivity.this, "Registered, please log in.", Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_layout);
		emailField = findViewById(R.id.edt_email);
		passwordField = findViewById(R.id.edt_passwd);
		findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateInput()) {
					new DialogTask(SignUpActivity.this, registerCallback, "Registering...")
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
	}

	/** The same checks as sign-in's. */
	public final boolean validateInput() {
		email = emailField.getText().toString();
		// The email is checked first; the password field is read only once the email has passed.
		if (TextUtils.isEmpty(email) || !DeviceUtils.isValidEmail(email)) {
			Toast.makeText(this, "Please enter valid email address!", Toast.LENGTH_SHORT).show();
			return false;
		}
		password = passwordField.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, "Please enter passwords", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
