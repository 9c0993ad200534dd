// Stand-in for Google Play services' com.google.android.gms.common.api.Result (play-services-base).
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
