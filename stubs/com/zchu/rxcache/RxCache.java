// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.zchu.rxcache.data.CacheResult;
import com.zchu.rxcache.data.ResultFrom;
import com.zchu.rxcache.stategy.IFlowableStrategy;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps answers by key in memory and, as Java-serialized entries, on disk.
 */
public final class RxCache {
    /**
     * This stub keeps every memory entry in an unbounded map that never evicts, whereas the
     * RxCache library bounds its memory cache by the builder's memoryMax and evicts least recently
     * used entries.
     */
    private final ConcurrentHashMap<String, Entry> memory = new ConcurrentHashMap<>();
    private final DiskLruCache disk;

    private RxCache(File diskDir, int appVersion, long diskMaxSize) {
        DiskLruCache opened = null;
        if (diskDir != null) {
            try {
                opened = DiskLruCache.open(diskDir, appVersion, 1, diskMaxSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        disk = opened;
    }

    public <T> FlowableTransformer<T, CacheResult<T>> transformFlowable(String key, Type type, IFlowableStrategy strategy) {
        return upstream -> Flowable.fromPublisher(strategy.flow(this, key, upstream, type));
    }

    /** Removes the memory and the disk entry; true when one of them existed. */
    public boolean remove(String key) {
        boolean removed = memory.remove(key) != null;
        if (disk != null) {
            try {
                removed |= disk.remove(diskKey(key));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    <T> CacheResult<T> load(String key) {
        Entry entry = memory.get(key);
        if (entry != null) {
            return new CacheResult<>(ResultFrom.Memory, key, (T) entry.data, entry.timestamp);
        }
        if (disk == null) return null;
        try (DiskLruCache.Snapshot snapshot = disk.get(diskKey(key))) {
            if (snapshot == null) return null;
            try (ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0))) {
                entry = (Entry) in.readObject();
            }
            memory.put(key, entry);
            return new CacheResult<>(ResultFrom.Disk, key, (T) entry.data, entry.timestamp);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    void save(String key, Object data, CacheTarget target) throws IOException {
        Entry entry = new Entry(data, System.currentTimeMillis());
        if (target.memory()) memory.put(key, entry);
        if (target.disk() && disk != null) {
            DiskLruCache.Editor editor = disk.edit(diskKey(key));
            if (editor == null) return;
            try (ObjectOutputStream out = new ObjectOutputStream(editor.newOutputStream(0))) {
                out.writeObject(entry);
            } catch (IOException e) {
                editor.abort();
                throw e;
            }
            editor.commit();
            disk.flush();
        }
    }

    /** DiskLruCache keys allow [a-z0-9_-] only. */
    private static String diskKey(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object data;
        final long timestamp;

        Entry(Object data, long timestamp) {
            this.data = data;
            this.timestamp = timestamp;
        }
    }

    public static final class Builder {
        private File diskDir;
        private int appVersion = 1;
        private long diskMaxSize = 50L * 1024 * 1024;

        public Builder diskDir(File diskDir) {
            this.diskDir = diskDir;
            return this;
        }

        public Builder appVersion(int appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder diskMax(long diskMaxSize) {
            this.diskMaxSize = diskMaxSize;
            return this;
        }

        public RxCache build() {
            return new RxCache(diskDir, appVersion, diskMaxSize);
        }
    }
}
