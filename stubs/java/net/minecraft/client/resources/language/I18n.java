// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.resources.language;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarFile;

import com.google.gson.JsonParser;

/**
 * Translates keys with the assets/&lt;namespace&gt;/lang/en_us.json files of every namespace on
 * the classpath, read on first use. Arguments fill %s and %1$s; a missing key shows the key.
 */
public final class I18n {
    private static Map<String, String> table;

    private I18n() {}

    public static String get(String key, Object... args) {
        String format = table().get(key);
        if (format == null) return key;
        try {
            return args.length == 0 && !format.contains("%%") ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            // A bad format gives the raw pattern here; Minecraft returns it prefixed with "Format
            // error: ".
            return format;
        }
    }

    private static synchronized Map<String, String> table() {
        if (table != null) return table;
        Map<String, String> t = new HashMap<>();
        ClassLoader cl = I18n.class.getClassLoader();
        TreeSet<String> namespaces = new TreeSet<>();
        try {
            for (Enumeration<URL> e = cl.getResources("assets"); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                if (url.getProtocol().equals("file")) {
                    String[] dirs = new File(url.toURI()).list();
                    if (dirs != null) namespaces.addAll(java.util.List.of(dirs));
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    jar.stream().map(j -> j.getName().split("/")).filter(p -> p.length > 1 && p[0].equals("assets"))
                            .forEach(p -> namespaces.add(p[1]));
                }
            }
            // Only en_us.json is read here, and a key keeps its first value by namespace name
            // order; Minecraft uses the chosen language over en_us, with resource pack order
            // settling duplicates.
            for (String ns : namespaces)
                for (Enumeration<URL> e = cl.getResources("assets/" + ns + "/lang/en_us.json"); e.hasMoreElements(); )
                    try (InputStream in = e.nextElement().openStream()) {
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                                .entrySet().forEach(en -> t.putIfAbsent(en.getKey(), en.getValue().getAsString()));
                    }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        table = t;
        return t;
    }
}
