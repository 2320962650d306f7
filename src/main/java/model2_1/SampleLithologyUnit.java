package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;

import org.jdom2.Element;

import util.SBException;

/** A unit within a lithology
 *
 */
public class SampleLithologyUnit implements Comparable<SampleLithologyUnit>{
    /**
     * A non-null SB marks a unit tied to the database; setPercent and setDescription refuse
     * changes then.
     */
    SBdb SB;
    private Lithology description;
    private int percent;
    private Audit audit = new Audit();
    
    SampleLithologyUnit(SBdb SB,Lithology descr,int percent) {
        this.SB = SB;
        description = descr;
        this.percent = percent;
    }
    
    public SampleLithologyUnit(Lithology descr,int percent) {
        description = descr;
        this.percent = percent;
    }
    
    /**
     * The copy leaves SB null, so it can be edited, but shares the Lithology and Audit objects
     * with rhs.
     */
    public SampleLithologyUnit(SampleLithologyUnit rhs) {
        description = rhs.description;
        percent = rhs.percent;
        audit = rhs.audit;
    }
    
    /** Create a filled sample lithology unit from an XML element
     * @param SB Database object
     * @param xml XML element
     */
    public SampleLithologyUnit(SBdb SB, Element xml) throws SBException, SQLException {
        this.SB = SB;
        String codeStrg = xml.getChildTextNormalize("Code");
        // Only a missing Code element is caught here; non-numeric text throws
        // NumberFormatException from parseInt, as does a missing or non-numeric Percent.
        if (codeStrg == null)
            throw new SBException("Attempt to get lithology for unrecognised code: " + codeStrg);
        int code = Integer.parseInt(codeStrg);
        description = this.SB.getLithdesc().getLithology(code);
        String percentStrg = xml.getChildTextNormalize("Percent");
        percent = Integer.parseInt(percentStrg);
    }
    
    /** Set the notional volume percentage
     * @param percent Percentage
     */
    public void setPercent(int percent) throws SBException {
        if (SB != null)
            throw new SBException("Attempt to set sample lithology");
        this.percent = percent;
    }
    
    /** Set the lithology description
     * @param descr Lithology description
     */
    public void setDescription(Lithology descr) throws SBException {
        if (SB != null)
            throw new SBException("Attempt to set sample lithology");
        this.description = descr;
    }

    /** Write an XML representation to a buffered writer
     * @param out Output writer
     * @param indent Initial indent for lines (in spaces)
     * @throws IOException
     */
    void writeXML(BufferedWriter out,int indent) throws IOException {
        
        // Pads with spaces up to indent, e.g. indent 4 gives four spaces.
        String ind = new String();
        while (ind.length() < indent)
            ind = ind + ' ';
        out.write(ind + "<Description>" +
                util.SB.getXMLstring(description.getDescr()) + "</Description>\n");
        out.write(ind + "<Code>" + description.getLithID() +
                "</Code>\n");
        out.write(ind + "<Percent>" + percent + "</Percent>\n");
    }
    
    /** Parse an XML representation (currently does nothing)
     * @param chars Text extracted from an XML tag
     * @param element The tag name
     */
    void parseXML(String chars,String element) throws ParseException, SQLException {
        
    }

    /** The lithology description
     * @return The Lithology object
     */
    public Lithology getDescription() {
        return description;
    }

    /** The notional volume (%) of this lithology
     * 
     * @return The proportion, in percent
     */
    public int getPercent() {
        return percent;
    }
    
    Audit getAudit() {
        return audit;
    }

    @Override
    public int compareTo(SampleLithologyUnit o) {
        // Orders by lithology sort order, then by ascending percent; equal in both compares as 0.
        Integer s1 = description.getSortOrder();
        Integer s2 = o.getDescription().getSortOrder();
        int val = s1.compareTo(s2);
        // Compare by % if sort order
        // is the same
        if (val == 0) {
            Integer p1 = percent;
            Integer p2 = o.getPercent();
            val = p1.compareTo(p2);
        }
        return val;
    }
}
