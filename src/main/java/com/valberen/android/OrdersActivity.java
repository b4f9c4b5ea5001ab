/*
 * Lists past orders from the local database and opens the confirmation screen for a tapped order.
 * The screen runs inside the slider set up by MenuCartBaseActivity. The list is rebuilt on each
 * resume from a fresh cursor over the "orders" table, and the last cursor is closed on destroy. An
 * analytics session runs from onStart to onStop.
 */
package com.valberen.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Stadium;
import com.valberen.android.widget.OrdersListAdapter;
import com.flurry.android.FlurryAgent;

public class OrdersActivity extends MenuCartBaseActivity
{	
    private final static String TAG = "PastOrdersActivity";
    private Context mContext;
    private DbAdapter mDbHelper;
    /**
     * Backs the list adapter, so it must stay open while the adapter shows it.
     */
    private Cursor mCursor;
    private ListView mListView;
    
    Stadium mStadium;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mDbHelper = new DbAdapter(mContext);
        mStadium = getIntent().getParcelableExtra("stadium");
        initViews();
    }
    
    @Override
    protected void onStart()
    {
           super.onStart();
           FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
           super.onStop();
           FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onResume()
    {
        // The list is filled before the base resume, and the cart total view is hidden on this
        // screen.
        fillList();
        findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);        
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mCursor != null) mCursor.close();
    }
    
    @Override
    protected void updateScreen()
    {
    	//this method has no use in this activity
    }
    
    @Override
    protected void enableDisableMainView(final boolean enable)
    {
    	// Turns clicking, focus and enabling of the list on or off together.
    	mListView.setClickable(enable);
		mListView.setFocusable(enable);
		mListView.setFocusableInTouchMode(enable);
		mListView.setEnabled(enable);	
    }

	@Override
    protected void toggleSpinner(int visible)
    {
    	//nothing to do
    }
    
    private void initViews()
    {
        // The list can only be found after the layout is set.
        setContentView(R.layout.appetize_orders);
        mListView = (ListView)findViewById(R.id.list);
        mListView.setOnItemClickListener(mListListener);
    }
    
    private void fillList()
    {        
        // The list gets a new cursor on each resume, so the one it replaces is closed.
        if (mCursor != null) mCursor.close();
        mCursor = mDbHelper.getAll("orders");
        OrdersListAdapter adapter = new OrdersListAdapter(mContext,mCursor);
        mListView.setAdapter(adapter);
    }
    
    AdapterView.OnItemClickListener mListListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> l, View v, int position, long id)
        {
        	// The row's view holder, stored as its tag, carries the orderId text.
        	OrdersListAdapter.ViewHolder holder = (OrdersListAdapter.ViewHolder) v.getTag();
        	Intent i = new Intent(OrdersActivity.this.mContext, ConfirmationActivity.class);
        	// The order id comes from the row's orderId text (its _id). That text must parse as a long, or
        	// Long.valueOf throws NumberFormatException.
        	i.putExtra("_id", Long.valueOf(holder.orderId.getText().toString()));
        	startActivity(i);
        }
    };
    
    public void onActionBtnClick(View v)
    {
    	// For the navigation button, an open slider is closed through closeMenuOrCart; otherwise
    	// the menu opens.
    	if( v.getId() == R.id.action_navigation_btn )
    	{
    		if( mSlider.isOpen() ) mSlider.closeMenuOrCart();
        	else mSlider.openMenu();
    	}    	
    }
}
