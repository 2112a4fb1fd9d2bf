// Stand-in for NeoForge's IOUtilities: the stand-in writes its files at once, so there is no
// background I/O to wait for.
package net.neoforged.neoforge.common;

public final class IOUtilities
{
    private IOUtilities()
    {
    }

    public static void waitUntilIOWorkerComplete()
    {
    }
}
