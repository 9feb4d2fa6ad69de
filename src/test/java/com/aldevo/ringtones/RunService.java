/*
 * Starts the service, starts a download for each url given, waits until none of them is QUEUED or
 * DOWNLOADING, then saves the cache to the default file. Every broadcast the service sends reaches
 * the receiver through Host's idling of the main looper and is printed as a line with its action
 * and extras.
 */
package com.aldevo.ringtones;

import static com.aldevo.ringtones.AudioCacheService.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService under Robolectric as Android would, downloads each url of
 * -Durls (comma-separated), saves the cache, and prints every broadcast the service sends and the
 * saved file's path. Surefire does not pick it up by its name:
 * mvn -B test -Dtest=RunService -Durls=http://127.0.0.1:8000/tone.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class RunService {

    @Test
    public void run() {
        Host host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_DOWNLOADING_ACTION, BROADCAST_DOWNLOADED_ACTION,
                BROADCAST_STATUS_CHANGE_ACTION, BROADCAST_SAVED_ACTION, BROADCAST_LOADED_ACTION,
                BROADCAST_CANCELLED_ACTION, BROADCAST_DELETED_ACTION, BROADCAST_ERROR_ACTION,
                BROADCAST_ALREADY_IN_CACHE_ACTION}) {
            filter.addAction(action);
        }
        // A one-element array, so the anonymous receiver can set the flag that runUntil reads.
        final boolean[] saved = {false};
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                StringBuilder line = new StringBuilder(intent.getAction());
                for (String key : intent.getExtras().keySet()) {
                    line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
                }
                System.out.println(line);
                // Set on the first SAVED and then kept, since |= never clears it.
                saved[0] |= BROADCAST_SAVED_ACTION.equals(intent.getAction());
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        AudioCacheService service = host.start(AudioCacheService.class, new Intent(ACTION_START));
        // With no property, split gives one empty string, which the length check below skips.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            if (url.length() > 0) {
                host.start(AudioCacheService.class, new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url));
            }
        }
        host.runUntil(() -> {
            for (String url : urls) {
                CacheItem.Status status = service.getItemStatus(url);
                // An unknown or empty url reads as NONE and so counts as finished; ERROR,
                // CANCELLED and DOWNLOADED also end the wait.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    return false;
                }
            }
            return true;
        });

        // No EXTRA_FILENAME, so the cache goes to DEFAULT_CACHE_FILENAME, whose path is printed
        // below.
        host.start(AudioCacheService.class, new Intent(ACTION_SAVE_CACHE));
        host.runUntil(() -> saved[0]);
        System.out.println("saved " + host.app.getFileStreamPath(DEFAULT_CACHE_FILENAME));
    }
}
