/*
 * Holds one abundance scheme: up to twelve classes, each with an abbreviation, a class name, a
 * lower count bound and an output value, kept in four parallel arrays of which the first nClasses
 * slots are in use. A scheme with a database reference is read-only, so edits go to a copy with no
 * database, which checkAndSort validates and orders before store inserts it as new or update
 * writes it over the stored scheme and copies it back. Stored schemes load from the ABNSCHME
 * header table and ABNSCHMBR member table, and can also be read from or written to XML and
 * plain-text formats. Lookup methods map between abbreviations, class names, row indexes and
 * counts. As an Observable, the scheme notifies observers when refresh or update replaces its
 * contents.
 */
package model2_1;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import javax.swing.JComboBox;

import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.SortEntry;

public class AbnScheme extends Observable implements Comparable, SortEntry, SbugsLink{

  /**
   * Database the scheme was loaded from or stored in; while non-null, the setters and row edits
   * refuse changes.
   */
  private SBdb sbdb;
  /**
   * Fixed capacity of the four parallel arrays; init always allocates this many slots.
   */
  public static final int MAXCLASSES=12;
  public static final int MAXABRLENGTH=4;
  public static final int MAXCLASSNAMELENGTH = 25;
  
  private String name="";
  private int ID=0;
  /**
   * Number of leading array slots in use; slots beyond it may hold stale values left by deleteRow.
   */
  private int nClasses=0;
  private String[] className;
  private String[] entry;
  private int[] lowBound;
  private int[] outputValue;
  private Audit audit = new Audit();
  /**
   * Scheme this one was copied from, used by updateFromLink and shown by statusString.
   */
  private AbnScheme link = null;

  /**
   * Empty scheme with a given ID and no database, so it can be edited.
   */
  AbnScheme(int ID){
    this.ID = ID;
    init();
  }//end constructor with arguments

  /**
   * copy sets sbdb to the source's database, so fillWorkspace receives the source database and the
   * new workspace before sbdb is switched to the workspace; swapping these steps would hand it the
   * workspace twice. The Audit object is shared with the source, not duplicated.
   */
  AbnScheme(SBdb ws,AbnScheme abnScheme) 
    throws SQLException,SBException{

    copy(abnScheme);
    link = abnScheme;

    /* Set the audits */
    audit.fillWorkspace(sbdb, ws); 
    sbdb = ws;
  }
  
  public SBdb getDatabase(){
   return sbdb;
  }
  
  public AbnScheme getLink(){
    return link;
  }
  
  /**
   * Upper-casing makes sorting and isFuncEquivalent ignore case.
   */
  public String getSortEntry(){
    return name.toUpperCase();
  }
  
  /**
   * ID and sbdb are not copied, so the result has ID 0 and no database and can therefore be edited
   * and later stored as a new scheme; a null rhs gives an empty scheme. The Audit object is shared
   * by reference.
   */
  public AbnScheme(AbnScheme rhs){
    init();
    if(rhs == null) return;

    name = rhs.name;
    nClasses = rhs.nClasses;
    audit = rhs.audit;
    
    for(int i = 0;i < nClasses;i++){
      entry[i] = rhs.entry[i];
      lowBound[i] = rhs.lowBound[i];
      className[i] = rhs.className[i];
      outputValue[i] = rhs.outputValue[i];
    }
    
  }
  
  /**
   * Unlike the copy constructor this also takes the ID and database, so the result is read-only if
   * the source was stored. init runs before the rows are copied so this scheme never shares arrays
   * with rhs.
   */
  final void copy(AbnScheme rhs){
    
    sbdb = rhs.sbdb;
    init();
    name = rhs.name;
    ID = rhs.ID;
    nClasses = rhs.nClasses;
    audit = rhs.audit;
    
    for(int i = 0;i < nClasses;i++){
      entry[i] = rhs.entry[i];
      lowBound[i] = rhs.lowBound[i];
      className[i] = rhs.className[i];
      outputValue[i] = rhs.outputValue[i];
    }
    
    setChanged();
  }

  /**
   * Requires link to be set. Only the rows are refreshed; name, ID and audit stay as they are.
   */
  public void updateFromLink(){
    /* Refresh any new data from a linked abundance scheme */
    
    if(sbdb != null && sbdb.isConnected()){
      throw new IllegalStateException("Attempt to change database abundance scheme");
    }
    
    init();
    nClasses = link.nClasses;

    for(int i = 0;i < nClasses;i++){
      entry[i] = link.entry[i];
      lowBound[i] = link.lowBound[i];
      className[i] = link.className[i];
      outputValue[i] = link.outputValue[i];
    }
  }
  
  public void setLink(AbnScheme link){
    this.link = link;
  }

  /**
   * Orders by name ignoring case; rhs must be an AbnScheme or the cast fails.
   */
  @Override
  public int compareTo(Object rhs){
    return name.compareToIgnoreCase(
      ((AbnScheme)rhs).name);
  }
  
  /**
   * Shifts rows from insertPoint downward by one and leaves a blank row there, e.g. with three
   * rows and insertPoint 1, rows 2 and 1 move to 3 and 2 and row 1 is cleared. nClasses must be
   * below MAXCLASSES or the shift runs past the arrays.
   */
  public void insertRow(int insertPoint) throws SBException{
    if(sbdb != null){
      throw new SBException("Attempt to modify stored abundance scheme");
    }
    for(int i = nClasses;i > insertPoint;i--){
      entry[i] = entry[i - 1];
      lowBound[i] = lowBound[i - 1];
      className[i] = className[i - 1];
      outputValue[i] = outputValue[i - 1];
    }
    entry[insertPoint] = "";
    lowBound[insertPoint] = 0;
    className[insertPoint] = "";
    outputValue[insertPoint] = 0;
    
    nClasses++;
  }
  
  /**
   * Moves each later row up one place; the old last slot keeps its values but falls outside
   * nClasses.
   */
  public void deleteRow(int deletePoint) throws SBException{
    if(sbdb != null){
      throw new SBException("Attempt to modify stored abundance scheme");
    }
    for(int i = deletePoint;i < nClasses - 1;i++){
      entry[i] = entry[i + 1];
      lowBound[i] = lowBound[i + 1];
      className[i] = className[i + 1];
      outputValue[i] = outputValue[i + 1];
    }
    nClasses--;
  }

  /**
   * Follows the chain of links, so a copy of a copy shows as "A / B / C".
   */
  public String statusString(){
    String strg = toString();
    if(link != null){
      strg += " / " + link.statusString();
    }
    return strg;
  }
    
  @Override
  public String toString(){
    if(name.length() == 0){
      if(ID != 0){
        return "Scheme ID no. " + ID;
      } else{
        return "<No Name or ID>";
      }
    }
    return name;
  }

  Date getUpdated(){
    return audit.updated;
  }
  
  /**
   * Reloads only when the database timestamp is newer than the audit time held here. The reload
   * builds a fresh scheme through its own statement and copies it in, so the passed statement is
   * used just for the timestamp query.
   */
  void refresh(Statement stmt)
    throws SQLException,SBException{
    /* Select the updated date for existing version if it exists */
    String sql = "SELECT updated FROM " + sbdb.DBTableName("ABNSCHME") +
      " WHERE scheme_id=" + ID;

    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
    if(rs.next()){
      java.util.Date time = rs.getTimestamp("updated");

      if(time != null &&
        time.after(audit.updated)){
        AbnScheme temp = new AbnScheme(sbdb,ID);
        copy(temp);
        setChanged();
        notifyObservers();
      }
    }//end if found

  }//end refresh

  /**
   * Allocates fresh arrays, discarding any rows held; callers set nClasses to match afterwards.
   */
  private void init(){
    className = new String[MAXCLASSES];
    entry = new String[MAXCLASSES];
    lowBound = new int[MAXCLASSES];
    outputValue = new int[MAXCLASSES];
  }
  
  /**
   * Provide the string for the outside the count option for combo boxes.
   */
  public static String OTC_STRG = "Outside the count (+)";
  
  /**
   * Copy abundance scheme class info. into combo box, adding an option for
   * an 'outside the count' entry.
   */
  public void fillCombo(JComboBox combo,boolean addOTC){
    if(addOTC){
      combo.addItem(OTC_STRG);
    }
    
    for(int i = 0;i < nClasses;i++){
      combo.addItem(className[i]);
    }
  }

  /**
   * Looks up by class name, ignoring case, and returns the matching abbreviation.
   */
  public String getAbr(String desc) {
    // Returns empty if not found.
    
    for(int i = 0;i < nClasses;i++){
      if(desc.equalsIgnoreCase(className[i])){
        return entry[i];
      }
    }
    
    return "";
  }
  
  /**
   * Is the specified string equal to the abbreviation for one of the scheme entries?
   */
  public boolean isAbbreviation(String abr){
    for(int i = 0;i < nClasses;i++){
      if(abr.equalsIgnoreCase(entry[i])){
        return true;
      }
    }
    
    return false;
  }

  /**
   * Unlike getAbr, a miss is an error rather than an empty result.
   */
  public String getClassName(String abr) throws SBException{
    
    for(int i = 0;i < nClasses;i++){
      if(abr.equalsIgnoreCase(entry[i])){
        return className[i];
      }
    }
    
    throw new SBException("Abundance scheme entry not found for abr: " + abr);
    
    
  }

  public String getEntry(int index){
    return entry[index];
  }

  public String getClassName(int index){
    return className[index];
  }

  public int getLowBound(int index){
    return lowBound[index];
  }
  
  public int getOutputValue(int index){
    return outputValue[index];
  }
  
  public void setName(String name) throws SBException{
    if(sbdb != null) {
      throw new SBException("Attempt to set abnScheme");
    }
    
    this.name = name;
  }
  
  /**
   * Accepts letters only, at most MAXABRLENGTH of them; an empty string passes here and is
   * rejected later by checkAndSort.
   */
  public void setEntry(String entry,int index) throws SBException{
    if(sbdb != null) {
      throw new SBException("Attempt to set abnScheme");
    }
    
    if(entry.length() > MAXABRLENGTH) {
      throw new SBException(
        "Attempt to set abundance scheme entry > " +
        MAXABRLENGTH);
    }
    
    // must be alpha
    for(char c : entry.toCharArray()) {
      if(!Character.isLetter(c)){
        throw new SBException
          ("Abundance scheme classes must consist of letters only. Entry was: " + entry);
      }
    }
    
    this.entry[index] = entry;
  }
  
  public void setClassName(String className,int index) throws SBException{
    if(sbdb != null) {
      throw new SBException("Attempt to set abnScheme");
    }
    
    if(className.length() > MAXCLASSNAMELENGTH) {
      throw new SBException(
        "Attempt to set abundance scheme class name > " +
        MAXCLASSNAMELENGTH);
    }
    this.className[index] = className;
  }
  
  public void setLowBound(int lowBound,int index) throws SBException{
    if(sbdb != null) {
      throw new SBException("Attempt to set abnScheme");
    }
    
    this.lowBound[index] = lowBound;
  }
  
  public void setOutputValue(int outputValue,int index) throws SBException{
    if(sbdb != null) {
      throw new SBException("Attempt to set abnScheme");
    }
    
    this.outputValue[index] = outputValue;
  }
  
  /**
   * Gives the output value when it is non-zero and the low bound otherwise, e.g. abbreviation "C"
   * with bound 5 and output 0 gives 5; an unknown abbreviation gives 0.
   */
  public int getCount(String abr){
    /* Same as getLowBound(index) method but looks up abr instead */
    
    for(int i = 0; i < nClasses;i++){
      if(abr.equalsIgnoreCase(entry[i])){
        if(outputValue[i] != 0){
          return outputValue[i];
        } else {
          return lowBound[i];
        }
      }
    }
    return 0;
  };
  
  /**
   * Scans from the last row upward. A "+" row answers a bound of 0; otherwise the first row met
   * whose positive low bound is at or below the given bound wins. With rows R=1, F=5, C=10 and
   * "+"=0, bound 7 skips "+" and C and returns "F"; bound 0 returns "+".
   */
  public String getAbr(int bound) {
    for(int i = nClasses - 1;i >= 0;i--){
      if(entry[i].equals("+") && bound == 0) {
        return "+";
      }
      if(bound >= lowBound[i] &&
         !entry[i].equals("+") &&
         lowBound[i] > 0){
        return entry[i];
      }
    }
    
    return "";
  };
  
  /**
   * An unsaved scheme with ID 0 cannot be referenced, so it reports no uses without querying.
   */
  public int getNoccs() throws SQLException{
    // Returns the number of occurrences where local
    // scheme is used
   if(ID == 0){
     return 0;
   } 
    
   String sql = 
    "SELECT count(analy_id) as nOcc" +
    " FROM " + sbdb.DBTableName("ANALY_HDR") +
    " WHERE abnsch_id=" + ID;
    
    try(Statement stmt = sbdb.getDatabase().createStatement()){
      ResultSet rs = stmt.executeQuery(
        sbdb.modQuery(sql));

      int nOccs=0;
      if(rs.next()) {
        nOccs = rs.getInt("nOcc");
      }

      return nOccs;
    }
  }
  
  /**
   * Each item joins well name, well id, well code, the first character of the trimmed disc_id, the
   * analyst's abbreviation and the analysis number with '|'.
   */
  public List getOccs() throws SQLException,SBException{
    // Returns descriptions of local occurrences in wells
    // Splits fields with '|' char which shouldn't appear
    // in names and initials.
    
    String sql =
      "SELECT w.well_name,v.well_id,v.well_code,a.disc_id,a.analyst,a.analy_no" +
      " FROM " + sbdb.DBTableName("ANALY_HDR") + " a," +
      sbdb.DBTableName("WELL_IDENT") + " v," +
      sbdb.DBTableName("WELLS") + " w" +
      " WHERE a.abnsch_id=" + ID +
      " AND a.well_id=v.well_id" +
      " AND v.well_code=w.well_code" +
      " ORDER BY well_name";
    
    try(Statement stmt = sbdb.getDatabase().createStatement()){
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

      List occs = new ArrayList();
      while(rs.next()){
         occs.add(rs.getString("well_name")+"|"+rs.getInt("well_id")+"|"+rs.getString("well_code")+
               "|"+rs.getString("disc_id").trim().charAt(0)+"|"+sbdb.getUser(rs.getInt("analyst")).getAbr()+
               "|"+rs.getInt("analy_no"));
      }
      return occs;
    }
  }

  /**
   * Exact abbreviation match ignoring case; null, empty or unknown input gives -1.
   */
  public int getIndex(String subj){
    /* Return the index in the scheme matching subj */
    
    if(subj == null || subj.isEmpty()){
      return -1;
    }
    
    for(int i = 0;i < nClasses;i++){
      if(subj.equalsIgnoreCase(entry[i])){
        return i;
      }
    }
    
    return -1;
  }
  
  /**
   * startsWith compares against the upper-cased subject, so a prefix hit only happens if the
   * stored abbreviation is upper case; e.g. "r" finds "RR". Rows are tried in order, so an earlier
   * prefix hit beats a later exact match.
   */
  public int getIndexStartsWith(String subj){
    /* Return the index in the scheme matching subj.
     * The subj can be in upper or lower case or match the first letter
     * of a possible multicharacter abr.
     * If so, it is accepted.
     */
    
    if(subj == null || subj.isEmpty()){
      return -1;
    }
    
    for(int i = 0;i < nClasses;i++){
      if(subj.equalsIgnoreCase(entry[i])){
        return i;
      }
      if(entry[i].length() > 1 && 
           entry[i].startsWith(subj.toUpperCase())){
        return i;
      }
    }
    
    return -1;
  }
  
  public int getIndexDescr(String descr){
    /* Return the index in the scheme matching descr */
    
    if(descr == null){
      return -1;
    }
    
    if(descr.length() == 0){
      return -1;
    }
    
    for(int i = 0;i < nClasses;i++){
      if(descr.equalsIgnoreCase(className[i])){
        return i;
      }
    }
    
    return -1;
  }
  
  /**
   * Looks in db for another scheme whose upper-cased name equals this one's; a non-zero ID
   * excludes that scheme so a scheme is not counted against itself. True means no clash.
   */
  public boolean checkNameUnique(SBdb db,int ID)
  throws SQLException,SBException{
    
    if(sbdb != null){
      throw new SBException("Cannot check stored abundance scheme - use copy");
    }
    
    String sql = 
      "SELECT scheme_id" +
      " FROM " + db.DBTableName("ABNSCHME") +
      " WHERE ucase(name)=" + SB.DBString(name.toUpperCase());
      if(ID != 0){
        sql += " AND scheme_id <> " + ID;
      }
    
    try(Statement stmt = db.getDatabase().createStatement()){
      ResultSet rs = stmt.executeQuery(db.modQuery(sql));

      if(rs.next()){
        return false;
      }
    }
    
    return true;
  }

  /**
   * Validates every row, rejects duplicate abbreviations, names or bounds (so at most one row has
   * bound 0), then orders rows by ascending low bound. Either returns true or throws.
   */
  public boolean checkAndSort()
  throws InvalidFieldException{
    
    if(sbdb != null){
      throw new InvalidFieldException("Cannot check stored abundance scheme - use copy");
    }

    for(int i = 0;i < nClasses;i++){
      if(entry[i] == null || entry[i].length() == 0){
        throw new InvalidFieldException("Entry at row " + (i + 1) + " is blank.");
      }
      if(entry[i].length() > MAXABRLENGTH){
        throw new InvalidFieldException("Entry at row " + (i + 1) + " exceeds Maximum length of :" + MAXABRLENGTH);
      }
      if(className[i] == null || className[i].length() == 0){
        throw new InvalidFieldException("Description at row " + (i + 1) + " is blank.");
      }
      if(lowBound[i] < 0){
        throw new InvalidFieldException("Minimum value at row " + (i + 1) + " is invalid.");
      }
    }

    /* check against duplicates */
    for(int i = 0;i < nClasses;i++){
      for(int j = 0;j < nClasses;j++){
        if(i != j){
          if(entry[i].equalsIgnoreCase(entry[j])){
            throw new InvalidFieldException("Duplicate entries at rows : " + (i + 1) + " and " + (j + 1));
          }
          if(className[i].equalsIgnoreCase(className[j])){
            throw new InvalidFieldException("Duplicate descriptions at rows : " + (i + 1) + " and " + (j + 1));
          }
          if(lowBound[i] == lowBound[j]){
            throw new InvalidFieldException("Duplicate values at rows : " + (i + 1) + " and " + (j + 1));
          }
        }
      }//end inner loop
    }//end outer loop
    
    /* Sort members according to values */
    boolean swap = true;
    // Each swap breaks out and restarts the pass, so the loop ends after a pass with no swaps. A
    // pair is never swapped when its second row has bound 0, and since bounds are non-negative a
    // zero row is never larger than its successor, so a zero-bound row never moves. Example:
    // bounds 10,1,5,0 become 1,10,5,0 and then 1,5,10,0.
    while(swap){
      swap = false;
      for(int i = 0;i < nClasses - 1;i++){
        if(lowBound[i+1] == 0){
          // Keep zero option at bottom
          continue;
        }
        if(lowBound[i] > lowBound[i+1]){
          swap = true;
          int temp = lowBound[i];
          lowBound[i] = lowBound[i+1];
          lowBound[i+1] = temp;

          String tempString = entry[i];
          entry[i] = entry[i+1];
          entry[i+1] = tempString;

          temp = outputValue[i];
          outputValue[i] = outputValue[i+1];
          outputValue[i+1] = temp;

          tempString = className[i];
          className[i] = className[i+1];
          className[i+1] = tempString;

          break;
        }
      }
    }
    
    return true;
  }
  
  
  
  /**
   * Inserts before the first row whose bound exceeds the new one, keeping ascending order; e.g.
   * bounds 1,5,10 with a new bound 7 gives 1,5,7,10. A repeated abbreviation (ignoring case) or a
   * thirteenth class is rejected before any row moves.
   */
  public void addClass(String abr, String name, int bound, int oVal) throws SBException{
    if(sbdb != null){
      throw new SBException("Cannot add class to stored abundance scheme - use copy");
    }
    
    // must be alpha
    for(char c : abr.toCharArray()) {
      if(!Character.isLetter(c)){
        throw new SBException
          ("Abundance scheme classes must consist of letters only. Entry was: " + abr);
      }
    }
    
    /* Find out where to insert. Is it at the end or earlier? */
    int insertPoint = nClasses;
    for(int i = 0;i < nClasses;i++){
      if(abr.equalsIgnoreCase(entry[i]))
        throw new SBException
        ("Abundance scheme entry: '" + abr + "' is already defined in scheme");
      if(insertPoint == nClasses && bound < lowBound[i]){
        insertPoint = i;
      }
    }
    
    // Check if we've exceeded maximum classes
    if(nClasses + 1 > MAXCLASSES)
      throw new SBException
      ("Number of abundance scheme classes exceeded");
    
    // Zero bound must be at end
    if(bound == 0){
      insertPoint = nClasses;
    }
                                        
    // Insert at the appropriate point
    for(int i = nClasses;i > insertPoint;i--){
      entry[i] = entry[i - 1];
      lowBound[i] = lowBound[i - 1];
      className[i] = className[i - 1];
      outputValue[i] = outputValue[i - 1];
    }
    entry[insertPoint] = abr;
    lowBound[insertPoint] = bound;
    className[insertPoint] = name;
    outputValue[insertPoint] = oVal;
    
    nClasses++;
  }
  
  /**
   * Loads a stored scheme; if no header row matches, ID stays 0 and the scheme is empty but still
   * marked as stored.
   */
  public AbnScheme(SBdb db,int id)
  throws SQLException{
    sbdb = db;
    init();

    String sql =
      "SELECT name," + Audit.sqlFieldString() +
      " FROM " + db.DBTableName("ABNSCHME") +
      " WHERE scheme_id=" + id;

    try(Statement stmt = db.getDatabase().createStatement()){
      ResultSet rs = stmt.executeQuery(db.modQuery(sql));

      if(rs.next()){
        ID = id;
        name = SB.getDBString(rs,"name");
        this.audit = new Audit(rs);
        // The member query reuses this statement, so the header result set is finished first.
        rs.close();

        loadClasses(stmt);

      }
    }//end create statement
    
  }//end constructor with id argument
  
  /**
   * entry_no is 1-based, so row n goes to slot n-1; with rows ordered by entry_no, nClasses ends
   * one past the highest slot filled.
   */
  private void loadClasses(Statement stmt)
  throws SQLException{
      String sql =
        "SELECT entry_no,entry_name,abr,min,output_val" +
        " FROM " + sbdb.DBTableName("ABNSCHMBR") +
        " WHERE scheme_id=" + ID + 
        " ORDER BY entry_no";

      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
      while(rs.next()){
        int i = rs.getInt("entry_no") - 1;
        className[i] = 
          SB.getDBString(rs,"entry_name");
        entry[i] = 
          SB.getDBString(rs, "abr");
        lowBound[i] = rs.getInt("min");
        outputValue[i] = rs.getInt("output_val");

        nClasses = i + 1;
      }
      rs.close();
  }//end loadClasses
  
  /**
   * Moves every analysis using the donor scheme onto this one, then deletes the donor. Both
   * schemes must be stored and the database writable.
   */
  void merge(AbnScheme donor) 
  throws SQLException,SBException,SBPermissionException{

    if(ID == 0 || donor.ID == 0){
      throw new SBException("Scheme ID zero in AbnScheme.merge");
    }
    
    if(!SBRestrictable.canWrite(sbdb)) {
      throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
    }

    try(Statement stmt = sbdb.getDatabase().createStatement()){

      /* Assign analyses using the donor scheme to this scheme */
      String sql = 
      "UPDATE " + sbdb.DBTableName("ANALY_HDR") +
      " SET abnsch_id=" + ID +
      " WHERE abnsch_id=" + donor.ID;
      stmt.executeUpdate(sbdb.modQuery(sql));
  
      donor.delete();
    }
  }//end merge

  /**
  * Do the contents of the two schemes match?
  * Makes sense for local abundance schemes - allows us to tidy up duplicates.
  */
  public boolean match(AbnScheme rhs){
    if(this.nClasses != rhs.nClasses) return false;
    
    for(int i = 0;i < nClasses;i++){
      if(this.lowBound[i] != rhs.lowBound[i]) return false;
      if(!this.entry[i].equals(rhs.entry[i])) return false;
    }
    
    return true;
  }
  
  /**
   * Adds only schemes whose IDs are not already in the list, so earlier entries are kept rather
   * than reloaded, then sorts the list by name ignoring case.
   */
  static void loadAll(SBdb db,List abnSchemes)
  throws SQLException{
    
    String sql = 
      "SELECT scheme_id FROM " + db.DBTableName("ABNSCHME") +
      " ORDER BY scheme_id";
    
    try(Statement stmt = db.getDatabase().createStatement()){
      ResultSet rs = stmt.executeQuery(db.modQuery(sql));

      while(rs.next()){

        int ID = rs.getInt("scheme_id");
        AbnScheme abnScheme = get(abnSchemes,ID,0);
        if(abnScheme == null){
          abnSchemes.add(new AbnScheme(db,ID));
        }
      }
      
      /* sort again */
      Collections.sort(abnSchemes);
    }
  }//end loadAll
  
  /**
   * Matches on hostID only, and only when it is positive; donorID is not used.
   */
  static AbnScheme get(List abns,int hostID,int donorID){  
    Iterator it = abns.iterator();
    while(it.hasNext()){
      AbnScheme scheme = (AbnScheme)it.next();
      if(hostID > 0 &&
         scheme.ID == hostID){
        return scheme;
      }
    }
          
    return null;
  }
  
  /**
   * Exact, case-sensitive name match.
   */
  static AbnScheme get(List abns,String name){ 

    Iterator it = abns.iterator();
    while(it.hasNext()){
      AbnScheme scheme = (AbnScheme)it.next();
      if(scheme.name.equals(name)){
        return scheme;
      }
    }
          
    return null;
  }

  /**
   * Tries the scheme named "Default Abundance Scheme", loading all schemes if it is not yet in the
   * list, and otherwise falls back to the lowest ID present; an empty list gives null.
   */
  static AbnScheme getDefault(SBdb db,List abnSchemes)
  throws SQLException{

    AbnScheme abn = get(abnSchemes,"Default Abundance Scheme");
    if(abn == null){
      loadAll(db,abnSchemes);
      abn = get(abnSchemes,"Default Abundance Scheme");
    }
    if(abn == null){
      Iterator it = abnSchemes.iterator();
      while(it.hasNext()){
        AbnScheme testAbn = (AbnScheme)it.next();
        if(abn == null ||
           testAbn.ID < abn.ID){
          abn = testAbn;
        }
      }
    }

    return abn;
  }

  /**
   * Lists analyses that record at least one non-blank abundance under this scheme, each as the
   * well name followed by its comma-separated abundance values; a well with several such analyses
   * appears once per analysis.
   */
  public List getWellUsage() throws SQLException,SBException{
    /* Find out and report the wells that contain this
     * as the abundance scheme
     */
    /* Only add entries to well log where the
     * Abundance scheme is specifically used to zones in analysis.
     */
    
    if(sbdb == null){
      throw new SBException("Database pointer null in AbnScheme.getWellUsage");
    }
    
    try(Statement stmt = sbdb.getDatabase().createStatement()){
      String sql = 
        "SELECT well_id, analy_id FROM " + sbdb.DBTableName("ANALY_HDR") +
        " WHERE abnsch_id=" + ID;
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

      /* Make a list of wells */
      class WellDisc{
        int wellID,analyID;
      };
      WellDisc wellDisc;
      Iterator it;
      List wells = new LinkedList();
      // All well and analysis pairs are read into a list first because the same statement runs the
      // per-analysis queries below, which would close this result set.
      while(rs.next()){
        wellDisc = new WellDisc();
        wellDisc.wellID = rs.getInt("well_id");
        wellDisc.analyID = rs.getInt("analy_id");
        wells.add(wellDisc);
      }

      it = wells.iterator();
      List foundWells = new LinkedList();

      while(it.hasNext()){
        wellDisc = (WellDisc)it.next();

        /* Find out if the abr is used in this well */
        sql = 
          "SELECT distinct abund FROM " +
          sbdb.DBTableName("TAXONOCC") +
          " WHERE well_id=" + wellDisc.wellID +
          " AND analy_id=" + wellDisc.analyID +
          " AND abund is not null";
        rs = stmt.executeQuery(sbdb.modQuery(sql));

        boolean found = false;
        String abrs = "";
        while(rs.next()){
          String subjAbund = rs.getString("abund");
          if(subjAbund.trim().length() > 0){
            found = true;
            if(abrs.length() > 0) abrs += ",";
            abrs += subjAbund;
          }
        }
        if(found){
          String well = Well.getName(sbdb,wellDisc.wellID);
          well += " Usage: " + abrs;
          foundWells.add(well);
        }
      }//end loop through wells
      return foundWells;
    }
  }
  
  /**
   * Order matters: analysis headers are detached first, then member rows, then the header row they
   * belong to. An unsaved scheme is ignored.
   */
  void delete() throws SQLException,SBPermissionException{

    if(ID == 0) return;
    
    if(!SBRestrictable.canWrite(sbdb)) {
      throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
    }

    try(Statement stmt = sbdb.getDatabase().createStatement()){
      String sql[] = new String[3];

      // We don't have to delete dependants as they
      // just use an id to store the scheme data

      int i = 0;
      sql[i++] = 
        "UPDATE " + sbdb.DBTableName("ANALY_HDR") +
        " set abnsch_id=null" +
        " WHERE abnsch_id=" + ID;

      sql[i++] = 
        "DELETE FROM " + sbdb.DBTableName("ABNSCHMBR") +
        " WHERE scheme_id=" + ID;

      sql[i++] = 
        "DELETE FROM " + sbdb.DBTableName("ABNSCHME") +
        " WHERE scheme_id=" + ID;

      for(String sqlq : sql){
        stmt.executeUpdate(sbdb.modQuery(sqlq));
      }//end loop through sql statements
    }//end create statement
    
  }//end delete

  /**
   * Called on the stored scheme with an edited copy as rhs; checkAndSort sorts rhs in place before
   * writing. The audit copy replaces this scheme's audit only after all writes succeed, so a
   * failure leaves this object as it was.
   */
  public void update(AbnScheme rhs) throws SQLException,InvalidFieldException,SBPermissionException{
    
    if(!SBRestrictable.canWrite(sbdb)) {
      throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
    }
    
    rhs.checkAndSort(); // throws exception if invalid
    
    /* Increment the update count before the db update */
    Audit tempAudit = new Audit(audit);
    /* Store the main scheme details */
    try(Statement stmt = sbdb.getDatabase().createStatement()){
      String sql = 
        "UPDATE " + sbdb.DBTableName("ABNSCHME") +
        " SET name=" + SB.DBString(rhs.name) + "," +
        tempAudit.sqlUpdate(sbdb, stmt, false) +
        " WHERE scheme_id=" + ID;
      stmt.executeUpdate(sbdb.modQuery(sql));

      /* Delete members - doing it this way means we
       * don't need to test for what's changed and what
       * hasn't - when we store them again they'll be the
       * latest anyway.
       */
      sql = 
        "DELETE FROM " + sbdb.DBTableName("ABNSCHMBR") +
        " WHERE scheme_id=" + ID;
      stmt.executeUpdate(sbdb.modQuery(sql));
      
      /* create new member rows */
      rhs.storeMembers(sbdb, stmt, ID);
    }
    
    this.name = rhs.name;
    
    this.nClasses = rhs.nClasses;
    
    for(int i = 0;i < nClasses;i++){
      this.entry[i] = rhs.entry[i];
      this.lowBound[i] = rhs.lowBound[i];
      this.className[i] = rhs.className[i];
      this.outputValue[i] = rhs.outputValue[i];
    }

    /* Update has been fruitful, so update invoking object */
    audit = tempAudit;

    setChanged();
    notifyObservers();
    
  }

  /**
   * Refuses a scheme already stored in the same database, but allows storing into a different one.
   * A new ID is taken from the control table, and afterwards sbdb points at db so the scheme
   * becomes read-only.
   */
  void store(SBdb db)
    throws SQLException,SBException,SBPermissionException{

    if(ID != 0 && sbdb == db) {
      throw new SBException("Attempt to store abnScheme for pre-existing ID - use update()");
    }
    
    if(!SBRestrictable.canWrite(db)) {
      throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
    }
    
    ID = db.nextControl("ABNSCHME","SCHEME_ID");

    try(Statement stmt = db.getDatabase().createStatement()){
      /* Store the main scheme entry */
      String sql = 
        "INSERT INTO " +
        db.DBTableName("ABNSCHME");
      sql +=
        " ( scheme_id," +
        " name," +
        " " + Audit.sqlFieldString() +
        " ) VALUES (";
      sql += ID + "," +
        SB.DBString(name) + "," +
        audit.sqlInsert(db, stmt) + ")";
      stmt.executeUpdate(db.modQuery(sql));
      
      storeMembers(db,stmt,ID);

      sbdb = db;
    }
  }//end store
  
  /**
   * entry_no is the row index plus one, matching the decrement in loadClasses.
   */
  private void storeMembers(SBdb db,Statement stmt,int ID)
  throws SQLException{

    for(int i = 0;i < nClasses;i++){
      /* Insert the class into the scheme */
      String sql = 
        "INSERT INTO " + db.DBTableName("ABNSCHMBR") +
        " (scheme_id, entry_no, entry_name, abr, min, output_val)" +
        " VALUES (";
      sql +=
        ID + "," + (i+1) + // entry number
        "," + SB.DBString(className[i]) +
        "," + SB.DBString(entry[i]) +
        "," + lowBound[i] + 
        "," + outputValue[i] +
        ")";

      stmt.executeUpdate(db.modQuery(sql));
    }//end loop through classes
  }
  
  /**
   * Right-aligns each abbreviation in 4 columns and each class name in 25 before the low bound,
   * e.g. "R" is written as three spaces then "R". Longer values would make substring throw, so
   * they must stay within MAXABRLENGTH and MAXCLASSNAMELENGTH.
   */
  void writeSbugs(FileWriter out)throws IOException{
    out.write("ABNSCHME\n");
    String blanks = "                                                        ";
    for(int i = 0;i < nClasses;i++){
      out.write(blanks.substring(0,4 - entry[i].length()) + entry[i]);
      out.write(blanks.substring(0,25 - className[i].length()) + className[i]);
      out.write(String.valueOf(lowBound[i]) + '\n');
    }
  }

  /* Constructor from XML data */
  @SuppressWarnings("unchecked")
  AbnScheme(SBdb db,Element xml) throws SBException{

    sbdb = db;
    init();

    /*-- Main body of scheme --*/
    String strgID = xml.getChildTextNormalize("SchemeID");

    if(strgID == null){
      throw new SBException("ID null in XML - invalid");
    }

    ID = Integer.parseInt(strgID);
    
    name = xml.getChildText("SchemeName");

    /*-- Scheme classes --*/
    Iterator it;
    Element el;

    it = xml.getContent(new ElementFilter("Category")).iterator();
    nClasses = 0;
    while(it.hasNext()){
      el = (Element)it.next();

      className[nClasses] = el.getChildText("Name");
      entry[nClasses] = el.getChildTextNormalize("Entry");
      lowBound[nClasses] = Integer.parseInt(el.getChildTextNormalize("LowBound"));
      outputValue[nClasses] = Integer.parseInt(el.getChildTextNormalize("OutputValue"));
      nClasses++;
    }//end loop through elements
  }
  
  /**
   * Writes SchemeID, SchemeName and one Category per row at the given indent, with category fields
   * three spaces deeper; the enclosing element is left to the caller. Names pass through
   * getXMLstring, while abbreviations are written unchanged.
   */
  public void writeXML(BufferedWriter out, int indent) throws IOException{

    String ind, ind2;

    ind = new String();
    while(ind.length() < indent){
      ind = ind + ' ';
    }
    ind2 = new String();
    while(ind2.length() < indent + 3){
      ind2 = ind2 + ' ';
    }

    out.write(ind + "<SchemeID>" + ID + "</SchemeID>" + '\n');
    out.write(ind + "<SchemeName>" + SB.getXMLstring(name) + "</SchemeName>" + '\n');
    for(int i = 0;i < nClasses;i++){
      out.write(ind + "<Category>" + '\n');
      out.write(ind2 + "<Name>" + SB.getXMLstring(className[i]) + "</Name>" + '\n');
      out.write(ind2 + "<Entry>" + entry[i] + "</Entry>" + '\n');
      out.write(ind2 + "<LowBound>" + lowBound[i] + "</LowBound>" + '\n');
      out.write(ind2 + "<OutputValue>" + outputValue[i] + "</OutputValue>" + '\n');
      out.write(ind + "</Category>" + '\n');
    }
  }

  /**
   * Plain-text listing with categories numbered from 1, each line ended by the caller's eol
   * string.
   */
  void writeDEX(FileWriter out,String eol) throws IOException{

    String indent = new String();
    out.write("Scheme ID = " + ID + eol);
    out.write("Scheme name = " + name + eol);
    out.write("Number of categories = " + nClasses + eol);
    for(int i = 0;i < nClasses;i++){
      out.write("  Category number = " + (i+1) + eol);
      out.write("    Name : " + className[i] + eol);
      out.write("    Entry : " + entry[i] + eol);
      out.write("    Low Bound : " + lowBound[i] + eol);
      out.write("    Output Value : " + outputValue[i] + eol);
    }
    out.write(eol);
  }
  
  /**
   * Fed one element name and its text at a time. A field whose slot at the current row is already
   * set advances nClasses first, so a repeated element name starts the next category; a bound or
   * output value of 0 counts as unset.
   */
  void parseXML(String chars, String element){

    if(element.compareTo("SchemeName") == 0){
      name = chars;
    }
    else if(element.compareTo("Name") == 0){
      // Index into next location if current occupied
      if(className[nClasses] != null && nClasses < MAXCLASSES){
        nClasses++;
      }
      className[nClasses] = chars;
    }
    else if(element.compareTo("Entry") == 0){
      // Index into next location if current occupied
      if(entry[nClasses] != null && nClasses < MAXCLASSES){
        nClasses++;
      }
      entry[nClasses] = chars;
    }
    else if(element.compareTo("LowBound") == 0){
      // Index into next location if current occupied
      if(lowBound[nClasses] != 0 && nClasses < MAXCLASSES){
        nClasses++;
      }
      lowBound[nClasses] = Integer.parseInt(chars);
    }
    else if(element.compareTo("OutputValue") == 0){
      // Index into next location if current occupied
      if(outputValue[nClasses] != 0 && nClasses < MAXCLASSES){
        nClasses++;
      }
      outputValue[nClasses] = Integer.parseInt(chars);
    }
  }

  /* Selectors */
  public String getName(){
    return this.name;
  }
  
  public int getID(){
    return this.ID;
  }
  
  public int getNClasses(){
    return this.nClasses;
  }

  /**
   * Membership is tested with getIndex, so case differences alone do not count as a change.
   */
  public Set<String> getAbrChanges(AbnScheme newScheme){
    /* Returns a list of abbreviations that are not
     * present in the new scheme.
     */
    
    Set<String> set = new HashSet<>();
    
    for(int i = 0;i < nClasses;i++){
      String abr = entry[i];
      if(newScheme.getIndex(abr) < 0){
        set.add(abr);
      }
    }
    
    return set;
  }
  
  /**
   * Counts taxon occurrences whose abundance equals abr, across all analyses that use this scheme.
   */
  public int getAbrOccs(String abr) throws SQLException{
    
    int nOccs = 0;
    
    String sql = 
      "SELECT count(abund) AS nOccs" + 
      " FROM " + sbdb.DBTableName("taxonocc") + " t, " + sbdb.DBTableName("analy_hdr") + " h" +
      " WHERE h.abnsch_id=" + ID + 
      " AND t.analy_id=h.analy_id" +
      " AND h.well_id=t.well_id" + 
      " AND t.abund=" + SB.DBString(abr);
    
    try(Statement stmt = sbdb.getDatabase().createStatement()){
      ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));

      if(rs.next()){
        nOccs = rs.getInt("nOccs");
      }
    }
    
    return nOccs;
  }

  /**
   * Equivalent when the upper-cased names are equal.
   */
  @Override
  public boolean isFuncEquivalent(SortEntry e){
    return this.getSortEntry().compareTo(e.getSortEntry()) == 0;
  }

  /**
   * Finds the row whose range from its bound up to the next row's bound holds count, assuming
   * ascending bounds. With bounds 1,5,10: count 7 gives 1, count 0 gives 0 and count 12 falls
   * through to the last row, 2; an empty scheme gives -1.
   */
  public int getIndex(int count){
    int index = nClasses-1;
    
    for(int i = 0;i < nClasses - 1;i++){
      if(count < lowBound[i]){
        index = i; // wasn't found
        break;
      }
      if(count >= lowBound[i] &&
         count < lowBound[i+1]){
        index = i; // is found
        break;
      }
    }
    
    return index;
    
  }
}//end class AbnScheme
