// Stand-in for Minecraft's ListTag: an ordered list of tags that all share one type (type id 9).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Holds the tags it is given, not copies. The element type is the type of the first element,
 * and TAG_END while the list is empty; adding a tag of another type throws.
 */
public final class ListTag implements Tag, Iterable<Tag>
{
    private final List<Tag> elements = new ArrayList<>();

    public ListTag()
    {
    }

    /** Appends the tag; throws IllegalArgumentException for an EndTag or a tag of another type. */
    public boolean add(Tag tag)
    {
        check(tag);
        return elements.add(tag);
    }

    /** Replaces the element at index and returns the old one; same type rule as add, unless it is the only element. */
    public Tag set(int index, Tag tag)
    {
        Objects.checkIndex(index, elements.size());
        // A lone element may be replaced by a tag of any type.
        check(tag, elements.size() == 1 ? (byte) TAG_END : getElementType());
        return elements.set(index, tag);
    }

    public Tag get(int index)
    {
        return elements.get(index);
    }

    public Tag remove(int index)
    {
        return elements.remove(index);
    }

    /** The compound at index, or a new empty compound when index is out of range or holds another type. */
    public CompoundTag getCompound(int index)
    {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The string at index, or "" when index is out of range or holds another type. */
    public String getString(int index)
    {
        return index >= 0 && index < elements.size() && elements.get(index) instanceof StringTag text ? text.value() : "";
    }

    public int size()
    {
        return elements.size();
    }

    public boolean isEmpty()
    {
        return elements.isEmpty();
    }

    /** The shared type id of the elements, or TAG_END when the list is empty. */
    public byte getElementType()
    {
        return elements.isEmpty() ? (byte) TAG_END : elements.get(0).getId();
    }

    @Override
    public Iterator<Tag> iterator()
    {
        return Collections.unmodifiableList(elements).iterator();
    }

    @Override
    public byte getId()
    {
        return Tag.TAG_LIST;
    }

    @Override
    public ListTag copy()
    {
        ListTag copy = new ListTag();
        for (Tag element : elements) copy.elements.add(element.copy());
        return copy;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ListTag that && elements.equals(that.elements);
    }

    @Override
    public int hashCode()
    {
        return elements.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < elements.size(); i++)
        {
            if (i > 0) out.append(',');
            out.append(elements.get(i));
        }
        return out.append(']').toString();
    }

    private void check(Tag tag)
    {
        check(tag, getElementType());
    }

    private static void check(Tag tag, byte type)
    {
        Objects.requireNonNull(tag, "tag");
        if (tag.getId() == TAG_END) throw new IllegalArgumentException("An EndTag cannot be a list element");
        if (type != TAG_END && tag.getId() != type)
        {
            throw new IllegalArgumentException("List of type " + type + " cannot hold a tag of type " + tag.getId());
        }
    }
}
