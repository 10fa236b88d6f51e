/*
 * Serves log files read-only through content URIs. The first path segment picks the base
 * directory: "internal/x" or a bare "x" maps to the cache dir, "files/x" to the files dir and
 * "external/x" to SharpTools.getLogsDir(). onCreate builds the UriMatcher for the authority from
 * getAuthority. openFile rejects any URI containing ".." and then joins the last path segment onto
 * the chosen directory. The query, insert, update, delete and getType methods do nothing and
 * return null or 0.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.tortelor.stwidgets.SharpTools;

import java.io.File;
import java.io.FileNotFoundException;

import timber.log.Timber;

/**
 * A read-only provider to access the APK's log files, kept either in the
 * cache directory, the files directory or the external logs directory.
 */
public class LogFileProvider extends ContentProvider {

    /**
     * Built in onCreate; openFile relies on it already being set.
     */
    private UriMatcher uriMatcher;

    private static final int FILES = 2;
    private static final int CACHE = 1;
    private static final int EXTERNAL = 3;

    /**
     * With a context the authority follows the package name. For package com.tortelor.stwidgets
     * that gives the same value as the null fallback.
     */
    public static String getAuthority(Context ctx) {
        // Without a context the fixed authority is returned, so callers can build URIs before a
        // context exists.
        if(ctx == null)
            return "com.tortelor.stwidgets.logfileprovider";
        return ctx.getPackageName()+".logfileprovider";
    }

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        String authority = getAuthority(getContext());
        uriMatcher.addURI(authority, "external/*", EXTERNAL);
        uriMatcher.addURI(authority, "files/*", FILES);
        uriMatcher.addURI(authority, "internal/*", CACHE);
        uriMatcher.addURI(authority, "*", CACHE);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Timber.tag("LogOpenFile").v("Called with uri: '"+uri+"'");
        Timber.tag("LogOpenFile").v("Last path: "+uri.getLastPathSegment());
        Timber.tag("LogOpenFile").v("Matched: "+uriMatcher.match(uri));
        // Check for path tricks, also in the decoded file name
        String lastSegment = uri.getLastPathSegment();
        // getLastPathSegment returns the decoded segment, so an encoded dot pair only shows up in
        // the second check.
        if (uri.toString().contains("..") || (lastSegment != null && lastSegment.contains(".."))) {
            throw new SecurityException("Disallowed URI");
        }
        File file;
        switch (uriMatcher.match(uri)) {
            case CACHE:
                file = new File(getContext().getCacheDir()+File.separator+uri.getLastPathSegment());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            case FILES:
                file = new File(getContext().getFilesDir()+File.separator+uri.getLastPathSegment());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            case EXTERNAL:
                file = new File(SharpTools.getLogsDir() + File.separator+uri.getLastPathSegment());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                Timber.tag("LogOpenFile").v("Unsupported uri: '"+uri+"'.");
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only openFile serves data; rows, types and writes are not supported.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }
}
