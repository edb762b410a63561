/*
 * Maps slash-separated file names onto files in either the app's folder on external storage or its
 * private internal folder, and builds stream, text, delete, unzip and asset helpers on top. Each
 * name-based method splits the name at its last separator and passes the folder part to getDir.
 * getDir rechecks the media state on every call, chooses the location and creates the folder.
 * Failures are logged rather than thrown, and surface as null, false or an empty string.
 */
package com.brilevio.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppStorage {
    public static String TAG = "AppStorage";
    Context context;
    public static final double SPACE_2MB = 2048000.0;
    public static final String INDEX_PATH = "index";
    /**
     * Set only by checkExternalStorage, so these reflect the media state as of the most recent
     * getDir call and stay false before the first one.
     */
    boolean externalStorageAvailable = false;
    boolean externalStorageWriteable = false;


    
    public AppStorage(Context context) {
        super();
        this.context = context;
    }

    /**
     * A read-only mount still counts as available, so getDir picks external storage for it and
     * only writes there would then fail.
     */
    protected void checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }
    }

    public boolean isExternalStorageAvailable() {
        return externalStorageAvailable;
    }

    public boolean isExternalStorageWriteable() {
        return externalStorageWriteable;
    }

    
    /**
     * Defaults to external storage; getDir falls back to internal storage on its own when no media
     * is mounted.
     */
    public FileOutputStream openFileOutput(String fileName ){
    	return openFileOutput(fileName, false);
    }
    
    public FileOutputStream openInternalFileOutput(String fileName ){
    	return openFileOutput(fileName, true);
    }

    /**
     * Splits the name at its last separator, e.g. "a/b/c.txt" gives folder "a/b" and name "c.txt",
     * while "c.txt" uses the base folder itself. Returns null if the folder cannot be created or
     * the file cannot be opened; an existing file is truncated.
     */
    public FileOutputStream openFileOutput(String fileName, boolean useInternal ){
        String path = "";
        String name = fileName;
        if (fileName.contains(File.separator)){
            int ind = fileName.lastIndexOf(File.separator);
            path = fileName.substring(0, ind);
            name = fileName.substring(ind + 1);
            
        }
        File f = getDir(path, useInternal);
        if (f != null) {
        	try {
                return new FileOutputStream(new File(f, name));
			} catch (FileNotFoundException e) {
                Log.e(TAG, "error in opening file: " + fileName);
			}
        	
        }
        return null;
    }
    
    
    public FileInputStream openFileInput(String fileName ){
    	return openFileInput(fileName, false);
    }
    
    public FileInputStream openInternalFileInput(String fileName ){
    	return openFileInput(fileName, true);
    }

    /**
     * Same split as openFileOutput; returns null when the file is missing, which readInputStream
     * turns into null text rather than an exception.
     */
    public FileInputStream openFileInput(String fileName, boolean useInternal ){
        String path = "";
        String name = fileName;
        if (fileName.contains(File.separator)){
            int ind = fileName.lastIndexOf(File.separator);
            path = fileName.substring(0, ind); 
            name = fileName.substring(ind + 1);
        }
        File f = getDir(path, useInternal);
        if (f != null) {
        	try {
                return new FileInputStream(new File(f, name));
			} catch (FileNotFoundException e) {
                Log.e(TAG, "error in opening file: " + fileName);
			}
        	
        }
        return null;
    }
    
    /**
     * Always resolves against the external location (useInternal false), so a file in internal
     * storage is not reached while external media is mounted; the boolean from delete is ignored.
     */
    public void deleteFile(String fileName){
        String path = "";
        if (fileName.contains(File.separator)){
            int ind = fileName.lastIndexOf(File.separator);
            path = fileName.substring(0, ind); 
            fileName = fileName.substring(ind + 1);
        }
        File f = getDir(path, false);
        File file = new File(f, fileName);
        Log.e(TAG, "deleting file: " + file.getAbsoluteFile());
        file.delete();
    }
    
        
    /**
     * Reads a text file from external storage
     *     
     * @param path The file path        
     */
    public String readFile(String path)
    {
    	// A missing file gives null through readInputStream, and any exception on the way is also
    	// reported as null.
    	String text = null;
        try {
            InputStream is = this.openFileInput(path);
            text = readInputStream(is);
        }
        // To catch any exception and return null text
        catch (Exception e)
        {
            Log.e(TAG, "error in opening internal file: " + path, e);
        }
        	
        return text;
    }

    /**
     * Reads a text file from internal storage
     *     
     * @param path The file path        
     */
    public String readInternalFile(String path)
    {
    	String text = null;
        try {
            InputStream is = this.openInternalFileInput(path);
            text = readInputStream(is);
        }
        // To catch any exception and return null text
        catch (Exception e)
        {
            Log.e(TAG, "error in opening internal file: " + path, e);
        }
        	
        return text;
    }
    
    /**
     * Reads from inputstream from one of the file read methods
     */
    public String readInputStream(InputStream is) throws IOException{
    	String text = null;
        if (is != null) {
 
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
 
            StringBuffer buf = new StringBuffer();
 
            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }
            text = buf.toString();
            reader.close();
            is.close();
        }
    	
    	return text;
    }
    
    /**
     * Each read copies at most 4096 bytes of the current entry.
     */
    private static final int BUFFER_SIZE = 0x1000; // 4K
    /**
     * Deletes the archive afterwards by default.
     */
    public boolean unzip(String zipPath, String destPath) {
    	return unzip(zipPath, destPath, true);
    }
    /**
     * Returns whether every entry was unzipped.
     */
    public boolean unzip(String zipPath, String destPath, boolean deleteAfterUnzip) {
        try {
        	// Both the archive and the destination folder go through getDir with external
        	// preferred, so they land in the same storage area.
        	FileInputStream fin = openFileInput(zipPath);
            ZipInputStream zin = new ZipInputStream(fin);
            String destDirPath = getDir(destPath, false).getCanonicalPath();
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + ze.getName());

                // Directory entries are skipped; the folders they name are created through the
                // parent mkdirs call below when files inside them arrive.
                if (!ze.isDirectory()) {
                    String targetPath = new File(destDirPath, ze.getName()).getCanonicalPath();
                    // Canonical paths resolve "..", so with destination "/x/out" the entry
                    // "a/b.txt" becomes "/x/out/a/b.txt" and passes, while "../c" becomes "/x/c"
                    // and throws. Appending the separator stops a sibling such as "/x/outer" from
                    // matching the prefix.
                    if (!targetPath.startsWith(destDirPath + File.separator)) {
                        throw new IOException("Zip entry is outside of the target dir: " + ze.getName());
                    }
                    new File(targetPath).getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(targetPath);

                    byte[] buffer = new byte[BUFFER_SIZE];
                    int size;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so the outer loop goes on to the next entry.
                    while ( (size = zin.read(buffer, 0, buffer.length)) != -1 ) {
                        fout.write(buffer, 0, size);
                    }

                    zin.closeEntry();
                    fout.close();
                }

            }
            zin.close();
            // True only if every entry was written; any exception returns false, and files already
            // extracted by then stay on disk.
            return true;
        } catch(Exception e) {
            Log.e(TAG, "unzip", e);
            return false;
        } finally {
        	// the archive is removed whether or not unzipping succeeded
        	if (deleteAfterUnzip) deleteFile(zipPath);
        }
    }
    
    /**
     * External files go under "<storage root>/Android/data/<package>/files/<path>", and the
     * internal fallback goes under the app's private "data" folder. Returns null when the folder
     * does not exist and mkdirs fails, which is why the open methods check for null.
     */
    public File getDir(String path, boolean useInternal){
        checkExternalStorage();
        File dir = null;
        
        if(isExternalStorageAvailable() && !useInternal) {
            File sdRoot = Environment.getExternalStorageDirectory();
            String dirPath = sdRoot.getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/files/";
            dir = new File (dirPath + path);
        } else {
            // backup location : using app storage
            Log.i(TAG, "external storage is not available for reading, using internal");
            dir = context.getDir("data", Context.MODE_PRIVATE);
            dir = new File(dir, path);
            
        }
        
        if (!dir.exists()){
            if (!dir.mkdirs()){
            	dir = null;
            }
        }
        return dir;
    }

    /**
     * Returns an empty string instead of null when the folder cannot be created.
     */
    public String getDirPath(String path) {
        File dir = getDir(path, false);

        if (dir != null) {
            return dir.getAbsolutePath();
        }
        else
            return "";
    }

    public String getInternalDirPath(String path) {
        File dir = getDir(path, true);

        if (dir != null) {
            return dir.getAbsolutePath();
        }
        else
            return "";
    }

    /**
     * Unlike readFile, failure yields an empty string, not null; line breaks are dropped in the
     * same way as in readInputStream.
     */
    public String readAssetFile(String filename) {
        AssetManager am = context.getAssets();
        String text = "";
        try {

            InputStream is = am.open(filename);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuffer buf = new StringBuffer();

            String str;
            while ((str = reader.readLine()) != null) {
                buf.append(str);
            }
            text = buf.toString();
            reader.close();
            is.close();

        } catch (IOException e) {
            Log.e("Could not read file : " + filename, e.getMessage());
        }
        return text;
    }

    /**
     * Returns false both when the file is absent and when its folder cannot be created; getDir may
     * create empty folders just to check.
     */
    public boolean fileExists(String fileName, boolean useInternal) {
        String path = "";
        if (fileName.contains(File.separator)){
            int ind = fileName.lastIndexOf(File.separator);
            path = fileName.substring(0, ind);
            fileName = fileName.substring(ind + 1);
        }
        File f = getDir(path, useInternal);
        if (f != null) {
            f = new File(f, fileName);
            return f.exists();
        }
        return false;
    }

    public File getFile(String fileName) {
        return getFile(fileName, false);
    }


    /**
     * Only builds a File for the path and does not create the file; returns null when the folder
     * cannot be made.
     */
    public File getFile(String fileName, boolean useInternal) {
        String path = "";
        if (fileName.contains(File.separator)){
            int ind = fileName.lastIndexOf(File.separator);
            path = fileName.substring(0, ind);
            fileName = fileName.substring(ind + 1);
        }
        File f = getDir(path, useInternal);
        if (f != null) {
            return new File(f, fileName);
        }
        return null;
    }

    /**
     * Returns null if the asset cannot be opened, and the caller must close the stream it gets
     * back.
     */
    public InputStream openAssetFile(String filename) {
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {

            is = am.open(filename);
        } catch (IOException e) {
            Log.e("Could not read file : " + filename, e.getMessage());
        }
        return is;
    }
    
}
