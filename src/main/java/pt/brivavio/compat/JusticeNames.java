/*
 * Picks the name to show for a player. It uses the name from a created character profile in an
 * optional roleplay mod, read by reflection, when that name is 1 to 64 chars, not blank and free
 * of control code points. Otherwise, or on any reflective or runtime failure, it returns the
 * account name.
 */
package pt.brivavio.compat;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class JusticeNames {
    private JusticeNames() {
    }

    @SuppressWarnings("unchecked")
    public static String name(ServerPlayer player) {
        if (ModList.get().isLoaded("cronicasrp")) try {
            Object factory = Class.forName("pt.cronicasrp.ModAttachments").getField("PROFILE").get(null);
            if (factory instanceof Supplier<?> supplier
                    && supplier.get() instanceof AttachmentType<?> attachmentType) {
                // The unchecked cast is needed because the attachment's value type is only known
                // at runtime.
                Object profile = player.getData((AttachmentType<Object>) attachmentType);
                if (Boolean.TRUE.equals(profile.getClass().getMethod("created").invoke(profile))) {
                    Object raw = profile.getClass().getMethod("name").invoke(profile);
                    if (raw instanceof String value && !value.isBlank() && value.length() <= 64
                            && value.codePoints().noneMatch(Character::isISOControl)) return value;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        }
        return player.getGameProfile().getName();
    }
}
