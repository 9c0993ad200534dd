// Stand-in for Google Play services' com.google.android.gms.auth.api.Auth (play-services-auth).
// GoogleSignInApi reads the account back from the result extras named in GoogleSignInApi;
// with no account there (or no Intent) the result is not a success. No account is invented.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    private static final int SUCCESS = 0;
    private static final int SIGN_IN_FAILED = 12500;

    private static final class SignInApi implements GoogleSignInApi {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(ACTION_SIGN_IN).setPackage("com.google.android.gms");
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Unlike Play services, which takes the account and status from parcelable extras of
            // the result Intent, this stub builds the account from plain string extras. It fails
            // with code 12500 when both the email and the id are missing.
            if (data == null || (data.getStringExtra(EXTRA_EMAIL) == null && data.getStringExtra(EXTRA_ID) == null)) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_FAILED));
            }
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeString(data.getStringExtra(EXTRA_ID));
                parcel.writeString(data.getStringExtra(EXTRA_EMAIL));
                parcel.writeString(data.getStringExtra(EXTRA_GIVEN_NAME));
                parcel.writeString(data.getStringExtra(EXTRA_FAMILY_NAME));
                parcel.setDataPosition(0);
                GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
                return new GoogleSignInResult(account, new Status(SUCCESS));
            } finally {
                parcel.recycle();
            }
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            // Ignores the client and always posts a success status to the main looper, whereas the
            // real API signs out through the client and can fail.
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(final ResultCallback<? super Status> callback) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(new Status(SUCCESS, "Signed out"));
                        }
                    });
                }
            };
        }
    }
}
