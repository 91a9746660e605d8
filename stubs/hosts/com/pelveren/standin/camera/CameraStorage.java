/*
 * Stand-in (test class path): one storage of the stand-in trail camera (its eMMC or its TF card),
 * a folder under a temp dir that holds real files in Photo, Video and Event sub-folders. Its
 * space is computed from the files it holds and the capacity it is given.
 */
package com.pelveren.standin.camera;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CameraStorage {

    /** Folder of each LinkCode.DirType: 0 photo, 1 video, 2 event. */
    static final String[] DIR_NAMES = {"Photo", "Video", "Event"};

    /** Device path prefix, e.g. "/emmc" in "/emmc/Photo/PICT0001.JPG". */
    final String id;
    final File root;
    long capacity;

    CameraStorage(String id, File root, long capacity) {
        this.id = id;
        this.root = root;
        this.capacity = capacity;
        format();
    }

    /** Removes every file and leaves the empty Photo and Video folders. */
    void format() {
        deleteTree(root);
        new File(root, DIR_NAMES[0]).mkdirs();
        new File(root, DIR_NAMES[1]).mkdirs();
    }

    File dir(int dirType) {
        File dir = new File(root, DIR_NAMES[dirType]);
        dir.mkdirs();
        return dir;
    }

    /** The dir types whose folder exists, in type order. */
    List<Integer> dirTypes() {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < DIR_NAMES.length; i++) {
            if (new File(root, DIR_NAMES[i]).isDirectory()) {
                types.add(i);
            }
        }
        return types;
    }

    /** Files of one folder, newest first. */
    List<File> files(int dirType) {
        File[] files = new File(root, DIR_NAMES[dirType]).listFiles(File::isFile);
        if (files == null) {
            return new ArrayList<>();
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        list.sort((a, b) -> {
            int byTime = Long.compare(b.lastModified(), a.lastModified());
            return byTime != 0 ? byTime : b.getName().compareTo(a.getName());
        });
        return list;
    }

    /** The dir type of the folder a file sits in. */
    static int dirTypeOf(File file) {
        return Arrays.asList(DIR_NAMES).indexOf(file.getParentFile().getName());
    }

    long used() {
        return size(root);
    }

    long free() {
        return Math.max(0, capacity - used());
    }

    /** Device path of a file held here. */
    String devicePath(File file) {
        return id + "/" + file.getParentFile().getName() + "/" + file.getName();
    }

    /** The file a device path names, or null when the path is not on this storage. */
    File resolve(String devicePath) {
        if (devicePath == null || !devicePath.startsWith(id + "/")) {
            return null;
        }
        String relative = devicePath.substring(id.length() + 1);
        if (relative.contains("..")) {
            return null;
        }
        return new File(root, relative);
    }

    /** The next free name such as PICT0007.JPG in a folder. */
    File nextFile(int dirType, String prefix, String extension) {
        int max = 0;
        File[] files = dir(dirType).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.startsWith(prefix) && name.length() >= prefix.length() + 4) {
                try {
                    max = Math.max(max, Integer.parseInt(name.substring(prefix.length(), prefix.length() + 4)));
                } catch (NumberFormatException ignored) {
                    // A file named by hand; it takes no number.
                }
            }
        }
        return new File(dir(dirType), String.format("%s%04d.%s", prefix, max + 1, extension));
    }

    private static long size(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            total += size(child);
        }
        return total;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        if (!file.delete() && file.exists()) {
            throw new IllegalStateException(new IOException("cannot delete " + file));
        }
    }
}
