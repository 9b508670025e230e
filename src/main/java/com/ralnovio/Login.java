/*
 * Reads a code from the search field and, when it is not blank, shows a progress dialog and asks
 * HttpRequestServiceHelper to log in to that subapp. The answer arrives through HttpActivity's
 * callbacks. A successful login opens Main with CLEAR_TOP and closes this screen, while any error
 * closes the dialog and shows a toast. The dialog exists only after a click, so
 * dismissProgressDialog checks for null.
 */
package com.ralnovio;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONObject;

/**
 * Logs in to a subapp with a code that the user enters.
 */
public class Login extends HttpActivity {

	private EditText mEtCode;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		RalnovioApplication app = (RalnovioApplication) getApplication();
		findViewById(R.id.search_background).setBackgroundResource(app.getCommonImage("background"));
		((ImageView) findViewById(R.id.logo)).setImageResource(app.getCommonImage("standard_logo"));
		mEtCode = (EditText) findViewById(R.id.search);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, so input of only spaces counts as empty and no request is
				// sent.
				String code = mEtCode.getText().toString().trim();
				if (code.equals("")) {
					Toast.makeText(Login.this, R.string.login_label_givecode, Toast.LENGTH_SHORT).show();
				} else {
					mProgressDialog = ProgressDialog.show(Login.this, getString(R.string.search_get_app),
							getString(R.string.login_label_checkingcode), true, false);
					// Not silent and with push message id 0, the same arguments Main passes for a
					// login from the menu.
					HttpRequestServiceHelper.logintoSubapp(getApplication(), code, false, 0);
				}
			}
		});
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Only the login action leads on to Main; successful answers to other actions are ignored
		// here.
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			dismissProgressDialog();
			Intent mainIntent = new Intent(this, Main.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Unlike success, errors are not filtered by action, so any failed request closes the
		// dialog.
		dismissProgressDialog();
		// Status 0 is what the request helper reports when no answer came back, so it maps to the
		// no-connection text; every other failure is shown as a wrong code.
		Toast.makeText(this, statusCode == 0 ? R.string.no_connection_message : R.string.login_label_incorrectcode,
				Toast.LENGTH_LONG).show();
	}
}
