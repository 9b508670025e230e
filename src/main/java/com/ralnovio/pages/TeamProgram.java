/*
 * Shows one team's program, given as JSON in the fragment arguments, either as a web page or as a
 * native table of three visible columns. onCreate parses the arguments, and onCreateView builds
 * the content once through initContent, which picks a WebView, a TableLayout or an empty View. Any
 * columns past the third become hidden detail rows that a tap on their row toggles. A location
 * cell starts a coordinates request through HttpRequestServiceHelper and shows a shared progress
 * dialog. The success handler then offers to open a maps URL for the returned address.
 */
package com.ralnovio.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovio.Main;
import com.ralnovio.RalnovioApplication;
import com.ralnovio.Utils;
import com.ralnovio.http.HttpFragment;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamProgram extends HttpFragment
{
	/**
	 * Registered through setPageId in onCreateView; getPageId is also sent with each location
	 * request.
	 */
	public static final int PAGE_ID = 1332345671;

	private Context context;
	
	private ViewGroup mRootView, mRootLinearLayout;

	private String mTeamName;
	/**
	 * Stays null when the jsonProgram argument cannot be parsed in onCreate.
	 */
	private JSONObject program;
	/**
	 * The single view added under the root layout; it may start as GONE, so
	 * onCompetitionTabSelected has to make it visible.
	 */
	private View mProgramView;

	private String title;
	
	/**
	 * Replaced by each showProgressDialog call, so dismissProgressDialog only closes the most
	 * recently shown dialog.
	 */
	ProgressDialog mAddressProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasSpinner(false);

		context = getActivity();

		// The arguments must carry teamName, title and jsonProgram; the program string is parsed
		// just below.
		mTeamName = getArguments().getString("teamName");
		title = getArguments().getString("title");
		
		try
		{
			// A parse failure is only logged, and the fragment continues with program unset.
			program = new JSONObject(getArguments().getString("jsonProgram"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		(( Main )getActivity()).setSubTabFragment( this );
		
		// onPause dismisses the dialog, so a location request that is still running when the
		// fragment resumes needs a fresh one.
		if ( HttpRequestServiceHelper.isRequestingAction( getRalnovioApp(), getRequestAction()))
		{
			showProgressDialog();
		}
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		(( Main )getActivity()).setSubTabFragment( null );
		// Closes the dialog while paused; onResume shows it again if the request is still running.
		dismissProgressDialog();
	}
	
	private void showProgressDialog()
	{
		// Indeterminate and not cancelable, so the user cannot close it; only the response
		// handlers or onPause do.
		mAddressProgressDialog = ProgressDialog.show( getActivity(), getString( R.string.team_address_progress_title ), getString( R.string.team_address_progress_message ), true, false );
	}

	private void dismissProgressDialog()
	{
		// Null before the first request. The field is not cleared after dismiss, so later calls
		// dismiss the same dialog again.
		if ( mAddressProgressDialog != null )
		{
			mAddressProgressDialog.dismiss();
		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		mRootView = (ViewGroup) super.onCreateView( inflater, container, savedInstanceState );

		// Content is built only when this field is still unset, so later calls skip rebuilding and
		// adding the program view.
		if ( mRootLinearLayout == null)
		{
			// The first child of the team_program layout is the linear container that holds
			// tvTeamName and receives the program view.
			mRootLinearLayout = (ViewGroup) mRootView.getChildAt( 0 );

			(( TextView )mRootLinearLayout.findViewById( R.id.tvTeamName )).setText( mTeamName + " - " + title );
			
			initContent();
			// The argument is ignored; this only makes the program view visible.
			onCompetitionTabSelected( null );
		}
		
		setPageId( PAGE_ID );

		return mRootView;
	}

	public void onCompetitionTabSelected( View v )
	{
		mProgramView.setVisibility( View.VISIBLE );
	}

	private void initContent()
	{

		try 
		{
			// A "url" type gives a web view, "native" gives a table, and any other type gives an
			// empty View. A missing key throws, which is logged, and then nothing is added.
			if ( program.getString( "type" ).equals( "url" ))
			{
				mProgramView = getWebViewWithUrlAndId( program.getString( "url" ), 1 );
			}
			else if ( program.getString( "type" ).equals( "native" ))
			{
				mProgramView = getTableLayoutFromJsonObject( program );
			}
			else
			{
				mProgramView = new View( context );
			}
		
			mRootLinearLayout.addView( mProgramView );
		}
		catch ( JSONException e )
		{
			e.printStackTrace();
		}
	}

	private WebView getWebViewWithUrlAndId( String url, int id )
	{
		WebView webView = new WebView( context );
		LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );

		webView.clearView();
		webView.setLayoutParams( itemImageParams );
		webView.setVerticalScrollBarEnabled( false );
		webView.setHorizontalScrollBarEnabled( false );
		webView.setWebViewClient( new WebViewClient()
		{
			@Override
			public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error )
			{
				// Pages with certificate errors are not loaded.
				handler.cancel();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				Uri uri = Uri.parse( url );
				Intent intent = new Intent( Intent.ACTION_VIEW, uri );
				
				startActivity( intent );

				return true;

			}

		} );

		webView.loadUrl( url );

		webView.setId( id );
		// Hidden until onCompetitionTabSelected makes it visible.
		webView.setVisibility( View.GONE );

		return webView;
	}
	
	private TableLayout getTableLayoutFromJsonObject( JSONObject json ) throws JSONException
	{
		
		TableLayout tableLayout = new TableLayout( context );
		tableLayout.setLayoutParams( new TableLayout.LayoutParams( TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT ) );
		tableLayout.setColumnStretchable( 0, true );
		tableLayout.setColumnStretchable( 1, true );
		tableLayout.setColumnStretchable( 2, true );
		
		TableRow tableRowHeader = new TableRow( context );
		
		JSONArray headers = json.getJSONArray( "table_header" );
		TableRow.LayoutParams headerParams = new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT );
		// Exactly three header cells are read. With fewer than three, getString throws and the
		// whole table is abandoned.
		for ( int h = 0; h < 3; h++ ) // we don't support more than 3 header items
		{
			TextView textView = new TextView( context );
			textView.setLayoutParams( headerParams );
			textView.setText( headers.getString( h ) );
			textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16 );
			textView.setTypeface( Typeface.SERIF, Typeface.BOLD );
			textView.setPadding( 5, 10, 5, 10 );
			textView.setTextColor( (( RalnovioApplication )context.getApplicationContext()).getColor( "title_color" ));
			textView.setGravity( Gravity.LEFT );
			textView.setEllipsize( TruncateAt.END );
			tableRowHeader.addView( textView );
		}
		
		// An empty 30x30 image fills the slot that the info icon takes in data rows, keeping the
		// columns aligned.
		if ( headers.length() > 3 )
		{
			ImageView ivDummyInfoIcon = new ImageView( context );
			TableRow.LayoutParams ivParams = new TableRow.LayoutParams( 30, 30 );
			ivParams.weight = 0;
			ivParams.gravity = Gravity.CENTER;
			ivParams.setMargins( 5,  0,  5,  0 );
			ivDummyInfoIcon.setLayoutParams( ivParams );
			tableRowHeader.addView( ivDummyInfoIcon );
		}
		
		tableLayout.addView( tableRowHeader );
		

		JSONArray rows = json.getJSONArray( "table_content" );
		
		// One params object is shared by every cell, giving each a 56dp height.
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams( 0, Utils.dipToPixels( getRalnovioApp(), 56 ));
		for (int i = 0; i < rows.length(); i++)
		{
			rowParams.weight = 1;
			JSONArray row = rows.getJSONArray( i );
			
			TableRow tableRow = new TableRow( context );
			tableRow.setGravity(Gravity.CENTER_VERTICAL);
			
			// Rows 0, 2, 4 and so on get the alternate background; their detail rows below get the
			// same color so they read as one block.
			if ( i % 2 == 0 )
			{
				tableRow.setBackgroundColor( (( RalnovioApplication )context.getApplicationContext()).getColor( "team_list_uneven" ));
			}
			// The first three cells form the visible row; a row with fewer than three cells throws
			// and aborts the table.
			for (int n = 0; n < 3; ++n)
			{
				TextView textView = new TextView( context );
				textView.setLayoutParams( rowParams );
				textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14 );
				textView.setPadding( 10, 0, 10, 0 );
				textView.setText( row.getString( n ));
				textView.setTextColor( (( RalnovioApplication )context.getApplicationContext()).getColor( "regular_text_color" ));
				textView.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
				textView.setEllipsize( TruncateAt.END );
				
				tableRow.addView( textView );
			}
			
			// Columns beyond the third go into hidden detail rows that a tap on the row toggles
			if ( row.length() > 3 )
			{
				ImageView ivInfoIcon = new ImageView( context );
				TableRow.LayoutParams ivParams = new TableRow.LayoutParams( Utils.dipToPixels( getRalnovioApp(), 21 ), Utils.dipToPixels( getRalnovioApp(), 21 ));
				ivParams.weight = 0;
				ivParams.gravity = Gravity.CENTER;
				ivParams.setMargins( 5,  0,  5,  0 );
				ivInfoIcon.setLayoutParams( ivParams );
				ivInfoIcon.setImageResource((( RalnovioApplication )context.getApplicationContext()).getDrawableImage( "info" ));
				
				tableRow.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						// Relies on each row's detail rows being added right after it; the one
						// detail row per column beyond the third is toggled.
						TableLayout tl = ( TableLayout )v.getParent();
						// The detail rows sit at index+1 through index+(row.length()-3). For
						// example, a five-cell row at child index 4 toggles children 5 and 6.
						int index = tl.indexOfChild( v );
						
						for (int n = 1; n <= row.length() - 3; ++n)
						{
							TableRow tr = ( TableRow )tl.getChildAt( index + n );
							
							tr.setVisibility( tr.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE );
						}
					}
				} );
				
				tableRow.addView( ivInfoIcon );
			}
			
			tableLayout.addView( tableRow );

			// Each extra cell gets its own detail row, added directly after its main row. The
			// click handler depends on this order.
			for (int n = 3; n < row.length(); ++n)
			{
				TableRow detailRow = new TableRow( context );
				
				if ( i % 2 == 0 )
				{
					detailRow.setBackgroundColor( (( RalnovioApplication )context.getApplicationContext()).getColor( "team_list_uneven" ));
				}
				
				// Only JSONObject cells of type "location" get content. Other cells, such as plain
				// strings, leave an empty hidden row, and a JSONObject without "type" throws.
				Object cell = row.get( n );
				
				if ( cell instanceof JSONObject && (( JSONObject )cell ).getString( "type" ).equals( "location" ))
				{
					final String location = ( ( JSONObject )cell ).getString( "location" );
					final String locationId = (( JSONObject )cell ).getString( "locationid" );
					
					TextView textView = new TextView( context );
					textView.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 14 );
					textView.setPadding( 5, 0, 5, 0);
					textView.setTextColor( (( RalnovioApplication )context.getApplicationContext()).getColor( "regular_text_color" ));
					textView.setGravity( Gravity.LEFT | Gravity.CENTER_VERTICAL );
					textView.setEllipsize( TruncateAt.END );

					textView.setText( location + " > " );
					
					ImageView ivNavIcon = new ImageView( context );
					TableRow.LayoutParams ivParams = new TableRow.LayoutParams( Utils.dipToPixels( getRalnovioApp(), 21 ), Utils.dipToPixels( getRalnovioApp(), 21 ));
					ivNavIcon.setLayoutParams( ivParams );
					ivNavIcon.setImageResource((( RalnovioApplication )context.getApplicationContext()).getDrawableImage( "maps_marker" ));
					
					LinearLayout ll = new LinearLayout( context );
					// The weight of 1 with zero width lets the icon and text block take the row's
					// width.
					TableRow.LayoutParams llParams = new TableRow.LayoutParams( 0, Utils.dipToPixels( getRalnovioApp(), 28 ));
					llParams.weight = 1;
					ll.setLayoutParams( llParams );
					ll.setGravity( Gravity.TOP );
					
					ll.setPadding( 10, 0, 10, 0 );

					ll.addView( ivNavIcon );
					ll.addView( textView );
					
					detailRow.addView( ll );

					ll.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							// The dialog stays up until a response handler or onPause dismisses
							// it; onResume restores it while the request is pending.
							showProgressDialog();

							HttpRequestServiceHelper.getTeamsMatchLocationCoordinates( getRalnovioApp(), getSubAppCode(), getPageId(), location, locationId );
						}
					} );
				}
				
				detailRow.setVisibility( View.GONE );
				tableLayout.addView( detailRow );
			}
		}
		
		return tableLayout;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.team_program;
	}
	
	@Override
	protected String getRequestAction()
	{
		// Also used by onResume to check whether a location request is still in progress.
		return "ACTION_GET_TEAMS_MATCH_LOCATION";
	}
	
	@Override
	protected int getErrorMessageId()
	{
		return R.string.team_address_progress_error;
	}
	
	@Override
	public void onHttpResponseError( String requestAction, int statusCode, String strResponse, JSONObject jsonResponse, Intent intent )
	{
		super.onHttpResponseError( requestAction, statusCode, strResponse, jsonResponse, intent );

		dismissProgressDialog();
	}
	
	@Override
	public void onHttpResponseSuccess( String requestAction, String strResponse, JSONObject jsonResponse, Intent intent )
	{
		dismissProgressDialog();

		try
		{
			// The location name comes from the request intent and the address from the response. A
			// missing "address" throws, which is logged, and no dialog appears.
			final String location = intent.getStringExtra( "location" );
			final String address = jsonResponse.getString( "address" );

			AlertDialog.Builder aBuilder = new AlertDialog.Builder( context );
			aBuilder.setTitle( location );
			aBuilder.setMessage( address + "\n\n\nRoute bepalen met navigatie applicatie?" );
			aBuilder.setCancelable( true );
			aBuilder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// The destination is the URL-encoded address. The raw-address fallback only
					// runs if UTF-8 is unsupported, which the Java platform never allows.
					String url = "http://maps.google.com/maps?daddr=";
					try
					{
						url += URLEncoder.encode( address, "UTF-8" );
					}
					catch (UnsupportedEncodingException e)
					{
						url += address;
					}
					
					String permission = "android.permission.ACCESS_COARSE_LOCATION";
					// The start point is added only when the app holds coarse location permission
					// and the network provider has a last known fix, for example
					// "&saddr=52.1,5.1". Otherwise only the destination is sent.
					int hasPerm = context.getPackageManager().checkPermission( permission, context.getPackageName() );
					
					if ( hasPerm == PackageManager.PERMISSION_GRANTED )
					{
						Location lastKnownLocation = (( LocationManager )getRalnovioApp().getSystemService( Context.LOCATION_SERVICE )).getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
						if ( lastKnownLocation != null )
						{
							url += "&saddr=" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
						}
					}

					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
					
					startActivity( intent );
				}	
			} );
			// A null listener means Cancel just closes the dialog.
			aBuilder.setNegativeButton( android.R.string.cancel, null );
			aBuilder.create().show();
		}
		catch ( JSONException e )
		{
			e.printStackTrace();

		}
	}
}
