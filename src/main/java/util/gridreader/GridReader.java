package util.gridreader;

/**
 * Reads a grid of data row by row with nextRow() and cell by cell with getNextCell()
 */
public abstract class GridReader {

    public abstract boolean nextRow();


    public abstract String getNextCell();


    public abstract String getNextCell(boolean ignoreZeros);


    public abstract void close();


    public abstract String getFileName();


    public abstract void rewind();
}
