// Stand-in for Play Games Services v2 (a sign-in service, not rebuilt here). Sign-in succeeds for
// one local player, id "local-player", name "Local Player", unless a test sets refuseSignIn;
// failIntents makes the achievements and leaderboard intents fail, failPlayer the current-player
// request. Tasks are the real play-services-tasks ones.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    public static boolean refuseSignIn;
    public static boolean failIntents;
    public static boolean failPlayer;

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }
}
