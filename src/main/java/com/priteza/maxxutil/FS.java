package com.priteza.maxxutil;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File System Utilities
 */
public class FS {

    /**
     * {@link InputStream#read(byte[], int, int)} chunk size
     */
    private static int READ_CHUNK_SIZE = 1024; /* 1 KBytes */

    /**
     * <p>Copies a file from assets folder into application sandbox data folder.</p>
     *
     * <p>The file is accessible as a private by this application ({@link Context#MODE_PRIVATE}</br>
     * also can be created with public read access ({@link Context#MODE_WORLD_READABLE})</p>
     *
     * @param context The context to use to get the assets
     * @param srcPathToAssetsFolder The source path to the file
     * @param destFileName The destination file name in application data folder
     * @param mode Access mode to signify whether the file can be read by other
     * applications. Should be one of {@link Context#MODE_PRIVATE} or
     * {@link Context#MODE_WORLD_READABLE}
     * @return false when the copy failed; the failure is logged
     */
    public static boolean CopyFileFromAssetsToData(Context context, String srcPathToAssetsFolder, String destFileName, int mode) {

        MaxxLogger.Debug("CopyFileFromAssets from " + srcPathToAssetsFolder + " to " + destFileName);

        // The source is opened before the destination, so a missing asset leaves no
        // destination file behind. Both streams are closed, whether the copy succeeds or not.
        try (InputStream is = context.getAssets().open(srcPathToAssetsFolder);
             FileOutputStream fos = context.openFileOutput(destFileName, mode)) {

            CopyStreams(is, fos);
            return true;

        } catch (Exception e) {

            MaxxLogger.Error(e);
            return false;

        }

    }

    /**
     * <p>Copies a file into application data folder.</p>
     *
     * <p>The new file is accessible as a private by this application
     * ({@link Context#MODE_PRIVATE}.</br> Also, can be created with public read access
     * ({@link Context#MODE_WORLD_READABLE})</p>
     *
     * @param context The context to use to get the path to local files
     * @param pathToSrcFile The full path and file name
     * @param destFileName The destination file name in application data folder
     * @param mode Access mode to signify whether the file can be read by other
     * applications. Should be one of {@link Context#MODE_PRIVATE} or
     * {@link Context#MODE_WORLD_READABLE}
     * @return false when the copy failed; the failure is logged
     */
    public static boolean CopyFileToData(Context context, String pathToSrcFile, String destFileName, int mode) {

        MaxxLogger.Debug("CopyFileToData from " + pathToSrcFile + " to " + destFileName);

        // Same ordering as the asset copy: a missing source file leaves no destination file.
        try (FileInputStream fis = new FileInputStream(pathToSrcFile);
             FileOutputStream fos = context.openFileOutput(destFileName, mode)) {

            CopyStreams(fis, fos);
            return true;

        } catch (Exception e) {

            MaxxLogger.Error(e);
            return false;

        }

    }

    /**
     * Copies from one Stream to Another.
     *
     * @param is The source data stream
     * @param os The destination data stream
     * @throws IOException when a read or write fails, after it is logged
     */
    public static void CopyStreams(InputStream is, OutputStream os) throws IOException {

        MaxxLogger.Debug("CopyStreams");

        try {

            byte[] bytes = new byte[READ_CHUNK_SIZE];

            int readBytes;
            // Loops until end of stream (-1); a read of 0 bytes writes nothing and keeps looping.
            // For example, a 2500-byte source takes reads of 1024, 1024 and 452 bytes, then -1.
            do {

            readBytes = is.read(bytes, 0, READ_CHUNK_SIZE);
            if (readBytes > 0) {

                os.write(bytes, 0, readBytes);

            }

            } while (readBytes != -1);

        } catch (IOException e) { MaxxLogger.Error(e); throw e; }

    }

}
