/*
 * Describes a connected card terminal and holds the firmware helpers used around it. A firmware
 * version starting with "t2.", "2." or "vt2." marks the terminal as SPm2, which sets both the
 * family name and contactless support. needsFirmwareUpdate compares a backend version with the
 * terminal info held by AcceptSDK and refuses to mix development and production builds.
 * downloadSaveAndExtractZipFile saves a firmware archive to app storage, checks its signature with
 * isZipFile, and unpacks its single entry into a file named thyron_boot.
 */
package de.evlabex.accept.sdk.model;

import android.content.Context;
import android.text.TextUtils;

import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.L;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipInputStream;

public class TerminalInfo {
    /**
     * readInt reads big-endian, so this value matches a file whose first four bytes are 0x50 0x4B
     * 0x03 0x04, the zip local file header.
     */
    private static final int ZIP_HEADER_SIGNATURE = 0x504B0304; // Litle endian for 0x04034b50;

    public final String serialNumber;
    public final String firmwareVersion;
    public final String familyName;
    public final String vendor;

    public TerminalInfo(String serialNumber, String firmwareVersion, String name, String vendor) {
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.familyName = name;
        this.vendor = vendor;
    }

    public boolean isSPM2() {
        return isSPM2(firmwareVersion);
    }

    /**
     * Null and empty versions fall back to "PosMate". For example, "2.14" gives "SPm2" and "1.9"
     * gives "PosMate".
     */
    public static String getTerminalFamilyName(String firmwareVersion) {
        if (TextUtils.isEmpty(firmwareVersion)) {
            return "PosMate";
        }
        return isSPM2(firmwareVersion) ? "SPm2" : "PosMate";
    }

    /**
     * Null yields false. The test is a case-sensitive prefix match, so "T2.0" does not count as
     * SPM2.
     */
    private static boolean isSPM2(String firmwareVersion) {
        if (firmwareVersion != null) {
            return firmwareVersion.startsWith("t2.") || firmwareVersion.startsWith("2.") || firmwareVersion.startsWith("vt2.");
        }

        return false;
    }

    /**
     * Contactless is reported only when the configuration allows it and the firmware is SPM2. A
     * PosMate terminal returns false even when the flag is set.
     */
    public boolean isContactLess(boolean supportContactlessFromConfig) {
        if (supportContactlessFromConfig == false) {
            return false;
        } else {
            return isSPM2();
        }

    }

    /**
     * Requires AcceptSDK to hold terminal info, and both versions must contain a dot because the
     * text before the first dot is searched for a "t". An empty or null backend version means no
     * update. Examples: backend "t2.5" with device "2.4" throws; backend "2.5" with device "2.4"
     * returns true; "2.4A" with "2.4a" returns false because the comparison ignores case.
     */
    public static boolean needsFirmwareUpdate(String firmwareVersionOnBackend) throws RuntimeException {
        boolean needsUpdate = false;
        if (AcceptSDK.getTerminalInfo() == null) {
            throw new IllegalStateException("Missing terminal information, do device config first");
        }
        String currentFirmwareVersion = AcceptSDK.getTerminalInfo().firmwareVersion;
        if (!TextUtils.isEmpty(firmwareVersionOnBackend)) {
            // a "t" in the major version part marks development firmware
            boolean backendIsDevelopment = firmwareVersionOnBackend.substring(0, firmwareVersionOnBackend.indexOf(".")).contains("t");
            boolean deviceIsDevelopment = currentFirmwareVersion.substring(0, currentFirmwareVersion.indexOf(".")).contains("t");

            if (backendIsDevelopment != deviceIsDevelopment) {
                String msg = null;
                if (backendIsDevelopment) {
                    msg = "Tried to upload production firmware on development device"
                            + "\nVersion on device: " + currentFirmwareVersion + "\nVersion to upload: " + firmwareVersionOnBackend
                            + "\nFirmware not uploaded in order to prevent damage.";
                } else {
                    msg = "Tried to upload development firmware on production device"
                            + "\nVersion on device: " + currentFirmwareVersion + "\nVersion to upload: " + firmwareVersionOnBackend
                            + "\nFirmware not uploaded in order to prevent damage.";
                }
                L.e("TerminalInfo", msg);
                throw new RuntimeException(msg);
            } else if (!firmwareVersionOnBackend.equalsIgnoreCase(currentFirmwareVersion)) {
                // versions not equal -> update
                needsUpdate = true;
            }

        }
        return needsUpdate;
    }

    public static void downloadSaveAndExtractZipFile(Context context, String url) throws IOException {
        String saveFile = "thyron_boot";
        URL uri = new URL(url);
        URLConnection connection = uri.openConnection();
        connection.connect();
        // download the file
        InputStream input = connection.getInputStream();

        byte data[] = new byte[1024];
        int count;

        // The archive first lands in tmp_thyron_boot, and the extracted content goes to
        // thyron_boot. Both files sit in the app's internal files directory.
        File temporaryFile = new File(context.getFilesDir(), "tmp_" + saveFile);
        try {
            FileOutputStream zipOut = new FileOutputStream(temporaryFile);
            try {
                // Copies the response body in 1 KB chunks. The nested finally blocks close the
                // file and then the network stream, even if a write fails.
                while ((count = input.read(data)) != -1) {
                    zipOut.write(data, 0, count);
                }
            } finally {
                zipOut.close();
            }
        } finally {
            input.close();
        }

        if (!isZipFile(temporaryFile)) {
            throw new IOException("Firmware file not zip");
        } else {

            FileInputStream fis = new FileInputStream(temporaryFile);
            ZipInputStream zis = new ZipInputStream(fis);
            FileOutputStream fos = new FileOutputStream(new File(context.getFilesDir(), saveFile));
            int numberOfFiles = 0;
            IOException lastIOEx = null;
            try {
                // Every entry is written back to back into the same output file. The entry count
                // is checked only afterwards, so thyron_boot has already been written when an
                // archive with two entries is rejected.
                while (zis.getNextEntry() != null) {
                    numberOfFiles++;
                    while ((count = zis.read(data)) != -1) {
                        fos.write(data, 0, count);
                    }
                }
            } catch (IOException ex) {
                // The IOException is held until both streams are closed and is then rethrown, so a
                // read failure does not leave them open.
                lastIOEx = ex;
            } finally {
                zis.close();
                fos.close();
                if (lastIOEx != null) {
                    throw lastIOEx;
                }

            }
            if (numberOfFiles != 1) {
                throw new IOException("Firmware invalid number of files");
            }
        }
    }

    /**
     * Directories and files shorter than four bytes return false without being opened. An
     * unreadable file raises IOException instead of returning false.
     */
    public static boolean isZipFile(File aFile) throws IOException {
        boolean isInZipFormat = false;
        int header;
        if (!aFile.isDirectory()) {
            if (!aFile.canRead()) {
                throw new IOException("Cannot read file " + aFile.getAbsolutePath());
            }
            if (aFile.length() >= 4) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(aFile)));
                header = in.readInt();
                in.close();
                isInZipFormat = (header == ZIP_HEADER_SIGNATURE);
            }
        }
        return isInZipFormat;
    }
}
