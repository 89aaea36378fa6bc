/*
 * Colors each report tree row by the estado of its NodoInformeValidacion, leaving selected rows in
 * the normal selection colors.
 */
package com.zenvizo.xades.verificador;

import com.zenvizo.dss.xades.util.NodoInformeValidacion;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Pinta cada nodo del informe con el color de su estado: válido, no válido, indeterminado o
 * información.
 */
public class InformeVerificacionTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Indexed by estado: VALIDO green, INVALIDO red, INDETERMINADO orange, and INFORMACION null,
     * which keeps the default color. An estado outside 0 to 3 throws.
     */
    private static final Color[] COLORES = {new Color(0, 128, 0), new Color(200, 0, 0), new Color(200, 120, 0), null};

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Every value must be a DefaultMutableTreeNode, otherwise this cast fails.
        Object nodo = ((DefaultMutableTreeNode) value).getUserObject();
        if (!sel && nodo instanceof NodoInformeValidacion && COLORES[((NodoInformeValidacion) nodo).estado] != null) {
            setForeground(COLORES[((NodoInformeValidacion) nodo).estado]);
        }
        return this;
    }
}
