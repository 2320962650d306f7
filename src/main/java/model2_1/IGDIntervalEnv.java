/*
 * Models a palaeoenvironment interval in a well, bounded by a top and a base sample. It holds four
 * position terms (upper and lower, proximal and distal) and an optional qualifier, each stored as
 * a term index into an environment scheme identified by schID. New intervals come from the nested
 * Builder, which is fed from XML, DEX sections or IGD_ENV rows and validated before construction.
 * The two package constructors copy an interval from one SBdb into another. store, update, move
 * and delete write the IGD_ENV table. updateStatus checks sibling intervals for conflicts, and
 * writeDEX and writeXML turn the indices back into scheme terms.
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Element;

import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SortEntry;
import util.status.SbugsStatus;

public class IGDIntervalEnv extends IGDInterval implements SortEntry {

  /**
   * Scheme ID within this interval's own sbdb. getScheme, the colour getters, toString and both
   * writers resolve term indices through it, so it must name a scheme that sbdb can return.
   */
  private int schID;

  /**
   * Upper proximal environment.
   */
  private int up;

  /**
   * Upper distal environment.
   */
  private int ud;

  /**
   * Lower proximal environment.
   */
  private int lp;

  /**
   * Lower distal environment.
   */
  private int ld;

  /**
   * Environmental qualifier (eg. metamorphic grade).
   */
  private int qual;
//<editor-fold defaultstate="collapsed" desc="Environment class methods">

  IGDIntervalEnv(SBdb ws, IGDIntervalEnv dbEnv, Well wsWell) throws SQLException, SBException,
      SBPermissionException {
    // Copies an existing interval into ws. The scheme ID is kept as it is rather than translated,
    // so if ws has no scheme with that ID, a copy of the source database's scheme is created and
    // added to ws.
    super(ws, dbEnv, wsWell);
    copyPrimitives(dbEnv);
    schID = dbEnv.schID;
    EnvScheme scheme = ws.getEnvScheme(schID);
    if (scheme == null) {
      scheme = EnvScheme.createCopy(
          dbEnv.sbdb.getEnvScheme(dbEnv.schID), ws);
      ws.addEnvScheme(scheme);
    }
    // This copy starts as STORED, whereas the reverse copy constructor below starts as NOTSTORED.
    status = IGDInterval.STORED;
  }

  IGDIntervalEnv(SBdb db, IGDIntervalEnv wsEnv) throws SBException, SQLException {
    // The term indices are copied unchanged, but the scheme ID is translated: the source
    // interval's scheme must have a link, and the linked scheme's ID becomes schID here. The
    // constructor throws if the source has no scheme ID above zero or if its scheme has no link.
    super(db, wsEnv);
    igdType = wsEnv.igdType;
    if (wsEnv.schID <= 0) {
      throw new SBException("Workspace env has no scheme for: " + this);
    }
    EnvScheme wsScheme = wsEnv.getScheme();
    if (wsScheme.getLink() == null) {
      throw new SBException("Palaeoenvironment scheme not matched for: " + this);
    }
    EnvScheme dbScheme = wsScheme.getLink();
    schID = dbScheme.getID();
    up = wsEnv.up;
    ud = wsEnv.ud;
    lp = wsEnv.lp;
    ld = wsEnv.ld;
    qual = wsEnv.qual;
    status = IGDInterval.NOTSTORED;
  }

  /**
   * Reads an interval from an XML element. The sample IDs are optional, but the scheme ID is
   * required and must exist in ws. Each term name is converted to an index with
   * scheme.getTermIndex. A missing unit element leaves that index at 0, which Builder.validate
   * rejects for the four position terms; only the qualifier may be absent.
   */
  static IGDIntervalEnv parse(SBdb ws, WsWell well, Element xml)
      throws SBException, SQLException, ParseException {
    Sample topSample = null;
    Sample baseSample = null;
    String strg;
    if ((strg = xml.getChildTextNormalize("TopSampleID")) != null) {
      int sampID = Integer.parseInt(strg);
      topSample = well.getSample(sampID, true);
      if (topSample == null) {
        throw new SBException("Cannot find Top Sample in Biostrat Comment for ID: " + sampID);
      }
    }
    if ((strg = xml.getChildTextNormalize("BaseSampleID")) != null) {
      int sampID = Integer.parseInt(strg);
      baseSample = well.getSample(sampID, true);
      if (baseSample == null) {
        throw new SBException("Cannot find Base Sample in Biostrat Comment for ID: " + sampID);
      }
    }
    // Find the scheme
    if ((strg = xml.getChildTextNormalize("EnvironmentSchemeID")) == null) {
      throw new SBException("Cannot find Scheme ID for env interval: " + topSample + "-" + baseSample);
    }
    int schID = Integer.parseInt(strg);
    EnvScheme scheme = ws.getEnvScheme(schID);
    if (scheme == null) {
      throw new SBException("No Env Scheme found for ID: " + schID);
    }
    Builder builder = new Builder(ws, topSample, baseSample, schID);

    if ((strg = xml.getChildTextNormalize("UpperProximalUnit")) != null) {
      builder.up(scheme.getTermIndex(strg));
    }
    if ((strg = xml.getChildTextNormalize("UpperDistalUnit")) != null) {
      builder.ud(scheme.getTermIndex(strg));
    }
    if ((strg = xml.getChildTextNormalize("LowerProximalUnit")) != null) {
      builder.lp(scheme.getTermIndex(strg));
    }
    if ((strg = xml.getChildTextNormalize("LowerDistalUnit")) != null) {
      builder.ld(scheme.getTermIndex(strg));
    }
    if ((strg = xml.getChildTextNormalize("EnvironmentQualifier")) != null) {
      builder.qual(scheme.getTermIndex(strg));
    }

// Now the audit info
    Element el = xml.getChild("Audit");
    // With no Audit child the interval is still built; only a warning is printed.
    if (el != null) {
      builder.audit(new Audit(ws, el));
    } else {
      System.out.println("Warning: no audit info for IGDInterval: " + builder);
    }
    // The status is set explicitly here, so build() keeps it instead of applying its
    // UNKNOWN-to-NOTSTORED default.
    builder.status = NOTSTORED;
    return builder.build();
  }

  /**
   * Copies igdType and the five term indices only. The scheme ID and samples are not copied, so
   * callers set schID themselves.
   */
  final void copyPrimitives(IGDIntervalEnv rhs) {
    igdType = rhs.igdType;
    up = rhs.up;
    ud = rhs.ud;
    lp = rhs.lp;
    ld = rhs.ld;
    qual = rhs.qual;
  }

  /**
   * The key is the top sample's sort entry, then "-", then the base sample's sort entry;
   * isFuncEquivalent treats two equal keys as the same interval.
   */
  @Override
  public String getSortEntry() {
    return topSample.getSortEntry() + "-" + baseSample.getSortEntry();
  }

  /**
   * Palaeoenvironment scheme of this interval.
   *
   * @return the scheme, or null if it cannot be obtained
   */
  public EnvScheme getScheme() {
    if (sbdb != null) {
      try {
        return sbdb.getEnvScheme(schID);
      } catch (Exception ex) {
        ex.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Loads the row for this well, interpretation and top sample. The result is null when there is
   * no row. When e is null, a new interval is built from the row. Otherwise the row's values are
   * copied into e, which is returned, provided e has the same top sample object and scheme ID.
   */
  static IGDIntervalEnv load(SBdb sbdb, int topID, int interpID, Well well, IGDIntervalEnv e)
      throws SQLException, SBException {
    String sql = "SELECT base_id,envsch_id,up,ud,lp,ld,qual,"
        + Audit.sqlFieldString()
        + " FROM " + sbdb.DBTableName("IGD_ENV") + " WHERE "
        + " interp_id=" + interpID
        + " AND well_id=" + well.getWellID()
        + " AND top_id=" + topID;
    // Create a builder object to get the copied fields. If an IGDIntervalEnv object is provided this then
    // copies the primitive data from the builder and returns the provided object. Otherwise
    // a new interval is built and returned.
    Builder builder = null;
    try (Statement stmt = sbdb.getDatabase().createStatement();) {
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      // Only the first matching row is read.
      if (rs.next()) {
        int baseID = rs.getInt("base_id");
        int schID = rs.getInt("envsch_id");
        builder = new Builder(sbdb, well.getSample(topID), well.getSample(baseID), schID);
        builder.up(rs.getInt("up"));
        builder.ud(rs.getInt("ud"));
        builder.lp(rs.getInt("lp"));
        builder.ld(rs.getInt("ld"));
        builder.qual(rs.getInt("qual"));
        builder.audit(new Audit(rs));
      }
    }
    if (builder == null) {
      return null;
    }
    // Now see if simply copying primitives or building a new interval
    if (e == null) {
      return builder.build();
    }
    // Now check equivalence of IGDIntervalEnv and the builder object
    if (e.getTopSample() != builder.getTopSample() || e.getSchID() != builder.schID) {
      throw new SBException("Attempt to copy fields to unequivalent env interval object");
    }
    // Validation runs first, so e receives the same corrected ud and ld that build() would
    // produce. The status of e and its top sample are left unchanged.
    builder.validate();
    e.baseSample = builder.baseSample;
    e.up = builder.up;
    e.lp = builder.lp;
    e.ud = builder.ud;
    e.ld = builder.ld;
    e.qual = builder.qual;
    e.audit = builder.audit;
    return e;
  }

  /**
   * Reads an interval from a DEX section of label/value pairs, matching labels without regard to
   * case. The scheme label must come before any unit label, or an SBException is thrown. A
   * Modified value that cannot be parsed becomes the current time, and a Modifier abbreviation is
   * resolved to a user ID through ws.getAddUserID. Term indices the section does not supply stay
   * 0.
   */
  static IGDIntervalEnv parse(DEXFile.DEXsection section, SBdb ws, Well well,
      HashMap<Integer, Sample> dups)
      throws SQLException, SBException {
    EnvScheme scheme = null;
    int topID = 0, baseID = 0;
    int up = 0, ud = 0, lp = 0, ld = 0, qual = 0;
    Audit audit = new Audit();
    for (int i = 0; i < section.label.size(); i++) {
      String label = section.label.get(i).toUpperCase();
      String value = section.value.get(i);
      if (label.equalsIgnoreCase("Top sample ID")) {
        topID = Integer.parseInt(value);
      } else if (label.equalsIgnoreCase("Base sample ID")) {
        baseID = Integer.parseInt(value);
      } else if (label.equalsIgnoreCase("Environment Scheme ID")) {
        int schID = Integer.parseInt(value);
        scheme = ws.getEnvScheme(schID);
        if (scheme == null && schID == 1) {
          scheme = ws.getEnvScheme(1);
        }
      } else if (label.equalsIgnoreCase("Upper proximal unit")) {
        if (scheme == null) {
          throw new SBException("Scheme missing from palaeoenvironment interval");
        }
        up = scheme.getTermIndex(value);
      } else if (label.equalsIgnoreCase("Upper distal unit")) {
        if (scheme == null) {
          throw new SBException("Scheme missing from palaeoenvironment interval");
        }
        ud = scheme.getTermIndex(value);
      } else if (label.equalsIgnoreCase("Lower proximal unit")) {
        if (scheme == null) {
          throw new SBException("Scheme missing from palaeoenvironment interval");
        }
        lp = scheme.getTermIndex(value);
      } else if (label.equalsIgnoreCase("Lower distal unit")) {
        if (scheme == null) {
          throw new SBException("Scheme missing from palaeoenvironment interval");
        }
        ld = scheme.getTermIndex(value);
      } else if (label.equalsIgnoreCase("Environment qualifier")) {
        if (scheme == null) {
          throw new SBException("Scheme missing from palaeoenvironment interval");
        }
        qual = scheme.getTermIndex(value);
      } else if (label.equalsIgnoreCase("Modified")) {
        try {
          audit.modified = SB.df.parse(value);
        } catch (java.text.ParseException ex) {
          audit.modified = new Date();
        }
      } else if (label.equalsIgnoreCase("Modifier")) {
        audit.modifier = ws.getAddUserID(value);
      }
    }
    // A sample ID not found in the well is looked up in dups, which maps sample IDs to samples.
    Sample topSample = well.getSample(topID);
    if (topSample == null) {
      topSample = dups.get(topID);
    }
    Sample baseSample = well.getSample(baseID);
    if (baseSample == null) {
      baseSample = dups.get(baseID);
    }
    Builder builder = new Builder(ws, topSample, baseSample, scheme.getID());
    builder.up(up).lp(lp).ud(ud).ld(ld).qual(qual);
    // When the section has no Modified line, the current time is used.
    if (audit.modified == null) {
      audit.modified = new Date();
    }
    if (audit.modifier == 0) {
    }
    builder.audit(audit);
    return builder.build();
  }

  @Override
  public int getSchID() {
    return schID;
  }

  /**
   * Colour of the upper proximal term; getColourDistal below uses the lower distal term instead.
   * Any exception is printed and null is returned.
   */
  public Color getColour() {
    try {
      return sbdb.getEnvScheme(schID).getColour(up);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public Color getColourDistal() {
    try {
      return sbdb.getEnvScheme(schID).getColour(ld);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * The term getters return raw scheme indices, not term names; 0 means unset.
   */
  public int getUp() {
    return up;
  }

  public int getUd() {
    return ud;
  }

  public int getLd() {
    return ld;
  }

  public int getLp() {
    return lp;
  }

  public int getQual() {
    return qual;
  }

  /**
   * Store {@code this} environment interval in the database with an interpID and wellID.
   *
   * @param stmt statement to use, or null to create one
   * @param wellID valid well ID
   * @param interpID valid interpretation ID
   * @throws SQLException
   */
  void store(Statement stmt, int wellID, int interpID) throws SQLException, SBException {
    // The rows are keyed by the sample IDs of the current top and base samples.
    store(stmt, wellID, interpID, topSample.getSampID(), baseSample.getSampID());
  }

  /**
   * Inserts a row only when status is NOTSTORED, and throws for PARTSTORED; any other status does
   * nothing. A statement created here is closed in the finally block, while a caller's statement
   * is left open. status becomes STORED only if executeUpdate returns normally.
   */
  private void store(Statement stmt, int wellID, int interpID, int topID, int baseID)
      throws SQLException, SBException {
    if (status == NOTSTORED) {
      boolean createStatement = false;
      if (stmt == null) {
        stmt = sbdb.getDatabase().createStatement();
        createStatement = true;
      }
      String sql = "INSERT INTO " + sbdb.DBTableName("IGD_ENV")
          + " (well_id,top_id,base_id,interp_id,envsch_id,up,ud,lp,ld,qual,"
          + Audit.sqlFieldString()
          + ") VALUES (" + wellID + "," + topID + ","
          + baseID + "," + interpID + "," + schID
          + "," + up + "," + ud + "," + lp + "," + ld + "," + qual + ","
          + audit.sqlInsert(sbdb, stmt) + ")";
      try {
        stmt.executeUpdate(sbdb.modQuery(sql));
      } finally {
        if (createStatement && stmt != null) {
          stmt.close();
        }
      }
      status = STORED;
    } else if (status == PARTSTORED) {
      throw new SBException("Attempt to update IGDEnv");
    }
  }

  /**
   * Accepts a wellID of 1 or more and an interpID of 0 or more. The row is matched on well, top
   * sample, base sample and interpretation, after which the interval is marked NOTSTORED again.
   */
  void delete(int wellID, int interpID)
      throws SQLException {
    if (wellID < 1 || interpID < 0) {
      throw new java.lang.IllegalArgumentException(
          "Illegal arguments to environment interval deletion from well: " + wellID
          + ", interp: " + interpID);
    }
    String sql = "DELETE FROM " + sbdb.DBTableName("IGD_ENV")
        + " WHERE well_id=" + wellID
        + " AND top_id=" + topSample.getSampID()
        + " AND base_id=" + baseSample.getSampID()
        + " AND interp_id=" + interpID;
    try (Statement stmt = sbdb.getDatabase().createStatement()) {
      stmt.executeUpdate(sbdb.modQuery(sql));
    }
    status = IGDInterval.NOTSTORED;
  }

  @Override
  public void delete(int wellID, int interpID,
      Statement stmt) throws SQLException, SBException {
    throw new UnsupportedOperationException(
        "Not supported yet.");
  }

  @Override
  public String toString() {
    String strg;
    EnvScheme scheme = null;
    try {
      scheme = sbdb.getEnvScheme(schID);
    } catch (Exception e) {
    }
    if (scheme == null) {
      strg = "" + up + "," + ud + "," + lp + "," + ld;
    } else {
      strg = scheme.getTerm(up);
      if (up != ud) {
        strg = strg + "/" + scheme.getTerm(ud);
      }
      if (lp != up || ld != ud) {
        strg = strg + " - " + scheme.getTerm(lp);
        if (ld != lp) {
          strg = strg + "/" + scheme.getTerm(ld);
        }
      }
    }
    return strg;
  }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Validation">
  public String getConflictReason() {
    // A null reason is reported as an empty string.
    if (conflictReason == null) {
      return "";
    }
    return conflictReason;
  }

  /**
   * Re-derives status against the other intervals in igdList, each of which must be an
   * IGDIntervalEnv. The first functionally equivalent interval decides the result. The status is
   * STORED if all terms agree, and otherwise CONFLICT. Each failed check overwrites
   * conflictReason, so the last failing check is the one reported. For an interval that is not
   * equivalent, the loop stops as soon as checkDepthBracketing returns false.
   */
  void updateStatus(List igdList) throws SQLException, SBException {
    // status check
    status = NOTSTORED;
    conflictReason = "";
    int cTD;
    int cBD;
    // Depths are converted to whole centimetres by truncation, so 1234.567 m becomes 123456.
    int nzTD = (int) (100 * (topSample.getDepth('M')));
    int nzBD = (int) (100 * (baseSample.getDepth('M')));
    boolean depthBracket;

    Iterator iterator = igdList.iterator();
    while (iterator.hasNext()) {
      IGDIntervalEnv zone = (IGDIntervalEnv) iterator.next();
      if (zone == this) {
        continue;
      }
      // A conflict requires functional equivalence i.e. the same top & base samples (or synonyms).
      if (isFuncEquivalent(zone)) {
        status = STORED;
        // But an actual conflict only arises when comments are not compatible
        if (up != zone.up) {
          status = CONFLICT;
          conflictReason = "Upper proximal conflict";
        }
        if (ud != zone.ud) {
          status = CONFLICT;
          conflictReason = "Upper distal conflict";
        }
        if (lp != zone.lp) {
          status = CONFLICT;
          conflictReason = "Lower proximal conflict";
        }
        if (ld != zone.ld) {
          status = CONFLICT;
          conflictReason = "Lower distal conflict";
        }
        if (qual != zone.qual) {
          status = CONFLICT;
          conflictReason = "Qualifier conflict: " + qual + ", existing: " + zone.qual;
        }
        // The scheme check compares the ID of this scheme's linked scheme with the other
        // interval's schID. It is a conflict if there is no link.
        if (sbdb.getEnvScheme(schID).getLink() == null
            || sbdb.getEnvScheme(schID).getLink().getID() != zone.schID) {
          status = CONFLICT;
          conflictReason = "Scheme conflict";
        }
        if (status != CONFLICT) {
        }
        break;
      } else {
        cTD = (int) (100 * (zone.topSample.getDepth('M')));
        cBD = (int) (100 * (zone.baseSample.getDepth('M')));
        depthBracket = checkDepthBracketing(cTD, cBD, nzTD, nzBD);
        if (!depthBracket) {
          break;
        }
      }
    }
  }

  @Deprecated
  int getAnySchID() {
    return schID;
  }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="IO">

  @Override
  public void writeDEX(FileWriter out, String eol, char units, SimpleDateFormat df)
      throws IOException, SBException, SQLException {
    out.write("[INTERVAL " + topSample.getDepth(units) + " - " + baseSample.getDepth(units) + "]" + eol);
    out.write("Palaeoenvironment = " + toString() + eol);
    if (getSchID() > 0) {
      out.write("Environment scheme ID : " + getSchID() + eol);
    }
    EnvScheme scheme = sbdb.getEnvScheme(schID);
    out.write("Top sample : " + topSample.toString() + eol);
    out.write("Base sample : " + baseSample.toString() + eol);
    out.write("Top sample ID : " + topSample.getSampID() + eol);
    out.write("Base sample ID : " + baseSample.getSampID() + eol);
    out.write("Upper proximal unit : " + scheme.getTerm(up) + eol);
    out.write("Upper distal unit : " + scheme.getTerm(ud) + eol);
    out.write("Lower proximal unit : " + scheme.getTerm(lp) + eol);
    out.write("Lower distal unit : " + scheme.getTerm(ld) + eol);
    if (qual > 0) {
      out.write("Environment qualifier : " + scheme.getTerm(qual) + eol);
    }
    if (audit.modified != null) {
      out.write("Modified = " + df.format(audit.modified) + eol);
    }
    if (audit.modifier > 0 && sbdb.getUser(audit.modifier) != null) {
      out.write("Modifier = " + sbdb.getUser(audit.modifier).getAbr() + eol);
    }
    out.write(eol);
  }

  @Override
  public LinkedList<Integer> writeXML(BufferedWriter out, int indent, char units) throws IOException, SBException, SQLException {
    LinkedList<Integer> userIDs = new LinkedList<>();
    String ind1 = SB.getXMLIndent(indent);
    String ind = SB.getXMLIndent(indent + 3);
    out.write(ind1 + "<EnvironmentInterval Depth=\""
        + SB.getDepthString(topSample.getDepth(), units, 2) + " - "
        + SB.getDepthString(baseSample.getDepth(), units, 2) + "\">\n");
    if (toString() != null && toString().length() > 0) {
      out.write(ind + "<" + IGDInterval.getIGDName(5) + ">"
          + SB.getXMLstring(toString()) + "</" + IGDInterval.getIGDName(5) + ">\n");
    }
    out.write(ind + "<EnvironmentSchemeID>" + schID + "</EnvironmentSchemeID>\n");
    out.write(ind + "<TopSampleID>" + topSample.getSampID() + "</TopSampleID>\n");
    out.write(ind + "<BaseSampleID>" + baseSample.getSampID() + "</BaseSampleID>\n");
    EnvScheme scheme = sbdb.getEnvScheme(schID);
    out.write(ind + "<UpperProximalUnit>" + SB.getXMLstring(scheme.getTerm(up)) + "</UpperProximalUnit>\n");
    out.write(ind + "<UpperDistalUnit>" + SB.getXMLstring(scheme.getTerm(ud)) + "</UpperDistalUnit>\n");
    out.write(ind + "<LowerProximalUnit>" + SB.getXMLstring(scheme.getTerm(lp)) + "</LowerProximalUnit>\n");
    out.write(ind + "<LowerDistalUnit>" + SB.getXMLstring(scheme.getTerm(ld)) + "</LowerDistalUnit>\n");
    if (qual > 0) {
      out.write(ind + "<EnvironmentQualifier>" + SB.getXMLstring(scheme.getTerm(qual)) + "</EnvironmentQualifier>\n");
    }
    userIDs.addAll(audit.writeXML(out, indent + 3));
    out.write(ind1 + "</EnvironmentInterval>\n");
    return userIDs;
  }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Updating & Integrating">

  void updateFromLink(
      int linkUp, int linkUd, int linkLp, int linkLd,
      int linkQual)
      throws SQLException, SBException {
    if (sbdb != null && sbdb.isConnected()) {
      throw new SBException("Cannot update database Env interval from link");
    }
    if (linkUd == 0) {
      linkUd = linkUp;
    }
    if (linkLp == 0) {
      linkLp = linkUp;
    }
    if (linkLd == 0) {
      linkLd = linkLp;
    }
    if (linkUp > linkUd || linkLp > linkLd) {
      if (linkUp > linkUd) {
        int tmp = linkUd;
        linkUd = linkUp;
        linkUp = tmp;
      }
      if (linkLp > linkLd) {
        int tmp = linkLd;
        linkLd = linkLp;
        linkLp = tmp;
      }
    }
    up = linkUp;
    ud = linkUd;
    lp = linkLp;
    ld = linkLd;
    qual = linkQual;
  }

  /**
   * Writes the term values of ws into the row matched by well, top sample and interpretation; the
   * base sample is not part of the match.
   */
  void update(IGDIntervalEnv ws, int wellID, int interpID) throws SQLException, SBException {
    try (Statement stmt = sbdb.getDatabase().createStatement();) {
      // The workspace environment interval is supposedly an exact copy of the database interval except for the values.
      // But the thing is that we need the user object from the database. So audit.modfier is a user history ID and
      // this must be converted to the actual modifier user ID.
      audit.modified = ws.audit.modified;
      audit.modifier = ws.sbdb.getUser(ws.audit.modifier).getLink().getUsrID();

      String sql = "UPDATE " + sbdb.DBTableName("IGD_ENV")
          + " SET"
          + " up=" + ws.up + ",ud=" + ws.ud
          + ",lp=" + ws.lp + ",ld=" + ws.ld
          + ",qual=" + ws.qual
          + "," + audit.sqlUpdate(sbdb, stmt, true)
          + " WHERE well_id=" + wellID
          + " AND top_id=" + getTopID()
          + " AND interp_id=" + interpID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      up = ws.up;
      lp = ws.lp;
      ud = ws.ud;
      ld = ws.ld;
      qual = ws.qual;
      status = STORED;
    }
  }
//</editor-fold>
//<editor-fold defaultstate="collapsed" desc="Moving">

  /**
   * Move this interval from one interpretation to another.
   *
   * @param wellID valid well ID
   * @param interpID valid existing interpretation ID
   * @param newInterpID valid new interpretation ID
   * @throws java.sql.SQLException
   */
  @Override
  public void move(int wellID, int interpID, int newInterpID) throws SQLException {
    try (Statement stmt = sbdb.getDatabase().createStatement();) {
      // The audit changes are made on a copy, which replaces audit only after executeUpdate
      // returns.
      Audit tempAudit = new Audit(audit);
      String sql = "UPDATE " + sbdb.DBTableName("IGD_ENV")
          + " SET interp_id=" + newInterpID + ","
          + tempAudit.sqlUpdate(sbdb, stmt, true)
          + " WHERE well_id=" + wellID
          + " AND top_id=" + getTopID()
          + " AND interp_id=" + interpID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      audit = tempAudit;
    }
  }
//</editor-fold>

// Returns true if this environment interval references the provided donor sample
// and if it does so replaces it with the target sample.
  @Override
  public boolean mergeSamples(Sample donor, Sample target) {
    boolean hasChanged = false;
    // If top and base are both the donor, both are replaced.
    if (topSample == donor) {
      topSample = target;
      hasChanged = true;
    }
    if (baseSample == donor) {
      baseSample = target;
      hasChanged = true;
    }
    return hasChanged;
  }

  @Override
  public boolean isFuncEquivalent(SortEntry e) throws SBException {
    if (e instanceof IGDIntervalEnv) {
      if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
        return true;
      }
      IGDIntervalEnv comp = (IGDIntervalEnv) e;
      return (topSample.isFuncEquivalent(comp.topSample)
          && baseSample.isFuncEquivalent(comp.baseSample));
    } else {
      return false;
    }
  }

  /**
   * Creates an environment interval from the values held by a validated builder.
   *
   * @param b builder holding the interval values
   */
  private IGDIntervalEnv(Builder b) {
    super(b);
    schID = b.schID;
    up = b.up;
    ld = b.ld;
    ud = b.ud;
    lp = b.lp;
    qual = b.qual;
  }

  @Override
  public String getItemDesc() {
    throw new UnsupportedOperationException(
        "Not supported yet.");
  }

  @Override
  public String getItemDescPlural() {
    throw new UnsupportedOperationException(
        "Not supported yet.");
  }

  /**
   * Builder for creating data interval objects. Provides more flexibility for object creation via or within methods and
   * reduces the number of required constructors for data interval objects.
   */
  public static class Builder extends IGDInterval.Builder {

    /**
     * Prefix for exception messages thrown within this class.
     */
    public static final String EXCEPTION_PREFIX = "Attempt to build env interval";

    /**
     * Database scheme ID.
     */
    private final int schID;

    /**
     * 0 means no qualifier. It is the only term that validate lets stay 0, and the writers omit it
     * when it is not above 0.
     */
    private int qual = 0;

    private int up;
    private int ud;
    private int lp;
    private int ld;

    /**
     * @param sbdb must be a non-NULL object.
     * @param topSample must be a non-NULL {@code Sample} object.
     * @param baseSample must be a non-NULL {@code Sample} object.
     */
    public Builder(SBdb sbdb, Sample topSample, Sample baseSample, int schID) {
      // 5 is the interval type code this class passes to its parent builder.
      super(sbdb, 5, topSample, baseSample);
      this.schID = schID;
    }

    /**
     * Create a builder which is a copy of that provided.
     *
     * @param env environment interval to be copied
     * @return
     */
    public static Builder copyOf(IGDIntervalEnv env) throws SBException {
      // The audit is not copied here, unlike the overload below, which copies it through new
      // Audit(env.audit).
      Builder builder = new Builder(env.sbdb, env.topSample, env.baseSample, env.schID);
      builder.up(env.up).ud(env.ud).lp(env.lp).ld(env.ld).qual(env.qual);
      return builder;
    }

    /**
     * Create a builder which is a copy of that provided but with substitute top and base samples.
     *
     * @param env environment interval to be copied
     * @param topSample top sample to replace that in {@code env}.
     * @param baseSample base sample to replace that in {@code env}.
     * @return
     */
    public static Builder copyOf(IGDIntervalEnv env, Sample topSample, Sample baseSample)
        throws SBException {
      Builder builder = new Builder(env.sbdb, topSample, baseSample, env.schID);
      builder.up(env.up).ud(env.ud).lp(env.lp).ld(env.ld).qual(env.qual).audit(new Audit(env.audit));
      return builder;
    }

    /**
     * Builds the data interval object specified by this instance.
     *
     * @return an instance of {@code IGDIntervalEnv}.
     */
    public IGDIntervalEnv build() {
      // validate may throw IllegalStateException. An UNKNOWN status becomes NOTSTORED, while an
      // explicitly set status is kept.
      validate();
      if (status == SbugsStatus.UNKNOWN) {
        status = SbugsStatus.NOTSTORED;
      }
      return new IGDIntervalEnv(this);
    }

    @Override
    void validate() {
      super.validate();
      if (schID <= 0) {
        throw new IllegalStateException("Attempt to build IGDIntervalZone with illegal scheme ID: " + schID);
      }
      if (up == 0) {
        throw new IllegalStateException(EXCEPTION_PREFIX + " with no upper proximal");
      }
      if (ud == 0) {
        throw new IllegalStateException(EXCEPTION_PREFIX + " with no upper distal");
      }
      if (lp == 0) {
        throw new IllegalStateException(EXCEPTION_PREFIX + " with no lower proximal");
      }
      if (ld == 0) {
        throw new IllegalStateException(EXCEPTION_PREFIX + " with no lower distal");
      }
      if (ud < up) {
        System.out.println("Changed ud in IGDIntervalEnv.Builder");
        ud = up;
      }
      if (ld < lp) {
        System.out.println("Changed ld in IGDIntervalEnv.Builder");
        ld = lp;
      }

    }

    /**
     * Stores the interval through store(), which inserts a row only while the status is NOTSTORED.
     * A statement is created and later closed only when stmt is null.
     */
    IGDIntervalEnv build(int wellID, int interpID, Statement stmt) throws SQLException, SBException {
      // Build the interval and store it, creating a statement if none was provided.
      IGDIntervalEnv env = build();
      boolean createdStatement = false;
      if (stmt == null) {
        stmt = sbdb.getDatabase().createStatement();
        createdStatement = true;
      }
      try {
        env.store(stmt, wellID, interpID);
      } finally {
        if (createdStatement && stmt != null) {
          stmt.close();
        }
      }
      return env;
    }

    /**
     * Package-private, so only code in this package can set the audit.
     */
    Builder audit(Audit audit) {
      this.audit = audit;
      return this;
    }

    public Builder up(int up) {
      this.up = up;
      return this;
    }

    public Builder ud(int ud) {
      this.ud = ud;
      return this;
    }

    public Builder lp(int lp) {
      this.lp = lp;
      return this;
    }

    public Builder ld(int ld) {
      this.ld = ld;
      return this;
    }

    public Builder qual(int qual) {
      this.qual = qual;
      return this;
    }
  }
}
