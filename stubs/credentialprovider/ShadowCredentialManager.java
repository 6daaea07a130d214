// Stand-in for the device's credential provider (Google sign-in, not rebuilt here): a Robolectric
// shadow of Android's CredentialManager, named in robolectric.properties. getCredential answers
// with a Google ID token credential for one local account, clearCredentialState with success,
// unless a test sets getError or clearError (an exception type) instead. Each answer goes through
// the executor it is given; the last request is kept.
package credentialprovider;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CredentialManager.class, minSdk = 34)
public class ShadowCredentialManager {
    private static final String GOOGLE_ID = "com.google.android.libraries.identity.googleid.";

    public static String getError;
    public static String clearError;
    public static GetCredentialRequest lastRequest;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // The request's options are never read: every request gets the same Google ID token
        // credential at once, where the platform matches them against providers and may show a
        // picker.
        lastRequest = request;
        if (getError != null) {
            executor.execute(() -> callback.onError(new GetCredentialException(getError, "local provider")));
            return;
        }
        Bundle data = new Bundle();
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID", "local.user@example.com");
        data.putString(GOOGLE_ID + "BUNDLE_KEY_ID_TOKEN", "local-id-token");
        data.putString(GOOGLE_ID + "BUNDLE_KEY_DISPLAY_NAME", "Local User");
        data.putParcelable(GOOGLE_ID + "BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.parse("https://example.com/local-user.png"));
        Credential credential = new Credential(GOOGLE_ID + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    /**
     * The request and the cancellation signal are ignored, as is the signal in getCredential.
     */
    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        if (clearError != null) {
            executor.execute(() -> callback.onError(new ClearCredentialStateException(clearError, "local provider")));
            return;
        }
        executor.execute(() -> callback.onResult(null));
    }
}
