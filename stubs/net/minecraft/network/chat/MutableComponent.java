// Stand-in for Minecraft's MutableComponent: a literal or translatable text with a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Text is stored raw and resolved on each read: translatable parts go through Language, with
 * Component arguments flattened to plain strings that lose their style.
 */
public class MutableComponent implements Component
{
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args)
    {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for a literal. */
    public String getKey()
    {
        return key;
    }

    /** This part's own text, without its siblings. */
    public String contents()
    {
        // Unlike the game, whose getContents returns a ComponentContents, contents here gives the
        // resolved text.
        if (key == null) return text;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) resolved[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        return Language.getInstance().format(key, resolved);
    }

    @Override
    public String getString()
    {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public Style getStyle()
    {
        return style;
    }

    @Override
    public List<Component> getSiblings()
    {
        return siblings;
    }

    @Override
    public MutableComponent copy()
    {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling)
    {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal)
    {
        return append(Component.literal(literal));
    }

    public MutableComponent setStyle(Style style)
    {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change)
    {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats)
    {
        Style next = style;
        for (ChatFormatting format : formats) next = next.applyFormat(format);
        return setStyle(next);
    }

    @Override
    public String toString()
    {
        return getString();
    }
}
