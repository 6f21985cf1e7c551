/*
 * Wraps the Play Billing client. It connects on construction, looks up one-time products by id,
 * opens purchase screens, acknowledges new purchases, and saves pro mode in the default shared
 * preferences. Purchase results come back through onPurchasesUpdated, because this object is
 * registered as the client's listener. Pro mode is recorded in two places: the static flags on
 * Core, and a preference whose key and value are both the mode string, which getProModeSPF checks
 * on the next start. The billing calls are asynchronous, so their listeners run after the calling
 * method has returned.
 */
package com.solmefen.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class IAB3 implements PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Needed both to open the billing flow and to reach the default preferences.
     */
    private final Activity mActivity;
    public BillingClient billingClient;

    public IAB3(final Activity activity) {
        mActivity = activity;
        initialize(activity);
    }

    public void initialize(Activity activity) {
        // enablePendingPurchases lets the client report purchases that are not yet paid;
        // setListener(this) sends every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }

            public void onSkuDetailsResponse() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };

        // Only the first purchase in the list is examined; a null or empty list does nothing.
        if (purchases != null && purchases.size() > 0) {
            Purchase purchase = purchases.get(0);

            // Pending purchases and purchases already acknowledged are skipped; Play refunds
            // purchases that are never acknowledged.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The listener above is empty, so the acknowledgement's result is not examined.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
    }

    public void consumePurchase(String sku) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(sku)
                .build();
    }

    /**
     * Fetches the product's details first, because the billing flow needs a SkuDetails object,
     * then opens the purchase screen on the stored activity; the outcome arrives later in
     * onPurchasesUpdated.
     */
    public void purchaseItemIAB(final String sku) {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(sku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // Uses the first match; if the query finds nothing, no purchase screen opens.
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        SkuDetails skuDetails = skuDetailsList.get(0);
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        billingClient.launchBillingFlow(mActivity, billingFlowParams);
                    }
                }
            });
        } catch (Exception e) {
            // Catches only errors thrown while building and sending the query; the callback runs
            // later, outside this try.
            Log.d("CDG", "CDG");
        }
    }

    public void purchasedItemsIAB(final String string, final char proMode, final int paymentId) {
        List<String> skuList = new ArrayList<>();
        // The payment id becomes the product string, so id 42 is queried as "42".
        skuList.add(Integer.toString(paymentId));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Runs once the query completes, which can be after Core's constructor has
                        // returned; the response code alone decides.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            enableProMode(string, proMode);
                        }
                    }
                });
    }

    /**
     * Sets the shared Core flags. Only with proMode 'p' is the choice also saved, so in other
     * modes it lasts only for this process.
     */
    public void enableProMode(String string, char proMode) {
        Core.proModeEnabled = true;
        Core.adsEnabled = false;
        if (proMode == 'p')
            setProModeSPF(string);
    }

    /**
     * Returns the stored value only if it contains the key, otherwise "Not found". For key "pro"
     * with "pro" stored, the result is "pro"; a missing key makes string2 the value that is
     * tested.
     */
    public String getSPF(String string, String string2) {
        String foundValue = "Not found";

        try {
            String savedValue = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(string, string2);

            if (savedValue.contains(string))
                foundValue = savedValue;
        } catch (Exception e) {
            Log.d("CDG", "CDG");
        }

        return foundValue;
    }

    public boolean getProModeSPF(String string) {
        boolean proMode = false;

        try {
            // The default "0" means nothing was saved. A value saved by setProModeSPF equals its
            // key, so for key "pro" the contains test passes.
            String savedValue = PreferenceManager.getDefaultSharedPreferences(mActivity).getString(string, "0");

            if (savedValue.contains(string))
                proMode = true;
        } catch (Exception e) {
            Log.d("CDG", "CDG");
        }

        return proMode;
    }

    private void setProModeSPF(String string) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
            // Key and value are the same string, which is the pattern getProModeSPF tests for.
            editor.putString(string, string);
            // Saved with apply or commit, depending on the platform version.
            SharedPreferenceEditor.getInstance().save(editor);
        } catch (Exception e) {
            Log.d("setProModeSPF", "Failed to set pro SPF");
        }
    }
}
