// Stand-in for Minecraft's NbtAccounterException: thrown when an NBT read passes its NbtAccounter limits.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NbtAccounterException(String message)
    {
        super(message);
    }
}
