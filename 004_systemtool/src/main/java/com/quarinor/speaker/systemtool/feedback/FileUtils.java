/*
 * Works on plain files only: saveToFile copies text into a file, deleteFiles removes files, zip
 * packs existing files into one archive, and zipAll picks the newest files within a count and size
 * limit and hands them to zip. Folders and missing paths are skipped throughout, and errors are
 * logged rather than thrown, except in saveToFile.
 */
package com.quarinor.speaker.systemtool.feedback;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the log collector: saving a command's output, deleting files and zipping.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Copies the reader's text into the file, line by line.
     */
    public static void saveToFile(InputStreamReader reader, File toFile) throws IOException {
        // The reader is never closed here, so closing it stays with the caller; every line, the
        // last included, is written with a \n ending.
        BufferedReader bufferedReader = new BufferedReader(reader);
        // FileWriter without append truncates an existing file and writes in the default charset.
        try (Writer writer = new FileWriter(toFile)) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                writer.write(line);
                writer.write("\n");
            }
        }
    }

    /**
     * Deletes the given files; folders among them stay.
     */
    public static void deleteFiles(List<File> files) {
        for (File file : files) {
            // isFile is false for folders and missing paths, so both are passed over without a log
            // line; only a failed delete of a real file is logged.
            if (file.isFile() && !file.delete()) {
                Log.d(TAG, "delete " + file.getAbsolutePath() + " FAILED");
            }
        }
    }

    /**
     * Zips the files that exist, each under its name; nothing is written when none does.
     */
    public static void zip(List<File> files, String zipPath) {
        List<File> existing = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                existing.add(file);
            }
        }
        // Returning here leaves any older file already at zipPath untouched.
        if (existing.isEmpty()) {
            return;
        }
        byte[] buffer = new byte[8192];
        // FileOutputStream truncates any file already at zipPath.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : existing) {
                // Entries carry the file name only, so two files with the same name from different
                // folders make putNextEntry throw for the duplicate, and the whole archive is then
                // deleted.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip " + zipPath + " FAILED", e);
            // Runs after try-with-resources has closed the stream, so a half-written archive is
            // not left behind.
            new File(zipPath).delete();
        }
    }

    public static void zipAll(String dirPath, String zipPath, int maxCount, long maxLength) {
        // listFiles returns null when dirPath is not a directory or cannot be read, and then
        // nothing is zipped.
        File[] files = new File(dirPath).listFiles();
        if (files != null) {
            zipAll(Arrays.asList(files), zipPath, maxCount, maxLength);
        }
    }

    /**
     * Zips the newest files first, at most maxCount of them whose sizes add up to at most
     * maxLength; -1 leaves either unbounded. Missing files are skipped.
     */
    public static void zipAll(List<File> files, String zipPath, int maxCount, long maxLength) {
        List<File> sorted = new ArrayList<>();
        for (File file : files) {
            if (file.isFile()) {
                sorted.add(file);
            }
        }
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Comparing rhs before lhs sorts by descending lastModified, newest first.
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        List<File> taken = new ArrayList<>();
        long totalLength = 0;
        for (File file : sorted) {
            // Example: maxCount 2, maxLength 100, newest files of 40, 50 and 30 bytes: the first
            // two are taken, 90 bytes, and the count limit stops the third.
            if (maxCount >= 0 && taken.size() >= maxCount) {
                break;
            }
            // The loop stops at the first file that would pass maxLength without trying smaller
            // older ones: sizes 60, 50, 10 with maxLength 100 take only the 60.
            if (maxLength >= 0 && totalLength + file.length() > maxLength) {
                break;
            }
            totalLength += file.length();
            taken.add(file);
        }
        // An empty selection, for example maxCount 0 or a newest file larger than maxLength,
        // writes no zip at all.
        zip(taken, zipPath);
    }
}
