/*
 * Creates and shares a versioned local store file for Adobe Pass data through a content provider.
 * onCreate resolves a path under the app's files directory, seeds a missing file with a serialized
 * empty HashMap and registers a receiver for two global storage broadcast actions; attachInfo then
 * builds the matching content URI. Both the path and the URI are kept in public static fields for
 * other code to read. openFile ignores the URI it is given and opens that one path, while query,
 * getType, insert, update and delete do nothing.
 */
package com.adobe.adobepass.accessenabler.services.storage.android.global;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Content provider exposing the local Adobe Pass database file.
 */
public class GlobalStorageProvider extends ContentProvider {

    private static final String LOG_TAG = GlobalStorageProvider.class.getName();
    /**
     * The version is appended to the file name in both the URI and the path, giving
     * ".adobepassdb_7", so a new version value means a new file that onCreate seeds separately.
     */
    private static final String DATABASE_VERSION = "7";
    private static final String DATABASES_PATH = "databases";
    private static final String DATABASE_FILENAME = ".adobepassdb";

    /**
     * Both fields stay null until the provider has been attached in this process.
     */
    public static Uri localDatabaseURI = null;
    public static String localDatabasePath = null;

    /**
     * Builds the local database URI from the provider authority.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        localDatabaseURI = Uri.parse("content://" + info.authority + "/" + DATABASES_PATH + "/" + DATABASE_FILENAME + "_" + DATABASE_VERSION);
        Log.d(LOG_TAG, "Database LOCAL file URI: " + localDatabaseURI);
    }

    @Override
    public boolean onCreate() {
        ContextWrapper context = new ContextWrapper(getContext());
        // The file sits directly in the files directory; the databases segment appears only in the
        // URI, not in the path.
        localDatabasePath = context.getFilesDir().getPath() + File.separator + DATABASE_FILENAME + "_" + DATABASE_VERSION;
        // Create the file if it does not yet exist
        File localDatabaseFile = new File(localDatabasePath);
        if (!localDatabaseFile.exists()) {
            try {
                if (localDatabaseFile.createNewFile()) {
                    Log.d(LOG_TAG, "Database LOCAL file initialisation: " + localDatabasePath);
                    try (FileOutputStream fileOutputStream = new FileOutputStream(localDatabaseFile)) {
                        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                        // A new store starts as an empty String-to-String map, so a reader
                        // deserializing it gets a map rather than a zero-length file.
                        objectOutputStream.writeObject(new HashMap<String, String>());
                        // Close the object stream first so its buffered data reaches the file
                        objectOutputStream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A file left half written is dropped, so the next start initialises it again
                localDatabaseFile.delete();
            }
        }
        Log.d(LOG_TAG, "Database LOCAL file path: " + localDatabasePath);
        // Register global DB broadcast request receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(GlobalStorageBroadcastRequestReceiver.ACTION_URI_INQUIRY); // Local DB files (URIs) inquiry
        filter.addAction(GlobalStorageBroadcastRequestReceiver.ACTION_URI_ELECTION); // Elect global DB file (URI)
        context.registerReceiver(new GlobalStorageBroadcastRequestReceiver(), filter);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(@Nullable Uri uri, @Nullable String accessMode) throws FileNotFoundException {
        // The uri argument is not read: every URI served by this provider opens the same file, and
        // onCreate must already have set the path.
        File file = new File(localDatabasePath);
        if (accessMode == null) {
            throw new FileNotFoundException();
        }
        int modeBits = 0;
        // The letters are tested independently, so "rw" sets both the write-only and read-only
        // bits, which together equal MODE_READ_WRITE; "+" adds append.
        if (accessMode.contains("w")) {
            modeBits |= ParcelFileDescriptor.MODE_WRITE_ONLY;
        }
        if (accessMode.contains("r")) {
            modeBits |= ParcelFileDescriptor.MODE_READ_ONLY;
        }
        if (accessMode.contains("+")) {
            modeBits |= ParcelFileDescriptor.MODE_APPEND;
        }
        // No create or truncate bit is passed, so the file must already exist or open throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, modeBits);
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Rows cannot be queried; the data is reached only through openFile, and the other
        // overrides below likewise return null or zero.
        return null;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

}
