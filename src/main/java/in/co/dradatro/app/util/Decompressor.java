package in.co.dradatro.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompressor {

    private static final String logTag = Decompressor.class.getSimpleName();
    private String _zipFile;
    private String _location;

    public Decompressor(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        _dirChecker("");
    }

    public void unzip() {
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try
        {
            LogUtil.d(logTag, "Unzipping zip at path: " + _zipFile + " to " + _location);
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null)
            {   if(!_isInsideLocation(new File(_location, ze.getName())))
            {
                LogUtil.w(logTag, "Skipping zip entry outside " + _location + ": " + ze.getName());
                zin.closeEntry();
            }
            else if(ze.isDirectory())
            {
                _dirChecker(ze.getName());
            }
            else
            {
                File file = new File(_location, ze.getName());
                fout = new FileOutputStream(file);
                LogUtil.d(logTag, "Unzipping file to " + file.getAbsolutePath());

                byte[] buffer = new byte[4096];
                for (int bytesRead = zin.read(buffer, 0, 4096); bytesRead != -1; bytesRead = zin.read(buffer, 0, 4096)) {
                    fout.write(buffer, 0, bytesRead);
                }
                zin.closeEntry();
                fout.close();
                fout = null;
            }

            }
            zin.close();
        }
        catch(Exception e)
        {
            LogUtil.e(logTag, "Unzipping of " + _zipFile + " failed", e);
        }
        finally
        {
            // A failed unzip still closes the streams it opened.
            try
            {
                if (fout != null) fout.close();
                if (zin != null) zin.close();
            }
            catch (IOException e)
            {
                LogUtil.w(logTag, "Closing the streams of " + _zipFile + " failed");
            }
        }
    }

    /**
     * Both paths are made canonical so that ".." parts and symlinks are resolved first. An entry
     * named "../x" then resolves outside the base and fails the prefix test.
     */
    private boolean _isInsideLocation(File file) throws IOException {
        String base = new File(_location).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2" from matching the base
        // "/data/out".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
