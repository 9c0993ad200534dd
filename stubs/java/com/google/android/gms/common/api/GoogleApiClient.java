// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base).
// No Play services here: the client only keeps its APIs and its connected state.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Api.ApiOptions> apis = new LinkedHashMap<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.put(api, null);
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        /** Connects the client while the activity is started, as the real auto-managed client does. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // The listener is dropped and never called; the real client reports unresolvable
            // connection failures to it.
            this.autoManageActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            // An empty API list is accepted here; the real build throws IllegalArgumentException
            // when no addApi call was made.
            final ClientImpl client = new ClientImpl(apis);
            final FragmentActivity activity = autoManageActivity;
            if (activity != null) {
                activity.getApplication().registerActivityLifecycleCallbacks(
                        new Application.ActivityLifecycleCallbacks() {
                            public void onActivityCreated(Activity a, Bundle state) {
                            }

                            public void onActivityStarted(Activity a) {
                                if (a == activity) client.connect();
                            }

                            public void onActivityResumed(Activity a) {
                            }

                            public void onActivityPaused(Activity a) {
                            }

                            public void onActivityStopped(Activity a) {
                                if (a == activity) client.disconnect();
                            }

                            public void onActivitySaveInstanceState(Activity a, Bundle state) {
                            }

                            public void onActivityDestroyed(Activity a) {
                                if (a == activity) a.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                        });
            }
            return client;
        }
    }

    private static final class ClientImpl extends GoogleApiClient {
        private final Map<Api<?>, Api.ApiOptions> apis;
        private boolean connected;

        ClientImpl(Map<Api<?>, Api.ApiOptions> apis) {
            this.apis = new LinkedHashMap<>(apis);
        }

        @Override
        public void connect() {
            // Connects at once, with no Play services, connection callbacks or failure; the real
            // connect is asynchronous.
            connected = true;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }
}
