/*
 * Base screen that wraps each subclass layout in a sliding navigation menu and runs what that menu
 * does. onCreate hides the stock action bar and sets up storage. onResume reloads the user, auth
 * token and seat from storage, rebuilds the menu rows and starts listening for local "login"
 * broadcasts; onPause stops listening. A menu tap is read back by position in the same row order
 * that navAdapter builds, so both depend on the user type and on whether a stadium came in the
 * intent. Subclasses supply toggleSpinner and enableDisableMainView, which the login receiver and
 * the slider callbacks call, plus updateScreen.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.AuthToken;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.User;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;
import com.valberen.android.util.CustomTypefaceSpan;
import com.valberen.android.widget.MenuAdapter;
import com.valberen.android.widget.SlidingMenuLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuBaseActivity extends ActionBarActivity implements SlidingMenuLayout.SlidingListener, ActionBarSettings
{
	private static final String TAG = "MenuCartBaseActivity";
	
	/**
	 * Request codes used between the login, guest, edit and seat screens.
	 * REQUEST_CHANGE_SEAT_AT_CHECKOUT keeps the numbering going at 5.
	 */
	public static final int REQUEST_CREATE = 0;
	public static final int REQUEST_EDIT = 1;
	public static final int REQUEST_GUEST = 2;
	public static final int REQUEST_LOGIN = 3;
	public static final int REQUEST_SEAT_CHECKOUT = 4;
    public static final int REQUEST_CHANGE_SEAT_AT_CHECKOUT = 5;
	
	/**
	 * Set by setContentView, so this and mNavList stay null until a subclass sets its layout.
	 */
	protected SlidingMenuLayout mSlider;
    protected ListView mNavList;
    
	protected DbAdapter mDbHelper;
	protected AuthToken mAuthToken;
	protected User mUser;
	
	protected View mMainView;
	
	/**
	 * Seat location, read again from the local database through AppUtil on every resume.
	 */
	protected RowNew mRow;
	protected SeatNew mSeat;
	protected SectionNew mSection;
	
	//////////////////////////////////////////////////////////
	
	protected int mActionBarStatus = NO_PROXY;	
	/**
	 * Modes read by the two title-styling methods: the layout's own title view or the bar title,
	 * the bar title alone, or the close label in the bar's custom view.
	 */
	protected static final int NO_PROXY = 0;
	protected static final int MENU_PROXY = 1;
	protected static final int ON_BACK_PRESS_PROXY = 2;
	private boolean isProxySet = false;			
	
	/////////////////////////////////////////////////////////
	
	private LocalBroadcastManager mBroadcastManager;
	public String mAccessToken;
    public long mAccessExpire;
    
    /**
     * Static, so a proxy set once is shared by every screen of this type; initActionBarProxy hands
     * the bar setup to it when it is set.
     */
    public static ActionBarProxy actionBarProxy;
    public static OnBackPressProxy onBackPressProxy;    
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		// The stock bar is hidden; layouts carry their own title view, appetize_actionbar_title,
		// which the title methods below look up first.
		if( ab != null ) ab.hide();		
		mAuthToken = new AuthToken(this);
        mDbHelper = new DbAdapter(this);
        // Local broadcasts go through the application-wide manager; mReceiver is registered with
        // it in onResume and removed in onPause.
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
	}
	
	protected void initActionBarProxy()
	{
		// With a proxy set, the proxy sets the bar up for this activity; otherwise the layout's
		// title view, if the layout has one, shows the activity title.
		if( actionBarProxy != null )
		{
		   actionBarProxy.setupActionBar(this);
		}
		else
		{
			TextView textViewAbTitle = (TextView)findViewById(R.id.appetize_actionbar_title);
			if( textViewAbTitle != null )
			{
				textViewAbTitle.setText(getTitle());
			}
		}
	}
	
	public void setupBarBackButton()
    {
    	Button back = (Button) findViewById(R.id.barBackButton);
    	TextView barTitleView = (TextView) findViewById(R.id.appetize_actionbar_title);
    	// The back button and the title view both act as back; a layout lacking either one leaves
    	// it unbound.
    	View.OnClickListener listener = new View.OnClickListener()
    	{
			@Override
			public void onClick(View v)
			{				
				MenuBaseActivity.this.onBackPressed();
			}
		};
		if( back != null ) back.setOnClickListener(listener);
		if( barTitleView != null ) barTitleView.setOnClickListener(listener);
    }
	
	/**
	 * Opens the screen named by the counter's first-screen value, compared without case: missing,
	 * FOOD, DRINK and ALCOHOL open FoodActivity; MERCH and featured open BrowseActivity, and MERCH
	 * also sets the MERCH flag; MIXER and MIXER_BUILT open BuildDrinkActivityNew. Each opened
	 * screen gets this intent's extras plus the counter, and this activity finishes. With no
	 * counter, or any other value, nothing happens.
	 */
	@SuppressWarnings("deprecation")
	private void selectFirstScreen()
    {
    	Counter counter = getIntent().getParcelableExtra("counter");
    	if( counter != null )
        {
        	if( counter.getFirstScreen() == null || "FOOD".equalsIgnoreCase(counter.getFirstScreen()))
			{
				Intent i = new Intent(this, FoodActivity.class);
				i.putExtras(getIntent().getExtras());
            	i.putExtra("counter", counter);
            	startActivity(i);
            	overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
            	finish();
			}
        	else if("DRINK".equalsIgnoreCase(counter.getFirstScreen()))
        	{
        		Intent i = new Intent(this, FoodActivity.class);
				i.putExtras(getIntent().getExtras());
            	i.putExtra("counter", counter);
            	startActivity(i);
            	overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
            	finish();
        	}
        	else if("ALCOHOL".equalsIgnoreCase(counter.getFirstScreen()))
        	{
        		Intent i = new Intent(this, FoodActivity.class);
				i.putExtras(getIntent().getExtras());
            	i.putExtra("counter", counter);
            	startActivity(i);
            	overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
            	finish();
        	}
        	else if("MERCH".equalsIgnoreCase(counter.getFirstScreen()))
        	{
                Intent intent = new Intent(this, BrowseActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                intent.putExtra("MERCH", true);
                startActivity(intent);
        		overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
        		finish();
        	}
        	else if("MIXER".equalsIgnoreCase(counter.getFirstScreen()))
        	{
        		Intent intent = new Intent(this, BuildDrinkActivityNew.class);
        		intent.putExtras(getIntent().getExtras());
        		intent.putExtra("counter", counter);
                startActivity(intent);
        		overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
        		finish();
        	}
        	else if("featured".equalsIgnoreCase(counter.getFirstScreen()))
        	{
        		Intent intent = new Intent(this, BrowseActivity.class);
        		intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                startActivity(intent);
        		overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
        		finish();
        	}
            else if("MIXER_BUILT".equalsIgnoreCase(counter.getFirstScreen()))
            {
                Intent intent = new Intent(this, BuildDrinkActivityNew.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                startActivity(intent);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            }
        }
    }

	@Override
	protected void onResume()
	{
		// User and token are rebuilt from stored data on every resume, so changes saved on other
		// screens show up here.
		mAuthToken = new AuthToken(getApplicationContext());
		mUser = new User(getApplicationContext());
		
		// Section, row and seat are read fresh from the local database each time.
		mSection = AppUtil.getSection(mDbHelper);
		mRow = AppUtil.getRow(mDbHelper);
		mSeat = AppUtil.getSeat(mDbHelper);
		
		// The menu rows are built here, before the receiver is registered.
		initNavSlider();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("login");
		// Only "login" broadcasts reach mReceiver, and only while the screen is in front, since
		// onPause unregisters it.
		mBroadcastManager.registerReceiver(mReceiver, filter);

        // Rebound on each resume; it looks the views up by id and needs the layout to be set.
        setupBarBackButton();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mBroadcastManager.unregisterReceiver(mReceiver);
	}

	@Override
    public void setContentView(int layoutId)
    {
        // As in MenuCartBaseActivity: the menu, then the screen, in the slider.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then attached through the slider.
        mMainView = inflater.inflate(layoutId, null);
        // A touch on the screen first closes an open menu.
        mMainView.setOnTouchListener(mOnTouchListener);
        mSlider = new SlidingMenuLayout(this, this);
        View menu = inflater.inflate(R.layout.appetize_navigation_list, null);
        mNavList = (ListView) menu.findViewById(R.id.nav_list);
        // Row taps go to mNaviListListener, which reads them by position.
        mNavList.setOnItemClickListener(mNaviListListener);
        mSlider.addView(menu);
        mSlider.addView(mMainView);
        // The slider is the activity's content, so findViewById searches both the menu and the
        // screen.
        super.setContentView(mSlider);
    }   

	protected abstract void updateScreen();
    
    /** Update view */
    protected abstract void toggleSpinner(int visible);
    
    protected void initNavSlider()
    {
    	// mStadium is read again from the intent; whether it is present decides if the
    	// first-screen row exists, both in navAdapter and in the tap handler.
    	mStadium = getIntent().getParcelableExtra("stadium");
    	// Guarded because the list exists only after setContentView.
    	if( mNavList != null ) mNavList.setAdapter(navAdapter(this, mStadium != null, mUser, mDbHelper));
    }
    
    /**
     * The menu rows in the order mNaviListListener reads them: the seat; the first screen when a
     * venue is known; then payment, account, support and log out for a signed-in user (type 2),
     * else support, sign in and sign up.
     */
    static MenuAdapter navAdapter(Context context, boolean venue, User user, DbAdapter db)
    {
    	// Each entry pairs a label string resource with its icon drawable.
    	List<int[]> rows = new ArrayList<int[]>();
    	rows.add(new int[] { R.string.appetize_nav_seat, R.drawable.appetize_nav_seat });
    	if( venue ) rows.add(new int[] { R.string.appetize_nav_first_screen, R.drawable.appetize_food_icon });
    	if( user.getUserType() == 2 )
    	{
    		rows.add(new int[] { R.string.appetize_nav_payment, R.drawable.appetize_nav_payment });
    		rows.add(new int[] { R.string.appetize_nav_account, R.drawable.appetize_nav_account });
    		rows.add(new int[] { R.string.appetize_nav_support, R.drawable.appetize_nav_support });
    		rows.add(new int[] { R.string.appetize_nav_logout, R.drawable.appetize_nav_logout });
    	}
    	else
    	{
    		rows.add(new int[] { R.string.appetize_nav_support, R.drawable.appetize_nav_support });
    		rows.add(new int[] { R.string.appetize_nav_login, R.drawable.appetize_nav_account });
    		rows.add(new int[] { R.string.appetize_nav_signup, R.drawable.appetize_nav_account });
    	}
    	// The pairs become parallel label and icon arrays. For example, a signed-out user with a
    	// venue gives five rows: seat, first screen, support, sign in, sign up.
    	String[] labels = new String[rows.size()];
    	int[] icons = new int[rows.size()];
    	for( int i = 0; i < labels.length; i++ )
    	{
    		labels[i] = context.getString(rows.get(i)[0]);
    		icons[i] = rows.get(i)[1];
    	}
    	return new MenuAdapter(context, R.layout.appetize_navigation_list_item, labels, icons, false, db);
    }
    
    /**
     * Returns false, so the touch still reaches the screen's own views after the menu closes.
     */
    protected View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if( event.getAction() == MotionEvent.ACTION_DOWN )
			{
				if( mSlider.isOpen() ) mSlider.closeMenu();					
			}
			return false;
		}
	};
	
	/**
	 * When a stadium is set, positions shift by one, because navAdapter inserts the first-screen
	 * row at 1. For example, a signed-in user without a venue who taps 4 logs out; with a venue, 4
	 * opens support and 5 logs out.
	 */
	protected AdapterView.OnItemClickListener mNaviListListener = new AdapterView.OnItemClickListener()
    {
        @Override
		public void onItemClick(AdapterView<?> parent, View convertView, int position, long id)
        {
        	// user type 2 is a signed-in user
        	if( mUser.getUserType() != 2 )
        	{        
    			if( position == 0 )
    			{
    				if( mStadium != null ) {}
    			}
    			else if( position == 1 )
    			{
    				if( mStadium != null ) selectFirstScreen();
    				else showSupportInfo();
    			}
    			else if( position == 2 )
    			{
    				if( mStadium != null ) showSupportInfo();
    				else showLogin();
    			}
    			else if( position == 3 )
    			{
    				if( mStadium != null ) showLogin();
    				else showSignup();
    			}
    			else if( position == 4 )
    			{
    				if( mStadium != null ) showSignup();
    			}
        	}
        	else
        	{
        		if( position == 0 )
    			{
    				if( mStadium != null ) {}
    			}
    			else if( position == 1 )
    			{
    				if( mStadium != null ) selectFirstScreen();
    				else showEditPaymentInfo();
    			}
    			else if( position == 2 )
    			{
    				if( mStadium != null ) showEditPaymentInfo();
    				else showEditAccountInfo();
    			}
    			else if( position == 3 )
    			{
    				if( mStadium != null ) showEditAccountInfo();
    				else showSupportInfo();
    			}
    			else if( position == 4 )
    			{
    				if( mStadium != null ) showSupportInfo();
    				else logout();
    			}
    			else if( position == 5 )
    			{
    				if( mStadium != null ) logout();
    			}
        	}
        }
    };

    private void showEditPaymentInfo()
    {
    	// A user who is not signed in is sent to sign in; otherwise the payment screen gets this
    	// intent's extras and this activity finishes.
    	if( mUser.getUserType() != 2 )
    	{
    		showLogin();
    	}
    	else
    	{
	    	Intent intent = new Intent(this, EditPaymentProfileActivity.class);
			if( getIntent().getExtras() != null ) intent.putExtras(getIntent().getExtras());
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
	        finish();
    	}
    }
    
    private void showSupportInfo()
    {
//		contact support; the contact screen is a cart screen and needs the venue and vendor
    	if( mStadium != null && getIntent().hasExtra("counter") ) startActivity(new Intent(this, ContactActivity.class).putExtras(getIntent()));
    }
    
    private void showEditAccountInfo()
    {
    	// A signed-out user goes to sign in; a signed-in user gets the password screen only when
    	// both a stadium and a counter are in the intent.
    	if( mUser.getUserType() != 2 )
		{
			showLogin();
		}
    	else if( mStadium != null && getIntent().hasExtra("counter") ) startActivity(new Intent(this, ChangePasswordActivity.class).putExtras(getIntent()));
    }
    
    private void showSignup()
    {
//		simple signup
    	startActivity(new Intent(this, SignupActivity.class));
    }
    
    protected void showHome()
    {
//    	home intent is implemented by the derived classes
    }
    
    protected void showLogin()
    {
    	// Also reached from the payment and account entries when no one is signed in.
    	startActivity(new Intent(this, SigninActivity.class));
    }
     
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
		public void onReceive(Context context, Intent intent)
        {
            // The spinner is hidden first. An error extra then shows a dialog and a response extra
            // is handled as login JSON; error wins when both are present.
            toggleSpinner(View.GONE);
            Bundle data = intent.getExtras();
            if( !data.isEmpty() )
            {
                if( data.containsKey("error") )
                {
                	String msg = data.getString("error");
                	showErrorDialog(msg);
                }
                else if( data.containsKey("response") )
                {
                	String response = data.getString("response");
                	onLoginResponse(response);
                }
            }
        }
    };
    
    /** response is the json response from server */
    private void onLoginResponse(String response)
    {
    	boolean success = false;
        Gson gson = new Gson();
        
        try
        {
            mUser = gson.fromJson(response, User.class);
            // A non-null parsed user counts as a successful login once it is saved. Malformed
            // JSON counts as a failure.
            if( mUser != null )
            {
            	success = mUser.save(getApplicationContext());
            }
        }
        catch(JsonSyntaxException e)
        {
            success = false;            
        }
        
        // A failed parse, a null user or a failed save all end here with the login error toast.
        if( !success )
        {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.appetize_error_login), Toast.LENGTH_SHORT).show();            
        }
        else
        {
            boolean checkout = getIntent().getBooleanExtra("checkout", false);
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.appetize_logged_in), Toast.LENGTH_SHORT).show();
            // Only screens opened with the checkout flag report RESULT_OK. The activity is not
            // finished here, so the caller gets the result when it closes.
            if( checkout )
            {
            	setResult(RESULT_OK);
            }            
        }
    }
    
    private void showErrorDialog(String msg)
	{
		// One-button dialog; the button only cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appetize_error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.appetize_okay, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// The user is rebuilt from stored data before the base handling, so anything saved by the
    	// screen that just closed shows up in mUser.
    	mUser = new User(getApplicationContext());
    	super.onActivityResult(requestCode, resultCode, data);    	
    }
    
    
     
     private void logout()
     {
     	// The progress dialog stays up until the guest-token request ends, whether it succeeds or
     	// fails.
     	final ProgressDialog pg = ProgressDialog.show(this, null, getResources().getString(R.string.appetize_user_logging_off_dialog_text));
     	// Signing out asks the server for a new guest token.
     	WebClient.sendRequestV3(this, "get", "/authentication/new_guest_token", Request.paramsBundleWithApiKey(), new WebClient.ResponseHandler()
     	{
     		@Override
             public void onSuccess(String response)
             {                 
                 if (pg!=null) if( pg.isShowing() ) pg.cancel();                 
                 Toast.makeText(getApplicationContext(), R.string.appetize_user_logged_out_successfully, Toast.LENGTH_SHORT).show();
                 // The guest token is stored first, then the user is cleared, then the menu is
                 // rebuilt from the cleared user.
                 saveGuestAuthToken(response);
                 mUser.clear(getApplicationContext());
                 initNavSlider();
             }
     		
     		@Override
		    public void onFailure(Throwable error, String content)
		    {
		        Toast.makeText(getApplicationContext(), R.string.appetize_user_logging_out_failed, Toast.LENGTH_SHORT).show();
		        // On failure the stored user and token stay as they were.
		        pg.dismiss();
		    }
     	});     	
     }
     
     private void saveGuestAuthToken(String response)
     {          
          try
          {
              // Expects auth_token and expiration_date in the response. A missing key or bad JSON
              // throws JSONException, which is dropped, so the stored token is not replaced.
              JSONObject json = new JSONObject(response);
              String auth_token = json.getString("auth_token");
              String expiry = json.getString("expiration_date");
              mAuthToken = new AuthToken(auth_token, expiry, true);
              mAuthToken.saveAuthToken(this);
          }
          catch (JSONException e)
          {

          }
      }
     
     public User getCurrentUser()
     {
     	return mUser;
     }
     
     public void setUser(User user)
     {
     	this.mUser = user;
     }
     
     protected abstract void enableDisableMainView(boolean enable);
     
     @Override
 	public void onClose()
 	{
         // Slider callbacks: closing re-enables the main view and opening disables it, each
         // through runOnUiThread, so the view change runs on the main thread.
         runOnUiThread(new Runnable()
         {    
             @Override
             public void run()
             {
                 enableDisableMainView(true);
             }
         });
 	}
 
 	@Override
 	public void onOpen()
 	{
         runOnUiThread(new Runnable()
         {    
             @Override
             public void run()
             {
                 enableDisableMainView(false);
             }
         });
 	}
 	
 	public void setActionBarTitleFontSize(float textSize)
    {
    	// Where the size lands depends on mActionBarStatus: the layout's title view, in sp, or
    	// else the bar title scaled against 18. For example, 27 gives 27/18 = 1.5 times the normal
    	// size.
    	ActionBar ab = getSupportActionBar();
    	if( mActionBarStatus == NO_PROXY )
        {
    		TextView actionBarTitleTextView = (TextView)findViewById(R.id.appetize_actionbar_title);
    		if( actionBarTitleTextView != null )
    		{
    			actionBarTitleTextView.setText(getTitle());
    			actionBarTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    		}
    		else
    		{
    			if( ab != null )
    			{
    			   // The span covers the whole title, and the styled copy replaces the bar title.
    			   Spannable actionBarTitle = new SpannableString(ab.getTitle());
    			   actionBarTitle.setSpan(new RelativeSizeSpan(((float) (textSize/18.0)) ), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    			   ab.setTitle(actionBarTitle);
    			}
    		}
        }
    	else if( mActionBarStatus == MENU_PROXY )
    	{
    		if( ab != null )
			{
				Spannable actionBarTitle = new SpannableString(ab.getTitle());
				actionBarTitle.setSpan(new RelativeSizeSpan(((float) (textSize/18.0)) ), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ab.setTitle(actionBarTitle);
			}		
    	}
    	else if( mActionBarStatus == ON_BACK_PRESS_PROXY )
    	{
    		if( ab != null )
			{
			   // In this mode the close label in the bar's custom view is sized, not a title.
			   View rootView = ab.getCustomView();
			   TextView closeTextView = (TextView)rootView.findViewById(R.id.close);
			   closeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}	
    	}
    }
 	
 	public void setActionBarTitleFontFromAssets(String fontName)
 	{
 		Typeface selectedFont = null;
 		// Loads assets/fonts/<fontName> only when AppUtil reports it available, and keeps it for
 		// getActionBarFont.
 		if (AppUtil.isFontAvailable(this, fontName))
 		{
 		   selectedFont = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
 		   mActionBarFont = selectedFont;
 		}
 		else
 		{
 			// With the font missing, selectedFont stays null, every branch below then skips, and
 			// mActionBarFont keeps any earlier font.
 			if(Preferences.isAppetizeLogEnabled)
 			{
 				Log.d("APPETIZE_SDK", "Specified font is not available in assets/fonts directory");
 			}
        }
 		
 		if( mActionBarStatus == NO_PROXY )
        {
 			if( selectedFont != null )
 			{
	 			TextView actionBarTitleTextView = (TextView)findViewById(R.id.appetize_actionbar_title);
				if( actionBarTitleTextView != null )
				{
					actionBarTitleTextView.setTypeface(selectedFont);
				}
				else
				{
					ActionBar ab = getSupportActionBar();
					if( ab != null && selectedFont != null )
					{
					      Spannable actionBarTitle = new SpannableString(ab.getTitle());
					      actionBarTitle.setSpan(new CustomTypefaceSpan(selectedFont), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					      ab.setTitle(actionBarTitle);
					}
				}
 			}
        }
 		else if( mActionBarStatus == MENU_PROXY )
 		{
 			ActionBar ab = getSupportActionBar();
			if( ab != null && selectedFont != null )
			{
			      Spannable actionBarTitle = new SpannableString(ab.getTitle());
			      actionBarTitle.setSpan(new CustomTypefaceSpan(selectedFont), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			      ab.setTitle(actionBarTitle);
			}
 		}
 		else if( mActionBarStatus == ON_BACK_PRESS_PROXY )
 		{
 			ActionBar ab = getSupportActionBar();
			if( ab != null && selectedFont != null )
			{
			   View rootView = ab.getCustomView();
			   TextView closeTextView = (TextView)rootView.findViewById(R.id.close);
			   closeTextView.setTypeface(selectedFont);
			}
 		}
 	}
 	
 	/**
 	 * Last font loaded by setActionBarTitleFontFromAssets; null until one load succeeds.
 	 */
 	private Typeface mActionBarFont;
 	
 	public Typeface getActionBarFont()
    {
    	return mActionBarFont;
    }
 	
 	private float mActionBarTitleTextSize;
 	
 	public float getActionBarTitleTextSize()
 	{
 		return mActionBarTitleTextSize;
 	}
 
	/**
	 * Venue from the intent, set in initNavSlider; it decides which menu rows exist and how taps
	 * map to them.
	 */
	private Stadium mStadium;
 
}
