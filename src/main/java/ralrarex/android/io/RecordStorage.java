package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import ralrarex.android.asset.AssetLoader;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.DataStreams;

/**
 * Record stores: numbered stores of numbered records (record ids start at 0).
 * <ul>
 * <li>Store 0: save data, 5 records (0 system, 1-2 save slots, 3-4 backup slots). Empty on a fresh
 * install until the boot screen adds its records.</li>
 * <li>Store 1: read-only resources. Record i is the APK asset named
 * {@code setResourceNames(names)[i] + ".dat"}, read through {@link AssetLoader#readBytes}; a record
 * whose name is empty (records 0 and 1) is the asset {@code "record" + i + ".dat"}.</li>
 * <li>Store 2: purchase data (0 purchase records, 1 product catalog).</li>
 * </ul>
 * Stores 0 and 2 live in the app's private storage, one file per record:
 * {@code <files dir>/records/store<s>/<i>.rec}. A store holds the records 0 to size()-1; each
 * write goes straight to its file, so nothing is held open between open and close.
 */
public final class RecordStorage {

    /** Hears of a record that could not be read or written. */
    public interface Listener {
        void onError(int store, int id, IOException e);
    }

    private static String[] resourceNames = new String[0];
    private static Listener listener;
    private static File root;

    private final int store;

    private RecordStorage(int store) {
        this.store = store;
    }

    public static synchronized void setResourceNames(String[] names) {
        resourceNames = names;
    }

    public static synchronized void setListener(Listener l) {
        listener = l;
    }

    /** Makes the folders of the writable stores in the app's private storage. */
    public static synchronized void initialize() {
        root = new File(IApplication.getInstance().getFilesDir(), "records");
        new File(root, "store0").mkdirs();
        new File(root, "store2").mkdirs();
    }

    public static synchronized RecordStorage open(int store) {
        if (store < 0 || store > 2) {
            throw new IllegalArgumentException("no record store " + store);
        }
        return new RecordStorage(store);
    }

    /** Records are written through to their files, so there is nothing left to flush. */
    public static synchronized void close() {
    }

    public static synchronized byte[] read(int store, int id) {
        return open(store).readRecord(id);
    }

    public int size() {
        synchronized (RecordStorage.class) {
            if (store == 1) {
                return resourceNames.length;
            }
            int n = 0;
            while (file(n).exists()) {
                n++;
            }
            return n;
        }
    }

    public byte[] readRecord(int id) {
        synchronized (RecordStorage.class) {
            checkId(id, size());
            if (store == 1) {
                String name = resourceNames[id].length() == 0 ? "record" + id : resourceNames[id];
                byte[] data = AssetLoader.readBytes(name + ".dat");
                if (data == null) {
                    throw new IllegalArgumentException("no asset " + name + ".dat for record 1/" + id);
                }
                return data;
            }
            FileInputStream in = null;
            try {
                in = new FileInputStream(file(id));
                return DataStreams.readAll(in);
            } catch (IOException e) {
                throw failed(id, e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    /** Replaces record id, or adds it when id is size(). */
    public void write(int id, byte[] data) {
        synchronized (RecordStorage.class) {
            if (store == 1) {
                throw new IllegalStateException("record store 1 is read-only");
            }
            checkId(id, size() + 1);
            File target = file(id);
            File temp = new File(target.getPath() + ".tmp");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                out.write(data == null ? new byte[0] : data);
                out.close();
                out = null;
                if (!temp.renameTo(target)) {
                    throw new IOException("rename failed: " + target);
                }
            } catch (IOException e) {
                throw failed(id, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {}
                }
            }
        }
    }

    /** Writes the parts one after another as record id. */
    public void write(int id, byte[][] parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                joined.write(parts[i], 0, parts[i].length);
            }
        }
        write(id, joined.toByteArray());
    }

    /** Adds an empty record at the end. */
    public void skipRecord() {
        synchronized (RecordStorage.class) {
            write(size(), new byte[0]);
        }
    }

    private File file(int id) {
        if (root == null) {
            initialize();
        }
        return new File(new File(root, "store" + store), id + ".rec");
    }

    private void checkId(int id, int limit) {
        if (id < 0 || id >= limit) {
            throw new IllegalArgumentException("no record " + store + "/" + id);
        }
    }

    private UncheckedIOException failed(int id, IOException e) {
        if (listener != null) {
            listener.onError(store, id, e);
        }
        return new UncheckedIOException(e);
    }
}
