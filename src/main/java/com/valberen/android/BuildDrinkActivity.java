/*
 * Lets a guest build a drink by picking one alcohol and one mixer from two lists and adding both
 * to the cart as a linked pair. Items come either from the launching intent or from a WebService
 * request whose reply arrives as a local broadcast, is parsed off the main thread by ParseItems,
 * and is split into the two lists by fillListViews. The bottom button checks both selections and
 * their availability, ties the pair with a shared group id, and then either asks for extras or
 * goes straight to addToCart. addToCart applies the age check and the drink limit before it writes
 * the item and its chosen extras to the local database.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valberen.android.data.AdditionalItem;
import com.valberen.android.data.Counter;
import com.valberen.android.data.Item;
import com.valberen.android.data.Level;
import com.valberen.android.data.MyInteger;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.widget.BuildDrinkAdapter;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class BuildDrinkActivity extends MenuCartBaseActivity {

    private static final String TAG = "DrinkActivity";

    private LocalBroadcastManager mBroadcastManager;
    private ImageView mSpinner;
    private Counter mCounter;
    private ListView mAlcoholList, mMixerList;

    private Stadium mStadium;
    /**
     * Filled by getItems from the intent extras and used only in the level/section form of the
     * request path.
     */
    private long mLevelId;
    private long mSectionId;

    /**
     * The adapters' selected positions index straight into these lists, so each list must keep the
     * same order as the adapter built on it.
     */
    private ArrayList<Item> mAlcoholItems, mMixerItems;

    private BuildDrinkAdapter mAlcoholAdapter, mMixerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mCounter = getIntent().getParcelableExtra("counter");
        mStadium = getIntent().getParcelableExtra("stadium");

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so a reply that arrives
        // while the screen is paused is not delivered to it.
        mBroadcastManager.registerReceiver(mReceiver, new IntentFilter("get_all_items"));

        ArrayList<Item> items = getIntent().getParcelableArrayListExtra("item");
        // With no items in the intent, a fetch starts and its reply fills the lists later.
        // Otherwise initViews has already built the adapters from the intent, and they only need a
        // redraw.
        if (items == null || items.size() == 0) {
            getItems(false);
        } else {
            mAlcoholAdapter.notifyDataSetChanged();
            mMixerAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each analytics session spans one visible period
        // of this screen.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    private void initViews() {
        setContentView(R.layout.appetize_build_drink);
        mSpinner = (ImageView) findViewById(R.id.spinner);

        mAllItems = getIntent().getParcelableArrayListExtra("item");
        fillListViews(mAllItems);

        findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);
    }

    /**
     * Only items of type "MIXER" are kept, and isAlcohol decides which list each one joins; items
     * of any other type show in neither list. Null or empty input leaves the lists and the
     * adapters untouched.
     */
    private void fillListViews(ArrayList<Item> items) {
        mAlcoholList = (ListView) findViewById(R.id.list_alcohol);
        mMixerList = (ListView) findViewById(R.id.list_mixer);

        if (items != null && items.size() > 0) {
            mAlcoholItems = new ArrayList<Item>();
            mMixerItems = new ArrayList<Item>();

            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if ("MIXER".equals(item.getType()) && item.isAlcohol()) {
                    mAlcoholItems.add(item);
                } else if ("MIXER".equals(item.getType()) && !item.isAlcohol()) {
                    mMixerItems.add(item);
                }
            }

            mAlcoholAdapter = new BuildDrinkAdapter(this, R.id.price, mAlcoholItems,
                    WidgetUtils.InitializedImageLoader(getApplicationContext()));
            mAlcoholList.setAdapter(mAlcoholAdapter);

            mAlcoholList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records the chosen row for onBottomBtnClick, then clears the highlight from
                    // every visible row before it colours the tapped one, so that only one row
                    // looks selected.
                    mAlcoholAdapter.setSelected(position);

                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View v = parent.getChildAt(i);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }

                    view.setBackgroundColor(getResources().getColor(R.color.appetize_orange));
                }
            });


            mMixerAdapter = new BuildDrinkAdapter(this, R.id.price, mMixerItems,
                    WidgetUtils.InitializedImageLoader(getApplicationContext()));
            mMixerList.setAdapter(mMixerAdapter);

            mMixerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mMixerAdapter.setSelected(position);

                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View v = parent.getChildAt(i);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    }

                    view.setBackgroundColor(getResources().getColor(R.color.appetize_orange));
                }
            });
        }
    }

    /**
     * Both items must have non-null extras lists. onBottomBtnClick ensures this by replacing them
     * with fresh lists before it calls here.
     */
    private void showAdditionalItemsDialog(final Item mixer, final Item alcohol) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Additional Items");

        // The dialog shows one combined list, so positions are shared. For example, with 2 mixer
        // extras and 3 alcohol extras, positions 0–1 belong to the mixer and 2–4 to the alcohol.
        final int total_item_size = mixer.getAdditionalItems().size() + alcohol.getAdditionalItems().size();

        CharSequence[] mixer_items = new CharSequence[mixer.getAdditionalItems().size()];
        CharSequence[] alcohol_items = new CharSequence[alcohol.getAdditionalItems().size()];

        for (int i = 0; i < mixer.getAdditionalItems().size(); i++) {
            AdditionalItem addItem = mixer.getAdditionalItems().get(i);
            BigDecimal decimal = Money.asBigDecimal(addItem.getCost());
            mixer_items[i] = mixer.getAdditionalItems().get(i).getName() + " ("
                    + Money.FORMAT_PRICE.format(decimal) + ")";
        }

        for (int i = 0; i < alcohol.getAdditionalItems().size(); i++) {
            AdditionalItem addItem = alcohol.getAdditionalItems().get(i);
            BigDecimal decimal = Money.asBigDecimal(addItem.getCost());
            alcohol_items[i] = alcohol.getAdditionalItems().get(i).getName() + " ("
                    + Money.FORMAT_PRICE.format(decimal) + ")";
        }

        List<CharSequence> list = new ArrayList<CharSequence>(Arrays.asList(mixer_items));
        list.addAll(Arrays.asList(alcohol_items));

        CharSequence[] charSequenceItems = list.toArray(new CharSequence[list.size()]);

        // The click listener does nothing; the checked states are read from the dialog's ListView
        // only when OK is pressed.
        builder.setMultiChoiceItems(charSequenceItems, null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {

                    }
                });

        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ListView list = ((AlertDialog) dialog).getListView();

                        // mixer extras come first in the list, followed by alcohol extras
                        for (int i = 0; i < mixer.getAdditionalItems().size(); i++) {
                            boolean checked = list.isItemChecked(i);
                            mixer.getAdditionalItems().get(i).setSelected(checked);
                        }

                        // The offset maps a shared position back to an alcohol index. In the 2 + 3
                        // example, position 3 becomes alcohol extra 3 − 2 = 1.
                        for (int i = mixer.getAdditionalItems().size(); i < total_item_size; i++) {
                            boolean checked = list.isItemChecked(i);
                            alcohol.getAdditionalItems().get(i - mixer.getAdditionalItems().size()).setSelected(checked);
                        }

                        // The mixer goes in first, so if addToCart blocks the alcohol for age or
                        // limit, the mixer is still in the cart.
                        addToCart(mixer);
                        addToCart(alcohol);
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A refresh skips the spinner, and the result comes back later through mReceiver under the
     * "get_all_items" action.
     */
    private void getItems(boolean isRefresh) {
        if (!isRefresh) {
            toggleSpinner(View.VISIBLE);
        }

        long stadiumId = 0;

        Bundle extras = getIntent().getExtras();
        // With empty extras, stadiumId stays 0, and the level and section ids keep their earlier
        // values.
        if (!extras.isEmpty()) {
            stadiumId = mStadium.getId();
            if (extras.getParcelable("level") != null) {
                mLevelId = ((Level) extras.getParcelable("level")).getId();
            }
            if (mSection != null) {
                mSectionId = mSection.getSectionId();
            }
        }

        String action = null;
        // A seat-required value of 0 or 2 uses the counter-only path, for example stadium 5 and
        // counter 12 give "/stadiums/5/counters/12/all_items". Any other value also puts the level
        // and section into the path.
        if (mStadium.getSeatRequired() == 0 || mStadium.getSeatRequired() == 2) {
            action = String
                    .format("/stadiums/%d/counters/%d/all_items",
                            stadiumId, mCounter.getId());
        } else {
            action = String
                    .format("/stadiums/%d/levels/%d/sections/%d/counters/%d/all_items",
                            stadiumId, mLevelId, mSectionId, mCounter.getId());
        }

        Intent intent = new Intent(this, WebService.class);
        intent.setAction(action);
        intent.putExtra("requestType", "get_all_items");
        intent.putExtra("api_key", Preferences.API_KEY);
        startService(intent);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            // An error extra takes precedence over a response, and a broadcast that carries
            // neither is ignored.
            if (!data.isEmpty()) {
                if (data.containsKey("error")) {
                    String msg = data.getString("error");
                    showErrorDialog(msg);
                } else if (data.containsKey("response")) {
                    String response = data.getString("response");
                    // Parsing runs in the background, and the lists are rebuilt on the main thread
                    // in onPostExecute.
                    new ParseItems().execute(response);
                }
            }
        }
    };

    /**
     * An extension of asynctask to parse the items response in background
     */
    private class ParseItems extends AsyncTask<String, Integer, ArrayList<Item>> {

        @Override
        protected ArrayList<Item> doInBackground(String... response) {
            String reply = response[0];
            ArrayList<Item> items = new ArrayList<Item>();
            try {
                GsonBuilder builder = new GsonBuilder();
                // A date string that does not match the pattern deserializes to null rather than
                // failing the whole parse.
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) {

                        SimpleDateFormat FORMATTER = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        try {
                            return FORMATTER.parse(json.getAsString());
                        } catch (ParseException e) {
                            return null;
                        }
                    }
                });
                builder.registerTypeAdapter(MyInteger.class,
                        new JsonDeserializer<MyInteger>() {
                            @Override
                            public MyInteger deserialize(JsonElement json,
                                    Type typeOfT, JsonDeserializationContext context) {
                                // Empty or non-numeric strings become 0. For example, "7" gives 7,
                                // while "" and "abc" both give 0.
                                try {
                                    String val = json.getAsString();
                                    if (val.length() > 0) {
                                        return new MyInteger(Integer.parseInt(val));
                                    } else {
                                        return new MyInteger(0);
                                    }
                                } catch (NumberFormatException e) {
                                    return new MyInteger(0);
                                }
                            }
                        });

                Gson gson = builder.create();
                Type type = new TypeToken<ArrayList<Item>>() {}.getType();
                // If the JSON is malformed, the exception is swallowed and the empty list made
                // above is returned, which fillListViews then ignores.
                items = gson.fromJson(reply, type);

            } catch (JsonSyntaxException e) {
            }

            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<Item> items) {
            // Hides the spinner and shows the lists again before they are refilled, whether or not
            // the parse produced any items.
            toggleSpinner(View.GONE);
            fillListViews(items);
        }
    }

    public void onBottomBtnClick(View target) {
        // The mixer is checked first. -1 means nothing is selected in that list, and there is
        // nothing to select while no items have been loaded (both adapters are still null).
        if (mMixerAdapter == null || mMixerAdapter.getSelected() == -1) {
            Toast.makeText(this, "Please select Mixer.", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Reaching here means the mixer adapter exists, and fillListViews creates both adapters
        // together, so the alcohol adapter is not null either.
        if (mAlcoholAdapter.getSelected() == -1) {
            Toast.makeText(this, "Please select Alcohol.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Both halves of the drink get the same group id, from 0 to Integer.MAX_VALUE - 1, which
        // ties the mixer and the alcohol together as one drink, apart from the cart's other drinks.
        Random randomGenerator = new Random();
        int randomInt = randomGenerator.nextInt(Integer.MAX_VALUE);

        Item mixer = mMixerItems.get(mMixerAdapter.getSelected());
        Item alcohol = mAlcoholItems.get(mAlcoholAdapter.getSelected());
        mixer.setGroupId(randomInt);
        alcohol.setGroupId(randomInt);

        // Copies each item's extras into a new list, so a null extras list becomes an empty one.
        // showAdditionalItemsDialog depends on this, because it calls size() without a null check.
        final ArrayList<AdditionalItem> mixerAddItems = new ArrayList<AdditionalItem>();

        if (mixer.getAdditionalItems() != null) {
            for (int i = 0; i < mixer.getAdditionalItems().size(); i++) {
                mixerAddItems.add(mixer.getAdditionalItems().get(i));
            }
        }

        final ArrayList<AdditionalItem> alcoholAddItems = new ArrayList<AdditionalItem>();

        if (alcohol.getAdditionalItems() != null) {
            for (int i = 0; i < alcohol.getAdditionalItems().size(); i++) {
                alcoholAddItems.add(alcohol.getAdditionalItems().get(i));
            }
        }

        mixer.setAdditionalItems(mixerAddItems);
        alcohol.setAdditionalItems(alcoholAddItems);

        // A status of 1 means available for both items. When either fails, a mixer status of 0
        // gives the mixer message, and every other failing case gives the alcohol message.
        if (mixer.getStatus() == 1 && alcohol.getStatus() == 1) {
            // The dialog appears when at least one of the two items has extras. Otherwise both
            // items go straight to the cart with no extras selected.
            if ((mixer.getAdditionalItems() != null && mixer.getAdditionalItems().size() > 0) || (alcohol.getAdditionalItems() != null && alcohol.getAdditionalItems().size() > 0)) {

                showAdditionalItemsDialog(mixer, alcohol);
            } else {
                addToCart(mixer);
                addToCart(alcohol);
            }
        } else {
            if (mixer.getStatus() == 0) {
                Toast.makeText(this, "Mixer not available.", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(this, "Alcohol not available.",
                        Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * An alcohol item with unverified age goes to the consent dialog, and its OK button calls back
     * into this method. An alcohol item over the limit gets a message, and every other case is
     * written to the cart.
     */
    private void addToCart(Item drinkItem) {
        if (drinkItem.isAlcohol() && !isAdult()) {
            showDialog(drinkItem);
        } else if (drinkItem.isAlcohol() && isDrinkLimitReached()) {

            String drink_limit;

            // The message shows the counter limit when it is above zero, and the stadium limit
            // otherwise, as isDrinkLimitReached applies them.
            if (Integer.parseInt(mCounter.getDrinkLimit()) > 0) {
                drink_limit = String.valueOf(mCounter.getDrinkLimit());
            } else {
                drink_limit = String.valueOf(mStadium.getDrinkLimit());
            }

            String msg = String.format(
                    getResources().getString(R.string.appetize_drink_limit),
                    drink_limit);

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } else {

            // The returned row key becomes the foreign key on each selected extra, so the extras
            // rows are written only after the item row.
            long fnd_id_key = mDbHelper.create("items", drinkItem.getValues(drinkItem.getId()));

            if (drinkItem.getAdditionalItems() != null && drinkItem.getAdditionalItems().size() >= 0 && fnd_id_key >= 0) {
                ArrayList<AdditionalItem> mix_items = drinkItem.getAdditionalItems();

                if (mix_items != null) {
                    for (int i = 0; i < mix_items.size(); i++) {
                        AdditionalItem item = mix_items.get(i);
                        if (item.isSelected()) {
                            item.setFnd_key_id(fnd_id_key);
                            mDbHelper.create("additems", item.getValues());
                        }
                    }
                }
            }

            // After each successful add, the listener is notified, both selections are reset to -1
            // and the highlights cleared, so a new drink must be picked from scratch.
            mOnChangeListener.onChange(true, drinkItem);
            mAlcoholAdapter.setSelected(-1);
            mMixerAdapter.setSelected(-1);

            for (int i = 0; i < mMixerList.getChildCount(); i++) {
                View v = mMixerList.getChildAt(i);
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            for (int i = 0; i < mAlcoholList.getChildCount(); i++) {
                View v = mAlcoholList.getChildAt(i);
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Checks if the limit for drinks per guest is reached
     *
     * @return true if guest has reached his/her drink limit else false
     */
    private boolean isDrinkLimitReached() {
        // Both limits are stored as strings and parsed on every call, so a non-numeric value
        // throws NumberFormatException here.
        int venue_drink_limit = Integer.parseInt(mStadium.getDrinkLimit());
        int vendor_drink_limit = Integer.parseInt(mCounter.getDrinkLimit());
        int drink_limit;

        // A counter limit of 0 or less defers to the venue, whose limit then applies. If both are
        // 0, the limit is 0, so any alcohol count of 0 or more counts as reached.
        if (vendor_drink_limit <= 0) {
            drink_limit = venue_drink_limit;
        } else {
            drink_limit = vendor_drink_limit;
        }

        // For example, with a counter limit of "0", a stadium limit of "3" and 3 alcoholic items
        // already in the cart for this counter, the limit is 3 and 3 ≥ 3 reports it as reached.
        int alcohol_count = mDbHelper.getAlcoholicCount(mCounter.getId());
        if (alcohol_count >= drink_limit)
            return true;
        else
            return false;

    }

    /**
     * Checks if user has verified the age restrictions
     *
     * @return true if user confirmed his/her age limit else false
     */
    private boolean isAdult() {
        // Reads a shared flag, which the consent dialog's OK button may set through
        // AppUtil.saveConsent.
        return Preferences.AGE_RESTRICTIONS_VERIFIED;
    }

    public void onActionBtnClick(View v) {
        // The navigation button toggles the menu and the cart button or layout toggles the cart,
        // and either one closes the slider if it is already open.
        if (v.getId() == R.id.action_navigation_btn) {
            if (mSlider.isOpen()) {
                mSlider.closeMenuOrCart();
            } else {
                mSlider.openMenu();
            }
        } else if (v.getId() == R.id.action_cart_btn || v.getId() == R.id.cart_layout) {
            if (mSlider.isOpen()) {
                mSlider.closeMenuOrCart();
            } else {
                mSlider.openCart();
            }
        }
    }

    /**
     * Returns the limit for drinks per guest
     *
     * @return an integer value representing the limit for the number of drinks a
     * guest can order
     */
    private int getDrinkLimit() {
        // Here a counter limit of 0 is used as is. The stadium limit is used only when the counter
        // limit is negative, for example counter "-1" and stadium "4" give 4. When both are
        // negative, the result stays 0.
        int drink_limit = 0;
        if (Integer.parseInt(mCounter.getDrinkLimit()) >= 0)
            drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
        else if (Integer.valueOf(mStadium.getDrinkLimit()) >= 0)
            drink_limit = Integer.valueOf(mStadium.getDrinkLimit());

        return drink_limit;
    }

    /**
     * Displays the age verification dialog for individuals trying to
     * buy alcohol without verified age
     *
     * @param item alcoholic item which user was trying to order
     */
    private void showDialog(final Item item) {
        String msg = null;

        // A per-event flag of 1 formats the message with the stadium name and the limit from
        // getDrinkLimit. Any other value shows the fixed age text.
        if (mStadium.getIs_drink_limit_per_event() == 1) {
            msg = String.format(
                    getResources().getString(
                            R.string.appetize_alcohol_restrictions_dialog_text), mStadium.getName(),
                    getDrinkLimit());
        } else {
            msg = getResources().getString(R.string.appetize_twenty_one);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.appetize_alcohol_sales)
                .setMessage(msg)
                .setPositiveButton(R.string.appetize_okay,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // The add is retried only when saving consent returns true. On
                                // that retry isAdult should pass, and then the drink limit is
                                // still checked.
                                if (AppUtil.saveConsent()) {
                                    addToCart(item);
                                }
                            }
                        })
                .setNegativeButton(R.string.appetize_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                dialog.cancel();
                            }
                        }).show();
    }

    @Override
    protected void updateScreen() {
        // A cart row can be removed before any items have been loaded, while both adapters are
        // null.
        if (this.mAlcoholAdapter != null) {
            this.mAlcoholAdapter.notifyDataSetChanged();
            this.mMixerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void toggleSpinner(int visibility) {
        // Any value other than VISIBLE counts as "hide the spinner". INVISIBLE keeps the spinner's
        // layout space, while the lists, navigation and cart views are switched back on.
        if (visibility == View.VISIBLE) {
            mSpinner.setVisibility(View.VISIBLE);
            final Animation rotation = AnimationUtils.loadAnimation(this,
                    R.anim.appetize_rotate);
            mSpinner.startAnimation(rotation);
            // While loading, both lists, the navigation list and the cart view are hidden, so
            // nothing can be tapped before the data is in place.
            this.mAlcoholList.setVisibility(View.GONE);
            this.mMixerList.setVisibility(View.GONE);
            this.mNavList.setVisibility(View.GONE);
            this.mCartSlider.getView().setVisibility(View.GONE);
        } else {
            mSpinner.clearAnimation();
            mSpinner.setVisibility(View.INVISIBLE);
            this.mAlcoholList.setVisibility(View.VISIBLE);
            this.mMixerList.setVisibility(View.VISIBLE);
            this.mNavList.setVisibility(View.VISIBLE);
            this.mCartSlider.getView().setVisibility(View.VISIBLE);
        }
    }

    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appetize_error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.appetize_retry,
                new DialogInterface.OnClickListener() {
                    // Retry shows the spinner again and repeats the same request.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // refresh data
                        getItems(false);
                    }
                });
        builder.setNegativeButton(R.string.appetize_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        // Both the Cancel button and a back press cancel the dialog, and this listener then closes
        // the whole screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                BuildDrinkActivity.this.finish();
            }
        });
        builder.show();
    }

    @Override
    protected void enableDisableMainView(boolean enabled) {
        // Touch, focus and the enabled state of both lists are switched together, so neither list
        // can be used while the other is disabled.
        mMixerList.setClickable(enabled);
        mMixerList.setFocusable(enabled);
        mMixerList.setFocusableInTouchMode(enabled);
        mMixerList.setEnabled(enabled);

        mAlcoholList.setClickable(enabled);
        mAlcoholList.setFocusable(enabled);
        mAlcoholList.setFocusableInTouchMode(enabled);
        mAlcoholList.setEnabled(enabled);
    }
}
