// Stand-in for the R class that an Android build generates for the Play services library, with
// its one field in use; the string is in the app's res, at the id pinned in public.xml.
package com.google.android.gms.common;

public final class R {
    public static final class string {
        public static int common_google_play_services_unknown_issue = 0x7f120000;
    }
}
