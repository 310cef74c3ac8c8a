/*
 * Stores string settings as a Java properties file in a MyAppData folder under the shared
 * Documents directory. Every call reloads the whole file, and each save or remove rewrites it in
 * full, so nothing is cached and the last write wins. Failures are logged and returned as false,
 * the given default or an empty map rather than thrown.
 */
package com.app.devlib.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ExternalStorageHelper {
    private static final String TAG = "ExternalStorageHelper";
    private static final String DIRECTORY_NAME = "MyAppData";
    private static final String FILENAME = "app_settings.properties";

    private Context context;

    public ExternalStorageHelper(Context context) {
        // Holds the application context so the helper does not keep an activity alive.
        this.context = context.getApplicationContext();
    }

    // 获取自定义目录 (Documents/MyAppData)
    private File getAppDataDirectory() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), DIRECTORY_NAME);

        if (!dir.exists()) {
            // The mkdirs result is ignored; if creation fails, opening the file later throws and
            // the caller gets its failure value.
            dir.mkdirs();
        }
        return dir;
    }

    // 保存键值对
    public boolean saveKeyValue(String key, String value) {
        try {
            Properties props = loadProperties();
            // Properties rejects a null key or value with NullPointerException, caught below so
            // saveKeyValue returns false.
            props.setProperty(key, value);

            File file = new File(getAppDataDirectory(), FILENAME);
            // Opening the stream truncates the file, so the full set loaded above is written back.
            FileOutputStream fos = new FileOutputStream(file);
            props.store(fos, "Application Settings");
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error saving key-value", e);
            return false;
        }
    }

    // 获取键值
    public String getValue(String key, String defaultValue) {
        try {
            Properties props = loadProperties();
            return props.getProperty(key, defaultValue);
        } catch (Exception e) {
            Log.e(TAG, "Error getting value", e);
            return defaultValue;
        }
    }

    // 删除键值
    public boolean removeKey(String key) {
        try {
            Properties props = loadProperties();
            // Removing an absent key still rewrites the file and returns true.
            props.remove(key);
            File file = new File(getAppDataDirectory(), FILENAME);
            FileOutputStream fos = new FileOutputStream(file);
            props.store(fos, "Application Settings");
            fos.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error removing key", e);
            return false;
        }
    }

    // 获取所有键值对
    public Map<String, String> getAllValues() {
        Map<String, String> map = new HashMap<>();
        try {
            Properties props = loadProperties();
            // stringPropertyNames lists only entries whose key and value are both strings.
            for (String key : props.stringPropertyNames()) {
                map.put(key, props.getProperty(key));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting all values", e);
        }
        return map;
    }

    // 私有方法：加载Properties文件
    private Properties loadProperties() throws IOException {
        Properties props = new Properties();
        File file = new File(getAppDataDirectory(), FILENAME);

        // A missing file yields an empty set, so first reads return their defaults.
        if (file.exists()) {
            FileInputStream fis = new FileInputStream(file);
            props.load(fis);
            fis.close();
        }
        return props;
    }

    // 删除所有数据
    public boolean clearAll() {
        try {
            File file = new File(getAppDataDirectory(), FILENAME);
            // Deletes only the file and leaves the folder; returns false when the file did not
            // exist.
            return file.delete();
        } catch (Exception e) {
            Log.e(TAG, "Error clearing data", e);
            return false;
        }
    }
}
