/*
 * Launch screen that copies a ROM bundled in the app assets into the cache directory and opens it
 * in EmulatorActivity, falling back to MainActivity when anything is missing. On Android 6.0 and
 * later it first asks for permission to write external storage and closes if refused. A config
 * file in the assets names the ROM asset and its display name, and a preference remembers which
 * copy is already cached so that copy can be reused.
 */
package com.zalvevik.gba;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 加载ROM游戏
 */
public class StarterActivity extends Activity {

    /**
     * Set from the config's asset_name line.
     */
    public static String ROM_ASSET_NAME = null;
    /**
     * Used as the cache file name; defaults to the asset name.
     */
    public static String ROM_DISPLAY_NAME = null;
    /**
     * File URI handed to EmulatorActivity.
     */
    public static Uri ROM_URI = null;

    private void gotoMain() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(
                android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * An absent or zero-length file sends the user to MainActivity instead.
     */
    private void gotoPlay(File file) {
        if(file.exists() && file.length() != 0L) {
            ROM_URI = Uri.fromFile(file);
            startActivity(new Intent(Intent.ACTION_VIEW, ROM_URI,
                    this, EmulatorActivity.class));
            overridePendingTransition(
                    android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            gotoMain();
        }
    }

    private void loadRomFile() {
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(getAssets().open("inner_rom_file_config.ini")));
            // Both groups are greedy, so a line splits at its last '='. Example: "a=b=c" gives key
            // "a=b" and value "c". Unknown keys are ignored.
            Pattern p = Pattern.compile("^(.*)=(.*)$");
            String line = null;
            while((line = br.readLine()) != null) {
                line = line.trim();
                if(line.isEmpty() || line.startsWith("#"))
                    continue;
                Matcher m = p.matcher(line);
                if(m.find()) {
                    String key = m.group(1);
                    String value = m.group(2);
                    switch(key) {
                        case "asset_name":
                            ROM_ASSET_NAME = value;
                            break;
                        case "display_name":
                            ROM_DISPLAY_NAME = value;
                            break;
                    }
                }
            }
            br.close();
        } catch(Exception e) {
            // Any failure while reading the config, including a missing file, leads to
            // MainActivity.
            gotoMain();
            return;
        }

        if(TextUtils.isEmpty(ROM_ASSET_NAME)) {
            gotoMain();
            return;
        }

        if(TextUtils.isEmpty(ROM_DISPLAY_NAME)) {
            ROM_DISPLAY_NAME = ROM_ASSET_NAME;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                this);
        // The preference records which ROM is already copied, so an unchanged display name reuses
        // the cached file without copying while that file is still there.
        String previousRomFileName = prefs.getString("innerRomFile", null);
        File output = new File(getCacheDir(), ROM_DISPLAY_NAME);
        // Copies when the display name has changed or the cached file is gone. The previously
        // recorded copy is deleted first.
        if(!ROM_DISPLAY_NAME.equals(previousRomFileName) || !output.exists()) {
            if(previousRomFileName != null) {
                try {
                    new File(getCacheDir(), previousRomFileName).delete();
                } catch(Exception e) {
                }
            }
            // 将ROM文件从assets目录下复制到cache目录下
            try {
                InputStream in = getAssets().open(ROM_ASSET_NAME);
                try {
                    FileOutputStream fos = new FileOutputStream(output);
                    try {
                        // Copies in 1 MiB chunks.
                        byte[] data = new byte[1 << 20];
                        int n;
                        while((n=in.read(data))!=-1)
                            fos.write(data, 0, n);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } finally {
                    in.close();
                }

                // Recorded only after a full copy, so a failed copy is tried again on the next
                // launch.
                prefs.edit().putString("innerRomFile", ROM_DISPLAY_NAME).apply();

                // 开始玩游戏
                gotoPlay(output);
                return;
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            // 开始玩游戏
            gotoPlay(output);
            return;
        }
        // Reached only when copying threw an exception.
        gotoMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Android 6.0沙盒新增权限申请
            if(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED) {
                loadRomFile();
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Request code 1 is the value that onRequestPermissionsResult checks.
                requestPermissions(permissions, 1);
            }
        } else {
            loadRomFile();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any result other than a granted first permission closes the activity.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadRomFile();
        } else {
            finish();
        }
    }
}
