/*
 * Wraps Google Play Games sign-in, achievements and leaderboards, together with a User Messaging
 * Platform consent form, for calls from a Unity game. create stores the activity and initializes
 * the Play Games SDK, and it must run before everything else. login checks for an existing
 * authentication and falls back to signIn. A success goes through onConnected, which fetches the
 * clients and sends the player's ID and name as JSON to Unity in OnGooglePlayProfileChanged.
 * mSignInClient and mIsAuthenticated together make up isSignedIn, which gates the achievement and
 * leaderboard calls; onDisConnected resets all of this state. The consent flow is separate:
 * tryLoadUMPForm refreshes consent information, and when a form exists, loadUMPForm loads it and
 * shows it while consent is required.
 */
package com.solbelor.sdks.google;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKGooglePlayGames {
    private static final int RC_SIGN_IN = 90001;
    /**
     * These request codes are passed to startActivityForResult for the achievements and
     * leaderboards screens.
     */
    private static final int RC_SHOW_ACHIEVEMENTS = 90002;
    private static final int RC_SHOW_LEADERBOARDS = 90003;
    private static final String UNITY_OBJECT = "SDKGooglePlayGames";
    private static final String GOOGLEPLAY_TAG = "GooglePlay";
    private static Activity mActivity;
    private static PlayersClient mPlayersClient;
    private static AchievementsClient mAchievementsClient;
    private static LeaderboardsClient mLeaderboardsClient;
    /**
     * Set only from an authentication task result and cleared by onDisConnected.
     */
    private static boolean mIsAuthenticated = false;
    private static GamesSignInClient mSignInClient;
    private static ConsentInformation mConsentInformation;
    private static ConsentForm mConsentForm;

    /**
     * Uses mActivity, so create must run first; the request does not tag the user as under the age
     * of consent.
     */
    public static void tryLoadUMPForm() {

        // Create a ConsentRequestParameters object.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        // Kept in a field because the success callback and loadUMPForm both read consent status
        // from it.
        mConsentInformation = UserMessagingPlatform.getConsentInformation(mActivity.getApplicationContext());

        mConsentInformation.requestConsentInfoUpdate(
                mActivity, params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Log.i(GOOGLEPLAY_TAG, "Try Load UMP Form Success. ConsentFormAvailable:" + mConsentInformation.isConsentFormAvailable());
                        if (mConsentInformation.isConsentFormAvailable())
                            loadUMPForm();
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.i(GOOGLEPLAY_TAG, "Try Load UMP Form Failed. Error:" + formError.getMessage() + " ErrorCode:" + formError.getErrorCode());
                    }
                });
    }

    /**
     * Loads the form on the UI thread and shows it only while the status is REQUIRED. Each
     * dismissal reloads the form, so it keeps reappearing until the status changes, and then the
     * next load shows nothing.
     */
    private static void loadUMPForm() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UserMessagingPlatform.loadConsentForm(
                        mActivity.getApplicationContext(),
                        new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                            @Override
                            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                                mConsentForm = consentForm;
                                Log.i(GOOGLEPLAY_TAG, "Load UMP Form Success. Status:" + mConsentInformation.getConsentStatus());
                                if (mConsentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                                    mConsentForm.show(mActivity, new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            mConsentInformation.getConsentStatus();
                                            //重新加载Form
                                            loadUMPForm();
                                        }
                                    });
                                }
                            }
                        },
                        new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                            @Override
                            public void onConsentFormLoadFailure(FormError formError) {
                                Log.i(GOOGLEPLAY_TAG, "Load UMP Form Failed. Error:" + formError.getMessage() + " ErrorCode:" + formError.getErrorCode());
                            }
                        }
                );
            }
        });
    }

    /**
     * PlayGamesSdk.initialize must run before the PlayGames client getters used below.
     */
    public static void create(Activity activity) {
        mActivity = activity;
        PlayGamesSdk.initialize(mActivity);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every request code, so no result is consumed here.
        return false;
    }

    public static void loginSilently() {
        login(true);
    }

    /**
     * Clears only this class's local state and clients; no sign-out call is made to Play Games.
     */
    public static void logout() {
        onDisConnected();
    }

    /**
     * Log in with Google Play Games, signing in if not yet authenticated
     */
    public static void login(boolean silently) {
        // A non-silent call while already signed in just reports the profile again. A silent call
        // always rechecks, and it still falls back to signIn when the check reports that the user
        // is not authenticated.
        if (!silently && isSignedIn()) {
            onConnected();
            return;
        }
        try {
            if (mSignInClient == null)
                mSignInClient = PlayGames.getGamesSignInClient(mActivity);

            Log.i(GOOGLEPLAY_TAG, "Google Login");
            mSignInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                @Override
                public void onComplete(Task<AuthenticationResult> task) {
                    // isSuccessful is checked first, so getResult is never called on a failed
                    // task, which would throw.
                    mIsAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                    if (mIsAuthenticated) {
                        onConnected();
                    } else {
                        signIn();
                    }
                }
            });
        } catch (Exception e) {
            Log.i(GOOGLEPLAY_TAG, "Google Login Exception " + e.getStackTrace());
        }
    }

    /**
     * Starts the Play Games sign-in flow. Success leads to onConnected; failure resets state and
     * sends {"Success":0} to Unity.
     */
    private static void signIn() {
        if (isSignedIn()) {
            onConnected();
            return;
        }

        try {
            // onDisConnected may have cleared the client, so it is fetched again when it is null.
            if (mSignInClient == null)
                mSignInClient = PlayGames.getGamesSignInClient(mActivity);

            Log.i(GOOGLEPLAY_TAG, "Google signIn");
            mSignInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                @Override
                public void onComplete(Task<AuthenticationResult> task) {
                    mIsAuthenticated = task.isSuccessful() && task.getResult().isAuthenticated();
                    if (mIsAuthenticated) {
                        onConnected();
                    } else {
                        // Clearing state before the message means isSignedIn is false by the time
                        // Unity handles the failure.
                        onDisConnected();
                        try {
                            JSONObject result_json = new JSONObject();
                            result_json.put("Success", 0);
                            SDKGooglePlayGames.SendUnityMessage("OnGooglePlayProfileChanged", result_json.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            Log.i(GOOGLEPLAY_TAG, "Google Login Exception " + e.getStackTrace());
        }
    }

    /**
     * Check whether the user is signed in
     */
    public static boolean isSignedIn() {
        // Both parts are needed, because onDisConnected nulls the client and an authentication
        // check that fails leaves the flag false.
        return (mSignInClient != null) && mIsAuthenticated;
    }

    /**
     * Creates fresh clients on every call. A direct call does not set mIsAuthenticated, so the
     * gated calls below stay disabled unless authentication succeeded.
     */
    public static void onConnected() {
        Log.i(GOOGLEPLAY_TAG, "Google Connected");
        mPlayersClient = PlayGames.getPlayersClient(mActivity);
        mAchievementsClient = PlayGames.getAchievementsClient(mActivity);
        mLeaderboardsClient = PlayGames.getLeaderboardsClient(mActivity);

        mPlayersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                try {
                    // getResult throws RuntimeExecutionException for a failed task; the catch logs
                    // it, and no message reaches Unity in that case.
                    Player p = task.getResult();
                    Log.i(GOOGLEPLAY_TAG, String.format("Getting PlayerId Success [%s] [%s]", p.getPlayerId(), p.getDisplayName()));

                    // On success Unity receives, for example,
                    // {"Success":1,"GPPlayerID":"<id>","GPPlayerName":"<name>"}.
                    JSONObject result_json = new JSONObject();
                    result_json.put("Success", 1);
                    result_json.put("GPPlayerID", p.getPlayerId());
                    result_json.put("GPPlayerName", p.getDisplayName());
                    SDKGooglePlayGames.SendUnityMessage("OnGooglePlayProfileChanged", result_json.toString());
                } catch (JSONException | RuntimeExecutionException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    public static void onDisConnected() {
        mIsAuthenticated = false;
        mSignInClient = null;
        mPlayersClient = null;
        mAchievementsClient = null;
        mLeaderboardsClient = null;
        Log.i(GOOGLEPLAY_TAG, "Google DisConnected");
    }

    /**
     * Does nothing while signed out. The unlock is fire-and-forget, so its result is not observed.
     */
    public static void unlockAchievement(String achievementID) {
        try {
            if(!(isSignedIn() && mAchievementsClient!=null))
                return;

            Log.i(GOOGLEPLAY_TAG, "GooglePlay Unlock Achievement ID[" + achievementID + "]");
            mAchievementsClient.unlock(achievementID);
        } catch (Exception e) {
            Log.e(GOOGLEPLAY_TAG, Log.getStackTraceString(e));
        }
    }

    public static void showAchievements() {
        showAchievements(0);
    }

    /**
     * Retries after each failure, up to four attempts in total: failures at times 0, 1 and 2 each
     * schedule another try, and a failure at times 3 stops.
     */
    private static void showAchievements(final int times) {
        if(!(isSignedIn() && mAchievementsClient!=null))
            return;

        Log.i(GOOGLEPLAY_TAG, "GooglePlay Show Achievements " + times);
        mAchievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                // The Intent is launched with RC_SHOW_ACHIEVEMENTS; onActivityResult does not
                // handle that code.
                mActivity.startActivityForResult(intent, RC_SHOW_ACHIEVEMENTS);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(GOOGLEPLAY_TAG, String.format("Show Achievements [%d] Failure [%s]", times, e.getStackTrace()));
                if (times >= 3)
                    return;

                showAchievements(times + 1);
            }
        });
    }

    public static void showLeaderBoards(String leaderBoardID) {
        showLeaderBoards(leaderBoardID, 0);
    }

    /**
     * Uses the same retry rule as showAchievements, with up to four attempts for the given
     * leaderboard ID.
     */
    private static void showLeaderBoards(final String leaderBoardID, final int times) {
        if(!(isSignedIn() && mLeaderboardsClient!=null))
            return;

        Log.i(GOOGLEPLAY_TAG, "GooglePlay Show LeaderBoards " + times);
        mLeaderboardsClient.getLeaderboardIntent(leaderBoardID).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                mActivity.startActivityForResult(intent, RC_SHOW_LEADERBOARDS);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.i(GOOGLEPLAY_TAG, String.format("Show LeaderBoards [%d] Failure [%s]", times, e.getStackTrace()));
                if (times >= 3)
                    return;
                showLeaderBoards(leaderBoardID, times + 1);
            }
        });
    }

    /**
     * Does nothing while signed out. The score is submitted without waiting for a result, and any
     * exception is logged instead of being thrown to the caller.
     */
    public static void submitLeaderBoardScore(String leaderBoardID, int score) {
        try {
            if(!(isSignedIn() && mLeaderboardsClient!=null))
                return;

            Log.i(GOOGLEPLAY_TAG, String.format("GooglePlay Submit LeaderBoard Score ID[%s] Score[%d]", leaderBoardID, score));
            mLeaderboardsClient.submitScore(leaderBoardID, score);
        } catch (Exception e) {
            Log.e(GOOGLEPLAY_TAG, Log.getStackTraceString(e));
        }
    }

    public static void onResume() {
    }

    /**
     * Unlike the credential class, this also logs the parameter, which can include player IDs and
     * names.
     */
    private static void SendUnityMessage(String method, String param) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("GameSDK", "SendUnityMessage " + method + "  " + param);
                UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, param);
            }
        });

    }
}
