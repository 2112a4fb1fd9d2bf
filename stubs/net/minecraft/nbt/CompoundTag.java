// Stand-in for Minecraft's CompoundTag: a map from names to tags with typed put and get (type id 10).
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Holds the tags and arrays it is given, not copies, and the getters return the held objects
 * (copy() is deep). A typed getter returns its default ("", 0, false, an empty array, a new
 * empty compound or list) when the key is missing or holds a tag of another type; the number
 * getters convert any of the six number tags, as contains(key, TAG_ANY_NUMERIC) matches them.
 * Keys keep insertion order, which only shows in toString and in the written file.
 */
public class CompoundTag implements Tag
{
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag()
    {
    }

    /** Stores the tag under key and returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag)
    {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(tag, "tag");
        if (tag.getId() == TAG_END) throw new IllegalArgumentException("An EndTag cannot be stored under " + key);
        return tags.put(key, tag);
    }

    /** The tag under key, or null. */
    public Tag get(String key)
    {
        return tags.get(key);
    }

    public void putString(String key, String value)
    {
        put(key, new StringTag(value));
    }

    public void putByte(String key, byte value)
    {
        put(key, new ByteTag(value));
    }

    public void putInt(String key, int value)
    {
        put(key, new IntTag(value));
    }

    public void putLong(String key, long value)
    {
        put(key, new LongTag(value));
    }

    public void putDouble(String key, double value)
    {
        put(key, new DoubleTag(value));
    }

    public void putByteArray(String key, byte[] value)
    {
        put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value)
    {
        put(key, new IntArrayTag(value));
    }

    /** Stored as an int array of four: the high and low halves of the most, then the least significant bits. */
    public void putUUID(String key, UUID value)
    {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        putIntArray(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** True when key holds an int array of exactly four ints. */
    public boolean hasUUID(String key)
    {
        return tags.get(key) instanceof IntArrayTag array && array.size() == 4;
    }

    /** The UUID stored by putUUID; throws IllegalArgumentException when hasUUID(key) is false. */
    public UUID getUUID(String key)
    {
        if (!(tags.get(key) instanceof IntArrayTag array) || array.size() != 4)
        {
            throw new IllegalArgumentException("Tag " + key + " is not a UUID (an int array of 4)");
        }
        int[] ints = array.getAsArray();
        return new UUID((long) ints[0] << 32 | (ints[1] & 0xFFFFFFFFL), (long) ints[2] << 32 | (ints[3] & 0xFFFFFFFFL));
    }

    public String getString(String key)
    {
        return tags.get(key) instanceof StringTag text ? text.value() : "";
    }

    public byte getByte(String key)
    {
        return tags.get(key) instanceof NumericTag number ? number.getAsByte() : 0;
    }

    public int getInt(String key)
    {
        return tags.get(key) instanceof NumericTag number ? number.getAsInt() : 0;
    }

    public long getLong(String key)
    {
        return tags.get(key) instanceof NumericTag number ? number.getAsLong() : 0L;
    }

    public byte[] getByteArray(String key)
    {
        return tags.get(key) instanceof ByteArrayTag array ? array.getAsArray() : new byte[0];
    }

    /** The held compound, or a new empty compound (not stored here) when missing or of another type. */
    public CompoundTag getCompound(String key)
    {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public boolean contains(String key)
    {
        return tags.containsKey(key);
    }

    /** True when key holds a tag of that type id; TAG_ANY_NUMERIC (99) matches any number tag. */
    public boolean contains(String key, int type)
    {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        return type == TAG_ANY_NUMERIC ? tag instanceof NumericTag : tag.getId() == type;
    }

    /** A read-only live view of the keys. */
    public Set<String> getAllKeys()
    {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public void remove(String key)
    {
        tags.remove(key);
    }

    public int size()
    {
        return tags.size();
    }

    public boolean isEmpty()
    {
        return tags.isEmpty();
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_COMPOUND;
    }

    /** A deep copy: nested compounds, lists and arrays are copied too. */
    @Override
    public CompoundTag copy()
    {
        CompoundTag copy = new CompoundTag();
        for (Map.Entry<String, Tag> entry : tags.entrySet()) copy.tags.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    /** Equal when both hold the same keys with equal tags, in any order. */
    @Override
    public boolean equals(Object other)
    {
        return other instanceof CompoundTag that && tags.equals(that.tags);
    }

    @Override
    public int hashCode()
    {
        return tags.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet())
        {
            if (out.length() > 1) out.append(',');
            String key = entry.getKey();
            out.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.quote(key)).append(':').append(entry.getValue());
        }
        return out.append('}').toString();
    }
}
