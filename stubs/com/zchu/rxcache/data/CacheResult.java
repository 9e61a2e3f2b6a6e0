// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache.data;

/** An answer with its origin, its key and the time (epoch ms) it was saved or fetched. */
public class CacheResult<T> {
    private final ResultFrom from;
    private final String key;
    private final T data;
    private final long timestamp;

    public CacheResult(ResultFrom from, String key, T data, long timestamp) {
        this.from = from;
        this.key = key;
        this.data = data;
        this.timestamp = timestamp;
    }

    public ResultFrom getFrom() {
        return from;
    }

    public String getKey() {
        return key;
    }

    public T getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CacheResult{from=" + from + ", key=" + key + ", data=" + data + ", timestamp=" + timestamp + "}";
    }
}
