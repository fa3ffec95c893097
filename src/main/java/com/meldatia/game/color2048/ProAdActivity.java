/*
 * Shows an adaptive anchored banner ad unless the user owns the one-time "premium_upgrade" in-app
 * product, using Google Play Billing to detect and sell it and Google Mobile Ads for the banner.
 * init runs once the content view is set: it stores the preferences, starts the ads SDK, finds the
 * banner container, applies the cached IS_PRO flag, connects billing and starts the idle timer.
 * When billing connects, owned purchases are queried to rewrite IS_PRO and the product details are
 * fetched for a later purchase flow. Status changes end in refreshProStatus, which loads or tears
 * down the banner on the UI thread.
 */
package com.meldatia.game.color2048;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

public abstract class ProAdActivity extends IdleScreenActivity implements PurchasesUpdatedListener {
    /**
     * Has no methods; init only stores the instance.
     */
    public interface ProListener {

    }

    /**
     * The activity itself, used where billing, ads and toasts need a Context.
     */
    Context context = this;
    LinearLayout adContainer;
    AdView adView = null;
    AdSize adSize;
    AdRequest adRequest = null;
    /**
     * Pixel height of the current banner; destroyAdView resets it to 0.
     */
    int adHeight = 0;

    private ProListener listener = null;
    /**
     * Becomes true only when setup reports OK; until then queryPurchases returns at once and
     * startPurchase shows its failure toast.
     */
    private boolean billingReady = false;
    private BillingClient billingClient;

    /**
     * Set by queryProductDetails; while it is null, startPurchase cannot launch a purchase.
     */
    private ProductDetails productDetails;
    private String formattedPrice;
    /**
     * In-memory copy of the IS_PRO preference; refreshProStatus overwrites it with the saved
     * value, and loadAd may set it true without saving it.
     */
    boolean isPro = false;
    private SharedPreferences prefs;

    public void init(SharedPreferences prefs, ProListener listener) {
        this.listener = listener;
        this.prefs = prefs;

        // Initialize mobile Ads
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer = findViewById(R.id.adViewContainer);

        // The cached flag is applied before billing connects, so a saved pro user gets no banner
        // meanwhile; prefs and adContainer must already be set because refreshProStatus and loadAd
        // use them.
        refreshProStatus();
        // onPurchasesUpdated on this activity receives the results of purchase flows started
        // through this client.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup leaves billingReady false, so the app keeps running on the cached
                // IS_PRO value.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    billingReady = true;
                    queryPurchases();
                    // queryPurchases answers asynchronously, so isPro here is still the value read
                    // from preferences when details are requested.
                    if (!isPro) {
                        queryProductDetails();
                    }
                }
            }
        });
        // Called last; it looks up android.R.id.content, so the content view must already be set.
        startIdleTimer();
    }

    /**
     * Looks up the banner's container, so call it right after the content view is set.
     */
    void initAdView() {
        adContainer = findViewById(R.id.adViewContainer);
    }

    public void refreshProStatus() {
        // Reads only the saved flag, so callers store IS_PRO first; runOnUiThread runs the banner
        // work at once when already on the UI thread and posts it otherwise.
        this.isPro = prefs.getBoolean("IS_PRO", false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPro) {
                    loadAd();
                }
                else
                {
                    destroyAdView();
                }
            }
        });

    }

    private void queryPurchases() {
        // Add a check to ensure BillingClient is ready before querying
        if (!billingReady)
            return;

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases) {
                // Only an OK answer changes the status; on errors the saved IS_PRO value stands.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Starting from false means pro status is cleared when no matching purchased
                    // item comes back.
                    isPro = false;
                    if (purchases != null && !purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            // Pending purchases don't count; the first PURCHASED purchase
                            // containing "premium_upgrade" ends the search.
                            if (purchase.getProducts().contains("premium_upgrade") &&
                                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                isPro = true;

                                // Acknowledge the purchase if it hasn't been acknowledged yet
                                acknowledgePurchase(purchase);
                                break; // Stop checking once you find the active premium purchase
                            }
                        }
                    }

                    // Save the Pro status to SharedPreferences
                    prefs.edit().putBoolean("IS_PRO", isPro).apply();
                    // refreshProStatus reads IS_PRO back; apply has already updated the in-memory
                    // preferences, so it sees the new value.
                    refreshProStatus();
                }
            }

        });
    } // end queryPurchases

    private void acknowledgePurchase(Purchase purchase) {
        // Exceptions are swallowed so a failed acknowledgement leaves the pro check unaffected.
        try {

            // Only purchased, not yet acknowledged items are acknowledged
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // The acknowledgement result is ignored; as long as the purchase stays
                // unacknowledged, the next queryPurchases, run on each resume, sends it again.
                if (purchase.isAcknowledged() == false) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                            .newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // Purchase acknowledged
                        }
                    });
                }
            }
        } catch (Exception e) {

        }
    }

    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId("premium_upgrade")
                .setProductType("inapp")
                .build());

        QueryProductDetailsParams params = QueryProductDetailsParams
                .newBuilder()
                .setProductList(productList)
                .build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Only the first entry is used, and only if it is the expected product.
                    if (productDetailsList != null && !productDetailsList.isEmpty()
                            && productDetailsList.get(0).getProductId().equals("premium_upgrade")) {
                        productDetails = productDetailsList.get(0);

                        formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    }
                }
            }
        });
    }

    public void startPurchase() {
        // Both a connected client and fetched details are needed; every other path, including a
        // non-OK launch or an exception, ends in the failure toast.
        if (billingReady && productDetails != null) {
            try {
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());

                BillingFlowParams flowParams = BillingFlowParams
                        .newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                BillingResult responseCode = billingClient.launchBillingFlow(this, flowParams);
                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // OK only means the purchase screen was launched; the outcome arrives later in
                    // onPurchasesUpdated.
                    return;
                }
            } catch (Exception e) {

            }
        }
        // if something didn't work show toast
        showToast("Unable to initiate purchase.");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        // A PURCHASED "premium_upgrade" in the list turns pro on; an OK list without one changes
        // nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            // Check if the user has purchased the upgrade
            for (Purchase purchase : purchaseList) {
                if (purchase.getProducts().contains("premium_upgrade") &&
                        purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    isPro = true;

                    // Save the Pro status to SharedPreferences
                    prefs.edit().putBoolean("IS_PRO", isPro).commit();

                    // The flag was saved with commit just above, before the banner is torn down;
                    // acknowledging is left to queryPurchases on a later resume.
                    showToast("Upgraded to Pro!");
                    refreshProStatus();
                    return;
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
            // A user cancel shows nothing; any other code lands here, and so does an OK result
            // with a null list.
            showToast("Unable to complete Purchase.");
        }
    }

    // Remove Ads button clicked
    public void imgRemoveAdsClicked(View v) {
        startPurchase();
    }

    void destroyAdView() {
        // Ends with no banner in every case: adView is cleared and the container hidden even if
        // destroy or removeAllViews throws, for example when init never ran and adContainer is
        // null.
        adHeight = 0;
        try {
            if (adView != null) adView.destroy();
            adContainer.removeAllViews();
        } catch (Exception e) {
        } finally {
            adView = null;
            hideView(R.id.adViewContainer);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroy the ad view
        super.onDestroy();
        destroyAdView();
    }

    @Override
    protected void onPause() {
        // Pause the ad view on pause
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Resume the ad view
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
        // Rechecks ownership on each resume; it returns at once until billing has connected.
        queryPurchases();

    }

    void hideView(int viewID) {
        // A missing view is ignored, because the exception thrown by the null view is swallowed.
        try {
            View view = findViewById(viewID);
            view.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    boolean isFirebaseTestLab() {
        // Boolean.valueOf gives true only for the text "true" in any case, so a missing setting
        // reads as false.
        return Boolean.valueOf(android.provider.Settings.System.getString(
                getContentResolver(), "firebase.test.lab"));

    }

    void setViewSize(View v, int width, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        // Non-positive sizes leave that dimension unchanged; loadAd passes width 0 to keep the
        // container's width.
        if (width > 0)
            params.width = width;
        if (height > 0)
            params.height = height;
        v.setLayoutParams(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private AdSize computeAdaptiveSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        // Converts the screen width to dp for the adaptive size call; for example, 1080 px at
        // density 2.75 gives 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getPortraitAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public int getAdHeight() {
        // Pro users get 0; others get a freshly computed banner height rather than adHeight, so it
        // is available before any banner exists.
        if (isPro)
            return 0;
        else
            return computeAdaptiveSize().getHeightInPixels(this);
    }

    void loadAd() {
        // Inside a test lab the banner is suppressed as for pro users; this isPro change is not
        // saved, and the next refreshProStatus resets it from preferences.
        if (isFirebaseTestLab())
            isPro = true;
        if (isPro) {
            destroyAdView();
            return;
        }

        // The view is built once and later calls only reload it; the container's height is set to
        // the banner height while its width is left as it is.
        if (adView == null) {
            adView = new AdView(this);
            adSize = computeAdaptiveSize();
            adView.setAdSize(adSize);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            adContainer.removeAllViews();
            adContainer.addView(adView);
            adHeight = adSize.getHeightInPixels(this);
            setViewSize(adContainer,0, adHeight);

        } //end adView == null

        // One request object is built once and reused for every load.
        if (adRequest == null) {
            // Create an ad request.
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            adRequest = adRequestBuilder.build();
        }
        // Undoes the hiding done by destroyAdView, since the container may have been hidden while
        // pro.
        showView(R.id.adViewContainer);
        adView.loadAd(adRequest);
    }

    void showView(int viewID) {
        try {
            View view = findViewById(viewID);
            view.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    private void showToast(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
