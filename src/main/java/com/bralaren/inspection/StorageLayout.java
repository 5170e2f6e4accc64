package com.bralaren.inspection;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolve and manage the UniBLU/Projects/... tree WITHOUT SAF dialogs.
 *
 *   resolveTestResultsDir — INTERNAL-STORAGE direct: find the host-side
 *     <files>/UniBLU/Projects, walk current project/run/TestResults,
 *     (optionally create missing dirs via java.io.File); falls back to a
 *     granted SAF tree, then to public Documents.
 *   Location — a resolved folder or file with child/read/write/rename/
 *     delete helpers (uri-backed or file-backed).
 */
final class StorageLayout {

    /**
     * Log tag shared by Location and the static helpers.
     */
    private static final String TAG = "StorageLayout";
    /**
     * Top folder name. It is matched case-insensitively under the app's files dir, but only by
     * exact display name inside a SAF tree.
     */
    private static final String ROOT_DIR = "UniBLU";
    private static final String PROJECTS_DIR = "Projects";
    private static final String RESULTS_DIR = "TestResults";

    private StorageLayout() {}

    /**
     * A directory or file, addressed either directly (java.io.File) or
     * via SAF (Uri + display name). Lets callers treat both
     * uniformly.
     */
    static class Location {
        /**
         * Exactly one of file or uri is set. Every method branches on whether file is non-null,
         * and uses uri otherwise.
         */
        File file;
        Uri uri;
        /**
         * Only a label. For SAF it is the display name passed in, or the last URI segment when
         * rebuilt from an Intent.
         */
        String name;

        static Location of(Uri uri, String name) {
            Location l = new Location();
            l.uri = uri;
            l.name = name;
            return l;
        }

        static Location of(File f) {
            Location l = new Location();
            l.file = f;
            l.name = f.getName();
            return l;
        }

        // ---- intent extras ----
        static final String EXTRA_URI = "com.bralaren.inspection.LOCATION_URI";
        static final String EXTRA_PATH = "com.bralaren.inspection.LOCATION_PATH";

        void writeTo(Intent i) {
            if (uri != null) {
                i.putExtra(EXTRA_URI, uri.toString());
            } else {
                // A URI takes precedence, and from(Intent) checks EXTRA_URI first, so a Location
                // round-trips through an Intent.
                i.putExtra(EXTRA_PATH, file.getAbsolutePath());
            }
        }

        /** Rebuild a Location from extras (file path or SAF URI). */
        static Location from(Intent i) {
            if (i == null) return null;
            String sUri = i.getStringExtra(EXTRA_URI);
            if (sUri != null) {
                Uri u = Uri.parse(sUri);
                // For a tree document URI the last segment is the document ID, not the display
                // name, so name may differ from what listChildren reported.
                String nm = u.getLastPathSegment();
                return of(u, nm);
            }
            String p = i.getStringExtra(EXTRA_PATH);
            if (p != null) return of(new File(p));
            return null;
        }

        boolean delete(Context ctx) {
            try {
                if (file != null) {
                    // A failed delete of a file that is already gone still counts as success.
                    return file.delete() || !file.exists();
                }
                return DocumentsContract.deleteDocument(ctx.getContentResolver(), uri);
            } catch (Exception e) {
                Log.w(TAG, "delete failed for " + name, e);
                return false;
            }
        }

        boolean exists(Context ctx) {
            if (file != null) return file.exists();
            try {
                // SAF has no cheap existence check here, so opening a stream stands in for one.
                // Any exception, including missing permission, reads as false.
                InputStream in = ctx.getContentResolver().openInputStream(uri);
                boolean ok = (in != null);
                if (in != null) in.close();
                return ok;
            } catch (Exception e) {
                return false;
            }
        }

        /** Read the entire file as UTF-8 text, or null. */
        String read(Context ctx) {
            try {
                InputStream in = (file != null)
                        ? new FileInputStream(file)
                        : ctx.getContentResolver().openInputStream(uri);
                if (in == null) return null;
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    return new String(bos.toByteArray(), "UTF-8");
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "read failed: " + name, e);
                return null;
            }
        }

        /** Overwrite the file with UTF-8 text. Returns success. */
        boolean write(Context ctx, String data) {
            try {
                byte[] bytes = data.getBytes("UTF-8");
                if (file != null) {
                    // false means truncate, so a shorter text leaves no old tail behind.
                    try (FileOutputStream fos = new FileOutputStream(file, false)) {
                        fos.write(bytes);
                    }
                    // Tell the media scanner about the change.
                    StorageLayout.scan(ctx, file);
                    return true;
                }
                // The "wt" mode truncates as well; plain "w" can leave trailing bytes on some
                // providers.
                OutputStream os = ctx.getContentResolver().openOutputStream(uri, "wt");
                if (os == null) return false;
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
                return true;
            } catch (Exception e) {
                Log.w(TAG, "write failed: " + name, e);
                return false;
            }
        }

        /** Build an un-created child location (does not touch storage). */
        Location child(String childName) {
            if (file != null) return of(new File(file, childName));
            try {
                // The child ID is the parent ID plus "/" plus the name, for example "X" and
                // "a.json" give "X/a.json". Nothing is created, so the result may point at a
                // document that does not exist.
                Uri childUri = DocumentsContract.buildDocumentUriUsingTree(uri,
                        DocumentsContract.getDocumentId(uri) + "/" + childName);
                return of(childUri, childName);
            } catch (Exception e) {
                return null;
            }
        }

        /** Find an existing child by exact name, or null. */
        Location findChild(Context ctx, String childName) {
            if (file != null) {
                File c = new File(file, childName);
                return c.exists() ? of(c) : null;
            }
            // SAF offers no lookup by name. Every child is listed and display names are compared
            // exactly and case-sensitively, so each lookup costs one provider query.
            for (Location c : listChildren(ctx)) {
                if (childName.equals(c.name)) return c;
            }
            return null;
        }

        /** List direct children (files and folders). Safe; returns empty on error. */
        List<Location> listChildren(Context ctx) {
            List<Location> out = new ArrayList<>();
            if (file != null) {
                File[] kids = file.listFiles();
                if (kids != null) for (File k : kids) out.add(of(k));
                return out;
            }
            Cursor c = null;
            try {
                String docId = DocumentsContract.getDocumentId(uri);
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, docId);
                c = ctx.getContentResolver().query(children,
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null);
                while (c != null && c.moveToNext()) {
                    String cid = c.getString(0);
                    String nm = c.getString(1);
                    out.add(of(DocumentsContract.buildDocumentUriUsingTree(uri, cid), nm));
                }
            } catch (Exception e) {
                Log.w(TAG, "listChildren failed", e);
            } finally {
                if (c != null) c.close();
            }
            return out;
        }

        /** Rename this file or folder in place. Returns success. */
        boolean rename(Context ctx, String newName) {
            try {
                if (file != null) {
                    File parent = file.getParentFile();
                    File dest = new File(parent, newName);
                    boolean ok = file.renameTo(dest);
                    if (ok) {
                        // The old path is scanned before file is reassigned, so the scanner drops
                        // the stale entry. The new path is scanned after.
                        StorageLayout.scan(ctx, file); // update old path in media scanner
                        file = dest;
                        name = newName;
                        StorageLayout.scan(ctx, dest); // now scan new path too
                    }
                    return ok;
                }
                // The provider may return a different URI after a rename. Keeping it lets later
                // calls address the renamed document.
                Uri updated = DocumentsContract.renameDocument(ctx.getContentResolver(), uri, newName);
                if (updated != null) {
                    uri = updated;
                    name = newName;
                    return true;
                }
                return false;
            } catch (Exception e) {
                Log.w(TAG, "rename failed", e);
                return false;
            }
        }
    }

    // ============================================================
    // TestResults resolution: internal storage first, then fallbacks
    // ============================================================

    /**
     * Resolve  <files>/UniBLU/Projects
     * /{project}/{run}/TestResults directly via File, creating missing
     * components (including TestResults) when {@code create} is set.
     * Returns null if the folder is missing and could not be (or was not to be) created.
     */
    static Location resolveTestResultsDir(Context ctx, String project, String run, boolean create) {
        // The host root is only found, never created. If no such folder exists, the SAF and
        // public-Documents fallbacks run.
        File host = hostPrivateRoot(ctx);
        if (host != null) {
            File resultsDir = new File(host, PROJECTS_DIR + File.separator + project
                    + File.separator + run + File.separator + RESULTS_DIR);
            // When create is false the host path is returned only if it exists. The second
            // isDirectory covers mkdirs returning false because the folder appeared concurrently.
            if (resultsDir.isDirectory() || (create && (resultsDir.mkdirs() || resultsDir.isDirectory()))) {
                return Location.of(resultsDir);
            }
            if (create) Log.w(TAG, "could not create " + resultsDir);
        }
        // Fallback: if the user granted a SAF tree, descend it.
        Location root = grantedRoot(ctx);
        if (root != null) {
            // Inside the SAF tree the full chain from UniBLU down is walked, because the granted
            // root sits above UniBLU.
            Location r = descend(ctx, root, create,
                    ROOT_DIR, PROJECTS_DIR, project, run, RESULTS_DIR);
            if (r != null) return r;
        }
        // Last resort: app-wide public Documents.
        File rel = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS),
                ROOT_DIR + File.separator + PROJECTS_DIR + File.separator + project
                        + File.separator + run + File.separator + RESULTS_DIR);
        if (rel.exists()) return Location.of(rel);
        if (create) {
            // mkdirs returns false when the folder already exists, so exists() is checked again.
            if (rel.mkdirs() || rel.exists()) return Location.of(rel);
            Log.w(TAG, "could not create " + rel);
        }
        return null;
    }

    /** Host-app private root: <internal-files>/UniBLU. */
    private static File hostPrivateRoot(Context ctx) {
        try {
            File filesDir = ctx.getFilesDir();
            if (filesDir == null) return null;
            File[] kids = filesDir.listFiles();
            if (kids == null) return null;
            for (File k : kids) {
                if (!k.isDirectory()) continue;
                // The first matching directory in listFiles order wins, and that order is
                // unspecified.
                if (ROOT_DIR.equalsIgnoreCase(k.getName())) return k;
            }
        } catch (Exception e) {
            Log.w(TAG, "hostPrivateRoot failed", e);
        }
        return null;
    }

    /** Granted writable SAF tree that contains UniBLU, else the first writable one. */
    private static Location grantedRoot(Context ctx) {
        try {
            // Only write grants are considered. A tree that already contains UniBLU wins over the
            // first writable one.
            List<UriPermission> perms = ctx.getContentResolver().getPersistedUriPermissions();
            Location first = null;
            for (UriPermission p : perms) {
                if (!p.isWritePermission()) continue;
                Uri tree = p.getUri();
                Uri root;
                try {
                    String rootDocId = DocumentsContract.getTreeDocumentId(tree);
                    root = DocumentsContract.buildDocumentUriUsingTree(tree, rootDocId);
                } catch (Exception ex) {
                    // A grant that is not a tree URI makes getTreeDocumentId throw, so it is
                    // skipped.
                    continue;
                }
                // name is set to ROOT_DIR only as a label; this is the tree root itself.
                Location loc = Location.of(root, ROOT_DIR);
                if (loc.findChild(ctx, ROOT_DIR) != null) return loc;
                if (first == null) first = loc;
            }
            return first;
        } catch (Exception e) {
            Log.w(TAG, "grantedRoot failed", e);
            return null;
        }
    }

    /**
     * Walks names in order, reusing existing children and creating missing ones only when create
     * is set. It returns null at the first step that is missing or cannot be created.
     */
    private static Location descend(Context ctx, Location root, boolean create, String... names) {
        Location cur = root;
        for (String name : names) {
            Location found = cur.findChild(ctx, name);
            if (found == null) {
                if (!create) return null;
                found = createDir(ctx, cur, name);
                if (found == null) return null;
            }
            cur = found;
        }
        return cur;
    }

    private static Location createDir(Context ctx, Location parent, String name) {
        try {
            if (parent.file != null) {
                File d = new File(parent.file, name);
                // exists() covers a directory that mkdirs did not create because it was already
                // there.
                if (d.mkdirs() || d.exists()) return Location.of(d);
                return null;
            }
            Uri created = DocumentsContract.createDocument(ctx.getContentResolver(),
                    parent.uri, DocumentsContract.Document.MIME_TYPE_DIR, name);
            return created != null ? Location.of(created, name) : null;
        } catch (Exception e) {
            Log.w(TAG, "createDir failed: " + name, e);
            return null;
        }
    }

    /** Create a file (json) under a directory, returning its location. */
    static Location createFile(Context ctx, Location parent, String name) {
        try {
            if (parent.file != null) {
                File f = new File(parent.file, name);
                // The result is ignored, so an existing file is reused as is, not truncated.
                f.createNewFile();
                return Location.of(f);
            }
            Uri created = DocumentsContract.createDocument(ctx.getContentResolver(),
                    parent.uri, "application/json", name);
            return created != null ? Location.of(created, name) : null;
        } catch (Exception e) {
            Log.w(TAG, "createFile failed: " + name, e);
            return null;
        }
    }

    /**
     * Ask the media scanner to re-index a changed file.
     */
    private static void scan(Context ctx, File f) {
        try {
            // The application context keeps the scan from holding a finished Activity. The MIME
            // type is always JSON.
            MediaScannerConnection.scanFile(ctx.getApplicationContext(),
                    new String[]{f.getAbsolutePath()}, new String[]{"application/json"}, null);
        } catch (Exception e) {
            // best-effort; ignore
        }
    }
}
