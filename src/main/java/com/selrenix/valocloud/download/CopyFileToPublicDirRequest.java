/*
 * Copies a node's offline file from app-private storage into the external cache directory and
 * returns the destination path, or null. RoboSpice calls loadDataFromNetwork on its service
 * thread. That method builds the source path from the node's id and name and the destination from
 * the cache directory and name. It rejects either path if it resolves outside its folder, then
 * streams the bytes across. Null comes back when a path check fails, the source file does not
 * exist, or the copy fails.
 */
package com.selrenix.valocloud.download;

import android.content.Context;

import com.selrenix.valocloud.model.Node;
import com.selrenix.valocloud.utils.FilesUtils;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyFileToPublicDirRequest extends SpiceRequest<String> {

    private Node node;
    private Context ctx;

    public CopyFileToPublicDirRequest(Context ctx, Node node) {
        super(String.class);
        this.ctx = ctx;
        this.node = node;
    }

    @Override
    public String loadDataFromNetwork() throws Exception {
        return copyFileToPublicDir();
    }

    private String copyFileToPublicDir() {

        String internalFolder = ctx.getFilesDir().getAbsolutePath() + "/offline/" + node.getId();
        String internalTypesDirectory = internalFolder + "/" + node.getName();

        String externalFolder = ctx.getExternalCacheDir().getAbsolutePath();
        String externalFileDirStr = externalFolder + "/" + node.getName();
        String fullFileName = null;

        // A name such as "../8/a" resolves above the folder, so with folder ".../offline/7" the
        // canonical ".../offline/8/a" fails the prefix test and nothing is read or written.
        if (!isInsideFolder(internalFolder, internalTypesDirectory)
                || !isInsideFolder(externalFolder, externalFileDirStr)) {
            return null;
        }

        File source = new File(internalTypesDirectory);
        File destination = new File(externalFileDirStr);
        if (source.exists()) {
            if (copyFile(source, destination)) {
                fullFileName = externalFileDirStr;
            }
        }
        return fullFileName;
    }

    /**
     * Appending the separator stops a sibling such as ".../offline/70" from passing as inside
     * ".../offline/7", and a path equal to the folder itself also fails; an IOException while
     * resolving counts as outside.
     */
    private static boolean isInsideFolder(String folder, String filePath) {
        try {
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true only when the whole source was read and written without an exception; on a
     * failure to open or an I/O error it prints the trace and returns false. The finally block
     * closes both streams whatever the outcome.
     */
    private boolean copyFile(File src, File dst){
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[32768];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch (FileNotFoundException ex)
        {
            ex.printStackTrace();
            return false;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            FilesUtils.closeQuietly(in);
            FilesUtils.closeQuietly(out);
        }
        return true;
    }
}
