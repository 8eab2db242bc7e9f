// Stand-in for Minecraft 1.21.1's class of this name (only what the mod calls); not the real thing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

/** Game options read from &lt;gameDir&gt;/options.txt (lines "name:value"). */
public class Options {
    private final Map<String, String> values = new HashMap<>();

    public Options(File gameDirectory) {
        File file = new File(gameDirectory, "options.txt");
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath())) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        values.put(line.substring(0, colon), line.substring(colon + 1).trim());
                    }
                }
            } catch (IOException e) {
                // An unreadable file throws here; the game logs the failure and keeps its
                // defaults.
                throw new RuntimeException("Cannot read " + file, e);
            }
        }
    }

    /** soundCategory_&lt;name&gt; from options.txt, 1.0 when absent. */
    public float getSoundSourceVolume(SoundSource source) {
        String v = values.get("soundCategory_" + source.getName());
        return v == null ? 1.0f : Float.parseFloat(v);
    }

    /** Applies the key_&lt;mapping name&gt; rebinds of options.txt to the given mappings. */
    public void loadKeys(List<KeyMapping> mappings) {
        for (KeyMapping km : mappings) {
            String v = values.get("key_" + km.getName());
            if (v != null) {
                km.setKey(InputConstants.getKey(v));
            }
        }
    }
}
