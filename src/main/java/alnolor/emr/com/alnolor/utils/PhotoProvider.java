/*
 * Lets other apps open files through content Uris. getPhotoUri puts a file's absolute path into
 * the Uri path under AUTHORITY, and openFile reads that path back from the Uri and opens the file
 * in the requested mode. Every Uri is reported as JPEG. Query and insert return null, and update
 * and delete report zero rows.
 */
package alnolor.emr.com.alnolor.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares the registration photos under content:// Uris whose path is the file's absolute path.
 */
public class PhotoProvider extends ContentProvider {

    public static final String AUTHORITY = "alnolor.emr.com.alnolor.photoprovider";

    public static Uri getPhotoUri(File file) {
        // The absolute path becomes the Uri path unchanged, which is what lets openFile rebuild
        // the same File from uri.getPath().
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .path(file.getAbsolutePath())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(uri.getPath());
        // parseMode turns mode text such as "r" or "rw" into file-descriptor flags. A file that
        // cannot be opened in that mode surfaces as FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Gives the same type for every Uri, whatever the file actually holds.
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
