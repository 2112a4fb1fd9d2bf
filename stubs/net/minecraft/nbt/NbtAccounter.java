// Stand-in for Minecraft's NbtAccounter: the byte quota and nesting limit that bound one NBT read.
package net.minecraft.nbt;

/**
 * Counts the bytes of the uncompressed NBT stream as NbtIo decodes it (type bytes, names, lengths
 * and payloads), and the nesting depth of compounds and lists. Passing either limit throws
 * NbtAccounterException. Array and string sizes are accounted before their contents are read, so a
 * forged length fails here instead of allocating. One accounter is meant for one read.
 */
public final class NbtAccounter
{
    /** The deepest nesting of compounds and lists a read accepts; the root compound is depth 1. */
    public static final int DEFAULT_MAX_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    private NbtAccounter(long quota, int maxDepth)
    {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    /** A read limited to maxBytes bytes of uncompressed NBT; maxBytes must not be negative. */
    public static NbtAccounter create(long maxBytes)
    {
        if (maxBytes < 0) throw new IllegalArgumentException("Negative NBT quota: " + maxBytes);
        return new NbtAccounter(maxBytes, DEFAULT_MAX_DEPTH);
    }

    /** No byte quota; the depth limit still applies. */
    public static NbtAccounter unlimitedHeap()
    {
        return new NbtAccounter(Long.MAX_VALUE, DEFAULT_MAX_DEPTH);
    }

    /** Adds bytes to the usage; throws NbtAccounterException once the usage passes the quota. */
    public void accountBytes(long bytes)
    {
        if (bytes < 0) throw new IllegalArgumentException("Negative byte count: " + bytes);
        if (bytes > quota - usage)
        {
            throw new NbtAccounterException("NBT read of " + saturatedSum(usage, bytes) + " bytes is over the quota of " + quota + " bytes");
        }
        usage += bytes;
    }

    /** Accounts count elements of each bytes each, without overflowing. */
    public void accountBytes(long count, long each)
    {
        if (count < 0 || each < 0) throw new IllegalArgumentException("Negative byte count: " + count + " x " + each);
        long product = Math.multiplyHigh(count, each) != 0 ? Long.MAX_VALUE : count * each;
        accountBytes(product < 0 ? Long.MAX_VALUE : product);
    }

    /** Enters a compound or list; throws NbtAccounterException past the depth limit. */
    public void pushDepth()
    {
        if (depth >= maxDepth) throw new NbtAccounterException("NBT nesting is deeper than " + maxDepth);
        depth++;
    }

    public void popDepth()
    {
        if (depth == 0) throw new IllegalStateException("popDepth without pushDepth");
        depth--;
    }

    private static long saturatedSum(long a, long b)
    {
        long sum = a + b;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }
}
