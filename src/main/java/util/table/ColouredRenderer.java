/*
 * Renders table cells with a fixed background colour and font weight, and formats numbers with a
 * set count of decimals. Each call first lets the default renderer set the text and selection
 * colours, then overrides text, alignment, font and background.
 */
package util.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer with its own background colour, showing numbers right-aligned with a fixed
 * number of decimals.
 */
public class ColouredRenderer extends DefaultTableCellRenderer {

    public static final Color GREY = new Color(224, 224, 224);

    private final boolean bold;
    private final Color background;
    private final int decimals;

    public ColouredRenderer(boolean bold, Color background, int decimals) {
        this.bold = bold;
        this.background = background;
        this.decimals = decimals;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof Number) {
            // Locale.ENGLISH keeps the decimal point a dot; with decimals 2, 3.14159 becomes
            // "3.14", and Integer 7 becomes "7.00".
            setText(String.format(Locale.ENGLISH, "%." + decimals + "f", ((Number) value).doubleValue()));
            setHorizontalAlignment(SwingConstants.RIGHT);
        } else {
            setHorizontalAlignment(SwingConstants.LEADING);
        }
        setFont(table.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
        // Selected cells keep the selection background set by the superclass call.
        if (!isSelected) {
            setBackground(background);
        }
        return this;
    }
}
