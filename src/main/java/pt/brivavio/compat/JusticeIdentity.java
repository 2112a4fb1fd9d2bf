/*
 * Lets a judge inspect an identity document held by a nearby living player, through an optional
 * identity mod reached by reflection. The holder's main hand is checked, then the offhand. The
 * first authentic document owned by the holder sends its profile name and serial to the judge as a
 * chat message. Any failure, including no matching document, throws IllegalStateException with
 * brivavio.error.identity.
 */
package pt.brivavio.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public final class JusticeIdentity {
    private JusticeIdentity() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded("realmidentity");
    }

    public static void inspect(ServerPlayer judge, ServerPlayer holder) {
        if (!loaded()) throw error();
        // 36 is a squared distance, so the holder must be within 6 blocks and in the judge's
        // level.
        if (holder == null || !holder.isAlive() || holder.level() != judge.level()
                || holder.distanceToSqr(judge) > 36.0D) throw error();
        try {
            Method inspect = Class.forName("pt.realmidentity.service.IdentityService")
                    .getMethod("inspection", ServerPlayer.class, ItemStack.class);
            for (ItemStack stack : List.of(holder.getMainHandItem(), holder.getOffhandItem())) {
                Object result = inspect.invoke(null, holder, stack);
                if (!(result instanceof Map<?, ?> view)) continue;
                if (!Boolean.TRUE.equals(view.get("authentic"))
                        || !holder.getUUID().toString().equals(String.valueOf(view.get("ownerUuid")))) continue;
                Object profile = view.get("profile");
                if (profile == null) continue;
                Object name = profile.getClass().getMethod("name").invoke(profile);
                judge.displayClientMessage(Component.translatable("brivavio.message.identity_document",
                        String.valueOf(name), String.valueOf(view.get("serial"))), false);
                return;
            }
        } catch (InvocationTargetException e) {
            // Uses the exception thrown inside the identity mod as the cause, not the reflective
            // wrapper.
            throw new IllegalStateException("brivavio.error.identity", e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("brivavio.error.identity", e);
        }
        // Reached when neither hand holds a matching document.
        throw error();
    }

    private static IllegalStateException error() {
        return new IllegalStateException("brivavio.error.identity");
    }
}
