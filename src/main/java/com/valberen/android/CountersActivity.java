/*
 * Lets the user pick the service counter to order from at a stadium, then forwards to the screen
 * that counter names as its first screen. onResume starts a WebService request when no counters
 * are loaded; the reply comes back as a local broadcast, received only between onResume and
 * onPause, and its JSON is parsed off the main thread. Only ACTIVE counters are kept: one or none
 * forward at once and close this screen, while several fill a wheel whose change listener keeps
 * mSelected and mCounter current for the Continue button.
 */
package com.valberen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Level;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.wheel.OnWheelChangedListener;
import com.valberen.android.wheel.WheelView;
import com.valberen.android.widget.CounterWheelAdapter;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CountersActivity extends Activity {
	@SuppressWarnings("unused")
	private static final String TAG = "CountersActivity";
	private RelativeLayout mLayout;
	private ProgressBar mSpinner;
	private ArrayList<Counter> mCounters = new ArrayList<Counter>();
	private CounterWheelAdapter mAdapter;
	private WheelView mWheel;

	/**
	 * Wheel index last reported by the change listener; it stays 0 until the wheel moves, so
	 * Continue without scrolling takes the first item.
	 */
	private int mSelected;
	/**
	 * Both ids stay 0 when no section or level is found, and only the per-section request path
	 * uses them.
	 */
	private long mSectionId;
	private long mLevelId;
	private Stadium mStadium;
	private DbAdapter mDbHelper;
	/**
	 * Counter handed to the next screen; set by the wheel listener, by automatic selection after
	 * parsing, or by Continue.
	 */
	private Counter mCounter;
	private Button mContinueBtn;
	private LocalBroadcastManager mBroadcastManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mDbHelper = new DbAdapter(this);
		mStadium = getIntent().getParcelableExtra("stadium");
		
		initViews();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onResume() {
		// The receiver is registered before getExtras can start the request, so the reply never
		// arrives with nothing listening.
		mBroadcastManager.registerReceiver(mReceiver, new IntentFilter("get_section_counters"));
		
		// An empty wheel means no counters are shown yet, which also repeats the request when a
		// reply came while the receiver was unregistered in onPause.
		if (mAdapter.getItemsCount() == 0) {
			getExtras();
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mBroadcastManager.unregisterReceiver(mReceiver);
		
		super.onPause();
	}
	
	/**
	 * Reads mStadium directly, so the "stadium" extra must be present before onCreate calls this.
	 */
	private void initViews() {
		setContentView(R.layout.appetize_level_counter);
		
		mLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		mSpinner = (ProgressBar) findViewById(R.id.spinner);
		
		((TextView) findViewById(R.id.stadium_name)).setText(mStadium.getName());
		
		// Distance and event rows are hidden rather than left blank when the stadium lacks them; a
		// distance of 1.2 shows as "1.2 MI".
		if (mStadium.getDistance() != null) {
			findViewById(R.id.distance).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.distance)).setText(mStadium.getDistance() + " MI");
		} else {
			findViewById(R.id.distance).setVisibility(View.GONE);
		}
		
		if (mStadium.getEvent() != null) {
			findViewById(R.id.event).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.event)).setText(mStadium.getEvent());
		} else {
			findViewById(R.id.event).setVisibility(View.GONE);
		}
		
		mContinueBtn = (Button) findViewById(R.id.continueBtn);
		
		mAdapter = new CounterWheelAdapter(this);
		mWheel = (WheelView) findViewById(R.id.wheel);
    	mWheel.addChangingListener(mOnChangingListener);
    	mWheel.setViewAdapter(mAdapter);
		
		findViewById(R.id.cart_total).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.action_navigation_btn)).setImageResource(R.drawable.appetize_back);
	}
	
	public void onActionBtnClick(View v) {
		if (v.getId() == R.id.action_navigation_btn) {
			finish();
		}
	}
	
	private void enableButton(boolean enable) {
		mContinueBtn.setEnabled(enable);
		// While disabled, the button shows the loading text instead of the confirm label.
		mContinueBtn.setText(enable ? R.string.appetize_confirm_btn : R.string.appetize_loading);
	}
		
	private OnWheelChangedListener mOnChangingListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			mSelected = newValue;
			mCounter = mAdapter.getItem(newValue);
		}
	};
	
	/**
	 * Gets passed values
	 */
	private void getExtras(){
		// The section id comes from AppUtil's database lookup and the level id from the "level"
		// extra; the request starts only when the "stadium" extra is present, which also replaces
		// the stadium read in onCreate.
		Bundle extras = getIntent().getExtras();
		if (!extras.isEmpty()) {
			SectionNew section = AppUtil.getSection(mDbHelper);
			if (section != null) {
				mSectionId = section.getSectionId();
			}
			
			Stadium providedStadium = extras.getParcelable("stadium");
			if (providedStadium != null) {
				mStadium = providedStadium;
				
				if (extras.getParcelable("level") != null) {
					mLevelId = ((Level) extras.getParcelable("level")).getId();
				}
				
				getCounters();
			}
		}	
	}
	
	private void getCounters() {
		/** Show spinner **/
		toggleSpinner(View.VISIBLE);
		enableButton(false);
		
		String action = null;
		// A seat-required value of 0 or 2 fetches every counter at the stadium; any other value
		// narrows to one section, e.g. stadium 7, level 3, section 12 gives
		// "/stadiums/7/levels/3/sections/12/counters".
		if (mStadium.getSeatRequired() == 0 || mStadium.getSeatRequired() == 2) {
			action = String.format("/stadiums/%d/counters", mStadium.getId());
		} else {
			action = String.format("/stadiums/%d/levels/%d/sections/%d/counters", mStadium.getId(), mLevelId, mSectionId);
		}
		
		Intent intent = new Intent(this, WebService.class);
		intent.setAction(action);
		// This request type must match the action the receiver is registered for and checks in
		// onReceive.
		intent.putExtra("requestType", "get_section_counters");
		intent.putExtra("api_key", Preferences.API_KEY);
		startService(intent);
	}
	
	/**
	 * An "error" extra is checked first and opens the retry dialog; a "response" is parsed only
	 * when the action is the counters request.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			if (!data.isEmpty()) {
				if (data.containsKey("error")) {
					String msg = data.getString("error");
					showErrorDialog(msg);
				} else if (data.containsKey("response")) {
					String response = data.getString("response");
					if ("get_section_counters".equals(intent.getAction())) {
						new ParseCounters().execute(response);
					}
				}
			}
		}
	};
	
	/**
	 * Parses the JSON response from the server into a list of counters
	 */
	private class ParseCounters extends AsyncTask<String, Integer, List<Counter>> {
		@Override
		protected List<Counter> doInBackground(String... response) {
			String reply = response[0];
			
			GsonBuilder builder = new GsonBuilder();
			// Dates in the reply must follow this pattern to be parsed.
			builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			Gson gson = builder.create();
			
			// The TypeToken keeps the List<Counter> element type that erasure would drop, so Gson
			// builds Counter objects rather than generic maps.
			Type type = new TypeToken<List<Counter>>(){}.getType();
			List<Counter> list = null;
			try {
				// Malformed JSON, or a null or blank reply, leaves the list null, and
				// onPostExecute offers a retry.
				list = gson.fromJson(reply, type);
			}
			catch (JsonSyntaxException ex) {}
			
			return list;
		}
		
		@Override
		protected void onPostExecute(List<Counter> list) {
			// Non-ACTIVE counters are discarded: a reply of three with one ACTIVE forwards
			// straight to that counter, and a reply with none ACTIVE forwards to a new Counter
			// carrying the stadium's default vendor id. Only two or more ACTIVE counters reach the
			// wheel.
			if (list != null && !list.isEmpty()) {
				mCounters = new ArrayList<Counter>();
				
				for (int i = 0; i < list.size(); i++) {
					if ("ACTIVE".equals(list.get(i).getStatusDescription()))
						mCounters.add(list.get(i));
				}
				
				if (mCounters.size() == 1) {
					mCounter = mCounters.get(0);
					selectFirstScreen(true);
				} else if (mCounters.size() == 0) {
					mCounter = new Counter();
					mCounter.setId(mStadium.getDefaultVendorId());
					selectFirstScreen(true);
				} else {
					// The spinner is hidden only in this branch; the other branches leave it
					// showing because the activity is finishing.
					toggleSpinner(View.GONE);
					
					mAdapter.setList(mCounters);
					mAdapter.notifyDataChangedEvent();
				}

				enableButton(true);
			} else if (list == null) {
				showErrorDialog(getString(R.string.appetize_error_uncaught));
			} else {
    			// An empty but valid list closes the screen with a notice rather than offering a
    			// retry.
    			finish();
				Toast.makeText(getApplicationContext(), "There are no counters currently open", Toast.LENGTH_LONG).show();
    		}
		}
	}
	
	/** onClick listener for Continue button on Select Counter screen **/
	public void onContinueClick(View target) {
		// Rereads the item at mSelected, so the counter sent on matches the wheel's current
		// position.
		mCounter = mAdapter.getItem(mSelected);
		
		if ("ACTIVE".equals(mCounter.getStatusDescription())) {
			selectFirstScreen(false);
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.appetize_closed, mCounter.getName()), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Finishing first removes this screen from the back stack; getIntent still works afterwards
	 * because finish only schedules destruction. Every branch passes on the original extras plus
	 * the chosen counter under "counter".
	 */
	private void selectFirstScreen(boolean finish) {
		if (finish) {
			finish();
		}
		
		// Comparisons ignore case: null, FOOD, DRINK and ALCOHOL open FoodActivity, MERCH and
		// featured open BrowseActivity, MIXER and MIXER_BUILT open BuildDrinkActivityNew, and any
		// other value starts nothing.
		if (mCounter.getFirstScreen() == null || "FOOD".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent i = new Intent(this, FoodActivity.class);
			i.putExtras(getIntent().getExtras());
			i.putExtra("counter", mCounter);
			startActivity(i);
		} else if ("DRINK".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent i = new Intent(this, FoodActivity.class);
			i.putExtras(getIntent().getExtras());
			i.putExtra("counter", mCounter);
			startActivity(i);
		} else if ("ALCOHOL".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent i = new Intent(this, FoodActivity.class);
			i.putExtras(getIntent().getExtras());
			i.putExtra("counter", mCounter);
			startActivity(i);
		} else if ("MERCH".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent intent = new Intent(this, BrowseActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("counter", mCounter);
			startActivity(intent);
		} else if ("MIXER".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent intent = new Intent(this, BuildDrinkActivityNew.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("counter", mCounter);
			startActivity(intent);
		} else if ("featured".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent intent = new Intent(this, BrowseActivity.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("counter", mCounter);
			startActivity(intent);
		}  else if ("MIXER_BUILT".equalsIgnoreCase(mCounter.getFirstScreen())) {
			Intent intent = new Intent(this, BuildDrinkActivityNew.class);
			intent.putExtras(getIntent().getExtras());
			intent.putExtra("counter", mCounter);
			startActivity(intent);
		} 
	}
	
	/**
	 * Any value other than View.VISIBLE restores the layout and Continue button and removes the
	 * spinner.
	 */
	private void toggleSpinner(int visibility) {
		if (visibility == View.VISIBLE) {
			mLayout.setVisibility(View.INVISIBLE);
			mSpinner.setVisibility(View.VISIBLE);
			findViewById(R.id.continueBtn).setVisibility(View.INVISIBLE);
		} else {
			mLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.continueBtn).setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);
		}
	}
	
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.appetize_error);
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	builder.setMessage(msg);
    	// Retry sends the same request again with the current stadium, level and section ids.
    	builder.setPositiveButton(R.string.appetize_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getCounters();
			}
		});
    	// Cancel goes through dialog.cancel, so both it and the back key reach the cancel
    	// listener, which closes the screen.
    	builder.setNegativeButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
    	});
    	builder.show();
	}
}
