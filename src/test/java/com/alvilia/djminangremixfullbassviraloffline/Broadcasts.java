package com.alvilia.djminangremixfullbassviraloffline;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the app's local broadcasts of the given actions. Each test gets a LocalBroadcastManager
 * of its own, so no receiver of an earlier test hears them.
 */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        try {
            // This depends on the private field name mInstance. If the field is renamed, the
            // constructor fails with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying CATEGORY_DEFAULT matches only if the filter lists it. Intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The names of the actions received so far, the part after their last '.' */
    List<String> names() {
        // Deliveries are posted to the main looper. Idling first makes every broadcast sent so far
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // An action such as "…broadcast.PLAYLIST_LOADED" yields "PLAYLIST_LOADED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The last broadcast received with that name. */
    Intent last(String name) {
        List<String> names = names();
        // If no broadcast had that name, lastIndexOf gives -1 and get throws
        // IndexOutOfBoundsException.
        return received.get(names.lastIndexOf(name));
    }

    /** The given extra of each broadcast received with that name. */
    List<String> extras(String name, String extra) {
        List<String> names = names();
        List<String> extras = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(name)) {
                extras.add(received.get(i).getStringExtra(extra));
            }
        }
        return extras;
    }

    void clear() {
        // Idling first means pending deliveries are dropped too, rather than arriving after the
        // clear.
        names();
        received.clear();
    }
}
