// Stand-in for the UMP consent SDK (ad consent, not rebuilt here). Consent is REQUIRED and the
// form available until the form is shown; showing it records the user's answer (OBTAINED) and
// then calls the dismissal listener.
package com.google.android.ump;

import android.content.Context;

public final class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        // Never fails and loads nothing; the library fetches the form and may call onFailure.
        onSuccess.onConsentFormLoadSuccess(new ConsentForm(consentInformation));
    }
}
