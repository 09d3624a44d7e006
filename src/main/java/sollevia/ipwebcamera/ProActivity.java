/*
 * Paywall screen that offers a yearly subscription and a lifetime purchase and launches the
 * billing flow for the one tapped. The BillingManager created in onCreate calls back into this
 * activity. When billing is ready, it queries product details and existing purchases. Each details
 * callback stores its product, shows the price and makes its layout clickable on the UI thread.
 * When a purchase update leaves the manager reporting premium, the activity logs an analytics
 * event, sets the static purchased flag and closes. The manager is released in onDestroy.
 */
package sollevia.ipwebcamera;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import billing.BillingListener;
import billing.BillingManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class ProActivity extends AppCompatActivity implements BillingListener {

    BillingManager billingManager;
    ImageView closeButton;
    /**
     * Static, so it outlives this activity; only onPurchasesUpdated sets it, and only to true.
     */
    static boolean purchased = false;
    RelativeLayout  yearlyLayout,lifetimeLayout;
    TextView yearlyPriceView,lifetimePriceView;
    ProductDetails yearlyDetails,lifetimeDetails;
    /**
     * These stay false until the matching details callback arrives, so a tap on a layout before
     * its price is known does nothing.
     */
    boolean yearlyAvailable = false,lifetimeAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro);

        billingManager = new BillingManager(this);

        yearlyLayout = findViewById(R.id.yearlyRL1);
        lifetimeLayout = findViewById(R.id.lifetimeRL1);
        yearlyPriceView = findViewById(R.id.yearlyPrice1);
        lifetimePriceView = findViewById(R.id.lifetimePrice1);

        lifetimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(lifetimeAvailable) if(lifetimeDetails != null) billingManager.launchPurchase(lifetimeDetails,ProActivity.this);
            }
        });

        yearlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the token of the first subscription offer, the same offer whose first
                // pricing phase supplies the price shown.
                if(yearlyAvailable) if(yearlyDetails != null) billingManager.launchSubscription(yearlyDetails,ProActivity.this,yearlyDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
        });


        closeButton = findViewById(R.id.closeit);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onSubscriptionDetails(ProductDetails details) {
        if(details!=null){
            // View updates and the field writes read by the click listeners are posted to the main
            // thread, whichever thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    yearlyAvailable = true;
                    yearlyDetails = details;
                    yearlyPriceView.setText(yearlyDetails.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                    yearlyLayout.setVisibility(View.VISIBLE);
                    yearlyLayout.setClickable(true);
                }
            });
        }
    }

    @Override
    public void onLifetimeDetails(ProductDetails details) {
        if(details!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lifetimeAvailable = true;
                    lifetimeDetails = details;
                    lifetimePriceView.setText(lifetimeDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                    lifetimeLayout.setVisibility(View.VISIBLE);
                    lifetimeLayout.setClickable(true);
                }
            });
        }
    }

    @Override
    public void onBillingDisconnected() {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Acts only on the manager's premium state after the update; the purchase list passed in
        // is not inspected.
        if(billingManager.isPremium()) {
            try {
                Bundle bundle = new Bundle();
                // An analytics failure is ignored, so it cannot stop the flag from being set or
                // the screen from closing.
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("buy_premium",bundle);
            } catch (Exception ignored) {
            }
            purchased = true;
            finish();
        }
    }

    @Override
    public void onBillingReady() {
        // Both queries run only after the billing connection is ready; their results return
        // through the callbacks above.
        billingManager.queryProductDetails();
        billingManager.queryPurchases();
    }

    @Override
    protected void onDestroy() {
        // Ends the manager's billing connection before the activity is torn down.
        billingManager.release();
        super.onDestroy();
    }
}
