// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (play-services-base).
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
