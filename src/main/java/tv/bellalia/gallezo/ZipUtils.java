/*
 * Builds zip archives from project folders and extracts them into a target folder. zipFolder walks
 * the folder tree with a stack and stores each entry under its path relative to the source folder.
 * Every directory gets an entry, but a file is stored only if toIncludeFile accepts it. unzipInto
 * extracts all entries except those that would resolve outside the target folder. The private copy
 * overloads share one 1024-byte buffered loop.
 */
package tv.bellalia.gallezo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    public static void zipFolder(File srcFolder, File destZipFile) throws IOException {
        ZipOutputStream zip;
        FileOutputStream fileWriter;

        // Entry names come from relativizing against this URI. For example, src/sub/a.png becomes
        // "sub/a.png", and the source folder itself gets no entry.
        URI base = srcFolder.toURI();
        Deque<File> queue = new LinkedList<File>();
        // push and pop on one end make this a stack, so subfolders are walked depth first.
        queue.push(srcFolder);

        fileWriter = new FileOutputStream(destZipFile);
        zip = new ZipOutputStream(fileWriter);

        try {
            while (!queue.isEmpty()) {
                srcFolder = queue.pop();
                for (File kid : srcFolder.listFiles()) {
                    String name = base.relativize(kid.toURI()).getPath();
                    if (kid.isDirectory()) {
                        queue.push(kid);
                        // A directory entry needs a trailing slash for ZipEntry.isDirectory to
                        // recognise it.
                        name = name.endsWith("/") ? name : name + "/";
                        zip.putNextEntry(new ZipEntry(name));
                    } else if (toIncludeFile(kid)) {
                        zip.putNextEntry(new ZipEntry(name));
                        copy(kid, zip);
                        zip.closeEntry();
                    }
                }
            }
        } finally {
            // Closing the zip stream also closes fileWriter underneath it.
            zip.close();
        }
    }

    /**
     * The suffix checks are case-sensitive, so ".png" and ".PNG" pass but ".Png" does not. The
     * other names must match exactly.
     */
    public static boolean toIncludeFile(File file) {
        String name = file.getName();
        return name.endsWith(".jpg") || name.endsWith(".jpeg")
                || name.endsWith(".JPG") || name.endsWith(".JPEG")
                || name.endsWith(".png") || name.endsWith(".PNG")
                || name.equals("audio.3gp")
                || name.equals("audio.txt")
                || name.equals("story.json")
                || name.equals("temp.mp4")
                || name.equals("temp.gif")
                || name.equals("nomedia") || name.equals(".nomedia");
    }

    public static void unzipInto(File file, File folder) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        // The trailing separator stops a sibling such as "tempOld" from passing the prefix test
        // for "temp".
        String folderPath = folder.getCanonicalPath() + File.separator;
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryDestination = new File(folder,  entry.getName());
                // skip entries that would land outside the target folder
                if (!entryDestination.getCanonicalPath().startsWith(folderPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    entryDestination.mkdirs();
                } else {
                    // Parents are created because an archive may list a file without listing its
                    // folders first. An existing file is overwritten.
                    entryDestination.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    try {
                        copy(in, entryDestination);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at end of stream. A zero-length read writes nothing and the loop
        // continues.
        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Only the input is closed here, so the zip stream stays open for further entries.
     */
    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    /**
     * The output file is closed after copying, but the input stream is left for the caller to
     * close.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }
}
