/*
 * Reads whole files as text and rewrites files from scratch. Reading swallows every IOException
 * and returns an empty string, while writing lets its failures reach the caller as IOException.
 */
package com.app.devlib.util;

import com.elvishew.xlog.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /** Whole file as text; "" when the file is missing or cannot be read. */
    public static String readFile(String path, String charset) {
        File file = new File(path);
        // Directories and paths that do not exist also end up here, so readFile does not throw for
        // them.
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The loop ends at end of stream, where read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // An unknown charset name throws UnsupportedEncodingException, which is an
            // IOException, so it also yields an empty string.
            return out.toString(charset);
        } catch (IOException e) {
            XLog.e("readFile failure, exception->", e);
            return "";
        }
    }

    /** Replaces the file with content (UTF-8), creating missing parent folders. */
    public static void writeFileOfDelExist(String path, String content) throws IOException {
        File file = new File(path);
        // Any existing file is deleted first; if the delete fails, the method throws and nothing
        // is written.
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + path);
        }
        File parent = file.getParentFile();
        // The parent is null for a bare file name. An existing folder skips mkdirs, and a folder
        // that cannot be created stops the write.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The text is always encoded as UTF-8, whatever the platform default is; a null
            // content throws NullPointerException.
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
