/*
 * Wraps the Play in-app billing service (IInAppBillingService, API version 3) for one premium
 * product and its sale variant. The constructor binds the service, and serviceConnection stores
 * the binder in billingService and caches the premium price through Prefs. checkAndBuy either
 * reports existing premium status or requests a buy intent on a background thread and starts it
 * for result. The activity must forward that result to handleBuyResult, which checks the returned
 * JSON and sets the premium flag. restorePurchases re-reads owned items and sets the flag to 1 or
 * 0, and unbind releases the service.
 */
package com.beldario.appid903.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.beldario.appid903.R;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.callbacks.NavigationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    /**
     * Used both for binding and for dialogs; the finish and launch paths cast it to Activity, so
     * it must be one whenever finishOnClose is true or a purchase is started.
     */
    private Context context;
    /**
     * Null until onServiceConnected runs and again after a disconnect; restorePurchases and
     * queryPrice skip their work while it is null.
     */
    private IInAppBillingService billingService;
    private NavigationListener listener;
    /**
     * Product id checked in restores, purchase results and the price query; only this id's price
     * is saved.
     */
    private String premiumSku = "offline_map_access903";
    /**
     * Bought instead when isSale is true; owning it counts as premium as well.
     */
    private String saleSku = "offline_map_access_sale";
    /**
     * When true, pressing OK on the already-premium or error dialog finishes the activity.
     */
    private boolean finishOnClose = false;

    public BillingHelper(Context context, boolean finishOnClose) {
        this.context = context;
        this.finishOnClose = finishOnClose;

        // BIND_AUTO_CREATE starts the service if needed, but the binder arrives asynchronously, so
        // billingService is still null when the constructor returns.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Android requires an explicit package for service intents from API 21 on, and this also
        // limits the bind to the Play Store app.
        intent.setPackage("com.android.vending");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setListener(NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Passes the same serviceConnection instance that was bound, so the system can match and
     * release it.
     */
    public void unbind() {
        context.unbindService(serviceConnection);
    }

    public void checkAndBuy(boolean isSale, int type) {
        // Decides from the premium flag cached in Prefs rather than asking the service.
        if (Prefs.isPremium()) showAlreadyPremium();
        else launchBuy(isSale, type);
    }

    /** User is already premium, show alert and close activity if requested */
    private void showAlreadyPremium() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.you_already_premium));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The cast only happens when finishOnClose is true.
                if (finishOnClose) ((Activity)context).finish();
            }
        });
        builder.show();
    }

    /** Checks owned purchases and updates the premium state */
    public void restorePurchases(AlertDialog alert) {
        try {

            // Without a connected service the method returns silently and leaves the stored
            // premium flag unchanged; restoreAfterDelay gives the bind time to finish.
            if (billingService!=null) {

                // Refreshes the cached price before each restore, which adds a second service
                // call.
                queryPrice();

                // A null continuation token asks for the first page of owned items, and no further
                // pages are requested.
                Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);

                int response = ownedItems.getInt("RESPONSE_CODE");

                // Zero is success; any other code leaves the premium flag as it was.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    // A missing list shows a toast and aborts without changing the premium flag.
                    if (purchaseDataList==null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (ownedSkus==null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return;
                    }


                    // The lists are read index by index and the first matching id wins. Example:
                    // owned ids [other, offline_map_access_sale] set premium at i = 1 and return.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {

                        String sku = ownedSkus.get(i);
                        if (sku!=null && (sku.equals(premiumSku) || sku.equals(saleSku))) {
                            Prefs.setPremium(1);
                            Log.d("BillingHelper", "User is premium");

                            if (listener!=null) {
                                listener.showBanner();
                                listener.showWarning();
                            }

                            // The caller's dialog is dismissed only on this success path; on every
                            // other path it stays open.
                            if (alert!=null && alert.isShowing()) alert.dismiss();

                            return;
                        }
                    }

                    // Reached only when both lists were read and no owned id matched, so a user
                    // owning neither product is reset to non-premium.
                    Prefs.setPremium(0);
                }
            }

        } catch (RemoteException e) {
            // A remote failure leaves the premium flag unchanged.
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
        }
    }

    /** Queries the price of the premium item and saves it */
    private void queryPrice() {

        // Called from onServiceConnected and restorePurchases; it does nothing before the bind
        // completes.
        if (billingService!=null) {

            ArrayList<String> skuList = new ArrayList<String>();
            // Only the premium id is queried, so the sale product's price is never stored.
            skuList.add(premiumSku);

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            try {
                // A synchronous binder call that runs on whatever thread calls queryPrice,
                // including the main thread from onServiceConnected.
                Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);

                LogUtils.debug("BillingHelper", "bundle: " + skuDetails);

                int response = skuDetails.getInt("RESPONSE_CODE");

                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    if (responseList != null) {
                        // Each entry is a JSON string carrying productId and the store's formatted
                        // price text.
                        for (String thisResponse : responseList) {

                            try {
                                JSONObject object = new JSONObject(thisResponse);
                                String sku = object.getString("productId");
                                String price = object.getString("price");

                                LogUtils.debug("BillingHelper", "object: " + object);

                                if (sku.equals(premiumSku)) {
                                    Prefs.savePrice(price);
                                }

                            } catch (Exception ex) {
                                // An entry that fails to parse or lacks either field clears the
                                // saved price, even if an earlier entry had set it.
                                LogUtils.debug("BillingHelper", "Exception: " + ex.getMessage());
                                Prefs.savePrice("");
                            }
                        }
                    }
                }

            } catch (RemoteException e) {
                // A failed call also clears the price, so an empty saved price stands for an
                // unknown one.
                Prefs.savePrice("");
            }
        }
    }

    /**
     * The connection callbacks are delivered on the main thread.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the null checks in restore and price query skip work
            // until a reconnect.
            billingService = null;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService  = IInAppBillingService.Stub.asInterface(service);
            // Prices are fetched as soon as the binder is available, without waiting for a
            // restore.
            queryPrice();
        }
    };

    public void restoreAfterDelay() {
        // The Handler uses the calling thread's Looper, so this must be called from a thread that
        // has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                restorePurchases(null);
            }
        }, 1000);
    }

    /**
     * Accepts a purchase only with RESULT_OK, a non-null intent and INAPP_PURCHASE_DATA whose
     * productId equals one of the two ids; missing data or unparsable JSON yields false.
     */
    private boolean isValidPurchase(int resultCode, Intent data) {

        if (data!=null && resultCode==Activity.RESULT_OK) {
            String inAppData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (inAppData==null) return false;

            LogUtils.debug("BillingHelper", "purchaseData: " + inAppData);

            try {
                JSONObject jsonObject = new JSONObject(inAppData);
                // A missing productId throws JSONException, which is caught and ends in false.
                String sku = jsonObject.getString("productId");

                if (sku!=null) {
                    return (sku.equals(premiumSku) || sku.equals(saleSku));
                }
            } catch (JSONException e) {
                LogUtils.debug("BillingHelper", "JSONException: " + e.getLocalizedMessage());
            }

        }

        return false;
    }

    /**
     * Receives the outcome of the purchase started with request code 1001; a cancelled flow fails
     * isValidPurchase and shows the error dialog.
     */
    public void handleBuyResult(int resultCode, Intent data) {
        if (isValidPurchase(resultCode, data)) {

            // The premium flag is written before any listener callback runs.
            Prefs.setPremium(1);

            if (listener!=null) {
                listener.hideVoiceAlert();
                listener.showBanner();
                listener.showWarning();
                listener.pauseTracking();
                listener.reset();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(R.string.full_version_thanks));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            // Non-cancelable, so only OK closes it; unlike the error dialog it never finishes the
            // activity.
            builder.setCancelable(false);
            builder.show();

        } else {
            showBillingError("data is not valid");
        }
    }

    private void showBillingError(String message) {

        // The message is used as the event parameter key and the app id as its value, e.g.
        // "Invalid buy" mapped to the app id.
        Map<String, String> params = new HashMap<>();
        Settings settings = new Settings();
        String app_id = settings.getAppId(this.context);
        params.put(message, app_id);
        FlurryUtil.logEvent("billing error", params);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Billing error: " + message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnClose) ((Activity) context).finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void launchBuy(final boolean isSale, final int type) {

        // The binder call runs off the main thread on the shared thread pool, and onPostExecute
        // shows the outcome on the main thread.
        new AsyncTask<Void, Void, Integer>() {
            // Local result codes passed from doInBackground to handleResult, separate from the
            // store's response codes.
            private int resultFailed = 0;
            private int resultSuccess = 1;
            private int resultOwned = 2;

            protected Integer doInBackground(Void... params) {
                try {
                    Bundle buyIntentBundle;

                    String sku = isSale ? saleSku : premiumSku;

                    // A null billingService throws NullPointerException here, which the generic
                    // catch turns into resultFailed and the error dialog. The last argument is
                    // passed as the developer payload.
                    buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");

                    int response = buyIntentBundle.getInt("RESPONSE_CODE");

                    // Response 0 means success and 7 is mapped to already owned; every other code
                    // counts as failure.
                    if (response==0) {

                        // The activity starts the pending intent with request code 1001, so its
                        // result arrives in that activity and must be forwarded to
                        // handleBuyResult. Success here means only that the store screen was
                        // started.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);

                        return resultSuccess;
                    } else if (response==7) {
                        return resultOwned;
                    } else {
                        return resultFailed;
                    }

                } catch (RemoteException e) {
                    Log.d("BillingHelper", "RemoteException");
                    return resultFailed;
                } catch (IntentSender.SendIntentException e) {
                    Log.d("BillingHelper", "SendIntentException");
                    return resultFailed;
                } catch (Exception e) {
                    return resultFailed;
                }
            }

            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            protected void handleResult(Integer result) {
                // Comparing the boxed result with an int unboxes it, so the checks are numeric;
                // any value other than success or failure is resultOwned and shows the
                // already-premium dialog.
                if (result==resultSuccess) {
                    Log.d("BillingHelper", "Billing is success");
                } else if (result==resultFailed) {
                    showBillingError("Invalid buy");
                } else {
                    showAlreadyPremium();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
}
