// Stand-in for Play Games Services v2 (see PlayGames): submitted scores are kept in scores; the
// leaderboard intent names the leaderboard it shows (extra "leaderboardId").
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final Map<String, Long> scores = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        // Overwrites with the last score; the service keeps each player's best.
        scores.put(leaderboardId, score);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (PlayGames.failIntents)
            return Tasks.forException(new IllegalStateException("leaderboards unavailable"));
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId));
    }
}
