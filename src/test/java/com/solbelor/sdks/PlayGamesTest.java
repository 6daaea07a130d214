/*
 * Tests the Play Games bridge against the Play Games and UMP stubs: each test launches the host
 * activity, clears the stub's signed-in flag, creates SDKGooglePlayGames and logs out, then drives
 * consent, sign-in, achievements or leaderboards. Results are read from the profile messages sent
 * to the SDKGooglePlayGames game object, from log lines under tag GooglePlay, from the stubs'
 * static collections and from the activity started for a result. The PlayGames failure flags are
 * static and outlive a test, so the @After method clears all three.
 */
package com.solbelor.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.solbelor.rush.Host;
import com.solbelor.sdks.google.SDKGooglePlayGames;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    /**
     * The profile JSON expected after a successful sign-in, built from the one local player that
     * the PlayersClient stub returns.
     */
    private static final String SIGNED_IN = "{\"Success\":1,\"GPPlayerID\":\"local-player\",\"GPPlayerName\":\"Local Player\"}";
    private Activity activity;

    @Before
    public void launch() throws Exception {
        activity = Host.launch().get();
        // Host.reset is given the static signedIn field of GamesSignInClient and false, so each
        // test starts signed out whatever the previous test did.
        Host.reset(GamesSignInClient.class, "signedIn", false);
        SDKGooglePlayGames.create(activity);
        SDKGooglePlayGames.logout();
    }

    @After
    public void serviceWorksAgain() {
        PlayGames.refuseSignIn = false;
        PlayGames.failIntents = false;
        PlayGames.failPlayer = false;
    }

    private static List<String> profiles() {
        return Host.messages("SDKGooglePlayGames", "OnGooglePlayProfileChanged");
    }

    private void signIn() throws InterruptedException {
        SDKGooglePlayGames.login(false);
        // Waits for the signed-in state and exactly one profile message, so it only holds when no
        // profile message was sent earlier in the test.
        assertTrue(Host.await(2000, () -> SDKGooglePlayGames.isSignedIn() && profiles().size() == 1));
    }

    @Test
    public void consentFormIsShownOnceThenStops() throws Exception {
        SDKGooglePlayGames.tryLoadUMPForm();
        // The condition never holds, so this only gives the consent callbacks up to 200 ms to run.
        Host.await(200, () -> false);
        // Status 2 is REQUIRED, the stub's starting state; 3 is OBTAINED, set when its form is
        // shown. Exactly two success lines mean the status was reported again after the form but
        // no further form was loaded.
        assertTrue(Host.logged("GooglePlay", "Load UMP Form Success. Status:2"));
        assertTrue(Host.logged("GooglePlay", "Load UMP Form Success. Status:3"));
        assertEquals(2, ShadowLog.getLogsForTag("GooglePlay").stream().filter(log -> log.msg.startsWith("Load UMP Form Success")).count());
    }

    @Test
    public void loginSendsTheProfileAndLogoutSignsOut() throws Exception {
        assertFalse(SDKGooglePlayGames.isSignedIn());
        signIn();
        assertEquals(SIGNED_IN, profiles().get(0));
        SDKGooglePlayGames.logout();
        assertFalse(SDKGooglePlayGames.isSignedIn());
        // login(true) and loginSilently each add one profile message, so the counts 2 and 3 show
        // that each sign-in path sent its own.
        SDKGooglePlayGames.login(true);
        assertTrue(Host.await(2000, () -> SDKGooglePlayGames.isSignedIn() && profiles().size() == 2));
        SDKGooglePlayGames.logout();
        SDKGooglePlayGames.loginSilently();
        assertTrue(Host.await(2000, () -> SDKGooglePlayGames.isSignedIn() && profiles().size() == 3));
        assertEquals(SIGNED_IN, profiles().get(2));
    }

    @Test
    public void refusedSignInSendsFailure() throws Exception {
        // With refuseSignIn the stub's signIn reports not authenticated; {"Success":0} is expected
        // as the only profile message.
        PlayGames.refuseSignIn = true;
        SDKGooglePlayGames.login(false);
        assertTrue(Host.await(2000, () -> profiles().size() == 1));
        assertEquals("{\"Success\":0}", profiles().get(0));
        assertFalse(SDKGooglePlayGames.isSignedIn());
    }

    @Test
    public void failedPlayerRequestSendsNothingAndDoesNotCrash() throws Exception {
        // Sign-in succeeds but getCurrentPlayer fails, so "Google Connected" is logged while no
        // profile message may follow within the 200 ms after it.
        PlayGames.failPlayer = true;
        SDKGooglePlayGames.login(false);
        assertTrue(Host.await(2000, () -> Host.logged("GooglePlay", "Google Connected")));
        Host.await(200, () -> false);
        assertTrue(profiles().isEmpty());
    }

    @Test
    public void achievementsUnlockAndShowOnlyWhenSignedIn() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // While signed out, neither call may reach the stubs: the id stays out of the unlocked set
        // and no activity is started.
        SDKGooglePlayGames.unlockAchievement("signed_out");
        SDKGooglePlayGames.showAchievements();
        Host.await(200, () -> false);
        assertFalse(AchievementsClient.unlocked.contains("signed_out"));
        assertNull(shadow.getNextStartedActivityForResult());

        signIn();
        SDKGooglePlayGames.unlockAchievement("first_win");
        // Checked with no wait: the unlock is expected to reach the stub's set before
        // unlockAchievement returns.
        assertTrue(AchievementsClient.unlocked.contains("first_win"));
        SDKGooglePlayGames.showAchievements();
        Host.await(200, () -> false);
        ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
        // The private request code is read by reflection, so the check follows any change to its
        // value.
        assertEquals(Host.field(SDKGooglePlayGames.class, "RC_SHOW_ACHIEVEMENTS").getInt(null), shown.requestCode);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
    }

    @Test
    public void failingIntentIsTriedAtMostFourTimes() throws Exception {
        signIn();
        // From here both intent tasks fail; each show call is expected to log four attempts and
        // never start an activity.
        PlayGames.failIntents = true;
        SDKGooglePlayGames.showAchievements();
        SDKGooglePlayGames.showLeaderBoards("top");
        Host.await(300, () -> false);
        assertEquals(4, ShadowLog.getLogsForTag("GooglePlay").stream().filter(log -> log.msg.startsWith("GooglePlay Show Achievements")).count());
        assertEquals(4, ShadowLog.getLogsForTag("GooglePlay").stream().filter(log -> log.msg.startsWith("GooglePlay Show LeaderBoards")).count());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void leaderboardScoreIsSubmittedAndShown() throws Exception {
        signIn();
        SDKGooglePlayGames.submitLeaderBoardScore("top", 4200);
        // The stub's map keeps the last score submitted for each leaderboard id.
        assertEquals(Long.valueOf(4200), LeaderboardsClient.scores.get("top"));
        SDKGooglePlayGames.showLeaderBoards("top");
        Host.await(200, () -> false);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Host.field(SDKGooglePlayGames.class, "RC_SHOW_LEADERBOARDS").getInt(null), shown.requestCode);
        assertEquals("top", shown.intent.getStringExtra("leaderboardId"));
    }
}
