// Stand-in for the legacy Play billing AIDL interface (never bound here): the interface and
// Stub.asInterface, as ShowCategories calls them.
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub extends android.os.Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /** The service behind binder when it lives in this process, else null (no remote store). */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // The AIDL-generated Stub wraps a remote binder in a proxy instead of returning null.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }
    }
}
