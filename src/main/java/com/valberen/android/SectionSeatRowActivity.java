/*
 * Lets the user pick a section, row and seat on three linked wheels for the stadium passed in the
 * intent. On resume it listens for local "combine_seats" broadcasts and, if no sections are loaded
 * yet, starts WebService with a seats path. The reply comes back as a broadcast, ParseItems parses
 * it off the main thread and fills the wheels. Scrolling the section wheel rebuilds the row and
 * seat lists, and scrolling the row wheel rebuilds the seats. Continue replaces the stored level,
 * section, row and seat, then moves on, returns the pick to the caller, or confirms the save.
 */
package com.valberen.android;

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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Level;
import com.valberen.android.data.LevelNew;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.wheel.OnWheelChangedListener;
import com.valberen.android.wheel.OnWheelScrollListener;
import com.valberen.android.wheel.WheelView;
import com.valberen.android.widget.RowWheelAdapter;
import com.valberen.android.widget.SeatWheelAdapter;
import com.valberen.android.widget.SectionWheelAdapter;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the touch listener that tints the navigation button while it is pressed.
 */
public class SectionSeatRowActivity extends MenuBaseActivity implements View.OnTouchListener {
  
    private static final String TAG = "SectionSeatRowActivity";
    /**
     * Filled from the "checkout" extra; when true, Continue hands the pick back as a result
     * instead of opening the next screen.
     */
    private boolean mCheckout = false;
    
    private Stadium mStadium;
    
    /**
     * Filled from the "level" extra; Continue stamps the stadium id on it and saves it.
     */
    private Level mLevel;
    
    private Button mContinueBtn;
    
    // Sections related
    private WheelView mSectionsWheel;
    private SectionWheelAdapter mSectionsAdapter;
    /**
     * Index into mSectionsAdapter, written only by the wheel's changing listener and read when
     * scrolling ends and on Continue.
     */
    private int mSectionPosition;
    
    // Rows related
    private WheelView mRowsWheel;
    private RowWheelAdapter mRowsAdapter;
    private int mRowPosition;
    
    // Seats related
    private WheelView mSeatsWheel;
    private SeatWheelAdapter mSeatsAdapter;
    private int mSeatPosition;
    
    /**
     * Switches the layout, the navigation button's action, where the level id comes from and what
     * Continue does.
     */
    private boolean mFromVenueInfo;
    
    private LocalBroadcastManager mBroadcastManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so initViews can fill the header; getSectionSeatRow reads the same extra again
        // before each request.
        mStadium = getIntent().getParcelableExtra("stadium");
        mFromVenueInfo = getIntent().getBooleanExtra("from_venue_info", false);
        // initViews reads mStadium without a null check, so a missing "stadium" extra fails here.
        initViews();
        initActionBarProxy();
        // Must exist before onResume, which registers the receiver through it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void updateScreen() {
        // No-op; this screen shows loading only through enableButton's label.
        return;
    }
    
    @Override
    protected void toggleSpinner(int visibility) {
        return;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Analytics session opened in onStart and closed in onStop, so it covers the time the
        // screen is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (mFromVenueInfo) {
            // Re-read on each resume so the label shows the seat currently stored in the database.
            String seat = AppUtil.getSeatString(this, mDbHelper);
            ((TextView) findViewById(R.id.seat_info)).setText(seat);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("combine_seats");
        // Registered in onResume and removed in onPause, so a reply that arrives while paused is
        // lost; the empty-adapter check below then sends the request again.
        mBroadcastManager.registerReceiver(mReceiver, filter);
        // Fetches only while no sections are loaded, so coming back to a loaded screen keeps the
        // wheels and their positions.
        if (mSectionsAdapter.getItemsCount() == 0) {
            getSectionSeatRow();
        } 
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        mBroadcastManager.unregisterReceiver(mReceiver);
    }
    
    private void initViews() {
        setContentView(R.layout.appetize_section_row_seat);
        
        ((TextView) findViewById(R.id.appetize_actionbar_title)).setText(getTitle());
        
        // Stadium distance, event and name
        if (mStadium.getDistance() != null) {
            findViewById(R.id.distance).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.distance)).setText(mStadium.getDistance() + " MI");
        } else {
            findViewById(R.id.distance).setVisibility(View.GONE);
        }
        // With an event, the event text and its date and place take the place of the plain stadium
        // name.
        if (mStadium.getEvent() != null) {
            findViewById(R.id.event).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.event)).setText(mStadium.getEventDescription());
            ((TextView)findViewById(R.id.stadium_name)).setText(mStadium.getEventDateAndPlace());
            
        } else {
            ((TextView)findViewById(R.id.stadium_name)).setText(mStadium.getName());
            findViewById(R.id.event).setVisibility(View.GONE);
        }
        
        mContinueBtn = (Button)findViewById(R.id.continueBtn);
        
        // Setup wheels
        setupSectionsWheel();
        setupRowsWheel();
        setupSeatsWheel();
        
        findViewById(R.id.cart_total).setVisibility(View.GONE);
        // The back arrow is set only outside venue info; from venue info the button toggles the
        // slide menu instead.
        if (!mFromVenueInfo) {
            ((ImageButton) findViewById(R.id.action_navigation_btn)).setImageResource(R.drawable.appetize_back);
        }
        // onTouch returns false, so this tint does not block the button's own click handling.
        findViewById(R.id.action_navigation_btn).setOnTouchListener(this);
        if (mFromVenueInfo) {
            findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.stadium_image).setVisibility(View.GONE);
            findViewById(R.id.stadium_info).setVisibility(View.GONE);
            findViewById(R.id.seat_info).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                }
            });
        } else {
            findViewById(R.id.action_cart_btn).setVisibility(View.GONE);
            findViewById(R.id.btn_layout).setVisibility(View.GONE);
            findViewById(R.id.stadium_image).setVisibility(View.VISIBLE);
            findViewById(R.id.stadium_info).setVisibility(View.VISIBLE);
            findViewById(R.id.seat_info).setVisibility(View.GONE);
        }
    }
    
    /**
     * The navigation button finishes the screen, or toggles mSlider when opened from venue info.
     * The cart button shows a cancellable yes/no alert, and No only dismisses it.
     */
    public void onActionBtnClick(View v) {
        if (v.getId() == R.id.action_navigation_btn) {
            if (!mFromVenueInfo) {
                finish();
            } else {
                if (mSlider.isOpen()) {
                    mSlider.closeMenu();
                } else {
                    mSlider.openMenu();
                }
            }
        } else if (v.getId() == R.id.action_cart_btn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SectionSeatRowActivity.this);
            builder.setTitle(R.string.appetize_alert_title);
            builder.setMessage(R.string.appetize_alert);
            builder.setCancelable(true);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    
    //#region scroll wheel part
    private void setupSectionsWheel() {
        mSectionsWheel = (WheelView) findViewById(R.id.sections);
        // Five rows of each wheel are visible at once; the other two wheels use the same count.
        mSectionsWheel.setVisibleItems(5);
        mSectionsAdapter = new SectionWheelAdapter(this);
        mSectionsWheel.setViewAdapter(mSectionsAdapter);
        mSectionsWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                
            }
            
            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Guards getItem, which would fail on an empty list before the data has loaded.
                if (mSectionsAdapter.getItemsCount() > 0) {
                    // A fresh row adapter is built for the chosen section, and both row and seat
                    // wheels go back to index 0.
                    mRowsAdapter = new RowWheelAdapter(SectionSeatRowActivity.this);
                    mRowsAdapter.setList(mSectionsAdapter.getItem(mSectionPosition).getRows());
                    mRowsWheel.setViewAdapter(mRowsAdapter);
                    mRowsWheel.setCurrentItem(0);
                    mSeatsWheel.setCurrentItem(0);   
                    // Seats come from row 0 to match the row wheel's reset. If the new section has
                    // no rows, the seat wheel keeps its current adapter.
                    if (mRowsAdapter.getItemsCount() > 0) {
                        mSeatsAdapter = new SeatWheelAdapter(SectionSeatRowActivity.this);
                        mSeatsAdapter.setList(mSectionsAdapter.getItem(mSectionPosition).getRows().get(0).getSeats());
                        mSeatsWheel.setViewAdapter(mSeatsAdapter);
                    }                
                }
            }                
        });
        mSectionsWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Only records the index; the lists are rebuilt when scrolling ends, not on every
                // step.
                mSectionPosition = newValue;
            }
        });
    }
        
    private void setupRowsWheel() {
        mRowsWheel = (WheelView) findViewById(R.id.rows);
        mRowsAdapter = new RowWheelAdapter(this);
        mRowsWheel.setVisibleItems(5);
        mRowsWheel.setViewAdapter(mRowsAdapter);
        mRowsWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                if (mRowsAdapter.getItemsCount() > 0) {
                    mSeatsAdapter = new SeatWheelAdapter(SectionSeatRowActivity.this);
                    // Uses the latest section and row indexes from the changing listeners to pick
                    // the seat list.
                    mSeatsAdapter.setList(mSectionsAdapter.getItem(mSectionPosition).getRows().get(mRowPosition).getSeats());
                    mSeatsWheel.setViewAdapter(mSeatsAdapter);
                    mSeatsWheel.setCurrentItem(0);
                }
            }
        });
        mRowsWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                mRowPosition = newValue;
            }
        }); 
    }
    
    private void setupSeatsWheel() {
        mSeatsWheel = (WheelView) findViewById(R.id.seats);
        mSeatsWheel.setVisibleItems(5);
        mSeatsAdapter = new SeatWheelAdapter(this);
        mSeatsWheel.setViewAdapter(mSeatsAdapter);
        mSeatsWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Read by onContinueClick to pick the seat from mSeatsAdapter.
                mSeatPosition = newValue;
            }
        });
    }
    //#endregion
    
    
    private void enableButton(boolean enabled) {
        // While disabled the label reads "loading"; once enabled it reads confirm, or change seat
        // when opened from venue info.
        mContinueBtn.setEnabled(enabled);
        if (!mFromVenueInfo) {
            mContinueBtn.setText(enabled ? R.string.appetize_confirm_btn : R.string.appetize_loading);
        } else {
            mContinueBtn.setText(enabled ? R.string.appetize_change_seat_btn : R.string.appetize_loading);
        }
    }
    
    private void getSectionSeatRow() {
        // Stays disabled until ParseItems fills the wheels, so Continue cannot read empty
        // adapters.
        enableButton(false);
        Bundle extras = getIntent().getExtras();
        // Re-read on each call, including retries, so checkout mode, stadium and level always come
        // from the launching intent.
        if (!extras.isEmpty()) {
            mCheckout = extras.getBoolean("checkout");
            mStadium = extras.getParcelable("stadium");
            mLevel = extras.getParcelable("level");
        }
        // If the stadium is missing or getIsOpen() is not above 0, no request is sent: the closed
        // dialog shows, and OK finishes the activity.
        if (mStadium != null && mStadium.getIsOpen() > 0) {
            WidgetUtils.InitializedImageLoader(getApplicationContext()).displayImage(mStadium.getImageUrl(), (ImageView) findViewById(R.id.stadium_image));
            String action;
            if (!mFromVenueInfo) {
                // Level route, e.g. stadium 5 and level 12 give "/stadiums/5/levels/12/seats".
                // When getSeatRequired() is 2 it becomes the vendor route, e.g.
                // "/venues/5/vendors/7/seats" for counter 7, and ParseItems picks out the level
                // afterwards.
                action = String.format("/stadiums/%d/levels/%d/seats", mStadium.getId(), mLevel.getId());
                if (mStadium.getSeatRequired() == 2) {
                    Counter counter = extras.getParcelable("counter");
                    action = String.format("/venues/%d/vendors/%d/seats", mStadium.getId(), counter.getId());
                }
            } else {
                // The level id comes from shared preferences; if none is stored it is -1, giving
                // ".../levels/-1/seats".
                long levelId = SharedPreferencesUtil.getSharedPreferencesLong(this, "level_id", -1L);
                action = String.format("/stadiums/%d/levels/%d/seats", mStadium.getId(), levelId);
                if (mStadium.getSeatRequired() == 2) {
                    Counter counter = extras.getParcelable("counter");
                    action = String.format("/venues/%d/vendors/%d/seats", mStadium.getId(), counter.getId());
                }
            }
            Intent intent = new Intent(this, WebService.class);
            // The request path travels as the intent action. "combine_seats" is the only action
            // the receiver registers, and it is the one ParseItems checks before parsing a section
            // list.
            intent.setAction(action);
            intent.putExtra("requestType", "combine_seats");
            intent.putExtra("api_key", Preferences.API_KEY);
            startService(intent);
        } else {
          CharSequence title = getText(R.string.appetize_mobile_order_closed_title);
          ErrorDialog.showOkDialog(this, 
                                   title, 
                                   this.getResources().getString(R.string.appetize_vendor_type_server_no_vendors_error_text),
                                   new DialogInterface.OnClickListener(){

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    finish();
                                                }
                                            }
                                 );
      }
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            // An "error" extra takes priority over "response". With neither, nothing happens and
            // the button stays disabled.
            if (!data.isEmpty()) {
                String request = intent.getAction();
                if (data.containsKey("error")) {
                    String msg = data.getString("error");                                                         
                    showErrorDialog(msg);
                } else if (data.containsKey("response")) {
                    String response = data.getString("response");
                    // Parsing runs on a background thread. The broadcast action is passed second
                    // so ParseItems can choose the type to parse.
                    new ParseItems().execute(response, request);
                }
            }
        }
    };
    
    /**
     * Turns the response JSON into sections. Parse errors are logged and produce an empty list,
     * and a null or blank reply null; either leaves the wheels and button unchanged and opens the
     * retry dialog.
     */
    private class ParseItems extends AsyncTask<String, Integer, List<SectionNew>> {
        
        /**
         * Set in doInBackground from the second argument.
         */
        String request = null;
        
        @Override
        protected List<SectionNew> doInBackground(String... response) {
            String reply = response[0];
            request = response[1];
            Gson gson = new Gson();
            List<SectionNew> list = new ArrayList<SectionNew>();
            try {
                Type type = null;
                if ("combine_seats".equals(request)) {
                    type = new TypeToken<List<SectionNew>>(){}.getType();
                }
                // When getSeatRequired() is 2 the reply is a list of levels, and only the sections
                // of the first level whose id matches are kept. For example, with level id 12 and
                // levels 10 and 12, the second level's sections are used; with no match the list
                // stays empty.
                if (mStadium.getSeatRequired() == 2) {
                    Type new_type = new TypeToken<List<LevelNew>>(){}.getType();
                    List<LevelNew> new_list = gson.fromJson(reply, new_type); 
                    long level_id;
                    if (!mFromVenueInfo) {
                        level_id = mLevel.getId();
                    } else {
                        // Uses the same shared-preference level id, with the same -1 default, as
                        // the request path did.
                        level_id = SharedPreferencesUtil.getSharedPreferencesLong(SectionSeatRowActivity.this, "level_id", -1L);
                    }
                    for (int i = 0; new_list != null && i < new_list.size(); i++) {
                        if (new_list.get(i).getLevelId() == level_id) {
                            list = new_list.get(i).getSections();
                            break;
                        }
                    }
                } else {
                    // For any other getSeatRequired() value the reply is parsed directly as the
                    // section list.
                    list = gson.fromJson(reply, type);
                } 
            } catch (JsonSyntaxException e) {
                if (Preferences.isAppetizeLogEnabled) {
                    Log.e("APPETIZE_SDK", "Parse Sections " + e.toString());
                }
            }
            if (Preferences.isAppetizeLogEnabled) {
            // A null result is logged as 0 sections.
            Log.i("APPETIZE_SDK", "Parsed Sections " + (list == null ? 0 : list.size()));
            }
            return list;
        }
        
        @Override
        protected void onPostExecute(List<SectionNew> list) {
            if (list != null && !list.isEmpty()) {
                // The cast requires the list to be an ArrayList.
                mSectionsAdapter.setList((ArrayList<SectionNew>) list);
                mSectionsAdapter.notifyDataChangedEvent();
                
                if (mSectionsAdapter.getItemsCount() > 0) {
                    // Rows and seats start from the first section and its first row, in line with
                    // the wheels starting at index 0.
                    mRowsAdapter.setList(list.get(0).getRows());
                    mRowsAdapter.notifyDataChangedEvent(); 
                    
                    if (mRowsAdapter.getItemsCount() > 0) {
                        mSeatsAdapter.setList(list.get(0).getRows().get(0).getSeats());
                        mSeatsAdapter.notifyDataChangedEvent(); 
                    }
                }
                // Reached only with a non-empty section list; that is the only place the button is
                // re-enabled.
                enableButton(true);
            } else {
                showErrorDialog(getString(R.string.appetize_error_uncaught));
            }
        }
    };
    
    public void onContinueClick(View target) {
        // Reads the indexes tracked by the changing listeners. The button is disabled until data
        // loads, so the adapters are filled by then.
        SectionNew section = mSectionsAdapter.getItem(mSectionPosition);
        RowNew row = mRowsAdapter.getItem(mRowPosition);
        SeatNew seat = mSeatsAdapter.getItem(mSeatPosition);
        
        // The level is saved with the stadium it belongs to.
        mLevel.setStadiumId(mStadium.getId());

        // Persist delete
        mDbHelper.deleteAll("section");
        mDbHelper.deleteAll("row");
        mDbHelper.deleteAll("seat");
        mDbHelper.deleteAll("level");
        
        // Persist save
        mDbHelper.create("section", section.getValues());
        mDbHelper.create("row", row.getValues());
        mDbHelper.create("seat", seat.getValues());
        mDbHelper.create("level", mLevel.getValues());
        
        // Normal flow opens VendorTypeChooser, checkout returns the pick to the caller, and venue
        // info stays here and confirms the save.
        if (!mFromVenueInfo) {
            if (!mCheckout) {                            
                Intent i = new Intent(this, VendorTypeChooser.class);
                // Copies the launching extras first, then overwrites stadium and level and adds
                // the pick.
                i.putExtras(getIntent().getExtras());
                i.putExtra("stadium", mStadium);
                i.putExtra("level", mLevel);
                i.putExtra("section", section);
                i.putExtra("row", row);
                i.putExtra("seat", seat);
                startActivity(i);
            } else {
                Intent data = new Intent();
                data.putExtra("level", mLevel);
                data.putExtra("section", section);
                data.putExtra("row", row);
                data.putExtra("seat", seat);
                // The caller receives level, section, row and seat under the same keys that the
                // chooser path uses.
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            // The label is read back from the rows just written, so it shows the new seat.
            String seat_no = AppUtil.getSeatString(this, mDbHelper);
            ((TextView) findViewById(R.id.seat_info)).setText(seat_no);
            AlertDialog.Builder builder = new AlertDialog.Builder(SectionSeatRowActivity.this);
            builder.setTitle("Information");
            builder.setMessage(R.string.appetize_seat_saved);
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Retry calls getSectionSeatRow again, which disables the button and resends the request.
     * Cancel and backing out of the dialog both finish the activity.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appetize_error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);

        builder.setPositiveButton(R.string.appetize_retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                      getSectionSeatRow();
                    }
                });

        builder.setNegativeButton(R.string.appetize_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        finish();
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    @Override
    protected void enableDisableMainView(boolean isEnable) {
        return;        
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            @SuppressWarnings("deprecation")
            Drawable d = v.getBackground();
            d.setColorFilter(0x50000000 ,PorterDuff.Mode.SRC_ATOP);
            
            v.setBackground(d);
        } else if(event.getAction() == MotionEvent.ACTION_UP) { 
            @SuppressWarnings("deprecation")
            Drawable d = v.getBackground();
            d.setColorFilter(null);
            v.setBackground(d);
        }
        return false;
    }   
}
