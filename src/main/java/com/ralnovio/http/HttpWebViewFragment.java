/*
 * Shows a page in an embedded WebView whose address comes from a server reply rather than being
 * fixed in code. loadData clears the stored URL and hands off to the parent's request flow;
 * onHttpResponseSuccess reads the reply's "url" field and either loads that page or shows a
 * centred message. The URL and the loadingFinished and redirect flags are shared between the
 * lifecycle methods and the WebViewClient callbacks, so onResume can choose between waiting on a
 * running request, starting a new one, reloading an interrupted page or just removing the spinner.
 * The URL and the WebView state are saved in the instance bundle under "url" and read back in
 * onCreate and onCreateView.
 */
package com.ralnovio.http;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import fresh.mavie.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpWebViewFragment extends HttpFragment 
{
	private WebView mWebView;
	private TextView mTvErrorMessage;
	/**
	 * An empty string means no URL has been received yet, which onResume treats as a reason to
	 * request one.
	 */
	private String mUrl = "";
	/**
	 * Stays false while a page is loading, so onResume knows it must load the page again.
	 */
	private boolean loadingFinished = true;
	/**
	 * Set when a new URL is taken over while an earlier load is still running, so the next
	 * onPageFinished belongs to the abandoned page and leaves the spinner up.
	 */
	private boolean redirect = false;
	/**
	 * Subclasses can override this to show a different string resource when the reply has no URL.
	 */
	protected int getUrlEmptyErrorMessageId()
	{
		return R.string.url_empty_error;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(null != savedInstanceState)
		{
			mUrl = savedInstanceState.getString("url");
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState)
	{
		if(null != mUrl)
		{
			outState.putString("url", mUrl);			
			if(null != mWebView)
			{
				mWebView.saveState(outState);
			}
		}	
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Pages with a positive id are tracked by page id and pages with id 0 by request action;
		// if a request is still in flight, only the spinner is shown until its answer arrives.
		if((getPageId() > 0 && HttpRequestServiceHelper.isRequestingForPageId(getRalnovioApp(), getPageId())) ||
		   (getPageId() == 0 && HttpRequestServiceHelper.isRequestingAction(getRalnovioApp(), getRequestAction())))
		{
			startSpinner();
		}
		else if(mUrl.length() == 0)
		{
			loadData();
		}
		else if(!loadingFinished)
		{
			// A page that had not finished loading when the fragment paused is loaded again from
			// the start.
			mWebView.loadUrl(mUrl);
		}
		else
		{
			removeSpinner();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The WebView and its client are set up only the first time this runs for the fragment
		// instance.
		if(mWebView == null)
		{
			mWebView = (WebView)view.findViewById(R.id.webview);
			mWebView.setSaveEnabled(true);
			mWebView.getSettings().setJavaScriptEnabled(true); // enable javascript
			mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.getSettings().setBuiltInZoomControls(true); // allow zooming
			mWebView.setWebViewClient(new WebViewClient() {
				
				// this makes sure internal links in this webview are opened in this webview, instead
				// of creating a new instance of the browser
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) 
				{
					// Trace: page A is loading, and a link to B is taken over, so redirect becomes
					// true; A's onPageFinished sees redirect, keeps loadingFinished false and
					// clears redirect; B's onPageFinished then sets loadingFinished and removes
					// the spinner.
					if(!loadingFinished)
					{
						redirect = true;
					}
					
					loadingFinished = false;
					mWebView.loadUrl(urlNewString);
					// Returning true tells the WebView that the app has handled the URL itself,
					// here by loading it in this same view.
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) 
				{
					super.onPageStarted(view, url, favicon);
					loadingFinished = false;
					startSpinner();
				}
			
				@Override
				public void onPageFinished(WebView view, String url) 
				{
					if(!redirect)
					{
						loadingFinished = true;
					}
					if(loadingFinished && !redirect)
					{
		            	removeSpinner();
					} 
					else 
					{
						redirect = false;
					}
				}
				
				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) 
				{
				    // Every certificate error cancels the load, so such pages are not shown.
				    handler.cancel();
			    }
	        });
		}
		if(null != savedInstanceState)
		{
			if(null == mUrl)
			{
				mUrl = savedInstanceState.getString("url");
			}
			// Restores the history and page state that onSaveInstanceState wrote into the same
			// bundle with saveState.
			mWebView.restoreState(savedInstanceState);
		}	
		return view;
	}
	
	@Override
    protected void loadData()
	{
		// Because the URL is reset before the request, a reply without "url" leaves it empty, and
		// the message is shown instead of the previous page.
		mUrl = "";
		super.loadData();
	}
	
	/**
     * Is called when a http response is successfully received
     * @param requestAction
     * @param strResponse
     * @param jsonResponse
     * @param intent
     */
	 @Override
	 public void onHttpResponseSuccess(String requestAction, String strResponse, JSONObject jsonResponse, Intent intent)
	 {
		 try 
		 {
			// getString throws JSONException when the key is missing; the exception is only
			// printed, and mUrl keeps its earlier value, which is empty after loadData.
			mUrl = jsonResponse.getString("url");
		 } 
		 catch (JSONException e) 
		 {
			e.printStackTrace();
		 } 		 
		 
		 // The spinner goes here; onPageStarted shows it again while the new page loads.
		 removeSpinner();
		 if(mUrl.equals(""))
		 {
			 // The message view is created when none is shown and inserted at index 0 of the
			 // WebView's parent, before the WebView.
			 if(mTvErrorMessage == null)
			 {
				 mTvErrorMessage = new TextView(getActivity());
				 mTvErrorMessage.setTextColor(getRalnovioApp().getColor("regular_text_color"));
				 mTvErrorMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRalnovioApp().getInt("regular_text_size"));
				 mTvErrorMessage.setText(getString(getUrlEmptyErrorMessageId()));
				 mTvErrorMessage.setGravity(Gravity.CENTER_HORIZONTAL);
				 mTvErrorMessage.setPadding(
					 getRalnovioApp().getPaddingLeft(), getRalnovioApp().getPaddingTop(),
					 getRalnovioApp().getPaddingRight(), getRalnovioApp().getPaddingBottom()
				 );
				 ((ViewGroup)mWebView.getParent()).addView(mTvErrorMessage, 0);
			 }
		 }
		 else
		 {
			 // A message left by an earlier answer without a URL goes.
			 if(mTvErrorMessage != null)
			 {
				 ((ViewGroup)mWebView.getParent()).removeView(mTvErrorMessage);
				 mTvErrorMessage = null;
			 }
			 mWebView.loadUrl(mUrl); // now we can load, we got the url returned by the server    		
		 }
	 }
	
}
