// Stand-in for Firebase Storage: files kept by path under the app's files folder
// ("firebase-storage/<path>"); a download URL is that file's file:// URI, which Glide and the
// media player can open.
package com.google.firebase.storage;

import android.app.AppGlobals;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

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

    File fileAt(String path) {
        return new File(new File(AppGlobals.getInitialApplication().getFilesDir(), "firebase-storage"), path);
    }
}
