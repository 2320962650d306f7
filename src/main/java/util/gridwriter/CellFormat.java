/*
 * A mutable set of styling options for a spreadsheet cell: fill colour, data format, border sides,
 * text rotation, bold, horizontal and vertical alignment, and wrapping. The setters return this,
 * so formats can be built in one chained expression. equals and hashCode compare border, rotation,
 * bold, alignment, fill colour and data format, with the data format compared by identity. Two
 * formats that differ only in vertical alignment or wrapping therefore compare equal.
 */
package util.gridwriter;

import java.awt.Color;
import java.util.Objects;

/**
 * Properties of a cell
 */
public class CellFormat {
    /**
     * Border sides are bit flags combined with |, so BORDER_TOP | BORDER_LEFT is 0x5, and
     * BORDER_ALL (0xf) sets all four.
     */
    public static final int BORDER_NONE = 0;
    public static final int BORDER_TOP = 0x1;
    public static final int BORDER_BOTTOM = 0x2;
    public static final int BORDER_LEFT = 0x4;
    public static final int BORDER_RIGHT = 0x8;
    public static final int BORDER_ALL = 0xf;

    /**
     * Alignment codes are stored as plain shorts, and setAlignment and setVerticalAlignment do not
     * check them against these constants.
     */
    public static final short ALIGN_GENERAL = 0;
    public static final short ALIGN_LEFT = 1;
    public static final short ALIGN_CENTER = 2;
    public static final short ALIGN_RIGHT = 3;
    public static final short ALIGN_FILL = 4;
    public static final short ALIGN_JUSTIFY = 5;

    public static final short VERTICAL_TOP = 0;
    public static final short VERTICAL_CENTER = 1;
    public static final short VERTICAL_BOTTOM = 2;
    public static final short VERTICAL_JUSTIFY = 3;

    /**
     * Null until set; hashCode and equals handle null through Objects.
     */
    private Color fillColour = null;
    private CellDataFormat dataFormat = null;
    private int border = BORDER_NONE;
    private short textRotation = 0;
    private boolean bold = false;
    private short alignment = ALIGN_GENERAL;
    private short verticalAlignment = VERTICAL_BOTTOM;
    private boolean wrap = false;


    public CellFormat setAlignment(short alignment) {
        this.alignment = alignment;
        return this;
    }


    public short getAlignment() {
        return alignment;
    }


    public CellFormat setVerticalAlignment(short alignment) {
        this.verticalAlignment = alignment;
        return this;
    }


    public short getVerticalAlignment() {
        return verticalAlignment;
    }


    public CellFormat setWrap(boolean b) {
        wrap = b;
        return this;
    }


    public boolean getWrap() {
        return wrap;
    }


    public CellFormat setBorder(int border) {
        this.border = border;
        return this;
    }


    public int getBorder() {
        return border;
    }


    public CellFormat setFillColour(Color color) {
        this.fillColour = color;
        return this;
    }


    public Color getFillColour() {
        return fillColour;
    }


    public CellFormat setDataFormat(CellDataFormat format) {
        this.dataFormat = format;
        return this;
    }


    public CellDataFormat getDataFormat() {
        return dataFormat;
    }


    public CellFormat setBold(boolean bold) {
        this.bold = bold;
        return this;
    }


    public boolean getBold() {
        return bold;
    }


    public short getTextRotation() {
        return textRotation;
    }


    /**
     * 
     * @param textRotation An angle between -90 and 90.
     * @return this format
     */
    public CellFormat setTextRotation(short textRotation) {
        // The range is inclusive: 90 and -90 are accepted, while 91 throws and leaves the stored
        // rotation unchanged.
        if (textRotation > 90 || textRotation < -90)
            throw new IllegalArgumentException("Text rotation must be a value from -90 to 90.");
        else {
            this.textRotation = textRotation;
            return this;
        }
    }


    @Override
    public int hashCode() {
        // Each field is folded in with multiplier 19. Only fields that equals also checks are
        // used, so equal formats always get equal hashes.
        int hash = 3;
        hash = 19 * hash + Objects.hashCode(this.fillColour);
        hash = 19 * hash + Objects.hashCode(this.dataFormat);
        hash = 19 * hash + this.border;
        hash = 19 * hash + this.textRotation;
        hash = 19 * hash + (this.bold ? 1 : 0);
        hash = 19 * hash + this.alignment;
        return hash;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison means an instance of a subclass never equals a plain CellFormat.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CellFormat other = (CellFormat) obj;
        if (this.border != other.border) {
            return false;
        }
        if (this.textRotation != other.textRotation) {
            return false;
        }
        if (this.bold != other.bold) {
            return false;
        }
        if (this.alignment != other.alignment) {
            return false;
        }
        if (!Objects.equals(this.fillColour, other.fillColour)) {
            return false;
        }
        // Identity comparison: two separately built but identical data formats make the cell
        // formats unequal.
        if (this.dataFormat != other.dataFormat) {
            return false;
        }
        return true;
    }
}
