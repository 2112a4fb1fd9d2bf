// Stand-in for Minecraft's Language: reads every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonParser;

/**
 * Builds one shared map of translation keys to strings on first use, read from every
 * lang/en_us.json under the assets folders on the class path; a later file overwrites an equal
 * key, and an unknown key is returned as its own text.
 */
public final class Language
{
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([s%])");
    private static Language instance;
    private final Map<String, String> lines;

    private Language(Map<String, String> lines)
    {
        this.lines = lines;
    }

    public static synchronized Language getInstance()
    {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key)
    {
        return lines.getOrDefault(key, key);
    }

    public boolean has(String key)
    {
        return lines.containsKey(key);
    }

    /** Fills %s and %1$s with the arguments, as the game's translations do. */
    public String format(String key, Object... args)
    {
        Matcher m = ARGUMENT.matcher(getOrDefault(key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find())
        {
            String value;
            if (m.group(2).equals("%")) value = "%";
            else
            {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An argument number past the end, or %0$s, gives an empty string in this stub,
                // where the game's translatable text shows the raw translation instead.
                value = index >= 0 && index < args.length ? String.valueOf(args[index]) : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static Map<String, String> load()
    {
        Map<String, String> lines = new HashMap<>();
        try
        {
            var roots = Language.class.getClassLoader().getResources("assets");
            for (URL root : Collections.list(roots))
            {
                URI uri = root.toURI();
                FileSystem zip = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()) : null;
                try (Stream<Path> files = Files.walk(Path.of(uri)))
                {
                    for (Path file : files.filter(p -> p.endsWith(Path.of("lang", "en_us.json"))).toList())
                    {
                        try (var reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8))
                        {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                    .forEach(e -> lines.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
                finally
                {
                    if (zip != null) zip.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        catch (java.net.URISyntaxException e)
        {
            throw new IllegalStateException(e);
        }
        return lines;
    }
}
