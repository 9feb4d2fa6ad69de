package com.aldevo.ringtones;

import static com.aldevo.ringtones.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_FILENAME;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Service that reads the app's file EXTRA_FILENAME, as written by AudioCacheSaver, on a thread of
 * its own and broadcasts LOADED with the filename and the map in EXTRA_AUDIO_CACHE, or ERROR. A
 * file that does not exist yet loads as an empty cache.
 */
public class AudioCacheLoader extends Service {

    private static final String BROADCAST = "com.aldevo.ringtones.AudioCacheLoader.broadcast.";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // the filename is read here on the main thread, and the worker thread only uses the
        // captured copy
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent reply = new Intent(BROADCAST + "LOADED");
                reply.putExtra(EXTRA_FILENAME, filename);
                try {
                    // if read throws, the action becomes ERROR, and the reply keeps the filename
                    // but has no map
                    reply.putExtra(EXTRA_AUDIO_CACHE, read(filename));
                } catch (IOException | RuntimeException e) {
                    reply.setAction(BROADCAST + "ERROR");
                }
                sendBroadcast(reply);
            }
        }).start();
        // not sticky, so a killed process does not restart the service, and intent is never null
        // here
        return Service.START_NOT_STICKY;
    }

    private AudioCacheMap read(String filename) throws IOException {

        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            return new AudioCacheMap();
        }

        // the whole file is read into memory at once; readFully throws if the file ends before its
        // length
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            in.readFully(bytes);
        }

        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // reading
            parcel.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(parcel);
        } finally {
            // recycled even when createFromParcel throws, e.g. on a status name Status does not
            // hold
            parcel.recycle();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
