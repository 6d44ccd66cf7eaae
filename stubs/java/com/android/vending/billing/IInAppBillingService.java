/*
 * Stand-in for com.android.vending.billing.IInAppBillingService, the Play Store in-app billing v3
 * interface (an AIDL file, no registry serves it). Only the calls the app makes. Stub.asInterface hands
 * back the service's own local interface when the bound binder carries one; otherwise, as when no store
 * answers the bind, it hands back a store that answers unpaid: nothing owned, no product details, and
 * every purchase request refused as billing unavailable. Nothing here can make a user paid.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    /**
     * Lists what the user owns: RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST and INAPP_PURCHASE_DATA_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Details of the products named in skusBundle's ITEM_ID_LIST: RESPONSE_CODE and DETAILS_LIST (JSON).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    /**
     * Starts a purchase: RESPONSE_CODE and, on success, BUY_INTENT (a PendingIntent).
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder != null) {
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new UnpaidStore();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The store when no billing service is reachable: the user owns nothing and cannot buy.
         */
        private static final class UnpaidStore extends Stub {

            private static final int RESULT_OK = 0;
            private static final int RESULT_BILLING_UNAVAILABLE = 3;

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                owned.putInt("RESPONSE_CODE", RESULT_OK);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                return owned;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle details = new Bundle();
                details.putInt("RESPONSE_CODE", RESULT_OK);
                details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return details;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                return result;
            }
        }
    }
}
