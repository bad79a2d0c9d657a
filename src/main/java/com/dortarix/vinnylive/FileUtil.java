/*
 * Streams recorded PCM into one file through an instance that holds a single output stream, and
 * offers static helpers that name a time-stamped JPEG file in a folder on external storage and
 * read the app's label. Calls go createFile, then saveToFile as often as needed, then closeFile;
 * while no stream is open, saveToFile and closeFile do nothing.
 */
package com.dortarix.vinnylive;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes recorded PCM to a file, and names the files that captured frames are saved to.
 */
public class FileUtil {

    private String mFilePath;
    private FileOutputStream mOutputStream = null;

    public FileUtil(String filePath) {
        mFilePath = filePath;
    }

    /**
     * Opens the file for writing, replacing what it held. A failure leaves the stream null, so
     * saveToFile then writes nothing.
     */
    public void createFile() {
        try {
            mOutputStream = new FileOutputStream(mFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveToFile(byte[] data, int len) {
        if (mOutputStream == null) {
            return;
        }
        try {
            // Writes the first len bytes of data; a len beyond data.length throws
            // IndexOutOfBoundsException, which is not caught here.
            mOutputStream.write(data, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void closeFile() {
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Clearing the field makes a second closeFile do nothing and keeps later saveToFile
            // calls from writing.
            mOutputStream = null;
        }
    }

    /**
     * A new file in a folder named after the app in external storage. Type 4 is a JPEG image, the
     * only type there is; any other type, or a folder that can't be made, gives null.
     */
    public static File getOutputMediaFile(int type, String appName) {
        File dir = new File(Environment.getExternalStorageDirectory(), appName);
        if (type != 4 || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        // The stamp goes down to the millisecond, so two calls in the same second still get
        // different names; Locale.US keeps the digits ASCII whatever the device's locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }

    public static String getApplicationName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
