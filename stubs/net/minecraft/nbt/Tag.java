// Stand-in for Minecraft's NBT Tag: the common interface of every tag, with the binary type ids.
package net.minecraft.nbt;

public interface Tag
{
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    /** Not a real type: CompoundTag.contains(key, TAG_ANY_NUMERIC) matches any of ids 1 to 6. */
    int TAG_ANY_NUMERIC = 99;

    /** The binary type id, one of the TAG_ constants from TAG_END to TAG_LONG_ARRAY. */
    byte getId();

    /** A deep copy: changing the copy never changes this tag. */
    Tag copy();
}
