/*
 * Keeps decoded bitmaps in memory by string key and evicts the least recently used entries once
 * their total byte size passes a limit. Each put adds the bitmap's byte size to a running total
 * and then trims. Trimming removes entries in access order until the total fits. Replacing a key
 * first subtracts the old bitmap's size.
 */
package tv.pandora.plup.common;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapLruCache {

    /**
     * Access-ordered LinkedHashMap: iteration starts at the entry least recently put or fetched
     * with get, and trimming depends on that order.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long size = 0;
    // default 1 Mb
    private long limit = 1000000;
    private static BitmapLruCache instance = null;

    public static BitmapLruCache getInstance() {
        if (instance==null) {
            instance = new BitmapLruCache();
        }
        return instance;
    }


    /**
     * Replaces the 1 MB field default, so a 256 MB maximum heap gives a 64 MB limit.
     */
    public BitmapLruCache() {
        // set cache limit to 1/4 of the maximum heap
        this.setLimit(Runtime.getRuntime().maxMemory()/4);
    }

    public void setLimit(long new_limit) {
        limit = new_limit;
    }

    public Bitmap get(String id) {
        try {
            if(!cache.containsKey(id))
                return null;
            return cache.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void put(String id, Bitmap bitmap) {
        try {
            if (cache.containsKey(id)) {
                // Removes the old bitmap's bytes first, so each key is counted only once in the
                // total.
                size -= sizeOf(cache.get(id));
            }
            cache.put(id, bitmap);

            size += sizeOf(bitmap);
            trimToLimit();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    // evicts least recently accessed entries until the size is within the limit
    private void trimToLimit() {
        if (this.size > this.limit) {
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                size -= sizeOf(entry.getValue());
                iter.remove();
                // Stops as soon as the total fits. With a 100-byte limit, a 120-byte total and a
                // 30-byte oldest entry, only that entry is removed.
                if (size <= limit)
                    break;
            }
        }
    }

    public void clear() {
        try {
            cache.clear();
            size = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    long sizeOf(Bitmap bitmap) {
        if(bitmap == null) return 0;
        // Bytes held by the pixel rows: 400 rows of 1600 bytes give 640000. A null bitmap counts
        // as zero.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
