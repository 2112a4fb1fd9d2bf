// Stand-in for Minecraft's Entity: position, rotation, motion, a 0.6 x 1.8 box, and NeoForge's
// persistent data and data attachments.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;

public abstract class Entity
{
    private final UUID uuid;
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private boolean removed;
    private CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    public boolean hurtMarked;
    public float fallDistance;
    public boolean hasImpulse;

    protected Entity(UUID uuid, Level level)
    {
        this.uuid = uuid;
        this.level = level;
    }

    public UUID getUUID()
    {
        return uuid;
    }

    public Level level()
    {
        return level;
    }

    public MinecraftServer getServer()
    {
        return level == null ? null : level.getServer();
    }

    public double getX()
    {
        return position.x();
    }

    public double getY()
    {
        return position.y();
    }

    public double getZ()
    {
        return position.z();
    }

    public Vec3 position()
    {
        return position;
    }

    public BlockPos blockPosition()
    {
        return BlockPos.containing(position.x(), position.y(), position.z());
    }

    public void setPos(double x, double y, double z)
    {
        position = new Vec3(x, y, z);
    }

    public float getYRot()
    {
        return yRot;
    }

    public float getXRot()
    {
        return xRot;
    }

    public void setYRot(float yRot)
    {
        this.yRot = yRot;
    }

    public void setXRot(float xRot)
    {
        this.xRot = xRot;
    }

    public Vec3 getDeltaMovement()
    {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion)
    {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z)
    {
        setDeltaMovement(new Vec3(x, y, z));
    }

    /**
     * Every entity gets the same 0.6 by 1.8 box in this stub, unlike the game, where the box comes
     * from each entity's own dimensions.
     */
    public AABB getBoundingBox()
    {
        return new AABB(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + 1.8, getZ() + 0.3);
    }

    public double distanceToSqr(Entity other)
    {
        return position.distanceToSqr(other.position);
    }

    public double distanceToSqr(double x, double y, double z)
    {
        return distanceToSqr(new Vec3(x, y, z));
    }

    public double distanceToSqr(Vec3 point)
    {
        return position.distanceToSqr(point);
    }

    public boolean isShiftKeyDown()
    {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down)
    {
        shiftKeyDown = down;
    }

    public boolean isAlive()
    {
        return !removed;
    }

    /**
     * This stub only marks the entity removed, while the game also records a removal reason and
     * takes the entity out of its level.
     */
    public void discard()
    {
        removed = true;
    }

    public boolean isSpectator()
    {
        return false;
    }

    /** Nothing rides in the stand-in, so there is nothing to get off. */
    public void stopRiding()
    {
    }

    /** NeoForge's per-entity data that is saved with the player. */
    public CompoundTag getPersistentData()
    {
        return persistentData;
    }

    public void setPersistentData(CompoundTag data)
    {
        persistentData = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type)
    {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    public <T> T setData(AttachmentType<T> type, T value)
    {
        @SuppressWarnings("unchecked")
        T old = (T) attachments.put(type, value);
        return old;
    }
}
