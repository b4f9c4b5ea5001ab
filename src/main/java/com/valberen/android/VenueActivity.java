/*
 * Loads a venue for the ordering flow and sends the user to the next screen. onCreate fills
 * missing settings in Preferences from app resources, then either downloads venue details or, at
 * checkout, goes straight to seat handling with the stadium passed in. A downloaded reply is
 * parsed by ParseVenue on a background thread and handed to showVenue. showVenue either asks for a
 * seat through processSeatSettings or fetches the default vendor, which ParseDefaultCounter turns
 * into a jump to BrowseActivity or FoodActivity. Request and parse failures open an error dialog
 * whose retry starts again from downloadVenue.
 */
package com.valberen.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class VenueActivity extends MenuBaseActivity {
	private final static String TAG = "VenueActivity";
	private int venueId;
	private ParseVenue parseVenue;
	private Stadium mStadium;
	/**
	 * Set from the "checkout" extra. When true the venue is not downloaded, and LevelActivity is
	 * started for a result instead of replacing this screen.
	 */
	private boolean mCheckout = false;
	/**
	 * Taken from the extras and forwarded to LevelActivity only when the venue's seat-required
	 * value is 2.
	 */
	private Counter mCounter;

  /**
   * Static, so it is shared by every instance. When set, the layout is wrapped by the proxy, menu
   * items go to it first, and it is passed on to LevelActivity.
   */
  public static MenuProxy menuProxy = null;
  private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
    mContext= getApplicationContext();

    // Must run before processSeatSettings, which looks up the seat buttons and progress bar in
    // this layout.
    setContentViewWithNavIfRequired(R.layout.appetize_venue_loading_activity);
    initActionBarProxy();
    initViews();
			
		WidgetUtils.InitializedImageLoader(getApplicationContext()).init(
				WidgetUtils.defaultImageLoaderConfiguration(getApplicationContext()));

		// Without extras mCheckout stays false, so the download path is taken.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCheckout = extras.getBoolean("checkout", false);
			mCounter = extras.getParcelable("counter");
			mStadium = extras.getParcelable("stadium");
		}

		// If the api_key is not defined in the developer preferences, user must have defined api_key in values
    int resID;
		// getIdentifier returns 0 when the app defines no such resource, so the key is only filled
		// when a string named api_key exists.
		if (Preferences.API_KEY == null) {
      resID = getResources().getIdentifier("api_key", "string", getPackageName());
      if(resID > 0) {
        Preferences.API_KEY = getResources().getString(resID);
      } else {
        if (Preferences.isAppetizeLogEnabled) {
          Log.d("APPETIZE_SDK", "No API key was defined");
        }
      }
		}
		
		if(Preferences.sourceServerParam == null) {
			resID = getResources().getIdentifier("source", "string", getPackageName());
			if(resID > 0) {
				Preferences.sourceServerParam = getResources().getString(resID);
			}
		}

    // A venue id read from the integer resource is also stored in Preferences. processSeatSettings
    // compares the saved level's stadium id against Preferences.venueId.
    if (Preferences.venueId > 0) {
      venueId = Preferences.venueId;
    } else {
  		resID = getResources().getIdentifier("default_appetize_venue_id", "integer", mContext.getPackageName());
  		if(resID > 0) {
        Preferences.venueId = getResources().getInteger(resID);
        venueId = Preferences.venueId;
  		}
  	}

  	// A venue id of 0 or less means neither Preferences nor resources supplied one. The screen
  	// then closes, and the return skips nothing else but keeps the exit explicit.
  	if (venueId > 0) {
  		if (!mCheckout) {
  			downloadVenue();
  		} else {
    			processSeatSettings(mStadium);	
        }
  	} else {
  		Log.d("APPETIZE_SDK", "Venue id was not defined");

  		Toast.makeText(this, "Error retrieving data with given venue id",
  				Toast.LENGTH_LONG).show();
  		this.finish();
  		return;
  	}
	}

  /** Additional layout settings can be placed here */
  private void initViews () {
  }


  /**
   * Picks one of three layouts: proxy navigation, a custom action bar for the back-press proxy, or
   * the plain layout with its own title view. mActionBarStatus records which of the first two was
   * applied.
   */
  public void setContentViewWithNavIfRequired(int resId) {
    if(menuProxy != null) {
  		menuProxy.setContentViewWithNavigation(this, resId);
      final ActionBar ab = getSupportActionBar();
      if(ab != null) {
        mActionBarStatus = MENU_PROXY;
        ab.show();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
        ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_color_appetizelibrary));
        
        // The title is wrapped in a span covering its full length so the whole text takes the
        // library's action bar text colour.
        Spannable actionBarTitle =  new SpannableString(getTitle());
        actionBarTitle.setSpan(new ForegroundColorSpan
                      (getResources().getColor(R.color.action_bar_text_color_appetizelibrary)),
                      0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ab.setTitle(actionBarTitle);
      }

      // The layout's own bar is hidden because the support action bar shows the title here.
      findViewById(R.id.actionbar).setVisibility(View.GONE);
    } else if (onBackPressProxy != null) {
      setContentView(resId);

      final ActionBar ab = getSupportActionBar();
      if(ab != null) {
        mActionBarStatus = ON_BACK_PRESS_PROXY;
        ab.show();
        findViewById(R.id.actionbar).setVisibility(View.GONE);
        ab.setDisplayShowCustomEnabled(true);
        ab.setCustomView(R.layout.appetize_custom_action_bar);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // The close button in the custom bar notifies the proxy first, then closes this screen.
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressProxy.OnBackPress(VenueActivity.this);
            finish();
          }
        });
      }
    } else {
      super.setContentView(resId);

      TextView titleBar = (TextView) findViewById(R.id.appetize_actionbar_title);
      titleBar.setText(getTitle());
    }
  }
	/**
	 * Attempts to fetch venue data from server.
	 */
	public void downloadVenue() {
		// The reply is parsed off the main thread. The task is kept in parseVenue so onDestroy can
		// cancel it.
		WebClient.sendRequestV3(this, "get", Request.pathForVenueDetails(venueId),
				Request.paramsBundleWithApiKey(), new WebClient.ResponseHandler() {
					@Override
					public void onSuccess(String response) {
						parseVenue = new ParseVenue();
						parseVenue.execute(response);
					}

					@Override
					public void onFailure(Throwable e, String content) {
						showErrorDialog(content);
					}
				});
	}

	/**
	 * processes the Venue data retrieved from server
	 */
	private void showVenue(final Stadium venue) {
		// ParseVenue only calls this with a non-null venue whose open value is above 0, so the
		// closed toast covers values other than 1. For example, an open value of 2 passes that
		// check but fails here.
		if (venue == null || venue.getIsOpen() != 1) {

			if (venue == null) {
				Toast.makeText(this,
						getString(R.string.appetize_could_not_parse_venue),
						Toast.LENGTH_SHORT).show();
				this.finish();
			} else {
				Toast.makeText(
						this,
						getString(R.string.appetize_closed, venue.getName()),
						Toast.LENGTH_SHORT).show();
				this.finish();
			}
		} else { 
			// Only a value of 1 leads to seat selection. Any other value skips seats and loads the
			// default vendor.
			if (venue.getSeatRequired() == 1) {
				processSeatSettings(venue);
			} else {
				// For example, venue id 12 and default vendor 3 give "/venues/12/vendors/3".
				String pathForDefaultVendor = String.format("/venues/%d/vendors/%d", venue.getId(),
						venue.getDefaultVendorId());

				WebClient.sendRequestV3(this, "get", pathForDefaultVendor,
						Request.paramsBundleWithApiKey(), new WebClient.ResponseHandler() {
                      @Override
                      public void onSuccess(String response) {
                        new ParseDefaultCounter(venue).execute(response);
                      }

                      @Override
                      public void onFailure(Throwable e, String content) {
                        showErrorDialog(content);
                      }

                    });
			}
		}
	}

	/**
	 * Parses the default vendor reply off the main thread. It keeps the venue so both can be
	 * handed to the next screen.
	 */
	private class ParseDefaultCounter extends
	AsyncTask<String, Integer, Counter> {
		private String mResponse;

		private Stadium mVenue;
		public ParseDefaultCounter(Stadium venue) {
			mVenue = venue;
		}

		@Override
		protected Counter doInBackground(String... response) {
			mResponse = response[0];
			GsonBuilder builder = new GsonBuilder();
			// Date fields in the JSON are expected in this pattern. A mismatch is reported as a
			// JsonSyntaxException and caught below.
			builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			Gson gson = builder.create();
			Type type = new TypeToken<Counter>() {
			}.getType();
			Counter counter = null;
			try {
				// Malformed JSON is logged and leaves counter null, as a null or blank reply does.
				counter = gson.fromJson(mResponse, type);
			} catch (JsonSyntaxException e) {
				if (Preferences.isAppetizeLogEnabled) {
				  Log.e("APPETIZE_SDK", "Parse Counters " + e.toString());
        }
			}
			if (Preferences.isAppetizeLogEnabled && counter != null) {
			  Log.i("APPETIZE_SDK", "Parsed Default Vendor " + counter.getName());
      }
			return counter;
		}

		@Override
		public void onPostExecute(Counter counter) {

			
			Intent i = null;
			// No vendor parsed: the error dialog offers a retry, as for a failed request.
			if (counter == null) {
				showErrorDialog(getString(R.string.appetize_error_uncaught));
				return;
			}
			// Merch vendors open BrowseActivity and all other vendor types open FoodActivity. Both
			// receive the same stadium and counter extras.
			if (counter.getVendorType() == Counter.VendorTypeMerch) {
				i = new Intent(VenueActivity.this, BrowseActivity.class);
			} else {
				i = new Intent(VenueActivity.this, FoodActivity.class);
			}
			i.putExtra("stadium", mVenue);
			i.putExtra("counter", counter);
			startActivity(i);
			// A transition of 0,0 switches screens without animation. finish drops this loading
			// screen from the back stack.
			overridePendingTransition(0, 0);
			VenueActivity.this.finish();
		}

	}

	private void processSeatSettings(final Stadium venue) {
		final SeatNew seat = AppUtil.getSeat(mDbHelper);
		final SectionNew section = AppUtil.getSection(mDbHelper);
		final RowNew row = AppUtil.getRow(mDbHelper);
		final Level level = AppUtil.getLevel(mDbHelper);
		
		// The saved seat is offered only when all four parts are stored and the level belongs to
		// the current venue id. Otherwise the user picks a seat in LevelActivity.
		if (level == null || row == null || seat == null || section == null
				|| level.getStadiumId() != Preferences.venueId) {
				Intent i = new Intent(this, LevelActivity.class);
				i.putExtra("stadium", venue);
                if (venue.getSeatRequired() == 2) {
                    i.putExtra("counter", mCounter);
                }
			
				i.putExtra("checkout", mCheckout);
                if (menuProxy != null) {
                  i.putExtra("INTENT_PROXY_PARAM", menuProxy);
                }

                if (onBackPressProxy != null) {
                  i.putExtra("on_back_proxy_intent", onBackPressProxy);
                }
				// Outside checkout this screen is replaced. At checkout it waits, and
				// onActivityResult closes it when LevelActivity returns.
				if (!mCheckout) {
					startActivity(i);
					finish();
				} else {
					startActivityForResult(i, REQUEST_CHANGE_SEAT_AT_CHECKOUT);
				}
		} else {
			// Swaps the progress bar for the choice between the saved seat and a new one.
			findViewById(R.id.seat_btn_layout).setVisibility(View.VISIBLE);
			
			findViewById(R.id.progress_bar_layout).setVisibility(View.GONE);
			
			Button btn = ((Button) findViewById(R.id.btn_use_saved_seat));
			btn.setText("Use seat: " + level.getName() + " " + section.getSectionName() + "/"
					         + row.getRowName() + "/" + seat.getSeatName());
			
			final Stadium stadium = venue;
			findViewById(R.id.btn_change_seat).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(VenueActivity.this, LevelActivity.class);
							i.putExtra("stadium", stadium);
							i.putExtra("checkout", mCheckout);
							if (stadium.getSeatRequired() == 2) {
									i.putExtra("counter", mCounter);
								}  
                                if (menuProxy != null) {
                                   i.putExtra("INTENT_PROXY_PARAM", menuProxy);
                                }
                                if (onBackPressProxy != null) {
                                  i.putExtra("on_back_proxy_intent", onBackPressProxy);
                                }
                                VenueActivity.this.startActivityForResult(i, REQUEST_CHANGE_SEAT_AT_CHECKOUT);
							}
					});
			// With seat-required 1 the saved seat starts VendorTypeChooser. With 2 it returns the
			// seat parts to the caller as the result. Any other value makes the button do nothing.
			findViewById(R.id.btn_use_saved_seat).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							
							Intent intent = new Intent();
							intent.putExtra("level", level);
							intent.putExtra("section", section);
							intent.putExtra("row", row);
							intent.putExtra("seat", seat);
							
							if (venue.getSeatRequired() == 1) {
								// The four seat parcelables are reused from the first intent's
								// extras. The stadium is added, and the bundle is moved onto an
								// explicit intent for VendorTypeChooser.
								Bundle bundle = intent.getExtras();
								bundle.putParcelable("stadium", venue);
								intent = new Intent(VenueActivity.this, VendorTypeChooser.class);
								intent.putExtras(bundle);
								VenueActivity.this.startActivity(intent);
							} else if (venue.getSeatRequired() == 2) {
								setResult(RESULT_OK,
										intent);
								VenueActivity.this.finish();
							}
							
						}
					
						
					});
		
		}
		
	}
  
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any outcome of the seat request closes this screen. RESULT_OK is passed on to this
		// screen's caller, without the seat data.
		if ( requestCode == REQUEST_CHANGE_SEAT_AT_CHECKOUT) {
			if ( resultCode == RESULT_OK ) {
				setResult(RESULT_OK);
			}
			finish();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      // The proxy gets the first chance to handle the item. The base class is used only when the
      // proxy is absent or declines.
      if(menuProxy != null && menuProxy.handleOptionsItemSelected(this, item)) {
        return true;
      }

      return super.onOptionsItemSelected(item);
    }

	/**
	 * Parses the venue reply off the main thread and routes the result in onPostExecute.
	 */
	private class ParseVenue extends AsyncTask<String, Integer, Stadium> {

		@Override
		protected Stadium doInBackground(String... response) {

			String reply = response[0];
			GsonBuilder builder;
			Gson gson;
			Stadium stadium = null;
			try {
				builder = new GsonBuilder();
				builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
				gson = builder.create();
				// Gson returns null for a null or empty reply, and malformed JSON is caught below.
				// Both leave stadium null.
				stadium = gson.fromJson(reply, Stadium.class);

			} catch (JsonSyntaxException e) {
				if (Preferences.isAppetizeLogEnabled) {
				  Log.e("APPETIZE_SDK", "ParseItems " + e.toString());
        }
			}
			if (Preferences.isAppetizeLogEnabled && stadium != null) {
				Log.e("APPETIZE_SDK", "Parsed Venue " + stadium.getName());
			}
			return stadium;
		}

		@Override
		protected void onPostExecute(Stadium stadium) {
			// A missing or closed venue shows a dialog whose OK button closes this screen. Only an
			// open venue reaches showVenue.
			if (stadium == null || stadium.getIsOpen() <= 0) {
				CharSequence title = VenueActivity.this
						.getText(R.string.appetize_mobile_order_closed_title);
				ErrorDialog
						.showOkDialog(
								VenueActivity.this,
								title,
								VenueActivity.this
										.getResources()
										.getString(
												R.string.appetize_vendor_type_server_no_vendors_error_text),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
										VenueActivity.this.finish();
									}
								});
			} else {
				showVenue(stadium);
			}
		}
	}

	/**
	 * Retry always calls downloadVenue, so after a failed vendor request the whole flow starts
	 * again from the venue download.
	 */
	private void showErrorDialog(String msg) {
		ErrorDialog.showErrorDialog(this, msg,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// try again
						downloadVenue();
					}
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						finish();
					}
				});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// A cancelled AsyncTask skips onPostExecute, so no dialog or navigation follows once the
		// screen is destroyed.
		if (parseVenue != null) {
			parseVenue.cancel(true);
		}
	}

	/**
	 * The base class hooks below are left empty because this screen has nothing to refresh, spin
	 * or disable.
	 */
	@Override
	protected void updateScreen() {
	}

	@Override
	protected void toggleSpinner(int visibility) {
	}

	@Override
	protected void enableDisableMainView(boolean enable) {

	}

}
