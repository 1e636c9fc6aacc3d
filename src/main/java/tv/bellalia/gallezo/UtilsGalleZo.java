/*
 * Helpers for a library of PNG images, downloaded project zips and a coin balance plus usage
 * counters kept in default SharedPreferences. readLibrary builds the library list from Realm, or
 * from the PNG files in global.tempLibraryFolder when Realm is empty, saving each file to Realm as
 * it goes. Images move from that folder into the project's "library" subfolder and are loaded
 * through a bitmap cache held in global.snapLibrary. downloadProject writes a zip with Ion, unzips
 * it on an AsyncTask through ZipUtils and reports the folder to a listener. The coin balance is
 * stored encrypted with a key string that getSecretKeys creates on first use.
 */
package tv.bellalia.gallezo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.realm.RealmResults;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import tv.bellalia.AesCbcWithIntegrity;
import tv.bellalia.Global;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryGroup;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.model.StoreItem;

public class UtilsGalleZo {
    public static final String TAG = "UtilsGalleZo";

    /**
     * Returns the library as saved in Realm when there is any, each group root with its group
     * (the other members of a group are not library objects).
     */
    public static List<LibraryObject> readLibrary(final Global global) {
        // Each object gets the group whose root is its file name, so group lookups happen on both
        // the Realm path and the file path.
        List<LibraryGroup> groups = LibraryGroup.getAll();

        // Realm
        RealmResults<LibraryObject> realmObjects = LibraryObject.getAllFromRealm();
        if (realmObjects != null && realmObjects.size() > 0) {
            ArrayList<LibraryObject> objects = new ArrayList<LibraryObject>();
            for (LibraryObject o : realmObjects) {
                // The group is cleared first, so a Realm object that is no longer any group's root
                // ends up with no group. The inner loop does not break, so if several groups
                // match, the last one wins.
                o.group = null;
                for (LibraryGroup g : groups) {
                    if (g.isRoot(o.getFilename())) o.group = g;
                }
                objects.add(o);
            }
            return objects;
        }

        // Not realm
        ArrayList<LibraryObject> objects = new ArrayList<LibraryObject>();
        // Reached only when Realm has no library objects, so this path both builds the list and
        // fills Realm from the PNG files on disk.
        File[] objectFiles = global.tempLibraryFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.getName()
                        .startsWith("build/intermediates/exploded-aar/io.fabric.sdk.android/fabric/1.3.10/res")
                    && file.getName().endsWith(".png");
            }
        });
        // sort
        Arrays.sort(objectFiles, UtilsBellaLia.fileSorterNameAscending);
        // The order is the 1-based position in name order. For example, files a.png, b.png and
        // c.png get orders 1, 2 and 3.
        for (int i = 0; i < objectFiles.length; i++) {
            File f = objectFiles[i];
            LibraryObject o;
            if (i % 2 == 0) {
                o = new LibraryObject(f.getName(), i + 1);
            } else {
                o = new LibraryObject(f.getName(), i + 1);
            }
            // The instance returned by the save replaces the local one, and the group is set on
            // that instance. Hidden group members are saved here too, before they are skipped
            // below.
            o = o.saveOrUpdateToRealm();
            Log.i(TAG, "Saved - " + o);

            // group roots stay in the list, other group members are hidden
            boolean isInGroup = false;
            if (groups != null) {
                for (LibraryGroup g : groups) {
                    if (g.isRoot(f.getName())) {
                        o.group = g;
                        break;
                    } else if (g.containsButNotRoot(f.getName())) {
                        isInGroup = true;
                        break;
                    }
                }
            }
            // A non-root member of a group is left out of the returned list, but it was already
            // saved to Realm above.
            if (isInGroup) {
                continue;
            }
            objects.add(o);
        }
        // highest order first, as Realm gives them
        Collections.reverse(objects);

        return objects;
    }

    /**
     * The file name is the formatted current time plus six random characters. Two files made
     * within the same formatted time still get different names, and the file itself is not created
     * here.
     */
    public static File getNewObjectFile(Global global) {
        return new File(global.tempLibraryFolder,
                UtilsBellaLia.dateformat.format(new Date())
                        + "-" + UtilsBellaLia.getRandomString(6) + ".png");
    }

    /**
     * The zip goes in global.tempFolder, the same folder downloadProject later unzips into.
     */
    public static File getNewProjectZipFile(Global global) {
        return new File(global.tempFolder,
                "Project-"
                        + UtilsBellaLia.dateformat.format(new Date())
                        + "-" + UtilsBellaLia.getRandomString(6) + ".zip");
    }

    /**
     * The copy happens only when the image exists in the global library and is not yet in the
     * project library. An existing project copy is never overwritten here;
     * checkIfLocalLibraryNeedToUpdate handles refreshing it. Copy errors are printed and
     * swallowed.
     */
    public static void copyImageFromGlobalLibraryToProjectLibrary(Global global, String fileName) {
        File libraryObjectFile = new File(global.tempLibraryFolder, fileName);
        if (libraryObjectFile.exists()) {
            File projectLibrary = new File(global.tempProjectFolder, "library");
            if (!projectLibrary.exists()) {
                // On the first copy the folder is created with a no-media marker. The second
                // exists check below skips the copy if mkdirs failed.
                projectLibrary.mkdirs();
                UtilsBellaLia.createNoMedia(projectLibrary);
            }
            if (projectLibrary.exists()) {
                File destFile = new File(projectLibrary, fileName);
                try {
                    if (!destFile.exists()) {
                        UtilsBellaLia.copyFile(libraryObjectFile, destFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * For each JPG or PNG in the project library, the global copy is copied over it when the
     * global file is newer or differs in size. The method does nothing when either folder is
     * missing.
     */
    public static void checkIfLocalLibraryNeedToUpdate(Global global) {
        if (global.tempLibraryFolder == null || !global.tempLibraryFolder.exists()) {
            return;
        }
        File localLibrary = new File(global.tempProjectFolder, "library");
        if (!localLibrary.exists()) {
            return;
        }
        File[] localLibraryFiles = localLibrary.listFiles(UtilsBellaLia.filterImageJpgOrPng);
        for (File lb : localLibraryFiles) {
            File globalLibrary = new File(global.tempLibraryFolder, lb.getName());
            if (globalLibrary.exists() && (globalLibrary.lastModified() > lb.lastModified() ||
                    globalLibrary.length() != lb.length())) {
                try {
                    // Need to update local library
                    UtilsBellaLia.copyFile(globalLibrary, lb);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The cache key is the bare file name. A cached bitmap that has been recycled is reloaded from
     * disk and replaces the stale entry.
     */
    public static Bitmap getBitmapFromLibrary(Global global, String fileName) {
        if (global.snapLibrary == null) {
            global.snapLibrary = new HashMap<String, Bitmap>();
        }
        if (global.snapLibrary.containsKey(fileName)) {
            Bitmap b = global.snapLibrary.get(fileName);
            if (!b.isRecycled()) {
                return b;
            }
        }
        Bitmap bitmap = null;
        File globalImage = new File(global.tempLibraryFolder, fileName);
        // The global library copy is preferred, and the project library is the fallback. A null
        // result is not cached, so a missing file is looked up again on every call.
        if (globalImage.exists()) {
            bitmap = UtilsBellaLia.scaleImageToBitmap(globalImage, 1800000);
        } else {
            File projectLibrary = new File(global.tempProjectFolder, "library");
            File projectImage = new File(projectLibrary, fileName);
            if (projectImage.exists()) {
                bitmap = UtilsBellaLia.scaleImageToBitmap(projectImage, 1800000);
            }
        }
        if (bitmap != null) {
            global.snapLibrary.put(fileName, bitmap);
        }
        return bitmap;
    }

    /**
     * Control moves through three steps: Ion writes the zip while updating progressBar, then the
     * callback checks the result, then an AsyncTask unzips it off the main thread. The listener is
     * called exactly once, with null on a failed download or with the output folder otherwise.
     */
    public static void downloadProject(final Global global, final StoreItem item, final ProgressBar progressBar,
                                                                                final ProjectDownloadListener projectDownloadListener) {
        final File zipFile = UtilsGalleZo.getNewProjectZipFile(global);

        Log.i(TAG, "downloadProject: " + item.getProject() + " ==> " + zipFile.getPath());

        String usableUrl = item.getProject();
        try {
            // If the URL cannot be converted, the exception is printed and the raw project string
            // is used as it is.
            usableUrl = UtilsBellaLia.getUsableUrl(usableUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        Ion.with(global)
                .load(usableUrl)
                .progressBar(progressBar)
                .write(zipFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, final File file) {
                        if (e != null || file == null || !file.exists()) {
                            if (e != null) e.printStackTrace();
                            // A failed download is told with a null folder.
                            if (projectDownloadListener != null) {
                                projectDownloadListener.onProjectDownloaded(null);
                            }
                        } else {
                            new AsyncTask<Void, Void, File>() {
                                @Override
                                protected File doInBackground(Void... voids) {
                                    // The target name comes from
                                    // global.getEmptyProjectFolderName() and is worked out before
                                    // unzipping, so it is returned even if unzipping throws.
                                    final File outputFolder = new File(global.tempFolder,
                                            global.getEmptyProjectFolderName());
                                    try {
                                        ZipUtils.unzipInto(file, global.tempFolder);

                                        // remove macOS metadata folder from the unzipped content
                                        UtilsBellaLia.deleteDirectory(new File(global.tempFolder,
                                                "__MACOSX"));
                                        // The extracted top folder is expected to match the
                                        // project path without its prefix and extension. For
                                        // example, "projects/Beach.zip" gives tempFolder/Beach,
                                        // which is then renamed to outputFolder.
                                        String folderInZip = item.project
                                                .replace("projects/", "")
                                                .replace(".zip", "");
                                        File downloadedFolder = new File(global.tempFolder,
                                                folderInZip);
                                        if (downloadedFolder.exists()) {
                                            downloadedFolder.renameTo(outputFolder);
                                        }

                                        // delete zip file
                                        file.delete();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                    // The folder is returned whether or not the rename took place,
                                    // so the listener gets a path that may not exist.
                                    return outputFolder;
                                }

                                @Override
                                protected void onPostExecute(File outputFolder) {
                                    if (projectDownloadListener != null) {
                                        projectDownloadListener.onProjectDownloaded(outputFolder);
                                    }
                                }
                            }.execute();
                        }
                    }
                });
    }

    /**
     * The stored key string is returned as is. Otherwise a new key is generated, stored and
     * returned. If generation fails, null is stored and returned, so the next call tries again.
     */
    public static String getSecretKeys(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);

        String keysStr = sharedPrefs.getString("bbslgwre", null);
        if (keysStr != null) {
            return keysStr;
        }
        AesCbcWithIntegrity.SecretKeys keys = null;
        try {
            keys = AesCbcWithIntegrity.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor ed = sharedPrefs.edit();
        if (keys == null) {
            ed.putString("bbslgwre", null);
        } else {
            ed.putString("bbslgwre", keys.toString());
        }
        ed.apply();
        return keys != null ? keys.toString() : null;
    }

    /**
     * Positive additions are doubled while the remembered double-coins flag is set. For example, a
     * balance of 30 with add 5 becomes 40. A result below zero shows a failure toast and changes
     * nothing: 30 with add -40 returns 30.
     */
    public static long addCoins(Context c, long add) {
        long currentCoins = UtilsGalleZo.getCoins(c);
        if (GlobalGalleZo.getRememberedDoubleCoins(c) && add > 0) {
            add *= 2;
        }
        long newCoins = currentCoins + add;

        if (newCoins < 0) {
            ToastForCoins.makeText(c, "Failed - No",
                    Toast.LENGTH_LONG).show();
            return currentCoins;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);

        String value = null;
        String keysStr = getSecretKeys(c);
        if (keysStr != null) {
            AesCbcWithIntegrity.SecretKeys keys;
            try {
                keys = AesCbcWithIntegrity.keys(keysStr);
                // The balance is saved as the encrypted text of its decimal string, which getCoins
                // decrypts and parses back.
                value = AesCbcWithIntegrity.encrypt(newCoins + "", keys).toString();
            } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                e.printStackTrace();
            }
        }

        // If there is no key or encryption fails, nothing is written and the old balance is
        // returned.
        if (value != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString("appwpplrxbs", value);
            ed.apply();

            if (add != 0L) {
                // The toast shows the applied amount after doubling, such as "+ 10" or "- 5".
                ToastForCoins.makeText(c, (add > 0 ? "+ " : "- ") + (add > 0 ? add : -add),
                        Toast.LENGTH_LONG).show();
            }
            return newCoins;
        } else {
            // do nothing
            return currentCoins;
        }
    }

    /**
     * A balance that was never stored reads as 30, which is also the base the first addCoins adds
     * to.
     */
    public static long getCoins(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);

        String encryptedString = sharedPrefs.getString("appwpplrxbs", null);
        if (encryptedString == null) {
            // Never has coin before, started with 30
            return 30L;
        } else {
            AesCbcWithIntegrity.CipherTextIvMac civ = new AesCbcWithIntegrity.CipherTextIvMac(encryptedString);
            String digitString = null;
            AesCbcWithIntegrity.SecretKeys keys;
            // If no key string is stored yet, getSecretKeys makes a new one here, so an existing
            // ciphertext will not decrypt and the result falls to 10.
            String keysStr = getSecretKeys(c);
            if (keysStr != null) {
                try {
                    keys = AesCbcWithIntegrity.keys(keysStr);
                    digitString = AesCbcWithIntegrity.decryptString(civ, keys);
                } catch (UnsupportedEncodingException | GeneralSecurityException e) {
                    e.printStackTrace();
                }
            }
            if (digitString == null) {
                // stored value could not be decrypted, start with 10
                return 10L;
            } else {
                // A decrypted string that is not a valid long also yields 10.
                long coins = 10L;
                try {
                    coins = Long.parseLong(digitString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return coins;
            }
        }
    }

    /**
     * The first call returns 0 but stores the current time, so later calls return that first-call
     * time until setLastGiftTime changes it.
     */
    public static long getLastGiftTime(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        long lastTime = sharedPrefs.getLong("SP_GIFT_LAST_TIME", 0);
        if (lastTime == 0L) {
            long now = new Date().getTime();
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putLong("SP_GIFT_LAST_TIME", now);
            ed.apply();
        }
        return lastTime;
    }

    public static void setLastGiftTime(Context c, long t) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putLong("SP_GIFT_LAST_TIME", t);
        ed.apply();
    }

    public static long getDownloadedObjectCount(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The counter is stored as an int and widened to long on return, starting at 0.
        return sharedPrefs.getInt("SP_DOWNLOAD_OBJECT_COUNT", 0);
    }

    /**
     * This is a read-add-write with an asynchronous apply. A negative add lowers the count.
     */
    public static void addDownloadedObjectCount(Context c, int add) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        int count = sharedPrefs.getInt("SP_DOWNLOAD_OBJECT_COUNT", 0);
        count += add;
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt("SP_DOWNLOAD_OBJECT_COUNT", count);
        ed.apply();
    }

    /**
     * This is the same int-backed pattern as the download counter, under its own key.
     */
    public static long getCropObjectCount(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getInt("SP_CROP_OBJECT_COUNT", 0);
    }

    public static void addCropObjectCount(Context c, int add) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        int count = sharedPrefs.getInt("SP_CROP_OBJECT_COUNT", 0);
        count += add;
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt("SP_CROP_OBJECT_COUNT", count);
        ed.apply();
    }

    public static long getDrawObjectCount(Context c) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPrefs.getInt("SP_DRAW_OBJECT_COUNT", 0);
    }

    /**
     * The value is read, increased by add and written back, so with a stored 4 and add 1 it
     * becomes 5.
     */
    public static void addDrawObjectCount(Context c, int add) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(c);
        int count = sharedPrefs.getInt("SP_DRAW_OBJECT_COUNT", 0);
        count += add;
        SharedPreferences.Editor ed = sharedPrefs.edit();
        ed.putInt("SP_DRAW_OBJECT_COUNT", count);
        ed.apply();
    }


}
