package model2_1.wellinterp;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import model2_1.Sample;
import model2_1.api.Discipline;
import util.SBException;

/**
 * An item of a well interpretation that is tied to samples: a biostratigraphic comment, an
 * interval or a disconformity.
 */
public interface InterpItem {

    Sample getSample();

    /**
     * The base sample of an item that spans samples, else null.
     */
    Sample getBaseSample();

    Date getUpdated();

    /**
     * The discipline of the item; null for items of no discipline.
     */
    default Discipline getDiscipline() {
        return null;
    }

    /**
     * The scheme of the item, 0 for none.
     */
    int getSchID();

    void delete(int wellID, int interpID, Statement stmt) throws SQLException, SBException;

    /**
     * Moves the stored item to another interpretation of the well.
     */
    void move(int wellID, int interpID, int newInterpID) throws SQLException, SBException;

    /**
     * Replaces the donor sample by the target; true if the item changed.
     */
    boolean mergeSamples(Sample donor, Sample target);

    /**
     * Writes the item as XML and returns the IDs of the users it names.
     */
    List<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException;

    void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException;

    /**
     * The noun for one item, and for several.
     */
    String getItemDesc();

    String getItemDescPlural();
}
