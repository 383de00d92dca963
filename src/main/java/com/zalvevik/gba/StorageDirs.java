/*
 * Resolves named subdirectories under a fixed folder at the root of external storage. Each one is
 * created, with its parents, the first time it is asked for.
 */
package com.zalvevik.gba;

import android.os.Environment;

import java.io.File;

public class StorageDirs {

    private static File baseDir = new File(
            Environment.getExternalStorageDirectory(), "MyBoy");

    /**
     * Returns the path whether or not it already existed. Nested names such as config/layout
     * create both levels.
     */
    private static File ensureDir(String subDir) {
        File dir = new File(baseDir, subDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File cacheDir() {
        return ensureDir("cache");
    }

    public static File backupDir() {
        return ensureDir("backup");
    }

    public static File saveDir() {
        return ensureDir("save");
    }

    public static File cheatDir() {
        return ensureDir("cheat");
    }

    public static File screenshotDir() {
        return ensureDir("screenshot");
    }

    public static File layoutDir() {
        return ensureDir("config/layout");
    }

    public static File keymapDir() {
        return ensureDir("config/keymap");
    }
}
