// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi (play-services-auth).
// No sign-in screen is rebuilt: whoever plays the sign-in screen answers the request with an
// Intent carrying the picked account under the EXTRA_* keys below (stand-in keys, not real API).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {
    /** Action of the Intent that getSignInIntent returns. */
    String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Stand-in result extras: the picked account's id, email, given name and family name (Strings). */
    String EXTRA_ID = "com.google.android.gms.auth.EXTRA_ID";
    String EXTRA_EMAIL = "com.google.android.gms.auth.EXTRA_EMAIL";
    String EXTRA_GIVEN_NAME = "com.google.android.gms.auth.EXTRA_GIVEN_NAME";
    String EXTRA_FAMILY_NAME = "com.google.android.gms.auth.EXTRA_FAMILY_NAME";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<Status> signOut(GoogleApiClient client);
}
