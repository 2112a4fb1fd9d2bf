// Stand-in for Minecraft's BucketItem: an empty, water or lava bucket.
package net.minecraft.world.item;

public class BucketItem extends Item
{
    private final String content;

    public BucketItem(String content, Properties properties)
    {
        super(properties);
        this.content = content;
    }

    public String content()
    {
        return content;
    }
}
