// Stand-in for the cronicasrp companion mod: a player's character profile, whether it is created,
// the character's name and balance in cents.
package pt.cronicasrp.domain;

public record CharacterProfile(boolean created, String name, long balance)
{
    public static final CharacterProfile NONE = new CharacterProfile(false, "", 0L);

    public CharacterProfile
    {
        if (name == null || balance < 0L || balance > Money.MAX_CENTS)
        {
            throw new IllegalArgumentException("Invalid character profile");
        }
    }

    public CharacterProfile withBalance(long cents)
    {
        return new CharacterProfile(created, name, cents);
    }
}
