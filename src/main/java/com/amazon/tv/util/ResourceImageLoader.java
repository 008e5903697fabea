/*
 * Tracks images copied from app resources into files on disk. An AsyncTask decodes a resource
 * bitmap and writes it to a path, then marks that path's registry entry ready and drops its
 * pending request set, while getImageState reports each path as unregistered, registered or ready
 * from the same registry. The registry and request maps must already hold an entry for a path when
 * its task finishes.
 */
package com.amazon.tv.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.commons.io.IOUtils;

public class ResourceImageLoader {

    private static final String TAG = "ResourceImageLoader";

    public interface Callback {
    }

    public static final class State {
        public static final int UNREGISTERED = 1;
        public static final int REGISTERED = 2;
        public static final int READY = 3;
    }

    public static final class ResourceImageData {
        public int resourceId;
        public boolean ready;
    }

    private Context mContext;
    public String mResourceImageDir;

    public Executor mExecutor;
    public Map<String, ResourceImageData> mRegisteredImages;
    public Map<String, Set<Callback>> mRequests;

    /**
     * doInBackground runs off the main thread and onPostExecute on the main thread, which is where
     * the shared maps are updated.
     */
    public final class CopyResourceImageTask extends AsyncTask<Void, Void, Void> {

        private final String mPath;
        private final int mResourceId;

        public CopyResourceImageTask(String path, int resourceId) {
            mPath = path;
            mResourceId = resourceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = new File(mPath);
            // An existing file is reused as is, and onPostExecute still marks the entry ready.
            if (file.isFile()) {
                return null;
            }
            // mkdir creates only the last directory level and its result is ignored; an existing
            // directory is fine.
            new File(mResourceImageDir).mkdir();

            boolean success = false;
            Resources res = mContext.getResources();
            BufferedOutputStream out = null;
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(res, mResourceId);
                if (bitmap != null) {
                    out = new BufferedOutputStream(new FileOutputStream(mPath));
                    String extension = "";
                    int extensionIndex = mPath.lastIndexOf(".");
                    if (extensionIndex != -1) {
                        extension = mPath.substring(extensionIndex + 1);
                    }
                    Bitmap.CompressFormat format;
                    // Case-sensitive: "photo.jpeg" gives JPEG, while "photo.JPG", "icon.webp" or a
                    // path with no dot all give PNG.
                    if (extension.equals("jpg") || extension.equals("jpeg")) {
                        format = Bitmap.CompressFormat.JPEG;
                    } else {
                        format = Bitmap.CompressFormat.PNG;
                    }
                    bitmap.compress(format, 100, out);
                    success = true;
                }
            } catch (IOException e) {
                Log.e(TAG, "Caught Exception copying resource image", e);
            } finally {
                IOUtils.closeQuietly(out);
                // A null decode or a write error leaves success false, and the partial file is
                // removed so the next run's isFile check does not skip it.
                if (!success) {
                    Log.e(TAG, "Failed to copy resource image.  Deleting");
                    new File(mPath).delete();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            mRegisteredImages.get(mPath).ready = true;
            Set<Callback> callbacks = mRequests.remove(mPath);
            for (Callback callback : callbacks) {
            }
        }

    }

    /**
     * Readiness comes only from the flag set in onPostExecute, not from whether the file exists.
     */
    public final int getImageState(String path) {
        ResourceImageData data = mRegisteredImages.get(path);
        if (data == null) {
            return State.UNREGISTERED;
        } else if (data.ready) {
            return State.READY;
        } else {
            return State.REGISTERED;
        }
    }

}
