/*
 * Provides a per-installation identifier. On the first request it writes a random UUID to a file
 * named INSTALLATION in the app's files directory, then reads the file back and caches its text in
 * a static field for the rest of the process. The getter is synchronized, so concurrent first
 * calls create the file only once.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public abstract class InstallationId {

    private static String installationId = null;

    private static File getInstallDirectory(Context context) {
        return context.getFilesDir();
    }

    public synchronized static String getInstallationId(Context context) {
        if (installationId == null) {
            File installationFile = new File(getInstallDirectory(context), "INSTALLATION");
            if (!installationFile.exists()){
                createInstallationFile(installationFile);
            }
            // If writing failed and the file was deleted, "" is returned and nothing is cached, so
            // the next call tries again.
            if (!installationFile.exists()) {
                return "";
            }
            installationId = readInstallationId(installationFile);
        }
        return installationId;
    }

    private static String readInstallationId(File installationFile) {
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(installationFile, "r");
        } catch (FileNotFoundException e) {
            AppUtils.logError(e.toString());
        }
        byte[] bytes = new byte[0];
        try {
            // The whole file is read into one array sized by its length cast to int, and the bytes
            // are decoded with the platform default charset.
            bytes = new byte[(int) f.length()];
        } catch (IOException e) {
            AppUtils.logError(e.toString());
        }
        try {
            f.readFully(bytes);
            f.close();
        } catch (IOException e) {
            AppUtils.logError(e.toString());
        } finally {
            try {
                f.close();
            } catch (IOException e) {
                AppUtils.logError(e.toString());
            }
        }
        return new String(bytes);
    }

    private static void createInstallationFile(File installationFile) {

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(installationFile);
        } catch (FileNotFoundException e) {
            AppUtils.logError(e.toString());
        }
        try {
            // UUID.randomUUID gives a random 36-character identifier, written as bytes in the
            // default charset.
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } catch (IOException e) {
            AppUtils.logError(e.toString());
            installationFile.delete();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                AppUtils.logError(e.toString());
            }
        }
    }
}
