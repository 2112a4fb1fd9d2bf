// Stand-in for the realmidentity companion mod: inspects an identity document held in a hand (an
// item whose custom data names its owner, name and serial) and answers the view of it.
package pt.realmidentity.service;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class IdentityService
{
    /** The custom data compound of a document: "owner" (a UUID), "name" and "serial". */
    public static final String DOCUMENT = "realmidentity_document";

    public record Profile(String name)
    {
    }

    private IdentityService()
    {
    }

    /**
     * The view of the document the holder shows, or null when the stack is no document. It is
     * authentic when it names a valid owner, a name and a serial.
     */
    public static Map<String, Object> inspection(ServerPlayer holder, ItemStack stack)
    {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return null;
        CompoundTag tag = custom.copyTag();
        if (!tag.contains(DOCUMENT, Tag.TAG_COMPOUND)) return null;
        CompoundTag document = tag.getCompound(DOCUMENT);
        String owner = document.getString("owner");
        String name = document.getString("name");
        String serial = document.getString("serial");
        boolean authentic;
        try
        {
            authentic = UUID.fromString(owner).toString().equals(owner) && !name.isBlank() && !serial.isBlank();
        }
        catch (IllegalArgumentException invalid)
        {
            authentic = false;
        }
        return Map.of("authentic", authentic, "ownerUuid", owner, "profile", new Profile(name), "serial", serial);
    }
}
