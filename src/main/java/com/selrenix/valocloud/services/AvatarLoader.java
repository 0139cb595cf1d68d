/*
 * Downloads an avatar image on a background thread, stores it as a PNG in the app's private files,
 * and records its URL in preferences. doInBackground fetches and decodes the image from the first
 * argument and writes it to avatar/avatar.png. It returns the URL only when none of those steps
 * failed, and a null result means the avatar was not saved. onPostExecute receives that result and
 * writes the URL to the USER_PROFILE preferences.
 */
package com.selrenix.valocloud.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.selrenix.valocloud.model.UserProfile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class AvatarLoader extends AsyncTask<String, String, String> {

    /**
     * Holds the decoded image between the download and the write to disk; it stays null when
     * decoding fails.
     */
    private Bitmap bmp;

    protected Context ctx;

    public AvatarLoader(Context context) {
        this.ctx = context;
    }

    @Override
    protected String doInBackground(String... args) {
        // execute must be given at least one argument; only the first is used as the image URL.
        String url = args[0];

        URLConnection conn = null;
        InputStream in = null;
        try {
            conn = new URL(url).openConnection();
            in = conn.getInputStream();
            // decodeStream returns null for data it cannot decode, which leads to the null branch
            // below rather than an exception.
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null; // avatar not loaded
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            // Only HTTP connections have disconnect; for other URL schemes, closing the stream
            // above is the only cleanup.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }

        String fileName = ctx.getFilesDir().getAbsolutePath() + "/avatar/";

        File f = new File(fileName);
        if (!f.exists()) {
            f.mkdirs();
        }

        fileName = fileName + "avatar.png";

        if (bmp != null) {
            File file = new File(fileName);
            // если файл существует – удаляем
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream out = null;
            try {
                out = new FileOutputStream(fileName);
                // PNG is lossless, so the encoder ignores the quality argument 0.
                bmp.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
                // в случае успеха возвращаем url аватара
                return url;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                return null; // avatar not loaded
            } catch (IOException e) {
                e.printStackTrace();
                return null; // avatar not loaded
            }
        } else {
            return null; // avatar not loaded
        }

    }

    @Override
    protected void onPostExecute(String url) {
        // A null result leaves any previously stored avatar URL unchanged.
        if (url != null) {
            // сохраняем в настройки URL с загруженной аватарой
            SharedPreferences sp = ctx.getSharedPreferences("USER_PROFILE", Context.MODE_PRIVATE);
            sp.edit().putString(UserProfile.KEY_AVATAR_URL, url).apply();
        }
    }
}
