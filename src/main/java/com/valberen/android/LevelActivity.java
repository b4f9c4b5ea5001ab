/*
 * Lets the user pick a venue level on a scrolling wheel and passes the choice on to the
 * seat-selection screen. On resume it registers a local receiver for "get_stadium_levels". If the
 * wheel is still empty, it reads the stadium from the launching intent and starts WebService with
 * a path chosen by the stadium's seat-required mode. The reply is parsed off the main thread into
 * Level objects, which fill the adapter and enable the continue button; errors open a retry
 * dialog. The layout and action bar depend on the intent extras: a serialized MenuProxy, an
 * onBackPressProxy, or neither. In checkout mode the seat screen's result is passed back with the
 * chosen level added.
 */
package com.valberen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Level;
import com.valberen.android.data.LevelNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.wheel.OnWheelChangedListener;
import com.valberen.android.wheel.WheelView;
import com.valberen.android.widget.LevelWheelAdapter;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that enables user to choose venue's level
 * 
 */
public class LevelActivity extends MenuBaseActivity implements View.OnTouchListener{
    private static final String TAG = "LevelActivity";
	private WheelView mWheel;
	private LevelWheelAdapter mAdapter;
	private Stadium mStadium;
	private Counter mCounter;
	/**
	 * True when launched from checkout; the seat screen is then started for a result, and its OK
	 * result is passed back to this activity's caller.
	 */
	private boolean mCheckout = false;
	private Button mContinueBtn;
	private LocalBroadcastManager mBroadcastManager;
	
	/** proxy object that handles action bar behavior */
	private MenuProxy	menuProxy;

	/** initializes views and the action bar proxy */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		initActionBarProxy();
		
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	/**
	 * Declare the AppetizeLibrary Flurry API key and initialize the session
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    // The session opened here is closed in onStop, so it spans the time the screen is visible.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	 }
	
	/**
	 * Close AppetizeLibrary Flurry current session
	 */
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so replies that arrive while paused are not
		// delivered. The action string must match the requestType given to WebService in
		// getLevels.
		mBroadcastManager.registerReceiver(mReceiver, new IntentFilter("get_stadium_levels"));
		
		// Levels are requested only while the adapter is empty, so resuming after a successful
		// load does not fetch them again.
		if(mAdapter.getItemsCount() == 0) getLevels();
	}
	
	@Override
	protected void onPause() {
		mBroadcastManager.unregisterReceiver(mReceiver);
		super.onPause();
	}
	
	
	/**
	 * The content view is set first because every findViewById below needs it. mAdapter is created
	 * here and read by onResume, which always runs after onCreate.
	 */
	private void initViews(){
		
		setContentViewWithNavIfRequired(R.layout.appetize_level_counter);

		mContinueBtn = (Button)findViewById(R.id.continueBtn);
		mWheel = (WheelView) findViewById(R.id.wheel);

		mWheel.setVisibleItems(6);
		mWheel.addChangingListener(mOnChangingListener);

		mAdapter = new LevelWheelAdapter(this);
		mWheel.setViewAdapter(mAdapter);
		// Action Bar
		((ImageButton)findViewById(R.id.action_navigation_btn)).setImageResource(R.drawable.appetize_back);
		// onTouch returns false, so this listener only adds the pressed tint and the view still
		// handles the touch normally.
		findViewById(R.id.action_navigation_btn).setOnTouchListener(this);
		findViewById(R.id.cart_total).setVisibility(View.GONE);
	}
	
	/**
	 * Chooses one of three action-bar setups from the intent extras. With no extras, the plain
	 * layout and its built-in title bar are used. Any extras also supply mCounter, which the
	 * seat-based request in getLevels reads.
	 */
	public void setContentViewWithNavIfRequired(int layoutResID) {
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras == null || extras.isEmpty()){
			super.setContentView(layoutResID);
            ((TextView)findViewById(R.id.appetize_actionbar_title)).setText(getTitle());
		}else{
			//retrieve param that was serialized in the bundle
			menuProxy = (MenuProxy)extras.getSerializable("INTENT_PROXY_PARAM");
			//retrieve Counter param that was parcelable in the bundle
			mCounter = extras.getParcelable("counter");
			//if proxy not found display the basic action bar
			if(menuProxy == null){
				// onBackPressProxy is inherited; when it is set, the support action bar shows a
				// custom view whose close button runs the proxy callback and then finishes the
				// activity.
				if(onBackPressProxy != null){
					setContentView(layoutResID);
					ActionBar ab = getSupportActionBar();
					if(ab != null){
						mActionBarStatus = ON_BACK_PRESS_PROXY;
						ab.show();
						findViewById(R.id.actionbar).setVisibility(View.GONE);
						ab.setDisplayShowCustomEnabled(true);
						ab.setCustomView(R.layout.appetize_custom_action_bar);
						ab.setDisplayShowHomeEnabled(false);
						ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
						findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							    //execute the X click implementation
								onBackPressProxy.OnBackPress(LevelActivity.this);
								//close activity
								finish();
							}
						});
					}
				}else{
					super.setContentView(layoutResID);
		            ((TextView)findViewById(R.id.appetize_actionbar_title)).setText(getTitle());
				}
				// Returning here skips the MenuProxy setup below.
				return;
			}
			// The proxy installs the layout along with its navigation. The title below is tinted
			// by a span that covers the whole text, from 0 to its length.
			menuProxy.setContentViewWithNavigation(this, layoutResID);
			// hide the basic action bar and enable the action bar
			ActionBar ab = getSupportActionBar();
			if(ab != null){
				mActionBarStatus = MENU_PROXY;
				ab.show();
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(true);

                ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_color_appetizelibrary));

                // Set title
                Spannable actionBarTitle = new SpannableString(getTitle());
                actionBarTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action_bar_text_color_appetizelibrary)), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ab.setTitle(actionBarTitle);
            }
			// Hides the in-layout title bar because the support action bar replaces it; this step
			// runs even when getSupportActionBar returned null.
			findViewById(R.id.actionbar).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The proxy gets the first chance to handle the item; the default handling runs when there
		// is no proxy or the proxy declines it.
		if(menuProxy != null){
			if(menuProxy.handleOptionsItemSelected(this, item)){
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void onActionBtnClick(View v){
		if (v.getId() == R.id.action_navigation_btn) {
			finish();
		}
	}
	
	/**
	 * Wheel changed listener, stores the selected position
	 */
	private OnWheelChangedListener mOnChangingListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			mSelectedPosition = newValue;
		}
	};	
	
	/**
	 * Updated by the wheel listener. It starts at 0, so continuing without scrolling selects the
	 * first level.
	 */
	private int mSelectedPosition;
	

	/**
	 * Enables the continue button, or disables it and shows the loading text
	 */
	private void enableButton(boolean enable){
	    mContinueBtn.setEnabled(enable);
        mContinueBtn.setText(enable ? R.string.appetize_confirm_btn : R.string.appetize_loading);
	}
	
	/**
	 * Reads the provided stadium and requests its levels, or reports that ordering is closed
	 */
	private void getLevels(){
		// The button stays disabled with the loading text until levels are parsed; with no extras
		// nothing is requested and it stays that way.
		enableButton(false);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null && !extras.isEmpty()){
			Stadium stadium = extras.getParcelable("stadium");
			// A missing stadium, or an open value of 0 or less, shows the closed dialog instead,
			// and its OK button finishes the activity.
			if(stadium != null && stadium.getIsOpen() > 0){
				getLevels(stadium, extras.getBoolean("checkout"));
			}else{
                CharSequence title = getText(R.string.appetize_mobile_order_closed_title);
                ErrorDialog.showOkDialog(this, title, getResources().getString(R.string.appetize_vendor_type_server_no_vendors_error_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
			}
		}
	}
	
	/**
	 * Start web service to obtain list of levels
	 */
	private void getLevels(Stadium stadium, boolean checkout){
		mStadium = stadium;
		mCheckout = checkout;

		WidgetUtils.InitializedImageLoader(getApplicationContext()).displayImage(mStadium.getImageUrl(), (ImageView)findViewById(R.id.stadium_image));
		if(mStadium.getDistance() != null) {
		    findViewById(R.id.distance).setVisibility(View.VISIBLE);
		    ((TextView)findViewById(R.id.distance)).setText(mStadium.getDistance() + " MI");
		} else {
			findViewById(R.id.distance).setVisibility(View.GONE);
		}
		
		// If we have event, show event dates and names
		if(mStadium.getEvent() != null) {
		    findViewById(R.id.event).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.event)).setText(mStadium.getEventDescription());
			((TextView)findViewById(R.id.stadium_name)).setText(mStadium.getEventDateAndPlace());
		} else {
			findViewById(R.id.event).setVisibility(View.GONE);
			((TextView)findViewById(R.id.stadium_name)).setText(mStadium.getName());
		}
		
		
		// Seat-required 1 requests the venue's levels, and 2 requests the seats of the vendor
		// given by the counter from the extras; any other value leaves action null. Example: venue
		// id 12 in mode 1 gives "/venues/12/levels".
		String action = null;
		if(mStadium.getSeatRequired() == 1)
			action = String.format("/venues/%d/levels", stadium.getId());
		else if(mStadium.getSeatRequired() == 2)
			action = String.format("/venues/%d/vendors/%d/seats", stadium.getId(), mCounter.getId());
		
		
		// The reply comes back as a local broadcast handled by mReceiver, tagged with this
		// requestType.
		Intent intent = new Intent(this, WebService.class);
		intent.setAction(action);
		intent.putExtra("requestType", "get_stadium_levels");
		intent.putExtra("api_key", Preferences.API_KEY);
		startService(intent);
	}
	
	/**
	 * Receiver to handle get levels Web Service response
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();
			// A reply carrying neither an error nor a response key is ignored, so the button stays
			// disabled with the loading text.
			if(!data.isEmpty()){
				String msg;
				if(data.containsKey("error")){
					msg = data.getString("error");
					showErrorDialog(msg);
				}
				else if(data.containsKey("response")){
					String response = data.getString("response");
					new ParseItems().execute(response);
				}
			}
		}
	};
	
	/**
	 * Parses levels list in background thread
	 */
	private class ParseItems extends AsyncTask<String, Integer, List<Level>> {
		
		/**
		 * Mode 1 parses straight into Level objects; mode 2 parses LevelNew items and wraps each
		 * one in a Level. Malformed JSON is caught and leaves the list as it was before parsing,
		 * empty in mode 1. A null result from Gson is passed through to onPostExecute.
		 */
		protected List<Level> doInBackground(String... response) {
			String reply = response[0];
			List<Level> list = new ArrayList<Level>();
			
			try {
				
				Gson gson = new Gson();
			    Type type = null;
			    
				// mStadium is read on the background thread; getLevels sets it before it starts
				// the service whose reply leads here.
				if(mStadium.getSeatRequired() == 1) {
					type = new TypeToken<List<Level>>() {}.getType();
					list = gson.fromJson(reply, type);
				}
				else if(mStadium.getSeatRequired() == 2) {
					List<LevelNew> new_list = new ArrayList<LevelNew>();
					type = new TypeToken<List<LevelNew>>() {}.getType();
					new_list = gson.fromJson(reply, type);
					
					for(int i = 0; new_list != null && i < new_list.size(); i++) {
						Level level = new Level(new_list.get(i));
						list.add(level);
					}
				}
				
			} catch(JsonSyntaxException e) {
				if(Preferences.isAppetizeLogEnabled)
					 Log.e("APPETIZE_SDK", "Parse Levels: " + e.toString());
			}
			if(Preferences.isAppetizeLogEnabled)
				Log.i("APPETIZE_SDK", "Parsed Levels: " + (list == null ? 0 : list.size()));
			return list;
		}
		
    	protected void onPostExecute(List<Level> list) {
    		
    		// Without levels (a null, blank or malformed reply, or an empty list) the wheel stays
    		// as it is and the button disabled, and the error dialog offers a retry.
    		if(list != null && !list.isEmpty()){
    			// The cast holds because Gson builds an ArrayList for a List target, and mode 2
    			// fills an ArrayList directly.
    			mAdapter.setList((ArrayList<Level>)list);
    			mAdapter.notifyDataChangedEvent();
    			enableButton(true);
    		}else{
    			showErrorDialog(getString(R.string.appetize_error_uncaught));
    		}
    	}
	}
	
	
	/**
	 * Stores the chosen level's name and id in shared preferences, then forwards the stadium,
	 * level, counter, checkout flag and menu proxy to the seat screen. The index comes from
	 * mSelectedPosition, and the button is enabled only after the levels have loaded.
	 */
	public void onContinueClick(View target){
		Level level = mAdapter.getItem(mSelectedPosition);
        SharedPreferencesUtil.putSharedPreferencesString(this, "level", level.getName());
        SharedPreferencesUtil.putSharedPreferencesLong(this, "level_id", level.getId());
		Intent i = new Intent(this, SectionSeatRowActivity.class);
		i.putExtra("stadium", mStadium);
		i.putExtra("level", level);
		i.putExtra("counter", (Counter) getIntent().getExtras().getParcelable("counter"));
		i.putExtra("checkout", mCheckout);
		i.putExtra("INTENT_PROXY_PARAM", menuProxy);
		// Outside checkout the seat screen is simply opened. In checkout its result is awaited in
		// onActivityResult.
		if(!mCheckout){
			this.startActivity(i);	
		}else{
			startActivityForResult(i, REQUEST_CHANGE_SEAT_AT_CHECKOUT);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == REQUEST_CHANGE_SEAT_AT_CHECKOUT){
			if(resultCode == Activity.RESULT_OK){
				// The level still selected on the wheel is added to the seat screen's result data
				// and returned with RESULT_OK. Any other result code leaves this activity open
				// with a canceled result set.
				Level level = mAdapter.getItem(mSelectedPosition);
				data.putExtra("level", level);
				setResult(Activity.RESULT_OK, data);
				finish();						
			}else{
				setResult(Activity.RESULT_CANCELED);
			}
		}
	}
	
	/**
	 * Retry runs getLevels again from the intent extras. Cancel, and dismissing the dialog with
	 * back, both reach the cancel listener, which finishes the activity.
	 */
	private void showErrorDialog(String msg) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appetize_error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.appetize_retry, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	getLevels();
		    }
		});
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

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// On press the background is darkened with a translucent black overlay, and on release the
		// overlay is cleared.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			Drawable draw = v.getBackground();
			
			draw.setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
			
			v.setBackground(draw);
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			Drawable draw = v.getBackground();
			
			draw.setColorFilter(null);
			
			v.setBackground(draw);
		}
		
		return false;	
	}

	/**
	 * These base-class hooks do nothing on this screen.
	 */
	@Override
	protected void updateScreen() {
	}

	@Override
	protected void toggleSpinner(int visible) {
	}

	@Override
	protected void enableDisableMainView(boolean enable) {
	}
	
}
