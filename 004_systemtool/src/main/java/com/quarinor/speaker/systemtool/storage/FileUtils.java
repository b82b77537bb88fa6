/*
 * Cleans and measures directory trees. Deletion helpers remove entries whose last-modified time is
 * older than a given age in milliseconds, either directly inside listed directories or recursively
 * by file-name suffix. The top-N helpers walk trees recursively, keep the largest files and
 * largest leaf directories in size-descending lists, and merge per-root results into one map under
 * file_tops and dir_tops.
 */
package com.quarinor.speaker.systemtool.storage;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Not recursive: every direct entry older than expirationTime, a subdirectory included, gets a
     * delete attempt. Example: with expirationTime 86400000, a file modified 25 hours ago is
     * deleted and one modified 23 hours ago is kept.
     */
    private static void deleteExpiredFiles(String dirPath, long expirationTime) {
        File dir = new File(dirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            if (System.currentTimeMillis() - file.lastModified() > expirationTime) {
                boolean delete = file.delete();
                Log.d(TAG, "delete file " + file.getAbsolutePath() + (delete ? " SUCCESS." : " FAILED."));
            }
        }
    }

    public static void deleteExpiredFiles(List<String> filePaths, long expirationTime) {
        if (filePaths == null || filePaths.isEmpty()) {
            return;
        }
        for (String path : filePaths) {
            deleteExpiredFiles(path, expirationTime);
        }
    }

    /**
     * Recurses into every subdirectory whose absolute path is not in excludeDirs, so exclusions
     * must be absolute paths and cover everything below. Only regular files older than
     * expirationTime whose names end with a given suffix are deleted; directories never are.
     */
    public static void deleteFilesInDirWithSuffix(File dir, Set<String> excludeDirs, String[] fileSuffix, long expirationTime) {
        if (fileSuffix == null || fileSuffix.length == 0) {
            return;
        }
        try {
            if (!dir.exists() || !dir.isDirectory()) {
                return;
            }
            File[] files = dir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    if (excludeDirs != null && excludeDirs.contains(file.getAbsolutePath())) {
                        Log.d(TAG, "skip delete files in dir = " + file.getAbsolutePath());
                        continue;
                    }
                    deleteFilesInDirWithSuffix(file, excludeDirs, fileSuffix, expirationTime);
                } else {
                    if (System.currentTimeMillis() - file.lastModified() > expirationTime) {
                        for (String suffix : fileSuffix) {
                            if (file.getName().endsWith(suffix)) {
                                boolean delete = file.delete();
                                Log.d(TAG, "delete file " + file.getAbsolutePath() + (delete ? " SUCCESS." : " FAILED."));
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // 清理失败时静默结束
        }
    }

    /**
     * Returns null for a null or empty list or a non-positive count. The running lists are cleared
     * and refilled in place because the map already holds them and mergeTops returns a new list.
     */
    public static Map<String, List<FileInfo>> getTopFilesAndDirs(List<File> paths, int count) {
        if (paths == null || paths.isEmpty() || count <= 0) {
            return null;
        }
        Map<String, List<FileInfo>> allRlt = new HashMap<>();
        List<FileInfo> allFiles = new ArrayList<>(count);
        List<FileInfo> allDirs = new ArrayList<>(count);

        allRlt.put("file_tops", allFiles);
        allRlt.put("dir_tops", allDirs);

        for (File file : paths) {
            Map<String, List<FileInfo>> curRlt = getTopFilesAndDirs(file, count);
            List<FileInfo> mergedFiles = mergeTops(allFiles, curRlt.get("file_tops"), count);
            allFiles.clear();
            allFiles.addAll(mergedFiles);

            List<FileInfo> mergedDirs = mergeTops(allDirs, curRlt.get("dir_tops"), count);
            allDirs.clear();
            allDirs.addAll(mergedDirs);
        }

        return allRlt;
    }

    public static Map<String, List<FileInfo>> getTopFilesAndDirs(File dir, int count) {
        Map<String, List<FileInfo>> tops = new HashMap<>();
        List<FileInfo> topFiles = new ArrayList<>(count);
        List<FileInfo> topDirs = new ArrayList<>(count);

        tops.put("file_tops", topFiles);
        tops.put("dir_tops", topDirs);

        // A null, missing or non-directory root yields a map with two empty lists rather than
        // null, which the list overload relies on when it reads both keys.
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return tops;
        }

        getTopFilesAndDirsInner(dir, topFiles, topDirs, count);
        return tops;
    }

    private static void getTopFilesAndDirsInner(File dir, List<FileInfo> topFiles, List<FileInfo> topDirs, int count) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        boolean hasSubDir = false;
        long dirSize = 0;

        for (File file : files) {
            if (file.isDirectory()) {
                hasSubDir = true;
                getTopFilesAndDirsInner(file, topFiles, topDirs, count);
                continue;
            }
            final long size = file.length();
            insertTops(topFiles, count, file, size);
            dirSize += size;
        }
        // Only directories without subdirectories are ranked, by the total size of their direct
        // files; a leaf holding only empty files is dropped because insertTops rejects size 0.
        if (!hasSubDir) {
            // 找到一个末端文件夹
            insertTops(topDirs, count, dir, dirSize);
        }
    }

    private static void insertTops(List<FileInfo> tops, int count, File file, long size) {
        if (tops == null || file == null || count <= 0 || size <= 0) {
            return;
        }
        int insertIndex = 0;
        // Stops at the first entry not larger, so a new entry goes ahead of equal ones. Example:
        // count 3, sizes 9, 5, 3; inserting 4 gives index 2, then 9, 5, 4, 3 loses its last;
        // inserting 2 gives index 3 and is dropped.
        while (insertIndex < tops.size() && tops.get(insertIndex).getSize() > size) {
            insertIndex++;
        }
        if (insertIndex < count) {
            FileInfo fileInfo = new FileInfo(file, size);
            tops.add(insertIndex, fileInfo);
            if (tops.size() > count) {
                tops.remove(tops.size() - 1);
            }
        }
    }

    private static List<FileInfo> mergeTops(List<FileInfo> topsa, List<FileInfo> topsb, int count) {
        List<FileInfo> merged = new ArrayList<>(count);
        if ((topsa == null || topsa.isEmpty()) && (topsb == null || topsb.isEmpty())) {
            return merged;
        }

        if (topsa == null || topsa.isEmpty()) {
            merged.addAll(topsb);
            return merged;
        }

        if (topsb == null || topsb.isEmpty()) {
            merged.addAll(topsa);
            return merged;
        }

        int i = 0, j = 0;
        // Merges two descending lists up to count entries; on equal sizes the entry from topsb
        // comes first. Example: 8, 4 and 6, 4 with count 3 give 8, 6, 4, the 4 taken from topsb.
        while (merged.size() < count && i < topsa.size() && j < topsb.size()) {
            if (topsa.get(i).getSize() > topsb.get(j).getSize()) {
                merged.add(topsa.get(i));
                i++;
            } else {
                merged.add(topsb.get(j));
                j++;
            }
        }
        while (merged.size() < count && i < topsa.size()) {
            merged.add(topsa.get(i));
            i++;
        }
        while (merged.size() < count && j < topsb.size()) {
            merged.add(topsb.get(j));
            j++;
        }

        return merged;
    }
}
