/*
 * Holds one disconformity, which is a fault or another disconformable boundary tied to a sample of
 * a well interpretation, and moves it between the FAULTS table, XML and in-memory lists. Instances
 * come from the database readers (load, LoadFaults), the XML constructor, copyToDatabase, or the
 * constructor that inserts a row at once through store. Lists of faults are kept ordered by
 * sample: LoadFaults sorts through compareTo on sample sort entries, and insert places a new fault
 * by sample depth. updateStatus matches a fault against another list by sort entry to mark it not
 * stored, stored or conflicting.
 */
package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import model2_1.IGDIntervalZone.Boundary;
import model2_1.api.Discipline;
import model2_1.wellinterp.InterpItem;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SortEntry;
import util.status.SbugsStatus;

public class Fault implements Comparable <Fault>, SbugsStatus, SortEntry, InterpItem {
  private final SBdb db;
  private Sample sample; 
  private String label;
  private double faultThrow;
  public static final String NOUN = "disconformity";
  /**
   * Every constructor replaces this default and rejects a boundary that is not disconformable.
   */
  private Boundary bnd = Boundary.FAULT;
  private Audit  audit = new Audit();
  /**
   * Stays UNKNOWN until updateStatus or setStatus assigns a value.
   */
  private Color status = Fault.UNKNOWN;
  
  /**
   * Builds the object without touching the database and keeps the given audit object as it is.
   */
  public Fault (SBdb db, Sample sample, Boundary bnd, double faultThrow, String label, Audit audit) {
    if (bnd == null || !bnd.isDisconformable()) throw new IllegalArgumentException ("Can't create Fault with bnd: " + bnd);
    this.sample = sample;
    this.bnd = bnd;
    this.faultThrow = faultThrow;
    this.label = label;
    this.audit = audit;
    this.db = db;
  }

  /**
   * Writes a new row at once through store, using the default new Audit from the field
   * initializer. store is final, so this call cannot reach an overriding method in a subclass.
   */
  public Fault (SBdb db, Sample sample, Boundary bnd, int wellID,  
  double faultThrow, String label, int interpID) throws SQLException {
    if (bnd == null || !bnd.isDisconformable()) throw new IllegalArgumentException ("Can't create Fault with bnd: " + bnd);
    this.sample = sample;
    this.bnd = bnd;
    this.faultThrow = faultThrow;
    this.label = label;
    this.db = db;
    store (wellID, interpID);        
  }
  
  /**
   * Rereads one row, keyed by well, interpretation and sample. When f is given, it is updated in
   * place and keeps its sample, so holders of that reference see the new values. Otherwise a new
   * Fault is built. If no row matches, an IllegalStateException is thrown.
   */
  public static Fault load (SBdb db, model2_1.Well well, int interpID, int sampID, Fault f) throws SQLException {
    Sample sample = well.getSample(sampID);
    String sql =  "SELECT bnd,throw,label," + Audit.sqlFieldString() 
          + " FROM " + db.DBTableName ("FAULTS")
        + " WHERE well_id=" + well.getWellID()
        + " AND interp_id=" + interpID
          + " AND samp_id=" + sampID;
    try (Statement stmt = db.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(db.modQuery(sql));
      if (!rs.next()) throw new IllegalStateException("No disconformity found in refresh");
      Boundary bnd2 = Boundary.getBnd (rs.getInt( "bnd"));
      // A stored code that is not disconformable falls back to FAULT, so the constructor check
      // cannot fail while reading.
      if (!bnd2.isDisconformable()) bnd2 = Boundary.FAULT;
      double faultThrow = rs.getDouble("throw");
      String label = rs.getString("label");
      Audit audit = new Audit (rs);
      if (f != null) {
        f.bnd = bnd2;
        f.label = label;
        f.faultThrow = faultThrow;
        f.audit = audit;
        return f;
      } else return new Fault (db, sample, bnd2, faultThrow, label, audit);
    }
  }

  /**
   * Builds the counterpart in db from the linked sample and an audit translated between the two
   * databases. No row is inserted here.
   */
  public static Fault copyToDatabase(Fault wsFault, SBdb db) throws SBException,
          SQLException {
    return new Fault (db, wsFault.getSample().getLink_2(), wsFault.getBnd(),
            wsFault.getThrow(), wsFault.getLabel(), new Audit (db, wsFault.db, wsFault.getAudit()));
  }
  

  /**
   * The caller must pass an empty list. The clear still resets it when assertions are disabled.
   * After loading, the list is sorted by sample sort entry through compareTo.
   */
  static void LoadFaults (SBdb sbdb, model2_1.Well well, int interpID, List<Fault> faults) throws SQLException {
    assert (faults.isEmpty());
    faults.clear();
    String sql = "SELECT samp_id,bnd,throw,label," + Audit.sqlFieldString() 
        + " FROM " + sbdb.DBTableName("FAULTS")  + " WHERE interp_id=" + interpID + " AND well_id=" + well.getWellID();
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      while (rs.next()) {
        int sampID = rs.getInt("samp_id");
        int bndInt = rs.getInt("bnd");
        Boundary bnd = Boundary.getBnd (bndInt);
        if (!bnd.isDisconformable()) bnd = Boundary.FAULT;
        double swing = rs.getDouble("throw");
        String strg = rs.getString("label");
        Fault fault = new Fault (sbdb, well.getSample(sampID), bnd, swing, strg, new Audit (rs));
        faults.add(fault);
      }
    }
    Collections.sort(faults);
  }

  /**
   * Walks backward from the end to the last fault whose sample is shallower, and adds the new
   * fault right after it. With depths 100, 200, 300, inserting 250 passes 300, stops at 200, and
   * lands at index 2. An empty list, or one with no shallower fault, takes the fault at the front.
   * Equal depths go before the existing ones.
   */
  static void insert(Fault fault, List<Fault> faults) {
    if (!faults.isEmpty()) {
      ListIterator<Fault> it = faults.listIterator(faults.size());
      while (it.hasPrevious()) {
        Fault f = it.previous();
        if (f.sample.getDepth() < fault.sample.getDepth()) {
          // previous() left the cursor before f, so next() steps past it and the add lands after
          // f.
          it.next();
          it.add(fault);
          return;
        }
      }
    }
    faults.add(0, fault);
  }

  /**
   * Shares the sample reference but gives this object its own copy of the audit.
   */
  void copy (Fault rhs) {
    assert (db == rhs.db);
    faultThrow = rhs.faultThrow;
    bnd = rhs.bnd;
    label = rhs.label;
    sample = rhs.sample;
    audit = new Audit (rhs.audit);
  }

  @Override
  public Sample getSample () { return sample; }
  
  public double getThrow () { return faultThrow; }
  
  public String getLabel () { return label; }
  
  @Override
  public Date getUpdated () { return audit.updated; }
  
  public Boundary getBnd () { return bnd; }
  
  /**
   * The audit values from sqlInsert must follow the column order of Audit.sqlFieldString. The
   * label is quoted through SB.DBString.
   */
  public final void store (int wellID, int interpID) throws SQLException {
    if (wellID <= 0 || interpID < 0) throw new IllegalArgumentException ("Illegal arguments to Fault.store, wellID: " 
        + wellID + ", interpID: " + interpID);
    try (Statement stmt = db.getDatabase().createStatement()) {
      String sql = "INSERT INTO " + db.DBTableName ("faults") + " (well_id,interp_id,samp_id,bnd,throw,label,"
          + Audit.sqlFieldString() + ") VALUES (" 
          + wellID + "," 
          + interpID + "," 
          + sample.getSampID() + "," 
          + bnd.getBndInt() + "," 
          + faultThrow + "," 
          + SB.DBString(label) + "," 
          + audit.sqlInsert (db, stmt)
          + ")";
      stmt.executeUpdate(db.modQuery (sql));
    }
  }

  @Override 
  public void delete(int wellID, int interpID, Statement existingStmt) throws SQLException {
    if (wellID < 1 || interpID < 0) throw new IllegalArgumentException ("Illegal argument to " 
        + "Fault.delete: wellID is " + wellID + ", interpID is " + interpID);
    String sql = "DELETE FROM " + db.DBTableName("faults") + " WHERE well_id=" + wellID
            + " AND samp_id=" + sample.getSampID() + " AND interp_id=" + interpID;
    try (Statement stmt = db.getDatabase().createStatement()) {
      stmt.executeUpdate (db.modQuery (sql));
    }
  }

  @Override
  public boolean mergeSamples (Sample donor, Sample target) {
    if (sample == donor) {
      sample = target;
      return true;
    } else return false;
  }

  @Override
  public int compareTo(Fault comp) {
    int sComp = sample.getSortEntry().compareTo(comp.sample.getSortEntry());
    assert (sComp != 0);
    return sComp;
  }

  @Override
  public List <Integer> writeXML (BufferedWriter out, int indent, char units) throws IOException {
    String ind1 = SB.getXMLIndent(indent);
    out.write (ind1 + "<Disconformity>\n");
    String ind2 = SB.getXMLIndent(indent + 3);
    out.write (ind2 + "<SampleID>" + sample.getSampID() + "</SampleID>\n");
    out.write (ind2 + "<Boundary>" + IGDIntervalZone.getBoundary (bnd.getBndInt()) + "</Boundary>\n");
    if (label != null && !label.trim().isEmpty())
      out.write (ind2 + "<Label>" + SB.getXMLstring (label.trim()) + "</Label>\n");
    if (bnd.isFault()) out.write (ind2 + "<FaultThrow>" + faultThrow + "</FaultThrow>\n");
    LinkedList <Integer> users = audit.writeXML (out, indent); 
    out.write (ind1 + "</Disconformity>\n");
    return users;
  }

  /**
   * Reads the tags written by writeXML. A missing SampleID leaves sample null, a missing Boundary
   * throws, and a missing Audit keeps the default audit and prints a warning.
   */
  public Fault (SBdb db, model2_1.Well well, Element xml) throws SQLException, SBException, ParseException {
    this.db = db;
    String strg;
    if ((strg = xml.getChildTextNormalize ("SampleID")) != null) {
      int sampID = Integer.parseInt(strg);
      sample = well.getSample (sampID);
      if (sample == null) throw new SBException ("Cannot find top sample in disconformity for ID: " 
        + sampID);
    }
    if ((strg = xml.getChildTextNormalize ("Boundary")) != null) {
      bnd = Boundary.getBnd (IGDIntervalZone.getBoundaryTypeFromString (strg));
    } else throw new SBException ("No surface scheme specified for Pick: " + sample);
    if (!bnd.isDisconformable()) throw new SBException ("No disconformable boundary for disconformity at " + sample);
    // The label is trimmed, and an empty value leaves it null.
    if ((strg = xml.getChildTextNormalize ("Label")) != null && !strg.isEmpty()) label = strg.trim();
    if ((strg = xml.getChildTextNormalize ("FaultThrow")) != null) {
      assert (bnd.isFault());
      faultThrow = Double.parseDouble (strg);
    }
    Element el = xml.getChild ("Audit");
    if (el != null)  audit = new Audit (db, el); 
    else System.out.println ("Warning: no audit info for fault: " + this);
  }

  /**
   * Looks for the first other fault with the same sort entry. With no match the result is
   * NOTSTORED. A match gives STORED when boundary, label (with null equal to null) and throw agree
   * within 0.001, otherwise CONFLICT. For example, throws of 10.0 and 10.0005 count as STORED,
   * while 10.0 and 10.01 give CONFLICT.
   */
  void updateStatus(List<Fault> faults) throws SBException {
    status = NOTSTORED;
    for (Fault fault : faults) {
      if (fault == this) continue;
      if (!isFuncEquivalent(fault)) continue;
      status = STORED;
      if (fault.bnd != bnd) status = CONFLICT;
      else if (!Objects.equals(fault.label, label)) status = CONFLICT;
      else if (Math.abs(fault.faultThrow - faultThrow) > 0.001) status = CONFLICT;
      break;
    }
  }

  public Audit getAudit() { return audit; }
  
  public Color getStatus() { return status; }
  
  public void setStatus(Color status) { this.status = status; }
  
  public String statusString() { throw new UnsupportedOperationException("Not supported yet."); }
  
  @Override
  public String getSortEntry() { return sample.getSortEntry(); }
  
  @Override
  public boolean isFuncEquivalent(SortEntry e) {
    // Two items are equivalent here when the other one is a Fault on a sample with the same sort
    // entry; throw, label and boundary are ignored.
    if (e instanceof Fault && getSortEntry().compareTo(e.getSortEntry()) == 0) {
      return true;
    } else return false;
  }
  
  @Override
  public Sample getBaseSample () { return null; }
  
  @Override
  public Discipline getDiscipline() { return null; }

  @Override
  public int getSchID() { return 0; }

  @Override
  public void move(int wellID, int interpID, int newInterpID) throws SQLException, SBException {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df) throws IOException, SBException, SQLException {
    throw new UnsupportedOperationException("Not supported yet."); 
  }

  @Override
  public String getItemDesc() { return NOUN; }

  @Override
  public String getItemDescPlural() { return "disconformities"; }

}
