/*
 * Exercises SDKGoogleCredential's login and logout through a ShadowCredentialManager whose static
 * fields choose an error to return and record the last request. Each bridge answer is read back as
 * a UnitySendMessage to the SDKGoogleCredential object: OnGoogleLogin for logins and
 * OnGoogleLogout for logouts. Before each test the bridge's static credentialManager is cleared
 * and create runs again on a freshly launched activity. After each test both error fields are
 * cleared so they do not leak into the next test.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.credentials.ClearCredentialStateException;
import android.credentials.GetCredentialException;

import com.solbelor.rush.Host;
import com.solbelor.sdks.google.SDKGoogleCredential;

import credentialprovider.ShadowCredentialManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CredentialTest {
    @Before
    public void launch() throws Exception {
        Host.reset(SDKGoogleCredential.class, "credentialManager", null);
        SDKGoogleCredential.create(Host.launch().get());
    }

    @After
    public void providerWorksAgain() {
        ShadowCredentialManager.getError = null;
        ShadowCredentialManager.clearError = null;
    }

    private static List<String> logins() {
        return Host.messages("SDKGoogleCredential", "OnGoogleLogin");
    }

    private static List<String> logouts() {
        return Host.messages("SDKGoogleCredential", "OnGoogleLogout");
    }

    @Test
    public void loginSendsTheAccountOfTheGoogleIdToken() throws Exception {
        SDKGoogleCredential.GoogleLogin("web-123.apps.example");
        // Answers arrive asynchronously, so the test waits for exactly one message.
        assertTrue(Host.await(3000, () -> logins().size() == 1));
        JSONObject account = new JSONObject(logins().get(0));
        assertEquals("local.user@example.com", account.getString("uuid"));
        assertEquals("Local User", account.getString("displayName"));
        assertEquals("https://example.com/local-user.png", account.getString("imageUrl"));
        assertEquals("local-id-token", account.getString("idToken"));
        // The ID token reaches Unity but must not appear in the GameSDK log.
        assertFalse(Host.logged("GameSDK", "local-id-token"));
        // The server client id given to GoogleLogin must reach the credential option's retrieval
        // data.
        assertEquals("web-123.apps.example", ShadowCredentialManager.lastRequest.getCredentialOptions().get(0)
                .getCredentialRetrievalData().getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID"));
    }

    @Test
    public void failedLoginSendsAnEmptyAnswer() throws Exception {
        ShadowCredentialManager.getError = GetCredentialException.TYPE_NO_CREDENTIAL;
        SDKGoogleCredential.GoogleLogin("web-123.apps.example");
        assertTrue(Host.await(3000, () -> logins().size() == 1));
        // A failed login answers with an empty string, not an error payload.
        assertEquals("", logins().get(0));
    }

    @Test
    public void logoutAnswersOnlyAfterALogin() throws Exception {
        SDKGoogleCredential.GoogleLogout();
        // A logout with no prior login sends nothing at all within half a second.
        assertFalse(Host.await(500, () -> !logouts().isEmpty()));
        SDKGoogleCredential.GoogleLogin("web-123.apps.example");
        SDKGoogleCredential.GoogleLogout();
        assertTrue(Host.await(3000, () -> logouts().size() == 1));
        assertEquals("true", logouts().get(0));
        // A failing clear answers false, while a successful one answered true.
        ShadowCredentialManager.clearError = ClearCredentialStateException.TYPE_UNKNOWN;
        SDKGoogleCredential.GoogleLogout();
        assertTrue(Host.await(3000, () -> logouts().size() == 2));
        assertEquals("false", logouts().get(1));
    }
}
