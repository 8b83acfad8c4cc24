/*
 * Adapts AudioItemResolver's callback to Listener. Each result is wrapped in a ResolvedStream,
 * each error goes with its code to onStatus, and done is passed through to the resolver unchanged.
 */
package com.alvilia.djminangremixfullbassviraloffline;

import android.content.Context;

/**
 * AudioItemResolver for listeners that take a ResolvedStream and status codes.
 */
final class StreamResolver {
    interface Listener {
        void onResolved(ResolvedStream stream);
        void onStatus(String message, int code);
    }

    private StreamResolver() {
    }

    static void resolve(Context context, AudioItem item, final Listener listener, Runnable done) {
        new AudioItemResolver(context, new AudioItemResolver.Callback() {
            @Override public void onResult(AudioItemResult result) {
                listener.onResolved(new ResolvedStream(result));
            }

            @Override public void onError(String error, int errorCode) {
                listener.onStatus(error, errorCode);
            }
        }, done).execute(item);
    }
}
