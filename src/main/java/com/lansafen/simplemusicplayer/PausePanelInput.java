/*
 * Declares mouse click, drag, release and key-press handlers for a pause panel, each returning a
 * boolean.
 */
package com.lansafen.simplemusicplayer;

public interface PausePanelInput {
    boolean smp$mouseClicked(double mx, double my, int button);
    boolean smp$mouseDragged(double mx, double my);
    boolean smp$mouseReleased(double mx, double my);
    boolean smp$keyPressed(int keyCode, int scanCode);
}
