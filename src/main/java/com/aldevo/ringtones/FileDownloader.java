/*
 * Runs at most one download per url at a time. onStartCommand records the url in downloads with a
 * false cancel flag, and starts a thread only when the url was absent, so a second start for a url
 * that is still downloading does nothing. The thread checks the status code and the content type
 * before it opens the target file, copies the body while the flag stays false, and removes the url
 * in finally so that a later start can download it again. A cancel only sets the flag, which the
 * copy loop reads between reads.
 */
package com.aldevo.ringtones;

import static com.aldevo.ringtones.AudioCacheService.EXTRA_ACCEPT_HEADER;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_AUTOPLAY;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_FROM_URI;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_TO_PATH;
import static com.aldevo.ringtones.AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads EXTRA_FROM_URI into EXTRA_TO_PATH on a thread of its own, replacing a
 * file already there, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The action
 * CANCEL for a url being downloaded stops that download and removes the partial file.
 */
public class FileDownloader extends Service {

    public static final String ACTION_CANCEL = "com.aldevo.ringtones.FileDownloader.action.CANCEL";

    private static final String BROADCAST = "com.aldevo.ringtones.FileDownloader.broadcast.";

    //urls being downloaded, each with whether its cancel was asked for
    private final Map<String, Boolean> downloads = new ConcurrentHashMap<String, Boolean>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        String url = intent.getStringExtra(EXTRA_FROM_URI);

        if (ACTION_CANCEL.equals(intent.getAction())) {
            // replace has no effect when the url is not in the map, so a cancel that comes before
            // the start or after the end changes nothing.
            downloads.replace(url, true);
        } else if (downloads.putIfAbsent(url, false) == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                }
            }).start();
        }
        return Service.START_NOT_STICKY;
    }

    private void download(Intent intent) {

        String url = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        Intent reply = new Intent();
        reply.putExtra(EXTRA_FROM_URI, url);
        reply.putExtra(EXTRA_TO_PATH, file.getPath());
        broadcast(reply, "DOWNLOADING");

        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, fails here before the file is opened, so
            // a file already at the path stays as it was.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }

            //the media type without its parameters, e.g. text/html of "text/html; charset=utf-8"
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // The type is lowercased before the lookup, so list entries match only when written in
            // lower case; a response with no content type is compared as the text null.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type.toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " from " + url);
            }

            // From here the file is opened and truncated, so any failure after this point must
            // delete it.
            writing = true;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect only once the
                // read in progress returns; a read blocked on a slow server holds the thread until
                // data or the end of the stream arrives.
                while (!downloads.get(url) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // A cancelled copy leaves a partial file, which is deleted before CANCELLED goes out.
            if (downloads.get(url)) {
                file.delete();
                broadcast(reply, "CANCELLED");
            } else {
                // Only the DOWNLOADED broadcast carries EXTRA_AUTOPLAY, defaulting to false.
                reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                broadcast(reply, "DOWNLOADED");
            }

        } catch (IOException e) {
            //a partial file is removed, a file that was not touched stays
            if (writing) {
                file.delete();
            }
            // String.valueOf gives the text null for an exception without a message, so the extra
            // is never null.
            reply.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
            broadcast(reply, "ERROR");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removed last, so a new start for this url can begin a fresh download only after this
            // one has sent its broadcasts.
            downloads.remove(url);
        }
    }

    private void broadcast(Intent reply, String name) {
        //a copy, since the reply gets more extras after it is sent
        sendBroadcast(new Intent(reply).setAction(BROADCAST + name));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
