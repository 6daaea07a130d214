// Stand-in for Play Games Services v2 (see PlayGames): unlocked achievements are kept in
// unlocked; the achievements intent names what it shows.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class AchievementsClient {
    public static final Set<String> unlocked = new LinkedHashSet<>();

    /**
     * Only records the id; the library reports unlocks to Play Games.
     */
    public void unlock(String id) {
        unlocked.add(id);
    }

    public Task<Intent> getAchievementsIntent() {
        if (PlayGames.failIntents)
            return Tasks.forException(new IllegalStateException("achievements unavailable"));
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
