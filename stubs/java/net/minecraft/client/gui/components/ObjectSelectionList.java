// Stand-in for Minecraft 1.21.1's client class of this name (only what the mod calls); not the real thing.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A scrolling list of rows of equal height, 4 units of padding at the top, with a scrollbar
 * (drag it, or use the wheel) when the rows do not fit.
 */
public abstract class ObjectSelectionList<E extends ObjectSelectionList.Entry<E>> extends AbstractWidget {
    private static final int TOP_PAD = 4;
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private boolean scrolling;
    private E selected;

    public ObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    /** The rows; changing this list changes the rows shown. */
    public List<E> children() { return entries; }

    public int addEntry(E entry) {
        entries.add(entry);
        return entries.size() - 1;
    }

    /**
     * The selection is stored but never drawn, where the real list outlines the selected row.
     */
    public void setSelected(E entry) { selected = entry; }

    public int getRowWidth() { return 220; }

    protected int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2 + 2; }

    protected int getScrollbarPosition() { return getX() + width / 2 + 124; }

    private int maxScroll() { return Math.max(0, entries.size() * itemHeight + TOP_PAD - (height - 4)); }

    public double getScrollAmount() { return scrollAmount; }

    private void setScrollAmount(double amount) { scrollAmount = Math.max(0, Math.min(maxScroll(), amount)); }

    private int rowTop(int index) { return getY() + TOP_PAD - (int) scrollAmount + index * itemHeight; }

    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int left = getRowLeft();
        if (mouseX < left || mouseX >= left + getRowWidth() || mouseY < getY() || mouseY >= getBottom()) return null;
        int rel = (int) Math.floor(mouseY - getY() - TOP_PAD + scrollAmount);
        int index = rel < 0 ? -1 : rel / itemHeight;
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        setScrollAmount(scrollAmount);
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        int left = getRowLeft(), rowWidth = getRowWidth();
        g.enableScissor(getX(), getY(), getX() + width, getBottom());
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            if (top + itemHeight < getY() || top > getBottom()) continue;
            E e = entries.get(i);
            e.render(g, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY, e == hovered, partialTick);
        }
        g.disableScissor();
        int max = maxScroll();
        if (max > 0) {
            int sx = getScrollbarPosition();
            int thumb = Math.max(32, height * height / (entries.size() * itemHeight + TOP_PAD));
            thumb = Math.min(thumb, height - 8);
            int ty = getY() + (int) (scrollAmount * (height - thumb) / max);
            g.fill(sx, getY(), sx + 6, getBottom(), 0xFF000000);
            g.fill(sx, ty, sx + 6, ty + thumb, 0xFF808080);
            g.fill(sx, ty, sx + 5, ty + thumb - 1, 0xFFC0C0C0);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isMouseOver(mouseX, mouseY)) return false;
        int sx = getScrollbarPosition();
        scrolling = maxScroll() > 0 && mouseX >= sx && mouseX < sx + 6;
        if (scrolling) return true;
        E e = getEntryAtPosition(mouseX, mouseY);
        return e != null && e.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!scrolling || button != 0) return false;
        int thumb = Math.min(height - 8, Math.max(32, height * height / (entries.size() * itemHeight + TOP_PAD)));
        setScrollAmount(scrollAmount + dragY * maxScroll() / Math.max(1, height - thumb));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        scrolling = false;
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    /** One row; it draws itself in the rectangle it is given and may take clicks. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphics g, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovered, float partialTick);

        public abstract Component getNarration();

        @Override
        public void setFocused(boolean focused) {}

        /**
         * Always false in this stub, where the real entry counts as focused when its list's
         * focused child is that entry.
         */
        @Override
        public boolean isFocused() { return false; }
    }
}
