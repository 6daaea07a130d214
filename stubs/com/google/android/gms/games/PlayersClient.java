// Stand-in for Play Games Services v2 (see PlayGames): the current player is the local one, unless
// a test sets PlayGames.failPlayer.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
    public Task<Player> getCurrentPlayer() {
        if (PlayGames.failPlayer)
            return Tasks.forException(new IllegalStateException("player request failed"));
        return Tasks.forResult(new Player("local-player", "Local Player"));
    }
}
