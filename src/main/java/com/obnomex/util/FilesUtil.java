/*
 * Static helpers for file work on Android: copying, recursive deletion and purging, searching by
 * suffix, writing UTF-8 text, unpacking zip archives from app assets or from disk, and downloading
 * over HTTP with OkHttp. The download-and-unpack path chains downloadFileSync into a temporary
 * file, an optional purgeDir of the target directory, and then zipFileUnpack, which deletes the
 * archive after it unpacks. Two pairs of openers wrap files for symmetric reading and writing, one
 * through an AES Cipher and one through a rolling XOR key. A stream written by one opener must be
 * read back by its matching opener with the same password or key bytes. Per-file modification
 * stamps live in a private SharedPreferences store keyed by absolute path, not in the file system,
 * and most methods report failure by returning false instead of throwing.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FilesUtil {

    /**
     * Name of the SharedPreferences store shared by getLastModified and setLastModified.
     */
    private static final String PREFERENCES_FILE_MODIFIED = "filesModified";
    /**
     * Chunk size for the buffered zip streams and for the per-read buffer in both unpack methods.
     */
    public static final int BUFFER_SIZE = 8192;

    public static final String TAG = "FileDownloadUtil";
    public static final boolean DBG = false;

    /**
     * Event name posted through EV after each downloaded chunk, with the url, the total length and
     * the bytes written so far as arguments.
     */
    public static final String EV_DOWNLOAD_FILE_SYNC_UPDATE = "ev_downloadFileSync_update";

    /**
     * readStreamToFillBuffer tries to fill the whole buffer before each write, so most progress
     * events are 100,000 bytes apart.
     */
    public static final int HTTP_READ_BUFFER_SIZE = 100*1000; //100KB
    public static final int HTTP_TIMEOUT_MS = 5 * 1000;
    /**
     * Pause between chunks in downloadFileSync, taken after each progress event.
     */
    public static final long HTTP_READ_LOOP_SLEEP_MS = 5;

    /**
     * Matches on a lower-cased name, so "A.ZIP" is accepted; the directory argument is ignored.
     */
    public static final FilenameFilter ZIP_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(".zip");
        }
    };

    public static final FilenameFilter JSON_FILENAME_FILTER = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return filename.toLowerCase().endsWith(".json");
        }
    };

    /**
     * Overwrites targetFile with the bytes of src in 64 KB chunks; note the target comes first.
     * Any Throwable, including a missing source, returns false. Streams are closed on both paths,
     * and the empty catches also absorb the NullPointerException raised when a stream never got
     * opened.
     */
    public static boolean copyFile(File targetFile, File src) {
        InputStream in = null;
        OutputStream out = null;

        try
        {
            if (!targetFile.exists()) {//create new file
                targetFile.createNewFile();
            }

            // open the destination file for writing
            out = new FileOutputStream(targetFile);

            // open the source file for reading:
            in = new FileInputStream(src);

            int bsize = 64 * 1024;
            byte[] cbuf = new byte[bsize];

            // Each call fills the buffer unless the source ends, so only the last chunk can be
            // short; the loop stops on -1 (end) or 0.
            int r = readStreamToFillBuffer(in, cbuf);

            while(r > 0) {
                out.write(cbuf, 0, r);
                r = readStreamToFillBuffer(in, cbuf);
            }

        } catch (Throwable e1) {
            try { in.close(); } catch (Throwable e) {/**/}
            try {out.flush(); } catch (Throwable e) {/**/}
            try { out.close(); } catch (Throwable e) {/**/}

            return false;
        }

        try { in.close(); } catch (Throwable e) {/**/}
        try {out.flush(); } catch (Throwable e) {/**/}
        try { out.close(); } catch (Throwable e) {/**/}

        return true; //copy OK
    }


    /**
     * Null arguments or a failing mkdirs return false before anything is copied; the copy keeps
     * the source's file name.
     */
    public static boolean copyFileToDir(File targetDirectory, File file) {
        if (targetDirectory == null || file == null) {
            return false;
        }
        if (!targetDirectory.exists()) {
            if (!targetDirectory.mkdirs()) {
                return false;
            }
        }
        File tf = new File(targetDirectory, file.getName());
        return copyFile(tf, file);
    }

    /**
     * Deletes depth-first so each directory is already empty when its own delete runs. Returns
     * true whenever path was an existing directory, even if some deletes failed; a missing path or
     * plain file gives false.
     */
    public static boolean deleteDir(File path) {
        try {
            if (path.exists() && path.isDirectory()) {
                File[] files = path.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        if (f.isDirectory()) {
                            deleteDir(f);
                        } else {
                            f.delete();
                        }
                    }
                }
                path.delete();
                return true;
            }
            return false;

        } catch (Throwable e) {
            /**/
        }
        return false;
    }

    /**
     * Passes null credentials, which makes downloadFileSync fall back to the default HTTP user and
     * password from C.get.
     */
    public static boolean downloadAndUnpackZipFileSync(String url, File targetDir, boolean removeExistingFiles) {
        return downloadAndUnpackZipFileSync(url, null, null, targetDir, removeExistingFiles);
    }

    public static boolean downloadFileSync(String url, File targetFile, boolean overwriteExisting) {
        return downloadFileSync(url, null, null, targetFile, overwriteExisting);
    }

    /**
     * Resolves fileName under the given directory, then writes as the two-argument overload does.
     */
    public static boolean dropTextToFile(File file, String fileName, String text) {
        return dropTextToFile(new File(file, fileName), text);
    }

    /**
     * Checks all plain files of dir first, then recurses into subdirectories in listing order, so
     * a match directly in dir wins over any deeper one. The suffix is compared case-sensitively
     * against the absolute path. Returns null when nothing matches.
     */
    public static File findFirstFile(File dir, String withSuffix) {

        int i;


        File[] files = dir.listFiles();
        for (i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getAbsolutePath().endsWith(withSuffix)) {
                    return files[i];
                }
            }
        }

        File result;
        for (i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                result = findFirstFile(files[i], withSuffix);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * Returns the stamp last stored by setLastModified, or 0 when none was stored or file is null;
     * it is not the file system time.
     */
    public static long getLastModified(File file) {
        if (file != null) {
            return App.get().getSharedPreferences(PREFERENCES_FILE_MODIFIED, Context.MODE_PRIVATE).getLong(file.getAbsolutePath(), 0);
        } else {
            return 0;
        }
    }

    /**
     * Decrypts with an AES key built from the password's bytes in the platform default charset,
     * padded by CryptoUtil.genPaddedPass. Only data written by openCryptedFileOutputStream with
     * the same password and charset reads back, since both build key and cipher the same way.
     * Closing the returned stream closes the whole chain.
     */
    public static InputStream openCryptedFileInputStream(File f, String password) throws FileNotFoundException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        InputStream is = new FileInputStream(f);
        InputStream isBuffer = new BufferedInputStream(is);

        byte[] passbytes = password.getBytes();
        passbytes = CryptoUtil.genPaddedPass(passbytes);
        SecretKeySpec skeySpec = new SecretKeySpec(passbytes, "AES");

        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        InputStream cis = new CipherInputStream(isBuffer, cipher);
        return cis;
    }

    /**
     * Truncates any existing content. The caller must close the returned stream, since
     * CipherOutputStream writes the final padded block only on close.
     */
    public static OutputStream openCryptedFileOutputStream(File f, String password) throws IOException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        if (!f.exists()) {
            f.createNewFile();
        }

        f.canWrite();

        OutputStream os = new FileOutputStream(f);
        OutputStream osBuffer = new BufferedOutputStream(os);

        byte[] passbytes = password.getBytes();
        passbytes = CryptoUtil.genPaddedPass(passbytes);
        SecretKeySpec skeySpec = new SecretKeySpec(passbytes, "AES");

        // Instantiate the cipher
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        OutputStream cos = new CipherOutputStream(osBuffer, cipher);

        return cos;
    }

    /**
     * The key is copied, so rekeying never alters the caller's array. Each byte is XORed with the
     * key byte at counter; after each full pass over the key, every key byte is XORed with the
     * last ciphertext byte read. Only read() is overridden, so bulk reads go byte by byte through
     * it. An empty key makes the first read throw ArrayIndexOutOfBoundsException.
     */
    public static InputStream openXorFileInputStream(File f, byte[] passbytes) throws FileNotFoundException {

        final InputStream is = new FileInputStream(f);
        final InputStream isBuffer = new BufferedInputStream(is);

        final byte[] xorKey = new byte[passbytes.length];
        System.arraycopy(passbytes, 0, xorKey, 0, passbytes.length);

        return new InputStream(){

            int counter = 0;

            @Override
            public int read() throws IOException {
                int b = isBuffer.read();
                if(b < 0) return b;//end of file
                // Example: key {0x10, 0x20} and ciphertext 0x31, 0x42 give 0x21, 0x62; after the
                // second byte the key becomes {0x10^0x42, 0x20^0x42} = {0x52, 0x62}.
                int bnew = (b^xorKey[counter])&0xFF;
                counter++;
                if(counter >= xorKey.length) {
                    //start again
                    counter = 0;
                    //re-open key
                    for(int i=0; i < xorKey.length; i++ ) {
                        // Rekeys with the ciphertext byte b, not the decoded one, matching the
                        // writer, which rekeys with the bytes it wrote; this keeps both keys in
                        // step.
                        xorKey[i] = (byte)((xorKey[i] ^ b)&0xFF);
                    }
                }
                return bnew;
            }

            @Override
            public void close() throws IOException {
                // Closes the file stream directly; a buffered input stream has nothing pending to
                // flush.
                is.close();
            }

        };
    }

    /**
     * Mirror of openXorFileInputStream: plaintext 0x21, 0x62 under key {0x10, 0x20} is written as
     * 0x31, 0x42, and the key moves to {0x52, 0x62}, exactly as the reader's does.
     */
    public static OutputStream openXorFileOutputStream(File f, byte[] passbytes) throws IOException {

        if (!f.exists()) {
            f.createNewFile();
        }

        f.canWrite();

        final OutputStream os = new FileOutputStream(f);
        final OutputStream osBuffer = new BufferedOutputStream(os);

        final byte[] xorKey = new byte[passbytes.length];
        System.arraycopy(passbytes, 0, xorKey, 0, passbytes.length);

        return new OutputStream(){
            int counter = 0;

            @Override
            public void write(int b) throws IOException {
                int bnew = (xorKey[counter]^b)&0xFF;
                osBuffer.write(bnew);
                counter++;
                if(counter >= xorKey.length) {
                    //start again
                    counter = 0;
                    //re-open key
                    for(int i=0; i < xorKey.length; i++ ) {
                        // bnew is the byte written to the file, which is the same byte the reader
                        // later sees as b.
                        xorKey[i] = (byte)((xorKey[i] ^ bnew)&0xFF);
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // Closing the buffer writes out pending bytes before the file stream is closed.
                osBuffer.close();
                os.close();
            }

            @Override
            public void flush() throws IOException {
                osBuffer.flush();
            }
        };
    }

    /**
     * Empties directory recursively, always removing subdirectories completely. With deleteDir the
     * result is only whether directory itself was deleted, which fails if any child survived.
     * Otherwise true only if every child deletion succeeded. A missing path or plain file gives
     * false.
     */
    public static boolean purgeDir(File directory, boolean deleteDir) {

        try {
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                boolean allOK = true;
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        if (f.isDirectory()) {
                            if (!purgeDir(f, true)) {
                                allOK = false;
                            }
                        } else {
                            if (!f.delete()) {
                                allOK = false;
                            }
                        }
                    }
                }
                if (deleteDir) {
                    // Delete this directory.
                    return directory.delete();
                }
                return allOK;
            }
            return false;
        } catch (Throwable e) {
            /**/
        }
        return false;
    }

    /**
     * If the first read returns 0 or -1, that value is returned, so -1 means end only when no byte
     * came. Otherwise it reads at the next offset until the buffer is full or a read returns 0 or
     * -1. Example: for a 10-byte buffer, reads of 4 then 6 leave count at 0 and return 10 with no
     * further read; reads of 4 then -1 return 4, and the next call returns -1.
     */
    public static int readStreamToFillBuffer(InputStream in, byte[] buffer) {
        try {
            int count = buffer.length;
            int n = in.read(buffer);

            if (n <= 0) {
                return n;
            }

            int off = 0;
            while (n > 0 && count > 0) {
                off += n;
                count -= n;
                n = in.read(buffer, off, count);
            }

            return off;

        } catch (Throwable e1) {
            // IOException is rethrown unchanged and unchecked, although the method declares no
            // exceptions.
            throw sneakyThrow(e1);
        }
    }

    public static boolean setLastModified(File file, long lastModified) {
        if (file != null) {
            // apply writes asynchronously; the key is the absolute path, so the same file reached
            // through another path gets a separate stamp.
            App.get().getSharedPreferences(PREFERENCES_FILE_MODIFIED, Context.MODE_PRIVATE).edit().putLong(file.getAbsolutePath(), lastModified).apply();
            return true;
        }
        return false;
    }

    /**
     * Reads the asset through ZipInputStream and overwrites existing files. Any error, a traversal
     * entry included, stops extraction and returns false, and entries already written stay on
     * disk.
     */
    public static boolean zipAssetUnpack(String assetName, File targetDirectory) {

        if (!targetDirectory.isDirectory()) {
            targetDirectory.mkdirs();
        }

        InputStream in = null;
        ZipInputStream zip = null;
        FileOutputStream out = null;
        BufferedOutputStream dest = null;

        try {

            byte[] buffer = new byte[BUFFER_SIZE];

            in = App.get().getAssets().open(assetName, AssetManager.ACCESS_RANDOM);

            zip = new ZipInputStream(new BufferedInputStream(in, BUFFER_SIZE));
            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {

                File targetFile = new File(targetDirectory, entry.getName());

                // check for traversal vulnerability
                String targetPath = targetDirectory.getCanonicalPath();
                String filePath = targetFile.getCanonicalPath();
                // Example: with target /data/t, entry "../x" resolves to /data/x and is rejected.
                // Appending the separator stops a sibling such as /data/t2 from passing as a
                // prefix of /data/t.
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new SecurityException("zt");
                }

                if (entry.isDirectory()) {
                    if (!targetFile.isDirectory()) {
                        targetFile.mkdirs();
                    }
                    continue;
                } else {
                    // Archives may omit directory entries, so each file's parent is created on
                    // demand.
                    if (!targetFile.getParentFile().isDirectory()) {
                        targetFile.getParentFile().mkdirs();
                    }
                }

                out = new FileOutputStream(targetFile, false);

                dest = new BufferedOutputStream(out, BUFFER_SIZE);
                try {

                    int count;

                    while ((count = zip.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        dest.write(buffer, 0, count);
                    }

                    // Finishes this entry before getNextEntry moves to the next one.
                    zip.closeEntry(); // release Zip resources

                } finally {
                    // Each output file is flushed and closed even when reading fails; the outer
                    // catch then returns false.
                    dest.flush();
                    dest.close();
                }

                //on the next iteration - zip will closeEntry() automatically


            }

        } catch (Throwable e) {

            try { zip.close(); } catch (Throwable e2) {/**/}
            try { in.close(); } catch (Throwable e2) {/**/}

            return false;
        }




        try { zip.close(); } catch (Throwable e) {/**/}
        try { in.close();  } catch (Throwable e) {/**/}

        return true;
    }

    /**
     * Same extraction and traversal rules as zipAssetUnpack. The archive is deleted only after
     * every entry succeeded and deleteZip is set; on failure it stays.
     */
    public static boolean zipFileUnpack(File zipFile, File targetDirectory, boolean deleteZip) {

        if (!targetDirectory.isDirectory()) {
            targetDirectory.mkdirs();
        }

        FileOutputStream out = null;
        BufferedOutputStream dest = null;

        ZipInputStream zip = null;

        try {

            byte[] buffer = new byte[BUFFER_SIZE];
            int count;

            // The FileInputStream is closed through zip.close on both paths.
            zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {

                File targetFile = new File(targetDirectory, entry.getName());

                // check for traversal vulnerability
                String targetPath = targetDirectory.getCanonicalPath();
                String filePath = targetFile.getCanonicalPath();
                if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                    throw new SecurityException("zt");
                }

                if (entry.isDirectory()) {
                    if (!targetFile.isDirectory()) {
                        targetFile.mkdirs();
                    }
                    continue;
                } else {
                    if (!targetFile.getParentFile().isDirectory()) {
                        targetFile.getParentFile().mkdirs();
                    }
                }

                out = new FileOutputStream(targetFile, false);

                dest = new BufferedOutputStream(out, BUFFER_SIZE);
                try {

                    while ((count = zip.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        dest.write(buffer, 0, count);
                    }
                    zip.closeEntry();

                } finally {

                    dest.flush();
                    dest.close();

                }

                //on the next iteration - zip will closeEntry() automatically

            }

        } catch (Throwable e) {
            try { zip.close(); } catch (Throwable e2) {/**/}
            return false;
        }

        try { zip.close(); } catch (Throwable e) {/**/}

        if(deleteZip) {
            zipFile.delete();
        }

        return true;

    }
    /**
     * Downloads into "_tmpFile" inside targetDir, overwriting an earlier one, then unpacks it
     * there and deletes it. The given credentials are used only when both are non-null; otherwise
     * the defaults apply. With removeExistingFiles every other file and every subdirectory is
     * removed first.
     */
    public static boolean downloadAndUnpackZipFileSync(String url, String httpUser, String httpPass, File targetDir, boolean removeExistingFiles) {
        try {
            if (!targetDir.isDirectory()) {
                if (!targetDir.mkdirs()) {
                    return false;
                }
            }

            File targetFile = new File(targetDir, "_tmpFile");

            if (httpUser != null && httpPass != null) {
                if (!downloadFileSync(url, httpUser, httpPass, targetFile, true)) {
                    return false;
                }

            }else{
                if (!downloadFileSync(url, targetFile, true)) {
                    return false;
                }
            }

            if(removeExistingFiles){
                // Runs only after a successful download, so a failed download leaves the old
                // contents in place; the purge result is not checked.
                purgeDir(targetDir, new String[]{targetFile.getName()});
            }

            return zipFileUnpack(targetFile, targetDir, true);

        } catch (Throwable e) {
            return false;
        }
    }
    /**
     * Refuses a directory target, or an existing file when overwriteExisting is false, and creates
     * missing parent directories. Any failure deletes targetFile, so no partial file is left.
     */
    public static boolean downloadFileSync(String url, String httpUser, String httpPass, File targetFile, boolean overwriteExisting) {

        InputStream in = null;
        FileOutputStream out = null;
        try {

            if (targetFile.isDirectory()) {
                return false;
            }

            if (targetFile.exists() && !overwriteExisting) {
                return false;
            }

            if (!targetFile.getParentFile().exists()) {
                if (!targetFile.getParentFile().mkdirs()) {
                    return false;
                }
            }

            if (!targetFile.getParentFile().isDirectory()) {
                return false;
            }



            byte[] buffer = new byte[HTTP_READ_BUFFER_SIZE];

            OkHttpClient httpClient;
            // Defaults apply only when both are null; a pair with one null is passed through as
            // given.
            if (httpUser == null && httpPass == null) {
                httpClient = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);

            }else{
                httpClient = HttpHelper.getAuthorizedHttpClient(httpUser, httpPass);

            }

            Request request  = new Request.Builder()
                    .url(url)
                    .header("User-Agent", C.get.getHttpUserAgent())
                    .build();

            Response response = httpClient.newCall(request).execute();

            int code = response.code();
            // Codes below 400 count as success and their body is saved.
            if(code >= 400){
                throw new Exception("Bad HTTP response-" + code + " " + response.message());
            }

            in = response.body().byteStream();
            int count;

            out = new FileOutputStream(targetFile);
            // The first chunk is a single read; later chunks use readStreamToFillBuffer to fill
            // the whole buffer.
            count = in.read(buffer);

            // OkHttp reports -1 when the length is unknown; events carry that value unchanged.
            long totalLength = response.body().contentLength();
            long totalDownloaded = 0;

            while (count > 0) {
                out.write(buffer, 0, count);

                totalDownloaded += count;

                EV.post(EV_DOWNLOAD_FILE_SYNC_UPDATE, url, totalLength, totalDownloaded);

                try {
                    Thread.sleep(HTTP_READ_LOOP_SLEEP_MS);
                } catch (Exception e) {
                    //
                }
                count = readStreamToFillBuffer(in, buffer);
            }



        } catch (Throwable e) {

            // Also removes an existing target when the failure came before any byte was written,
            // for example on an HTTP error with overwriteExisting set.
            try { targetFile.delete(); } catch (Throwable e1) {/**/}

            try { in.close(); } catch (Throwable e1) {/**/}
            try { out.close(); } catch (Throwable e1) {/**/}

            return false;
        }

        try { in.close(); } catch (Throwable e1) {/**/}
        try { out.close(); } catch (Throwable e1) {/**/}

        return true;
    }

    /**
     * Writes contents as UTF-8 and replaces any earlier content; closing the PrintWriter also
     * closes os.
     */
    public static boolean dropTextToFile(File file, String contents) {
        FileOutputStream os = null;

        try {
            os = new FileOutputStream(file);
            PrintWriter out = new PrintWriter(new OutputStreamWriter(os, "utf-8"));
            out.write(contents);
            out.close();
        } catch (Throwable e) {

            try {
                os.close();
            } catch (Throwable err) {/**/}
            return false;
        }

        try { os.close(); } catch (Throwable e) {/**/}

        return true;
    }

    /**
     * Subdirectories are always removed completely whatever their names; only plain files directly
     * in directory are matched, by exact name, against doNotRemoveThese. A null or empty array
     * deletes every file. Example: {"_tmpFile"} keeps that file, but a subdirectory named _tmpFile
     * is still removed. The directory itself is kept, and a missing path gives false.
     */
    public static boolean purgeDir(File directory, String[] doNotRemoveThese) {
        try {
            if (directory.exists() && directory.isDirectory()) {
                File[] files = directory.listFiles();
                boolean allOK = true;
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {

                        File f = files[i];

                        boolean f_remove = Boolean.TRUE;

                        if (f.isDirectory()) {
                            if (!purgeDir(f, true)) {
                                allOK = false;
                            }
                            continue;
                        }

                        if (doNotRemoveThese != null) {
                            if (doNotRemoveThese.length > 0) {
                                for (int j = 0; j < doNotRemoveThese.length; j++) {
                                    if (doNotRemoveThese[j].equals(f.getName())) {
                                        f_remove = Boolean.FALSE;
                                        break;
                                    }
                                }
                            }
                        }

                        if (!f_remove) {
                            continue;
                        }

                        if (!f.delete()) {
                            allOK = false;
                        }
                    }
                }
                return allOK;
            }

            return false;
        } catch (Throwable e) {
            /**/
        }
        return false;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
        // compiler sees the path end there. The cast is erased, so the original exception
        // propagates as it is.
        throw (T) thrown;
    }

    /**
     * Keeps the wrapped stream so that close can close it after CipherOutputStream.close has
     * written the final block.
     */
    public static class CryptedFileOutputStream extends CipherOutputStream {

        OutputStream wrappedStream;

        public CryptedFileOutputStream(OutputStream arg0, Cipher arg1) {
            super(arg0, arg1);
            this.wrappedStream = arg0;
        }

        @Override
        public void close() throws IOException {
            super.close();
            wrappedStream.close();
        }

    }

    /**
     * Keeps the wrapped stream so that close can close it after CipherInputStream.close.
     */
    public static class CryptedFileInputStream extends CipherInputStream {

        InputStream wrappedStream;

        public CryptedFileInputStream(InputStream inputStream, Cipher c) {
            super(inputStream, c);
            this.wrappedStream = inputStream;
        }

        @Override
        public void close() throws IOException {
            super.close();
            wrappedStream.close();
        }

    }
}
