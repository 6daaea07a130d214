// Stand-in for Play Games Services v2 (see PlayGames): isAuthenticated answers whether a sign-in
// has succeeded; signIn succeeds unless PlayGames.refuseSignIn is set.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesSignInClient {
    private static boolean signedIn;

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        // Succeeds at once with no sign-in UI, unlike the library.
        signedIn = !PlayGames.refuseSignIn;
        return Tasks.forResult(new AuthenticationResult(signedIn));
    }
}
