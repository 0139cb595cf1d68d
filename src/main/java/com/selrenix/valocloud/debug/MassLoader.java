/*
 * Uploads 100 copies of a bundled asset image into a given node, one after another. uploadFile
 * resets the shared static counter and starts the first copy. Each uploadNextFile writes the asset
 * to a randomly named file in the app's files directory and hands it to a FileUploader. The
 * uploader's success or failure callback decrements the counter and starts the next copy, stopping
 * at zero.
 */
package com.selrenix.valocloud.debug;

import android.content.Context;
import android.util.Log;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.upload.FileUploader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MassLoader {
    Context ctx;

    private String[] letters = {"a", "b", "c", "d", "e", "f", "g", "h", "i","j", "k", "l", "m", "n"};
    /**
     * Static, so every MassLoader shares it, and starting a second run resets the count of the
     * first.
     */
    public static int numOfFiles;
    private Node node;
    private FileUploader fileUploader;

    public MassLoader(Context ctx) {
        this.ctx = ctx;
    }

    private String generateName() {
        Random rnd = new Random();
        // Four letters from the 14-entry table, an underscore and a number below 100000, e.g.
        // "kbfa_4217.png"; names can repeat, and a repeat overwrites the earlier file.
        String fname = letters[rnd.nextInt(letters.length)] + letters[rnd.nextInt(letters.length)] + letters[rnd.nextInt(letters.length)]+letters[rnd.nextInt(letters.length)];
        fname += "_" + String.valueOf(rnd.nextInt(100000)) + ".png";
        return fname;
    }

    public void uploadFile(Node node) {
        this.node = node;
        numOfFiles = 100;
        uploadNextFile();
    }

    public void uploadNextFile() {
        if (numOfFiles==0) return;

        final String fileName = ctx.getFilesDir().getAbsolutePath()+"/"+generateName();
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = ctx.getAssets().open("testfile.png");
            outputStream = new FileOutputStream(fileName);
            int cnt = 0;
            byte [] b = new byte[2048];

            // read returns -1 at end of stream, so the loop copies 2048-byte chunks until no bytes
            // remain.
            while ((  cnt= inputStream.read(b))>0) {
                outputStream.write(b,0,cnt);
            }

            inputStream.close();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached even when the copy threw, since the exceptions above are only printed.
        FileUploader fileUploader = new FileUploader(ctx, new File(fileName));

        fileUploader.startUploadFile(node.getId(), new FileUploader.FileUploadCompleteListener() {
            @Override
            public void onFileUploadCompleted(String resultFilePath) {
                numOfFiles--;
                Log.d("TEST", "file " + fileName + " OK");
                uploadNextFile();
            }

            @Override
            public void onFileUploadFailed(String resultFilePath) {
                numOfFiles--;
                Log.d("TEST", "file " + fileName + " ERROR");
                uploadNextFile();
            }
        });
    }
}
