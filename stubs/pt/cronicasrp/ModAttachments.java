// Stand-in for the cronicasrp companion mod: its attachments, the character profile attached to
// each player (not created until the player makes a character).
package pt.cronicasrp;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

import pt.cronicasrp.domain.CharacterProfile;

public final class ModAttachments
{
    private static final AttachmentType<CharacterProfile> PROFILE_TYPE =
            AttachmentType.builder(() -> CharacterProfile.NONE).build();
    public static final Supplier<AttachmentType<CharacterProfile>> PROFILE = () -> PROFILE_TYPE;

    private ModAttachments()
    {
    }
}
