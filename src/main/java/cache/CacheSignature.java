package cache;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A Glide cache key made of one number (a file's modification time, or the time of a forced
 * reload), so that a changed file is loaded again instead of being served from the cache.
 */
public class CacheSignature implements Key {
    private final long stamp;

    public CacheSignature(long stamp) {
        this.stamp = stamp;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(ByteBuffer.allocate(Long.BYTES).putLong(stamp).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CacheSignature && ((CacheSignature) o).stamp == stamp;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(stamp);
    }
}
