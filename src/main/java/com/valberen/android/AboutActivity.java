/*
 * Shows text fetched from the server's about endpoint in a single TextView, with the sliding menu
 * available and the cart controls hidden. onCreate builds the request address from the configured
 * server address and API key, then sends a GET through the async client. The shared response
 * handler either displays a non-empty body or reports a failure. On failure a dialog's retry
 * button repeats the same request with the same handler, while dismissing the dialog closes the
 * screen. Analytics sessions are opened in onStart and closed in onStop.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.AuthToken;
import com.valberen.android.http.AsyncHttpClientAppetize;
import com.valberen.android.http.AsyncHttpResponseHandler;
import com.flurry.android.FlurryAgent;

public class AboutActivity extends MenuCartBaseActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    private static final String URL_ABOUT = "/v2/app/about";

    /**
     * Static, so every instance and the retry listener read the address most recently built in
     * onCreate; until then it holds only the bare path.
     */
    private static String URL = URL_ABOUT;

    private TextView mTextView;

    private AsyncHttpClientAppetize mClient;

    /**
     * The base class's hooks for refreshing, the spinner and main-view enabling do nothing on this
     * screen.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.appetize_about);

        mTextView = (TextView) findViewById(R.id.text);

        // Assigns the inherited token field before the request is sent.
        mAuthToken = new AuthToken(this);

        // Built from the base address so a recreated activity doesn't append the query twice
        URL = Preferences.serverAddress + URL_ABOUT + "?" + "api_key" + "=" + Preferences.API_KEY;

        mClient = new AsyncHttpClientAppetize(getApplicationContext());
        // Sent once per creation; the result arrives later in mResponseHandler, which updates the
        // view.
        mClient.get(URL, mResponseHandler);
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
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the cart button and total stay hidden whenever this screen
        // returns to the front.
        findViewById(R.id.action_cart_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);
    }

    private AsyncHttpResponseHandler mResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String strResponse, Bundle responseBundle) {
            // TextUtils.isEmpty treats null and "" alike; either one only shows a toast, with no
            // retry dialog.
            if (!TextUtils.isEmpty(strResponse)) {
                mTextView.setText(strResponse);
            } else {
                Toast.makeText(AboutActivity.this,
                        "Unknown error occurred. Please try again.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(Throwable e) {
            // A transport failure gets both this toast and the retry dialog below.
            Toast.makeText(AboutActivity.this,
                    "Unknown error occurred. Please try again.",
                    Toast.LENGTH_SHORT).show();

            // This default stays when the exception has no message or reading it throws.
            String errMsg = getString(R.string.appetize_error_uncaught);
            try {
                if (e.getLocalizedMessage() != null) errMsg = e.getLocalizedMessage();
            } catch (Exception ex) {
                // keep the default message
            }
            showErrorDialog(errMsg);
        }
    };

    private void showErrorDialog(final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.appetize_error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.appetize_retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reuses the static URL and the same handler, so a repeated failure opens
                        // another dialog.
                        mClient.get(URL, mResponseHandler);
                    }
                });
        builder.setNegativeButton(R.string.appetize_okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling fires the cancel listener below, so choosing OK also finishes
                        // the activity, as does dismissing the dialog with back.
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

    public void onActionBtnClick(View view) {
        // Closes whichever of the menu or cart is open, otherwise opens the menu; clicks from
        // other views are ignored.
        switch (view.getId()) {
            case R.id.action_navigation_btn:
                if (mSlider.isOpen()) {
                    mSlider.closeMenuOrCart();
                } else {
                    mSlider.openMenu();
                }
                break;
        }
    }
}
