// Stand-in for Firebase Storage: files kept in memory by path for the process. A download URL is
// "https://storage.test/" plus the path; nothing listens there, getReferenceFromUrl maps it back.
package com.google.firebase.storage;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    static final String URL_PREFIX = "https://storage.test/";
    private static FirebaseStorage instance;

    final Map<String, byte[]> files = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    /** The file behind a download URL from StorageReference.getDownloadUrl(). */
    public StorageReference getReferenceFromUrl(String url) {
        return getReference(Uri.decode(url.substring(URL_PREFIX.length())));
    }
}
