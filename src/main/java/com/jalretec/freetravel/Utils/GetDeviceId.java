/*
 * Produces a stable per-device ID and caches it in a hidden file. getDeviceId returns the cached
 * text if present; otherwise it joins the IMEI and the colon-free MAC address, falls back to a
 * random UUID when both are empty, hashes the result with MD5 into 32 lowercase hex characters and
 * saves it. The ID file and a separate lock file sit in one folder, on external storage when it is
 * mounted and otherwise under the app's files directory. saveLockID empties the ID file, so the
 * next getDeviceId call rebuilds the ID.
 */
package com.jalretec.freetravel.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.UUID;

public class GetDeviceId {
    private static final String DEVICES_FILE_NAME = ".DEVICES";
    private static final String LOCK_FILE_NAME = ".LOCK";
    private static final String DEVICE_ID_DIR = "FreeTravel/UUID/devices";

    public static String getDeviceId(Context context) {
        String storedId = readDeviceID(context);
        StringBuilder deviceId = new StringBuilder();
        // A missing file reads as null and an emptied one as "", so both cases rebuild the ID.
        if (storedId == null || "".equals(storedId)) {
            try {
                // Failures of either source are swallowed, so the ID may come from only one of
                // them.
                // A device without telephony gives null, which must not count as an ID part.
                String imei = getIMEI(context);
                if (imei != null) {
                    deviceId.append(imei);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A MAC of "0A:1B:2C" becomes "0A1B2C"; an empty string from getLocalMac adds
                // nothing.
                deviceId.append(getLocalMac().replace(":", ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (deviceId.length() <= 0) {
                // Only when neither source gave anything is a random UUID used; that ID is saved,
                // so it stays fixed until the file is emptied or lost.
                deviceId.append(UUID.randomUUID().toString().replace("-", ""));
            }
            // The MD5 hex keeps the ID at 32 characters whatever the length of the input.
            String device_id = getMD5(deviceId.toString());
            if (deviceId.length() > 0) {
                saveDeviceID(device_id, context);
            }
            return device_id;
        }
        return storedId;
    }

    /**
     * Reads the whole ID file char by char; any IOException, including a missing file, gives null,
     * which getDeviceId treats as no ID.
     */
    public static String readDeviceID(Context context) {
        File file = getDevicesFile(context);
        StringBuilder deviceId = new StringBuilder();

        try {
            FileInputStream f = new FileInputStream(file);
            Reader reader = new BufferedReader(new InputStreamReader(f, "UTF-8"));
            int ch;
            while ((ch = reader.read()) > -1) {
                deviceId.append((char) ch);
            }
            reader.close();
            return deviceId.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same reading pattern for the lock file, returning null when it cannot be read.
     */
    public static String readLock(Context context) {
        File lock = getLockFile(context);
        StringBuilder lockStr = new StringBuilder();

        try {
            FileInputStream f = new FileInputStream(lock);
            Reader reader = new BufferedReader(new InputStreamReader(f, "UTF-8"));
            int ch;
            while ((ch = reader.read()) > -1) {
                lockStr.append((char) ch);
            }
            reader.close();
            return lockStr.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint("MissingPermission,HardwareIds")
    private static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception here, such as a SecurityException without phone-state permission, is
        // caught in getDeviceId.
        return telephonyManager.getDeviceId();
    }

    public static String getLocalMac() {
        StringBuilder builder = new StringBuilder();
        try {
            // eth1 is tried before wlan0; if neither exists the MAC is an empty string.
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            if (networkInterface == null) {
                return "";
            }
            byte[] addr = networkInterface.getHardwareAddress();

            for (byte b : addr) {
                // Each byte becomes two uppercase hex digits and a colon, so bytes 0x0A, 0xFF give
                // "0A:FF:"; the trailing colon is then removed.
                builder.append(String.format("%02X:", b));
            }

            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return "";
        }

        return builder.toString();
    }

    /**
     * Overwrites the ID file; a write failure is only logged, so the next call rebuilds the ID.
     */
    public static void saveDeviceID(String deviceId, Context context) {
        File devices = getDevicesFile(context);

        try {
            FileOutputStream f = new FileOutputStream(devices);
            Writer writer = new OutputStreamWriter(f, "UTF-8");
            writer.write(deviceId);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the ID file first, then writes the lock value; if the first write fails, the lock
     * file is not written.
     */
    public static void saveLockID(String lock, Context context) {
        File devices = getDevicesFile(context);
        File lockFile = getLockFile(context);

        try {
            FileOutputStream f = new FileOutputStream(devices);
            Writer writer = new OutputStreamWriter(f, "UTF-8");
            writer.write("");
            writer.close();

            f = new FileOutputStream(lockFile);
            writer = new OutputStreamWriter(f, "UTF-8");
            writer.write(lock);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getMD5(String content) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] bytes = digest.digest(content.getBytes());
            md5 = bytesToHex(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    private static String bytesToHex(byte[] md5Bytes) {
        StringBuilder hexValue = new StringBuilder();
        for (byte md5Byte : md5Bytes) {
            // The & 0xff mask turns a negative byte into 0–255, so -1 becomes 255 ("ff"); values
            // under 16 get a leading zero so each byte is two digits, as 5 gives "05".
            int val = md5Byte & 0xff;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString().toLowerCase();
    }

    private static File getDevicesFile(Context context) {
        File cacheDir;
        // Both file helpers pick the folder by this same test, so the ID and lock files share a
        // directory for a given storage state.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), DEVICE_ID_DIR);
            if (!cacheDir.exists())
                cacheDir.mkdirs();
            cacheDir = new File(cacheDir, GetDeviceId.DEVICES_FILE_NAME);
        } else {
            cacheDir = new File(context.getFilesDir(), DEVICE_ID_DIR);
            if (!cacheDir.exists())
                cacheDir.mkdirs();
            cacheDir = new File(cacheDir, GetDeviceId.DEVICES_FILE_NAME);
        }
        return cacheDir;
    }

    private static File getLockFile(Context context) {
        File cacheDir;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(Environment.getExternalStorageDirectory(), DEVICE_ID_DIR);
            if (!cacheDir.exists())
                cacheDir.mkdirs();
            cacheDir = new File(cacheDir, GetDeviceId.LOCK_FILE_NAME);
        } else {
            cacheDir = new File(context.getFilesDir(), DEVICE_ID_DIR);
            if (!cacheDir.exists())
                cacheDir.mkdirs();
            cacheDir = new File(cacheDir, GetDeviceId.LOCK_FILE_NAME);
        }
        return cacheDir;
    }
}
