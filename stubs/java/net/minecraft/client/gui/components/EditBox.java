// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.components;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: typing, Backspace/Delete, Left/Right/Home/End and Ctrl+V while focused.
 * The filter vets every new value; the responder hears every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int displayPos;
    private Component hint;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            changed();
        }
    }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setHint(Component hint) { this.hint = hint; }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    /** Puts text in at the cursor, leaving out control characters and what does not fit. */
    private void insert(String text) {
        StringBuilder ok = new StringBuilder();
        text.codePoints().filter(c -> c >= 32 && c != 127 && c != '\u00a7').forEach(ok::appendCodePoint);
        String add = ok.substring(0, Math.min(ok.length(), Math.max(0, maxLength - value.length())));
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        if (add.isEmpty() || !filter.test(next)) return;
        value = next;
        cursor += add.length();
        changed();
    }

    private void delete(int from, int to) {
        if (from < 0 || to > value.length() || from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        changed();
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !isActive()) return false;
        insert(String.valueOf(c));
        // Returns true even when the character is filtered out, unlike the real field, which
        // returns false for a character it does not allow.
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!isFocused() || !isActive()) return false;
        // Only these keys are handled. The real field's Ctrl+A, C and X, Shift selection and word
        // jumps are missing here, and this stub reads the clipboard through AWT rather than
        // through the game.
        switch (key) {
            case 259 -> delete(cursor - 1, cursor);                        // Backspace
            case 261 -> delete(cursor, cursor + 1);                        // Delete
            case 263 -> cursor = Math.max(0, cursor - 1);                  // Left
            case 262 -> cursor = Math.min(value.length(), cursor + 1);     // Right
            case 268 -> cursor = 0;                                        // Home
            case 269 -> cursor = value.length();                           // End
            case 86 -> {                                                   // V: paste with Ctrl
                if ((modifiers & 2) == 0) return false;
                try {
                    insert((String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                } catch (Exception | Error ignored) {
                    // No clipboard (headless) or no text on it.
                }
            }
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        displayPos = Math.min(displayPos, value.length());
        String shown = value.substring(displayPos);
        cursor = displayPos + font.plainSubstrByWidth(shown, (int) mouseX - getX() - 4).length();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY(), inner = width - 8;
        // Flat filled borders stand in for the sprites the real field draws.
        g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.fill(x, y, x + width, y + height, 0xFF000000);
        // Scroll so the cursor stays in view.
        displayPos = Math.min(displayPos, cursor);
        while (font.width(value.substring(displayPos, cursor)) > inner) displayPos++;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), inner);
        int ty = y + (height - 8) / 2;
        g.drawString(font, shown, x + 4, ty, isActive() ? 0xE0E0E0 : 0x707070);
        if (value.isEmpty() && !isFocused() && hint != null) g.drawString(font, hint, x + 4, ty, 0xFF707070);
        if (isFocused() && (System.currentTimeMillis() / 300) % 2 == 0) {
            int cx = x + 4 + font.width(value.substring(displayPos, cursor));
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
