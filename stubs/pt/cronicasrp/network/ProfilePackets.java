// Stand-in for the cronicasrp companion mod: the profile packet codes.
package pt.cronicasrp.network;

public final class ProfilePackets
{
    public static final int SYNC = 1;

    private ProfilePackets()
    {
    }
}
