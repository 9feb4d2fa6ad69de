package com.aldevo.ringtones;

import static com.aldevo.ringtones.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_FILENAME;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service that writes the map in EXTRA_AUDIO_CACHE, as its Parcel bytes, to the app's file
 * EXTRA_FILENAME on a thread of its own, and broadcasts SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends Service {

    private static final String BROADCAST = "com.aldevo.ringtones.AudioCacheSaver.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // the cache extra must be present, since it is used right below
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

        //the bytes are taken here, so the cache may change while they are written
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        final byte[] bytes = parcel.marshall();
        parcel.recycle();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = "SAVED";
                // MODE_PRIVATE replaces any earlier content, so a write that fails partway leaves
                // a shortened file
                try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    out.write(bytes);
                } catch (IOException | RuntimeException e) {
                    result = "ERROR";
                }
                // sent after the stream is closed, so SAVED means the bytes are all written
                Intent reply = new Intent(BROADCAST + result);
                reply.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(reply);
            }
        }).start();
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
