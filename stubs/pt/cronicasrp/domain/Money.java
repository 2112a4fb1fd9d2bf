// Stand-in for the cronicasrp companion mod: its money cap, in cents.
package pt.cronicasrp.domain;

public final class Money
{
    public static final long MAX_CENTS = 900_000_000_000_000_000L;

    private Money()
    {
    }
}
