package com.alvilia.djminangremixfullbassviraloffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the system does for the tests: starts the launcher and the services the app asks for. */
final class AppHost {
    private AppHost() {
    }

    /** Starts the launcher and lays out its entries on the default 320 x 470 screen. */
    static RecyclerView startLauncher() {
        RecyclerView entries = Robolectric.setupActivity(LauncherActivity.class).findViewById(R.id.entries);
        // Measuring and laying out by hand gives the RecyclerView children for the tests to click.
        entries.measure(0, 0);
        entries.layout(0, 0, 320, 470);
        return entries;
    }

    /**
     * Starts each service that the code asked for, until none is left: an IntentService handles
     * its intent, any other service gets it as a start command. Returns the latter.
     */
    @SuppressWarnings("unchecked")
    static List<Service> runStartedServices() throws Exception {
        List<Service> started = new ArrayList<>();
        // The looper is idled first so that work posted to the main thread can start its services
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // The IntentService handles its intent here, on the test thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
            } else {
                // The command is sent with no flags and start id 1.
                started.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
            }
            // Idling after each service lets it start further services, which the loop then picks
            // up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }
}
