/*
 * A small dialog with one text field, an OK button and a Cancel button, working in one of two
 * modes chosen by the constructor. In file mode, OK renames an audio file on disk and updates its
 * title file, preview, caches and star. In name mode, OK hands the trimmed text to a callback. OK
 * with text, Enter and Cancel all return to the parent screen, while OK with empty text keeps the
 * dialog open.
 */
package com.lansafen.simplemusicplayer;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.NotNull;
import org.lwjgl.glfw.GLFW;

public class RenameScreen extends Screen {

    /**
     * Every path that closes this dialog goes back to this parent screen.
     */
    private final Screen parent;
    private final File file;
    /**
     * Set only in file mode; in that mode onNameConfirmed is null, and confirm chooses the mode by
     * checking onNameConfirmed.
     */
    private final Consumer<File> onRenamed;

    // Alternative mode: generic string callback
    private final Consumer<String> onNameConfirmed;
    /**
     * This key labels the text field and is also drawn as the heading above it.
     */
    private final String titleKey;
    private final String initialValue;

    private EditBox nameBox;

    // File-mode constructor
    public RenameScreen(Screen parent, File file, Consumer<File> onRenamed) {
        super(Component.translatable("simplemusicplayer.gui.rename.title"));
        this.parent = parent;
        this.file = file;
        this.onRenamed = onRenamed;
        this.onNameConfirmed = null;
        this.titleKey = "simplemusicplayer.gui.rename.title";
        this.initialValue = null;
    }

    /**
     * Name mode. A null initialValue leaves the field empty.
     */
    public RenameScreen(Screen parent, String initialValue, String titleKey,
                        Consumer<String> onNameConfirmed) {
        super(Component.translatable(titleKey));
        this.parent = parent;
        this.file = null;
        this.onRenamed = null;
        this.onNameConfirmed = onNameConfirmed;
        this.titleKey = titleKey;
        this.initialValue = initialValue;
    }

    @Override
    protected void init() {
        // File mode fills the field with the display title from MusicDirectory.getTitle, not the
        // raw file name.
        String current = (file != null)
                ? MusicDirectory.getTitle(file.getName())
                : (initialValue != null ? initialValue : "");

        // A 200x20 field centered on screen, with the two 100-wide buttons 16 pixels below its
        // top, left and right of the center line.
        nameBox = new EditBox(font, width / 2 - 100, height / 2 - 10, 200, 20,
                Component.translatable(titleKey));
        nameBox.setValue(current);
        nameBox.setMaxLength(120);
        addRenderableWidget(nameBox);
        setInitialFocus(nameBox);

        addRenderableWidget(Button.builder(Component.translatable("simplemusicplayer.gui.rename.ok"), btn -> confirm())
                .bounds(width / 2 - 102, height / 2 + 16, 100, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("simplemusicplayer.gui.cancel"), btn -> {
            assert minecraft != null;
            minecraft.setScreen(parent);
        }).bounds(width / 2 + 2, height / 2 + 16, 100, 20).build());
    }

    private void confirm() {
        // Text that is empty after trimming does nothing, and the dialog stays open.
        String newName = nameBox.getValue().trim();
        if (newName.isEmpty()) {
            return;
        }

        // Name-only mode: hand off to caller and close.
        if (onNameConfirmed != null) {
            onNameConfirmed.accept(newName);
            assert minecraft != null;
            minecraft.setScreen(parent);
            return;
        }

        // File mode: perform the rename on disk.
        String oldName = file.getName();
        // For "song.ogg", oldStem is "song" and ext is ".ogg", so typing "Intro" targets
        // "Intro.ogg" in the same folder. A name with no dot keeps the whole name as the stem and
        // has no extension.
        String oldStem = oldName.replaceFirst("\\.[^.]+$", "");
        String ext = oldName.contains(".") ? oldName.substring(oldName.lastIndexOf('.')) : "";
        File newFile = new File(file.getParent(), newName + ext);

        // A name another file already has is refused, so that file is not replaced, and renameTo
        // returns false on failure. Then no companions, caches or stars are touched and onRenamed
        // is not called, but the screen still closes.
        if ((newFile.equals(file) || !newFile.exists()) && file.renameTo(newFile)) {
            // Only after a successful rename is the old stem's ".title" file deleted and its
            // preview moved to the new stem. Then the title cache entry for the old name and the
            // audio list cache are invalidated, and the star is moved to the new name.
            File oldTitleFile = new File(MusicDirectory.getDirectory(), oldStem + ".title");
            if (oldTitleFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                oldTitleFile.delete();
            }
            File oldPreview = new File(MusicDirectory.getPreviewsDirectory(), oldStem + ".png");
            if (oldPreview.exists()) {
                //noinspection ResultOfMethodCallIgnored
                oldPreview.renameTo(new File(MusicDirectory.getPreviewsDirectory(), newName + ".png"));
            }
            MusicDirectory.invalidateTitleCache(oldName);
            MusicDirectory.invalidateAudioFilesCache();
            StarredTracks.rename(oldName, newFile.getName());
            onRenamed.accept(newFile);
        }
        assert minecraft != null;
        minecraft.setScreen(parent);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Both the main Enter key and the keypad Enter confirm. Returning true stops the key from
        // reaching the default handling.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            confirm();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void render(@NotNull GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        // Drawn after super.render so the heading sits over the widgets, 30 pixels above center.
        g.drawCenteredString(font, I18n.get(titleKey),
                width / 2, height / 2 - 30, 0xFFFFFF);
    }
}
