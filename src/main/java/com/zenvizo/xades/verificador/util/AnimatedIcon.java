/*
 * Cycles through a list of frame icons on a Swing Timer: each tick advances the current index and
 * repaints the owning label, and painting delegates to the current frame. Frames must be added
 * before start() and before the icon is first painted, because both the tick and paintIcon index
 * into the frame list. The reported size is the largest frame, so the label's layout stays fixed
 * while frames of different sizes alternate.
 */
package com.zenvizo.xades.verificador.util;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * Icono que recorre sus fotogramas con un Timer de Swing y repinta la etiqueta que lo muestra.
 */
public class AnimatedIcon implements Icon {

    private final JLabel etiqueta;
    private final List<Icon> iconos = new ArrayList<Icon>();
    private final Timer timer;
    private int actual = 0;
    private float alignmentX = 0.5f;

    public AnimatedIcon(JLabel etiqueta) {
        this.etiqueta = etiqueta;
        // A Swing Timer fires on the Event Dispatch Thread, so actual changes on the same thread
        // that runs paintIcon. The modulo wraps the index: with 3 frames, 2 becomes 0.
        this.timer = new Timer(100, e -> {
            actual = (actual + 1) % iconos.size();
            this.etiqueta.repaint();
        });
    }

    public void addIcon(Icon icono) {
        iconos.add(icono);
    }

    /** Alineación horizontal de un fotograma más estrecho que el icono (0 izquierda, 1 derecha). */
    public void setAlignmentX(float alignmentX) {
        this.alignmentX = alignmentX;
    }

    public void setDelay(int ms) {
        timer.setDelay(ms);
    }

    public void start() {
        timer.start();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Icon icono = iconos.get(actual);
        // Narrower frames are shifted inside the widest one. For example, with a widest frame of
        // 40, a current frame of 20 and alignmentX 0.5, it is drawn at x + 10; with 0 it is drawn
        // at x, and with 1 at x + 20.
        icono.paintIcon(c, g, x + (int) ((getIconWidth() - icono.getIconWidth()) * alignmentX), y);
    }

    @Override
    public int getIconWidth() {
        // The width is the maximum over all frames, and it is 0 when no frame has been added.
        int ancho = 0;
        for (Icon i : iconos) {
            ancho = Math.max(ancho, i.getIconWidth());
        }
        return ancho;
    }

    @Override
    public int getIconHeight() {
        int alto = 0;
        for (Icon i : iconos) {
            alto = Math.max(alto, i.getIconHeight());
        }
        return alto;
    }
}
