/*
 * Signs a user in with Google through the AndroidX Credential Manager and reports the outcome to a
 * Unity game object named by UNITY_OBJECT. create must run first, because GoogleLogin reads the
 * stored activity and application context. GoogleLogin builds a Sign in with Google request and
 * passes the response to handleSignIn, which turns a Google ID token credential into a JSON
 * string. Reading that token sends OnGoogleLogin with the JSON; the other paths handled here send
 * OnGoogleLogin with an empty string. GoogleLogout answers with OnGoogleLogout set to "true" or
 * "false", and every message is posted to the UI thread of Unity's current activity before
 * delivery.
 */
package com.solbelor.sdks.google;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKGoogleCredential {
    private static final String TAG = "SDKGoogleCredential";
    private static final String UNITY_OBJECT = "SDKGoogleCredential";
    private static Activity mActivity;
    private static Context mContext;
    private static boolean oneTapStatus;
    private static CredentialManager credentialManager;
    /**
     * One background thread runs every Credential Manager callback from both login and logout, so
     * those callbacks never run at the same time.
     */
    private static final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Stores the activity that hosts the system sign-in UI and its application context, which is
     * used to create the CredentialManager; call it before GoogleLogin.
     */
    public static void create(Activity activity)
    {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }
    /**
     * Replaces credentialManager on every call, and GoogleLogout does nothing until this has run
     * once. The callbacks run on one shared single-thread executor, off the UI thread.
     */
    public static void GoogleLogin(String WebClientID){
        credentialManager = CredentialManager.Companion.create(mContext);
        // The option asks for the explicit Sign in with Google flow, keyed by the web client ID
        // that the caller passes in.
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(WebClientID).build();
        GetCredentialRequest signInRequest=new GetCredentialRequest.Builder().addCredentialOption(option).build();

        // The listener only logs, and it clears oneTapStatus if that flag is set.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e(TAG, "Preparing credentials with Google was cancelled.");
        });

        // Shows the system credential UI over mActivity; exactly one of onResult or onError then
        // runs on mExecutor.
        credentialManager.getCredentialAsync(
                mActivity,
                signInRequest,
                cancellationSignal,
                mExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleSignIn(result);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        Log.e(TAG,"Unexpected type of credential."+e);
                        handleFailure(e);
                        // The empty parameter is how Unity learns that the login failed.
                        SendUnityMessage("OnGoogleLogin", "");
                    }
                }

        );


    }
    private static void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        androidx.credentials.Credential credential = result.getCredential();

        // Public key and password credentials are read here, but no message is built from them, so
        // they fall through to the failure message at the end.
        if (credential instanceof androidx.credentials.PublicKeyCredential) {
            String responseJson = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
        } else if (credential instanceof PasswordCredential) {
            String username = ((PasswordCredential) credential).getId();
            String password = ((PasswordCredential) credential).getPassword();
        } else if (credential instanceof androidx.credentials.CustomCredential) {
            // Sign in with Google returns a CustomCredential, so its type string must match the
            // Google ID token type before the data can be parsed.
            if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
                // Parses the credential's data bundle into typed fields such as the ID, display
                // name, picture URI and ID token.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((androidx.credentials.CustomCredential) credential).getData());
                String idToken = googleIdTokenCredential.getIdToken();
                try {
                    // Produces an object with the keys uuid, displayName, imageUrl and idToken;
                    // under org.json, putting a null value, such as a missing picture, removes
                    // that key.
                    JSONObject result_json = new JSONObject();
                    result_json.put("uuid", googleIdTokenCredential.getId());
                    result_json.put("displayName", googleIdTokenCredential.getDisplayName());
                    result_json.put("imageUrl", googleIdTokenCredential.getProfilePictureUri());
                    result_json.put("idToken", idToken);
                    SendUnityMessage("OnGoogleLogin", result_json.toString());
                    // Returning here is the only way to skip the failure message below.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(TAG, "Unexpected type of credential");
            }
        } else {
            // Catch any unrecognized credential type here.
            Log.e(TAG, "Unexpected type of credential");
        }
        // Reached for every other credential type, for an unexpected custom type, and when
        // building the JSON throws.
        Log.e(TAG, "OnGoogleLogin Failed");
        SendUnityMessage("OnGoogleLogin", "");

    }


    private static void handleFailure(GetCredentialException e) {
        // Logs at SEVERE to a java.util.logging logger named after a class read from the current
        // thread's stack trace, in addition to the Log.e call in onError.
        Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName())
                .log(Level.SEVERE, "Error getting (or preparing) credential: " + e);
    }

    /**
     * Clears the stored credential state through the manager created by the last GoogleLogin;
     * before any login, nothing happens and Unity receives no OnGoogleLogout.
     */
    public static void  GoogleLogout(){
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e(TAG, "Preparing credentials with Google was cancelled.");
        });
        if (credentialManager!=null){
            credentialManager.clearCredentialStateAsync(
                    clearRequest,
                    cancellationSignal,
                    mExecutor,

                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void unused) {
                            Log.e(TAG,"google注销登录成功");
                            SendUnityMessage("OnGoogleLogout", "true");
                        }

                        @Override
                        public void onError(ClearCredentialException e) {
                            Log.e(TAG,"注销出错"+e);
                            SendUnityMessage("OnGoogleLogout", "false");
                        }
                    }
            );
        }
    }

    /**
     * Unity messages are delivered on the UI thread of UnityPlayer.currentActivity, which must be
     * set when this is called.
     */
    private static void SendUnityMessage(String method, String param) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("GameSDK", "SendUnityMessage " + method);
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, param);
            }
        });
    }
}
