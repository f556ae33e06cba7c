package com.zenrotro.symefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.zenrotro.symefen.receivers.FireReceiver;
import com.zenrotro.symefen.receivers.QueryReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import plugin.PluginHelper;

/**
 * Plays the automation host in tests, and Android's part of running the services the app starts.
 */
public final class Host {

    /** Action of the completion intent the host puts into FIRE_SETTING. */
    public static final String COMPLETION_ACTION = "com.zenrotro.symefen.test.COMPLETE";

    /** What the plug-in answered: a result code and the variables. */
    public static final class Answer {
        public final int code;
        public final Bundle vars;

        Answer(int code, Bundle vars) {
            this.code = code;
            // An absent variables bundle becomes an empty one, so tests can call isEmpty or
            // getString on vars without a null check.
            this.vars = vars == null ? new Bundle() : vars;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();

    /** The completion broadcasts received so far, oldest first. */
    public final List<Answer> completions = new ArrayList<>();

    /** The REQUEST_QUERY broadcasts the app sent, oldest first. */
    public final List<Intent> requestQueries = new ArrayList<>();

    public Host() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the code and variables the plug-in put into the completion intent; a
                // missing code reads as 0.
                completions.add(new Answer(intent.getIntExtra(PluginHelper.EXTRA_RESULT_CODE, 0),
                        intent.getBundleExtra(PluginHelper.EXTRA_VARIABLES)));
            }
        }, new IntentFilter(COMPLETION_ACTION), Context.RECEIVER_EXPORTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requestQueries.add(intent);
            }
        }, new IntentFilter("com.twofortyfouram.locale.intent.action.REQUEST_QUERY"), Context.RECEIVER_EXPORTED);
    }

    /** Grants the location permissions the services check. */
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Fires an action bundle to FireReceiver as an ordered FIRE_SETTING broadcast. */
    public Answer fire(Bundle bundle) {
        // The completion intent travels as a URI string. Its action, COMPLETION_ACTION, is what
        // the first receiver listens for, so an answer that comes later ends up in completions.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setClass(app, FireReceiver.class)
                .putExtra(PluginHelper.EXTRA_BUNDLE, bundle)
                .putExtra(PluginHelper.EXTRA_COMPLETION_INTENT,
                        new Intent(COMPLETION_ACTION).toUri(Intent.URI_INTENT_SCHEME));
        // The ordered result holds only the immediate answer. An action that finishes later
        // answers 3 here and reports through the completion broadcast instead.
        return ordered(intent);
    }

    /**
     * Sends a QUERY_CONDITION for a condition bundle to QueryReceiver, as a host that takes
     * variables back; passThrough is the data of a REQUEST_QUERY, or null.
     */
    public Answer query(Bundle bundle, Bundle passThrough) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClass(app, QueryReceiver.class)
                .putExtra(PluginHelper.EXTRA_BUNDLE, bundle)
                .putExtra(PluginHelper.EXTRA_HOST_CAPABILITIES, PluginHelper.CAPABILITY_CONDITION_RETURN_VARIABLES);
        // passThrough goes where the receiver looks for a REQUEST_QUERY's data, as when a host
        // queries again after such a request.
        if (passThrough != null) {
            PluginHelper.PluginBundleHelper.setBundle(intent, passThrough);
        }
        return ordered(intent);
    }

    /** Sends an ordered broadcast and waits for its final result. */
    public Answer ordered(Intent intent) {
        // A one-element array lets the anonymous receiver hand its result out of the callback.
        final Answer[] result = new Answer[1];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // getResultExtras(true) gives an empty bundle rather than null when no receiver
                // set any extras.
                result[0] = new Answer(getResultCode(),
                        getResultExtras(true).getBundle(PluginHelper.EXTRA_VARIABLES));
            }
        }, null, 0, null, null);
        until(() -> result[0] != null);
        return result[0];
    }

    /** Creates and starts the next service the app asked to start; null when there is none. */
    @SuppressWarnings("unchecked")
    public ServiceController<? extends Service> startNextService() {
        // Takes the oldest start request from Robolectric's record; each request is returned only
        // once.
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            // Builds the service class named in the intent, then delivers the intent with flags 0
            // and start id 1.
            return Robolectric.buildService(type, next).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the (intent) service has handled its intent and stopped itself, then destroys it. */
    public void awaitDone(ServiceController<? extends Service> service) {
        // Only a service that stops itself passes; one that keeps running makes until time out
        // after ten seconds.
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Runs every service the app asked to start, and those that these start, to the end. */
    public void runServices() {
        ServiceController<? extends Service> service;
        // The loop keeps going while earlier services have queued further starts, so chains of
        // services run to the end.
        while ((service = startNextService()) != null) {
            awaitDone(service);
        }
        // A final idle delivers the broadcasts the last service sent.
        until(() -> true);
    }

    /** Waits for the next completion broadcast and takes it. */
    public Answer awaitCompletion() {
        until(() -> !completions.isEmpty());
        // Removing the answer makes the next call wait for a newer one.
        return completions.remove(0);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so queued broadcasts and posted work run
            // first. A condition that is already true still costs one idle, which is why until(()
            // -> true) serves to flush the looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep lets background threads, such as a service's worker, progress
                // between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
