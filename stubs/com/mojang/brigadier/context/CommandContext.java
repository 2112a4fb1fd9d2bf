// Stand-in for Brigadier's CommandContext: the source and the typed line.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource, String getInput)
{
}
