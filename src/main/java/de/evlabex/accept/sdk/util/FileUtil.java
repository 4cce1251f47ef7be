/*
 * Reads and writes whole files as byte arrays, using a given File, the app's internal storage,
 * bundled assets, or a folder under external storage. Reads copy the stream into a
 * ByteArrayOutputStream in 1024-byte chunks and stop at the first read that returns zero or less.
 * writeToSD creates the folder and then delegates to writeFile, which creates parent directories
 * and the file, writes in 1024-byte slices and reports whether writing finished. After creating a
 * file or folder, the helpers ask MediaScannerConnection to scan the path when AcceptSDK has a
 * context.
 */
package de.evlabex.accept.sdk.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaScannerConnection;
import android.os.Environment;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    
    public static byte[] readFile(File src) {
        FileInputStream is = null;
        try {
            is = new FileInputStream(src);
        }
        catch (Exception e) {
            // A failure to open returns null. A read error after opening is caught without
            // logging, and the bytes read up to that point are returned.
            L.e("FileUtil", "Unable to open file " + src, e);
            try { is.close(); } catch (Exception ex) { }
            return null;
        }
        int totalRead = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = is.read(buffer, 0, 1024);
                if (read <= 0) {
                    break;
                }
                totalRead += read;
                out.write(buffer, 0, read);
            }
        }
        catch (Exception e) {
            
        }
        finally {
            try { is.close(); } catch (Exception ex) { }
        }
        
        return out.toByteArray();
    }
    
    /**
     * MODE_PRIVATE replaces any existing file of that name in the app's internal files directory.
     * openFileOutput rejects names that contain a path separator.
     */
    public static void writeFileToInternal(Context context, String path, byte[] content) throws IOException {
        FileOutputStream out = null;
        out = context.openFileOutput(path, Context.MODE_PRIVATE);
        out.write(content);
        out.close();
    }
    
    /**
     * Throws FileNotFoundException when no internal file of that name exists, for example before
     * writeFileToInternal has created it.
     */
    public static byte[] readFileFromInternal(Context context, String path) throws IOException {
        FileInputStream in = context.openFileInput(path);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (true) {
            int remaining = in.read(buf, 0, buf.length);
            if (remaining <= 0) {
                break;
            }
            bout.write(buf, 0, remaining);
        }
        in.close();
        
        return bout.toByteArray();

    }
    /**
     * A failure to open returns null. A failure while reading is logged, and the bytes read so far
     * are returned.
     */
    public static byte[] readFileFromAssets(Context context, String name) {
        
        
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
             is = am.open(name);
        }
        catch (IOException e) {
            L.e("FileUtil", "Unable to open file " + name, e);
            return null;
        }
        int totalRead = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = is.read(buffer, 0, 1024);
                if (read <= 0) {
                    break;
                }
                totalRead += read;
                out.write(buffer, 0, read);
            }
        } catch (Exception ex) {
            L.e("FileUtil", "Unable to write to file " + name, ex);
        } finally {
            try { is.close(); } catch (Exception ex) { }
        }

        return out.toByteArray();
        
    }
    
    /**
     * Creates only the parent chain of dst, not dst itself. A File without a parent makes
     * getParentFile return null, and the resulting exception is caught, so nothing happens.
     */
    public static void createDirs(File dst) {
        try {
            dst.getParentFile().mkdirs();
        }
        catch (Exception e) {
            
        }
    }
    
    /**
     * A failed mkdirs is only logged. The result is false when the file cannot be created, opened
     * or fully written, and true otherwise.
     */
    public static boolean writeFile(File dst, byte[] content) {
        try {
            dst.getParentFile().mkdirs();
        }
        catch (Exception e) {
            L.e("fileutil", "failed to make dir", e);
        }
        if (!dst.exists()) {
            try {
                dst.createNewFile();
                Context context = AcceptSDK.getContext();
                if (null != context) {
                    // The scan runs only for a newly created file, right after createNewFile and
                    // before any content is written.
                    MediaScannerConnection.scanFile(AcceptSDK.getContext(), new String[] {
                            dst.getAbsolutePath()
                    }, null, null);
                }
            }
            catch (Exception e) {
                L.i("fileutil", "failed creating file: " + dst, e);
                return false;
            }
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
        }
        catch (FileNotFoundException e) {
            // Opening failure leaves out null, which skips the write loop and returns false.
            L.i("fileutil", "failed opening file: " + dst, e);
        }
        boolean success = false;
        if (null != out) {
            try {
                int offset = 0;
                while (offset < content.length) {
                    // For example, 2500 bytes are written as 1024, 1024, then 452. An empty array
                    // writes nothing and still counts as success.
                    int length = offset + 1024 <= content.length ? 1024 : content.length - offset;
                    out.write(content, offset, length);
                    offset += length;
                }
                success = true;
            }
            catch (Exception e) {
                L.e("FileUtil", "Unable to write to file file " + dst, e);
            }
            finally {
                try { out.close(); } catch (Exception ex) { }
            }
            if (success) {
                L.i("fileutil", "Successfully written file " + dst);
            }
            else {
                L.i("fileutil", "Failed to write file " + dst);
            }
        }
        return success;
    }
    
    /**
     * Opens the file in append mode, so text goes to the end of it. The folder is not created
     * here, so a missing folder makes FileWriter throw an IOException, which is logged.
     */
    public static void appendToSDFile(String folder, String fileName,
            String text) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, folder);
        File file = new File(dir, fileName);

        try {
            FileWriter fileWriter = new FileWriter(file, true);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(text);
            bufferedWriter.close();
            
            // Any exception from the scan is discarded here, so it never propagates after the text
            // has been written.
            try {
                final Context context = AcceptSDK.getContext();
                if (null != context) {
                    MediaScannerConnection.scanFile(AcceptSDK.getContext(),
                            new String[] { file.getAbsolutePath() }, null, null);
                }
            } catch (Exception ignored) {
            }
        } catch (IOException e) {
            L.i("fileutil", "Failed to append to file: " + fileName,
                    e);
        }

    }

    public static void writeToSD(String folder, String fileName, byte[] content) {
        File sdCard = Environment.getExternalStorageDirectory();
        
        File folderDir = new File(sdCard, folder);
        // The folder scan is requested only when the folder did not exist before. writeFile runs
        // whether or not mkdirs succeeded, and its boolean result is not passed on.
        if (!folderDir.exists()) {
            try {
                folderDir.mkdirs();
                Context context = AcceptSDK.getContext();
                if(null != context){
                    MediaScannerConnection.scanFile(AcceptSDK.getContext(), new String[]{folderDir.getAbsolutePath()},
                            null, null);
                }
            } catch (Exception e) {
                L.e("fileutil", "failed to create dirs", e);
            }
        }

        
        L.i("fileutil", "Directory " + folderDir + " exists: " + folderDir.exists());
        
        File dst = new File(folderDir, fileName);
        writeFile(dst, content);
    }
    
}
