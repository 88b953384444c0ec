package com.caltenor.qliksense.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    /**
     * Returns false only when the folder cannot be listed, or creating, flushing or closing the
     * archive throws. Per-file read errors inside addDirectory, and subfolders that cannot be
     * listed, are logged and skipped, so the result can still be true.
     */
    public static boolean zipDirectory(String dirToZip, String zipFileName) {
        boolean success = true;
        try {

            File dir = new File(dirToZip);
            File zipFile = new File(zipFileName);
            // The mkdirs result is not checked. If the folder cannot be made, the FileOutputStream
            // below throws and the method returns false.
            zipFile.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(zipFileName);
            try (ZipOutputStream zos = new ZipOutputStream(fos)) {
                addDirectory(zos, dir);

                zos.flush();
            }
            System.out.println("Zip file has been created!");
        } catch (IOException ioe) {
            System.out.println("IOException :" + ioe);
            success = false;
        }
        return success;
    }

    public static boolean unzipFile(String zipFileName, String dirName) {
        boolean success = true;
        byte[] buffer = new byte[2048];

        try (ZipInputStream zipStream = new ZipInputStream(new FileInputStream(zipFileName))) {
            // The trailing separator makes the prefix check reject sibling paths. For example,
            // "/data/out" must not accept "/data/outside/x".
            String canonicalDir = new File(dirName).getCanonicalPath() + File.separator;

            while (true) {
                ZipEntry zipEntry = zipStream.getNextEntry();
                if(zipEntry != null) {
                    File newFile = new File(dirName, zipEntry.getName());
                    // Entries that resolve outside dirName, such as "../x", are dropped without
                    // failing the unzip.
                    if (!(newFile.getCanonicalPath().startsWith(canonicalDir)))
                        continue; // Skip entries that would land outside the target directory
                    // Directory entries create nothing. Parents are made per file, so empty
                    // directories are not recreated.
                    if (!zipEntry.isDirectory()) {
                        newFile.getParentFile().mkdirs();
                        try (FileOutputStream fileStream = new FileOutputStream(newFile)) {
                            int len;
                            // read returns -1 at the end of the current entry, not the end of the
                            // archive.
                            while ((len = zipStream.read(buffer)) > 0) {
                                fileStream.write(buffer, 0, len);
                            }
                        }
                    } // End zipEntry.isDirectory()
                } // End if zipEntry
                else break;
            }
        } catch (IOException ioe) {
            System.out.println("IOException :" + ioe);
            success = false;
        }
        return success;
    }


    private static void addDirectory(ZipOutputStream zos, File folder) throws IOException {
        // Root files get no prefix, so archive paths are relative to the folder and do not include
        // its own name.
        addDirectory(zos, folder, "");
    }

    private static void addDirectory(ZipOutputStream zos, File fileSource,String pathInZipFile) throws IOException {
        System.out.println("addDirectory() fileSource: " + fileSource.toString() + "; pathInZipFile: " + pathInZipFile);
        // get sub-folder/files list
        File[] files = fileSource.listFiles();
        // null when the folder does not exist or cannot be read.
        if (files == null)
            throw new IOException("Cannot list " + fileSource);
        System.out.println("Adding directory " + fileSource.getName());
        // An IOException on one file is logged and the loop moves on to the next file.
        for (int i = 0; i < files.length; i++) {
            try {
                if (!files[i].isDirectory()) {
                    System.out.println("Adding file " + files[i].getName());
                    // create byte buffer
                    byte[] buffer = new byte[1024];
                    // create objects for reading and writing; the input file is closed on leaving
                    try (FileInputStream fis = new FileInputStream(files[i])) {
                        // add file entry to zip archive structure
                        zos.putNextEntry(new ZipEntry(pathInZipFile+ files[i].getName()));
                        // read bytes from input file and write to output zip
                        int length;
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                        // The entry must be closed before the next putNextEntry.
                        zos.closeEntry();
                    }
                }
                else {
                    // The trailing "/" builds nested names such as "a/b/file.txt". A directory
                    // with no files adds no entry.
                    addDirectory(zos, files[i],pathInZipFile+files[i].getName()+"/");
                }
            } catch (IOException ioe) {
                System.out.println("IOException :" + ioe);
            }
        }
    }
}
