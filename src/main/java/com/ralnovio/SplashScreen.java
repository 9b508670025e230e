/*
 * Shows a themed splash screen and decides where to go next from the code stored under "code" in
 * the "Prefs" preferences, where "NoCode" is the default that marks a missing code. With no stored
 * code, it waits two seconds on a background task and then opens Login or a search screen, chosen
 * by boolean resources. With a code, it sends a login request, and a successful reply opens Main.
 * A connection failure raises a retry dialog. Any other failure shows the response text and moves
 * on as if no code were stored.
 */
package com.ralnovio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovio.http.HttpActivity;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import org.json.JSONObject;

public class SplashScreen extends HttpActivity 
{
	private RalnovioApplication mRalnovioApp;
	private String mSubappCode;
	/**
	 * Built on the first connection error and reused after that; onPause dismisses it.
	 */
	AlertDialog mNoConnectionAlertDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		mRalnovioApp = ((RalnovioApplication) getApplicationContext());
		SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);

		//If fixed_code option has been set, override stored code with fixed code
		if (mRalnovioApp.getGlobalBool("fixed_code") && prefs.getString("code", "NoCode").equals("NoCode")) {
			prefs.edit().putString("code", mRalnovioApp.getCommonString("fixed_code_string")).commit();
		}

		mSubappCode = prefs.getString("code", "NoCode");
		
		//Get subapp specific stuff
		TextView loading = (TextView) findViewById(R.id.loading);
		loading.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f);

		// Without a stored code there is no subapp to theme from, so the common background, font
		// and color are used. The splashscreen_standard_background flag forces the common theme as
		// well.
		if (mSubappCode.equals("NoCode") || mRalnovioApp.getGlobalBool("splashscreen_standard_background")) {
			findViewById(R.id.splashscreen_background).setBackgroundResource(mRalnovioApp.getCommonImage("background_splashscreen"));
			loading.setTypeface(mRalnovioApp.getCommonTitleFont());
			loading.setTextColor(mRalnovioApp.getCommonColor("splashscreen_label_color"));
		} else {
			findViewById(R.id.splashscreen_background).setBackgroundResource(mRalnovioApp.getDrawableImage("background_splashscreen"));
			loading.setTypeface(mRalnovioApp.getTitleFont());
			loading.setTextColor(mRalnovioApp.getColor("splashscreen_label_color"));
		}

		//ralnovio/subapp-specific logo
		ImageView ivLogo = (ImageView) findViewById(R.id.logo);
		ivLogo.setPadding(50, 0, 50, 0);

		//If boolean is set, load standard logo from ralnovio resources
		if(getResources().getBoolean(R.bool.splashscreen_standard_logo)) {
			ivLogo.setImageResource(mRalnovioApp.getCommonImage("standard_logo"));
		} else {
			// getLogo may return null for this code, in which case the drawable standard logo is
			// shown instead.
			Bitmap bmLogo = mRalnovioApp.getLogo(this, mSubappCode);
			if (bmLogo != null) {
				ivLogo.setImageBitmap(bmLogo);
			} else {
				ivLogo.setImageResource(mRalnovioApp.getDrawableImage("standard_logo"));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		//Login if there's a stored code 
		if (mSubappCode.equals("NoCode")) {
			//Continue to next activity after 2 seconds if no stored login
			new WaitSplashTask().execute();
		} else if (!HttpRequestServiceHelper.isRequestingAction(this, "ACTION_LOGINTO_SUBAPP")) {
			//Do store login if app is not already logging in
			HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubappCode, false, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		//Dismiss alert dialogs on pause
		if (mNoConnectionAlertDialog != null && mNoConnectionAlertDialog.isShowing()) {
			mNoConnectionAlertDialog.dismiss();
		}
	}

	private void continueToNextActivity() {
		//Start next activity

		if(getResources().getBoolean(R.bool.login_screen)) {
			Intent loginIntent = new Intent(this, Login.class);
			loginIntent.putExtra("startedAfterSplashscreen", true);
			loginIntent.putExtra("continue", false);
			startActivity(loginIntent);
		} else {

			Intent searchIntent;

			// extended_search chooses ExtendedSearch over Search. Either way, the finish at the
			// end removes the splash, so Back from the next screen does not return to it.
			if (getResources().getBoolean(R.bool.extended_search)) {
				searchIntent = new Intent(this, ExtendedSearch.class);
			} else {
				searchIntent = new Intent(this, Search.class);
			}
			searchIntent.putExtra("startedAfterSplashscreen", true);
			startActivity(searchIntent);
		}

		finish();
	}	

	//Counter for 2 seconds after splashscreen. Thread class not allowed with UI interaction. 
	private class WaitSplashTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... params) { 
			try {
				// The sleep runs on the task's worker thread and onPostExecute runs on the UI
				// thread, so navigation happens there after about 2000 ms. An interrupt just ends
				// the wait early.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 

			return null;
		}  

		protected void onPostExecute(Void param) {
			continueToNextActivity();
		} 
	}

	@Override
	protected void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent) {
		// Only login replies are acted on. Main is reused through CLEAR_TOP, and the splash is
		// finished.
		if (requestAction.equals("ACTION_LOGINTO_SUBAPP")) {
			//Succesfully logged in with subapp code, continue to Main
			Intent mainIntent = new Intent(this, Main.class);
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainIntent);
			finish();
		}
	}

	@Override
	protected void onHttpResponseError(String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent) {
		//Error loggin in, check for internet connection
		if (statusCode == 0) {

			// Build AlertDialog if null
			if (mNoConnectionAlertDialog == null) {
				// The dialog is not cancelable, so the user must choose Close, which finishes the
				// splash, or Retry, which resends the login with the same stored code.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.no_connection_title))
				.setMessage(getString(R.string.no_connection_message))
				.setNegativeButton(getString(R.string.message_close),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();
						SplashScreen.this.finish();
					}
				})
				.setPositiveButton(getString(R.string.retry),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.dismiss();

						HttpRequestServiceHelper.logintoSubapp(mRalnovioApp, mSubappCode, false, 0);
					}
				});
				mNoConnectionAlertDialog = builder.create();
			}

			// Show dialog
			mNoConnectionAlertDialog.show();
		} else {
			// For a non-zero status, the raw response text is shown, and navigation continues as
			// if no code were stored.
			Toast.makeText(this, strResponse, Toast.LENGTH_LONG).show();
			
			//Continue to next activity
			continueToNextActivity();
		}
	}
}
