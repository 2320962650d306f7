/*
 * Holds one well's core shift table as a list of depth and shift pairs, filled from the CORESHIFT
 * database table, from CoreShiftDepth XML elements or by copying another instance. The list is
 * kept in ascending depth order: load relies on ORDER BY, and the XML and update paths sort it.
 * Each edit sets isDirty, and store writes back only when that flag is set, by deleting all rows
 * for the well and inserting every entry again. getCorrectedDepth and getShift read the sorted
 * list, interpolating linearly between neighbouring entries and using the nearest entry's shift
 * outside them, while writeXML emits the same element names the XML constructor reads.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.DepthUtils;
import util.SB;
import util.SBException;
import util.exception.StackError;

/**
 * Holds a set of discrete core shift values (pairs of depth / shift). Also
 * provides functionality to interpolate the shift for any requested depth.
 */
public class Coreshift {

  private final SBdb db;
  /**
   * Set by every mutator and cleared after load, store or update, so store skips the database when
   * nothing changed.
   */
  private boolean isDirty = false;
  /**
   * Stays null until load or a constructor fills it; getCorrectedDepth throws while it is null,
   * whereas get and getSize return null and 0.
   */
  private List<CoreShiftDepth> list;

  /**
   * Ctor.
   * @param well_id
   * @throws SQLException
   */
  Coreshift(SBdb db, final int well_id) throws SQLException {
    this.db = db;
    load(well_id);
  }

  /**
   * With a null db, load(0) leaves an empty list, so this instance has no shifts and
   * getCorrectedDepth returns depths unchanged.
   */
  public Coreshift() {
    this.db = null;
    try {
      load(0);
    } catch (SQLException ex) {
      StackError.showStackError(ex.toString(), ex);
    }
  }

  Coreshift(SBdb db, final Element xml) throws SBException {
    this.db = db;
    list = new LinkedList<CoreShiftDepth>();
    Iterator it = xml.getDescendants(new ElementFilter("CoreShiftDepth"));
    while (it.hasNext()) {
      list.add(new CoreShiftDepth((Element) it.next()));
    }
    // The sort must run before the pass below, which only compares neighbours and so needs equal
    // depths to sit next to each other.
    Collections.sort(list);
    CoreShiftDepth last = null;
    for (Iterator<CoreShiftDepth> dit = list.iterator(); dit.hasNext();) {
      CoreShiftDepth d = dit.next();
      // A repeated depth with the same shift is dropped; with a different shift, the later entry
      // is moved 0.001 deeper so both points are kept at distinct depths.
      if (last != null && last.depth == d.depth) {
        if (last.shift == d.shift) {
          dit.remove();
        } else {
          d.depth += 0.001;
        }
      }
      last = d;
    }
  }

  /**
   * Deep copy.
   *
   * @param rhs
   */
  public Coreshift(Coreshift rhs) {
    this.db = rhs.db;
    list = new LinkedList<CoreShiftDepth>();
    for (CoreShiftDepth shift : rhs.list) {
      list.add(new CoreShiftDepth(shift));
    }
    isDirty = false;
  }

  /**
   * The copy is marked dirty so a later store writes the whole table under the given db.
   */
  public Coreshift(SBdb db, final Coreshift rhs) {
    this.db = db;
    list = new LinkedList<CoreShiftDepth>();
    for (CoreShiftDepth shift : rhs.list) {
      list.add(new CoreShiftDepth(shift));
    }
    isDirty = true;
  }

  /**
   * If d is found by identity, a zero depth and zero shift entry goes in at d's current index,
   * moving d one place later. If d is null, the loop runs to the end and pos equals the size, so
   * the entry is appended. If d is non-null and absent, nothing is added but the list is still
   * marked dirty.
   */
  public void insertAfter(CoreShiftDepth d) {
    int pos = 0;
    for (CoreShiftDepth depth : list) {
      if (depth == d) {
        list.add(pos, new CoreShiftDepth(0.0, 0.0f));
        break;
      }
      ++pos;
    }
    if (d == null) {
      if (pos == 0) {
        list.add(pos, new CoreShiftDepth(0.0, 0.0f));
      } else {
        list.add(pos, new CoreShiftDepth(0.0, 0.0f));
      }
    }
    isDirty = true;
  }

  public void remove(CoreShiftDepth d) {
    list.remove(d);
    isDirty = true;
  }

  /**
   * The argument is written to the database first, and only then copied into this list, sorted and
   * marked clean, so a failing store leaves this list unchanged.
   */
  void update(int well_id, Coreshift coreshift) throws SQLException {
    coreshift.store(well_id);
    list.clear();
    for (CoreShiftDepth d : coreshift.list) {
      list.add(new CoreShiftDepth(d));
    }
    Collections.sort(list);
    this.isDirty = false;
  }

  public static boolean hasDuplicateDepths(Coreshift coreshift) {
    for (CoreShiftDepth csd : coreshift.list) {
      final double depth = csd.getDepth();
      int count = 0;
      for (CoreShiftDepth csd2 : coreshift.list) {
        final double depth2 = csd2.getDepth();
        // Each entry also matches itself, so a count above 1 means another entry lies within
        // 0.0029 of it.
        if (Math.abs(depth2 - depth) < 0.0029f) {
          ++count;
        }
      }
      if (count > 1) {
        return true;
      }
    }
    return false;
  }

  public void setDepth(int row, double depth) {
    final CoreShiftDepth core = get(row);
    core.setDepth(depth);
    isDirty = true;
  }

  public void setShift(int row, float shift) {
    final CoreShiftDepth core = get(row);
    core.setShift(shift);
    isDirty = true;
  }

  public void updateFromCoredInterval(int well_id, final double topDepth, final double baseDepth, final Float topShift, final Float baseShift) throws SQLException {
    //
    // INTERVAL   | SHIFT DEPTH
    // 1234-1244, 1,3
    //
    // Cases: 
    //  o depth exists / lower shift different -> update the shift
    //  o depth exists / lower shift same      -> nop
    //  o depth AND shift exist / lower shift null -> delete the shift value
    //  o depth does not exist / lower shift NOT null      -> insert the shift at that depth
    //
    for (CoreShiftDepth csd : list) {
      System.out.println("CoreShift before: " + csd.depth + " / " + csd.shift);
    }
    // The base point is kept 0.01 above baseDepth. A match needs a distance under 0.0099 from that
    // target, so for baseDepth 1244 an entry at 1243.99 is reused, while one at 1244.0 is not.
    final double epsilon = 0.01;
    ListIterator<CoreShiftDepth> it = list.listIterator();
    boolean found = false;
    while (it.hasNext()) {
      CoreShiftDepth csd = it.next();
      if (Math.abs((baseDepth - epsilon) - csd.depth) < epsilon - 0.0001) {
        found = true;
        // When the stored shift already equals baseShift within 0.001, found stays true and the
        // loop keeps going, so nothing is inserted or written.
        if (baseShift == null) {
          // remove it
          it.remove();
          this.isDirty = true;
          break;
        } else if (Math.abs(baseShift - csd.shift) > 0.001) {
          // update it
          csd.shift = baseShift;
          this.isDirty = true;
          break;
        }
      }
    }
    if (!found && baseShift != null) {
      // insert at proper location
      it = list.listIterator();
      int insertPos = 0;
      while (it.hasNext()) {
        CoreShiftDepth csd = it.next();
        // Stops at the first entry deeper than the target, so the new point keeps the list in
        // ascending order; if every entry is shallower, it is appended.
        if (baseDepth - epsilon < csd.depth) {
          break;
        }
        ++insertPos;
      }
      list.add(insertPos, new CoreShiftDepth(baseDepth - epsilon, baseShift));
      this.isDirty = true;
    }

    found = false;
    // The top depth is searched from the deepest entry upward and matched without the 0.01 offset
    // used for the base.
    it = list.listIterator(list.size());
    while (it.hasPrevious()) {
      CoreShiftDepth csd = it.previous();
      if (Math.abs(topDepth - csd.depth) < epsilon - 0.0001) {
        found = true;
        if (topShift == null) {
          it.remove();
          this.isDirty = true;
          break;
        } else if (Math.abs(topShift - csd.shift) > 0.001) {
          csd.shift = topShift;
          this.isDirty = true;
          break;
        }
      }
    }
    if (!found && topShift != null) {
      // insert at proper location
      it = list.listIterator();
      int insertPos = 0;
      while (it.hasNext()) {
        CoreShiftDepth csd = it.next();
        if (topDepth < csd.depth) {
          break;
        }
        ++insertPos;
      }
      list.add(insertPos, new CoreShiftDepth(topDepth, topShift));
      this.isDirty = true;
    }

    for (CoreShiftDepth csd : list) {
      System.out.println("CoreShift after: " + csd.depth + " / " + csd.shift);
    }
    // The change reaches the database here only when one of the steps above altered the list.
    if(isDirty) {
      store(well_id);
    }
  }

  public class CoreShiftDepth implements Comparable {

    double depth;
    float shift;

    CoreShiftDepth(double depth, float shift) {
      this.depth = depth;
      this.shift = shift;
    }

    CoreShiftDepth(Element xml) throws SBException {
      String strg;
      if ((strg = xml.getChildTextNormalize("Depth")) != null) {
        depth = DepthUtils.parseDepthString(strg);
      }
      if ((strg = xml.getChildTextNormalize("Shift")) != null) {
        shift = (float) DepthUtils.parseDepthString(strg);
      }
    }

    @Override
    public String toString() {
      return "" + depth + "/" + shift;
    }

    @Override
    public int compareTo(Object o) {
      if (o instanceof CoreShiftDepth) {
        return (int) (1000 * depth) - (int) (1000 * ((CoreShiftDepth) o).depth);
      }
      return 0;
    }

    private CoreShiftDepth(CoreShiftDepth rhs) {
      depth = rhs.depth;
      shift = rhs.shift;
    }

    public double getDepth() {
      return depth;
    }

    public float getShift() {
      return shift;
    }

    void setDepth(double depth) {
      this.depth = depth;
    }

    void setShift(float shift) {
      this.shift = shift;
    }
  }

  /**
   * Load coreshift data from database.
   *
   * @param well_id for which to load coreshift
   * @throws SQLException
   */
  private void load(final int well_id) throws SQLException {
    // Does nothing if the list already exists. Without a connected db, the list is left empty and
    // isDirty is not changed.
    if (list == null) {
      list = new LinkedList<CoreShiftDepth>();
      if (db != null && db.isConnected() == true) {
        final String sql = "SELECT depth, shift FROM " + db.DBTableName("CORESHIFT")
                + " WHERE well_id=" + well_id + " ORDER BY depth";
        try (Statement stmt = db.getDatabase().createStatement()) {
          ResultSet rs = stmt.executeQuery(db.modQuery(sql));
          while (rs.next()) {
            double depth = rs.getDouble("depth");
            float shift = rs.getFloat("shift");
            list.add(new CoreShiftDepth(depth, shift));
          }
        }
        isDirty = false;
      }
    }
  }

  /**
   * A bad index still throws from LinkedList.get.
   */
  public CoreShiftDepth get(int index) {
    if (this.list == null) {
      return null;
    }
    return list.get(index);
  }

  public void add(final int well_id, final double depth, final float shift) throws SQLException {
    if (this.list == null) {
      this.load(well_id);
    }
    boolean found = false;
    int pos = 0;
    for (CoreShiftDepth shiftDepth : list) {
      // An entry within 0.0029 of the requested depth has its shift replaced. Otherwise pos stops
      // at the first deeper entry: with entries at 100 and 200, adding 150 inserts at index 1.
      if (Math.abs(shiftDepth.depth - depth) < 0.0029f) {
        shiftDepth.shift = shift;
        this.isDirty = true;
        found = true;
        break;
      }
      if (depth < shiftDepth.depth) {
        break;
      }
      ++pos;
    }
    if (!found) {
      CoreShiftDepth d = new CoreShiftDepth(depth, shift);
      list.add(pos, d);
      this.isDirty = true;
    }
  }

  public void store(final int well_id) throws SQLException {
    // Deleting all rows for the well before inserting means the table ends up holding exactly this
    // list.
    if (this.isDirty) {
      this.deleteAll(well_id);
      final String sql = "INSERT INTO " + db.DBTableName("CORESHIFT")
              + "(well_id,depth,shift) VALUES (" + well_id + ",?,?)";
      try (final PreparedStatement pstmt = db.getDatabase().prepareStatement(db.modQuery(sql))) {
        for (CoreShiftDepth shiftDepth : list) {
          System.out.println("Inserting: " + shiftDepth.depth +", " + shiftDepth.shift);
          pstmt.setDouble(1, shiftDepth.depth);
          pstmt.setFloat(2, shiftDepth.shift);
          pstmt.executeUpdate();
        }
      }
      this.isDirty = false;
    }
  }

  private void deleteAll(final int well_id) throws SQLException {
    final String sql = "DELETE FROM " + db.DBTableName("CORESHIFT")
            + " WHERE well_id=" + well_id;
    try (final Statement stmt = db.getDatabase().createStatement()) {
      stmt.executeUpdate(db.modQuery(sql));
    }
  }

  /**
   * Get shifted depth.
   *
   * @return shifted depth
   */
  double getCorrectedDepth(double depth) {
    if (list == null) {
      throw new IllegalStateException("Attempt to get core shift when not loaded");
    }
    if (list.isEmpty()) {
      return depth;
    }

    CoreShiftDepth lower = null;
    CoreShiftDepth upper = null;
    ListIterator<CoreShiftDepth> it = list.listIterator();
    while (it.hasNext()) {
      CoreShiftDepth csd = it.next();
      // The first entry always becomes lower, even when the requested depth is shallower, so a
      // depth above the table falls into the depth below lower.depth branch and uses the first
      // shift.
      if (lower == null || depth >= csd.depth) {
        lower = csd;
      } else {
        upper = csd;
        break;
      }
    }
    // No deeper entry was found, so the last entry applies and its shift is used unchanged.
    if (upper == null) {
      upper = lower;
    }

    if (upper.depth < lower.depth) {
      upper = lower;
    }

    if (lower == upper) {
      return depth + lower.shift;
    } else if (depth < lower.depth) {
      return depth + lower.shift;
    } else if (depth > upper.depth) {
      return depth + upper.shift;
    } else {
      // linear interpolation between the two surrounding shift values
      final double proportion = (depth - upper.depth) / (lower.depth - upper.depth);
      final double deltaSample = upper.shift + proportion * (lower.shift - upper.shift);
      depth += deltaSample;
    }
    return depth;
  }

  public double getShift(final double depth) {
    final double correctedDepth = this.getCorrectedDepth(depth);
    // Equals the interpolated shift, or zero when the list is empty.
    return correctedDepth - depth;
  }

  void writeXML(final BufferedWriter out, final int indent, final char units) throws IOException {
    // Builds an indent string of indent spaces, doubled for the Depth and Shift children.
    String ind = new String();
    while (ind.length() < indent) {
      ind += (char) ' ';
    }
    // An empty list writes nothing, not even an empty CoreShift element.
    if (list.size() > 0) {
      Iterator<CoreShiftDepth> it = list.iterator();
      out.write("<CoreShift>\n");
      while (it.hasNext()) {
        out.write(ind + "<CoreShiftDepth>\n");
        final CoreShiftDepth csd = it.next();
        final String ddepth = SB.getDepthString(csd.depth, units, 2).trim();
        final String shift = SB.getDepthString(csd.shift, units, 2).trim();
        if (ddepth != null && ddepth.length() > 0) {
          out.write(ind + ind + "<Depth>" + ddepth + "</Depth>\n");
        }
        if (shift != null && shift.length() > 0) {
          out.write(ind + ind + "<Shift>" + shift + "</Shift>\n");
        }
        out.write(ind + "</CoreShiftDepth>\n");
      }
      out.write("</CoreShift>\n");
    }
  }

  public int getSize() {
    if (this.list == null) {
      return 0;
    }
    return this.list.size();
  }

  /**
   * Returns 0 when the list is empty; getMaxShift below follows the same rule.
   */
  public float getMinShift() {
    Float min = null;
    for (CoreShiftDepth i : this.list) {
      if (min == null) {
        min = i.shift;
      } else if (i.shift < min) {
        min = i.shift;
      }
    }
    if (min == null) {
      return 0.0f;
    }
    return min;
  }

  public float getMaxShift() {
    Float max = null;
    for (CoreShiftDepth i : this.list) {
      if (max == null) {
        max = i.shift;
      } else if (i.shift > max) {
        max = i.shift;
      }
    }
    if (max == null) {
      return 0.0f;
    }
    return max;
  }
}
