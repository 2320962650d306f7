/*
 * An Overlay is a named grid of nRows by nCols cells, each holding a taxon spec ID, with 0 marking
 * an empty cell. Its header is kept in the "overlay" table and its cells in "ovr_map". Header
 * fields are read eagerly, by the key constructor or loadAll. The cell grid is read lazily by
 * load() on first need and written back only by storeMap(). refresh() compares the database's
 * updated timestamps with each cached audit, then re-reads, adds or drops overlays and notifies
 * observers of at most one of them. A parallel selected grid of the same shape marks cells for
 * bulk clearing.
 */
package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;

import util.SB;
import util.SBException;
import util.SBPermissionException;

/**
 * Overlays sort by name, ignoring case; compared with any object that is not an Overlay, compareTo
 * reports 0.
 */
public class Overlay extends Observable implements Comparable{

	private int nRows, nCols;
	private final SBdb db;
	private int ovrID;
	private String name, descrip;
	private Audit audit = new Audit();
	/**
	 * Indexed [row][col] and null until load() runs; setCell, setSelection, clearSelection,
	 * clearSelected and autoArrange do not load it themselves, so the grid must be loaded before
	 * they are called.
	 */
	private int[][] specIDs;
	private boolean[][] selected;
	/**
	 * loaded means the grids reflect ovr_map as last read; mapChanged flags cell edits not yet
	 * written by storeMap().
	 */
	private boolean loaded = false, mapChanged = false;
	private boolean maximiseText = true, useCodes = true;
	/**
	 * Display flag held only in memory; no query here reads or writes it.
	 */
	private boolean showImages = false;

	

	/**
	 * Reads one header row by key and leaves the grid unloaded; if no row matches, every field
	 * keeps its default and name stays null.
	 */
	private Overlay(SBdb sbdb, int key) throws SQLException {

		ovrID = key;
		db = sbdb;

		String sql = "SELECT name,descrip,ovrows,ovcolumns,maxtext,usecodes,";
		sql += Audit.sqlFieldString();
		sql += " FROM "
				+ sbdb.DBTableName("overlay")
				+ " WHERE ovr_id=" + key;

		try (Statement stmt = db.getDatabase().createStatement()){

			ResultSet rs = stmt.executeQuery(db.modQuery(sql)); 
			if (rs.next()){
				name = rs.getString("name");
				descrip = rs.getString("descrip");
				nRows = rs.getInt("ovrows");
				// A stored 0 means the size was never set, so a 15 by 16 grid is assumed; loadAll
				// applies the same defaults.
				if(nRows == 0) nRows = 15;
				nCols = rs.getInt("ovcolumns");
				if(nCols == 0) nCols = 16;
				maximiseText = rs.getBoolean("maxtext");
				useCodes = rs.getBoolean("usecodes");
				audit = new Audit(rs);
			}
		}

	}

	/**
	 * Used by loadAll to build an overlay from an already-read row without another query.
	 */
	private Overlay(SBdb db, int ovrID, String name, String descrip, int nRows, int nCols, boolean maximiseText, boolean useCodes, Audit audit) {
		
		this.db = db;
		this.ovrID = ovrID;
		this.name = name;
		this.descrip = descrip;
		this.nRows = nRows;
		this.nCols = nCols;
		this.maximiseText = maximiseText;
		this.useCodes = useCodes;
		this.audit = audit;

	}

	/**
	 * store() assigns ovrID, but it returns silently when db is null or disconnected, leaving
	 * ovrID at 0 so that later update() calls throw.
	 */
	public Overlay(SBdb db, String name, String descrip, int nRows, int nCols, boolean maximiseText, boolean useCodes) throws SQLException, SBException, SBPermissionException {

		this.db = db;
		this.name = name;
		this.descrip = descrip;
		this.nRows = nRows;
		this.nCols = nCols;
		this.maximiseText = maximiseText;
		this.useCodes = useCodes;
		store();  //Careful - get ovrID from this!

	} 

	public boolean mapChanged(){
		return mapChanged;
	}

	/**
	 * Indices are not range-checked here; out-of-range values raise
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getSpecID(int row, int col) throws SQLException{

		if(!loaded) load();
		return specIDs[row][col];

	}

	public String toString(){
		return name;

	}

	public int getCols() {
		return nCols;
	}

	public int getRows() {
		return nRows;
	}

	public boolean getMaximiseText() {
		return maximiseText;
	}
	
	public boolean useCodes(){
		return useCodes;
	}

	/**
	 * Discards unsaved cell edits and the selection by re-reading ovr_map.
	 */
	public void reload() throws SQLException{
		loaded = false;
		load();
	}

	public void load() throws SQLException {

		if(!loaded){

			// Fresh zeroed grids use the current nRows and nCols, so cells absent from ovr_map
			// read as empty.
			specIDs = new int[nRows][nCols];
			selected = new boolean[nRows][nCols];

			String sql = "SELECT ovrow,ovcol,spec_id FROM "
					+ db.DBTableName("ovr_map")
					+ " WHERE ovr_id=" + ovrID;

			try(Statement stmt = db.getDatabase().createStatement()){

				ResultSet rs = stmt.executeQuery(db.modQuery(sql));
				while(rs.next()){

					int row = rs.getInt("ovrow");
					int col = rs.getInt("ovcol");
					int specID = rs.getInt("spec_id");
					// Rows with a negative coordinate or a non-positive spec ID are skipped.
					if(row >= 0 && col >= 0 && specID > 0){
						specIDs[row][col] = specID;
						selected[row][col] = false;
					}


				}

			}

			loaded = true;
			mapChanged = false;

		}

	}


	/**
	 * Inserts a new header row only; ovrID is set after the INSERT succeeds, so a failed insert
	 * leaves the overlay at 0. The key comes from db.nextControl before the insert.
	 */
	private void store() throws SQLException, SBException, SBPermissionException {

		if(db == null || !db.isConnected()) return;
		
		if(!SBRestrictable.canWrite(db)){
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}

		try(Statement stmt = db.getDatabase().createStatement()){


			if(ovrID > 0) throw new SBException("Atempt to add existing overlay - use update()");
			int tempOvrID = db.nextControl("overlay", "ovr_id");

			String sql = "INSERT INTO "
					+ db.DBTableName("overlay")
					+ " (ovr_id,name,descrip,ovrows,ovcolumns,maxtext,usecodes,"
					+ Audit.sqlFieldString()
					+ ") VALUES ("
					+ tempOvrID + "," 
					+ SB.DBString(name) + ","
					+ SB.DBString(descrip) + ","
					+ nRows + ","
					+ nCols + ","
					+ (maximiseText ? 1 : 0) + ","
					+ (useCodes ? 1 : 0) + ","
					+ audit.sqlInsert(db, stmt)
					+ ")";

			stmt.executeUpdate(db.modQuery(sql));

			ovrID = tempOvrID;
		}

	}

	/**
	 * Checks permission and name uniqueness, resizes the in-memory grid, then updates the header
	 * row. setMap runs before the UPDATE, so nRows, nCols and the grid change even if the UPDATE
	 * then throws; the other fields change only after it succeeds. The resized grid is not written
	 * to ovr_map here.
	 */
	public void update(String name, String descrip, int nRows, int nCols, boolean maximiseText, boolean useCodes) throws SQLException, SBException, SBPermissionException{

		//copy audit and update the database first, 
		//then if all goes well update internal values 
		//and copy updated audit

		if(db == null || !db.isConnected()) return;

		if(!SBRestrictable.canWrite(db)){
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}

		Audit tempAudit;


		try(Statement stmt = db.getDatabase().createStatement()){

			tempAudit = new Audit(audit);

			// ovrID 0 means the overlay has never been stored.
			if(ovrID == 0) throw new SBException("Attempt to update overlay - use add()");

			//Check for uniqueness
			String sql = "SELECT ovr_id FROM "
					+ db.DBTableName("overlay")
					+ " WHERE name=" 
					+ SB.DBString(name) + " AND ovr_id <> " + this.ovrID;

			// A row matching the new name under a different ovr_id makes the name a duplicate; the
			// overlay's own row is excluded, so keeping the same name passes.
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));

			if(rs.next()){
				stmt.close();
				throw new SBException("New overlay name aleady exists");
			}

			// setMap reads specIDs through checkCapacity and its copy loop, so the grid must be
			// loaded first.
			if(!loaded) load();
			setMap(nRows, nCols); 
			//resize map in the current overlay as this is where it is required. 

			sql = "UPDATE "
					+ db.DBTableName("overlay")
					+ " SET "
					+ "name=" + SB.DBString(name) + ","
					+ "descrip=" + SB.DBString(descrip) + ","
					+ "ovrows=" + nRows + ","
					+ "ovcolumns=" + nCols + ","
					+ "maxtext=" + (maximiseText ? 1 : 0) + ","
					+ "usecodes=" + (useCodes ? 1 : 0) + "," 
					+ tempAudit.sqlUpdate(db, stmt, false)
					+ " WHERE ovr_id=" + ovrID;

			stmt.executeUpdate(db.modQuery(sql));

		}

		//all done so update fields, update audit then mark as changed.

		this.audit = tempAudit;
		this.name = name;
		this.descrip = descrip;
		this.maximiseText = maximiseText;
		this.useCodes = useCodes;

		// Marks the Observable as changed without notifying; observers hear of it only when
		// notifyObservers is called elsewhere.
		setChanged();


	}
	
	/**Changes the size of the map to nRows x nCols.
	 * Will throw an SBException if any deleted cells contain taxa.
	 * @throws SBException 
	 */
	public void setMap(int nRows, int nCols) throws SBException{

		if(!this.checkCapacity(nRows, nCols)) throw new SBException("Attempt to resize overlay without capacity for existing taxa.");

		// Copies the overlapping corner. For example, shrinking 15x16 to 10x16 keeps rows 0-9, and
		// checkCapacity has already confirmed rows 10-14 are empty; growing leaves the new cells
		// 0. The selection is reset to all false.
		int[][] tempSpec = new int[nRows][nCols];
		for(int r = 0; r < this.nRows && r < nRows; r++){
			for(int c = 0; c < this.nCols && c < nCols; c++){ 
				tempSpec[r][c] = specIDs[r][c];	
			}
		}

		this.nRows = nRows;
		this.nCols = nCols;
		this.specIDs = tempSpec;
		this.selected = new boolean[nRows][nCols];
	}

	/**Checks for vacant cells in the range.
	 * Returns false if there is a taxon in any cell that lies outside the range.
	 */
	public boolean checkCapacity(int nRows, int nCols) {
		// Growing or keeping both dimensions always fits. When shrinking, for example from 15x16
		// to 15x12, any taxon in columns 12-15, such as at (3,13), returns false. Requires specIDs
		// to be loaded.
		if(nRows >= this.nRows && nCols >= this.nCols) return true;
		for(int r = 0; r < this.nRows; r++){
			for(int c = 0; c < this.nCols; c++){
				if(specIDs[r][c] > 0){
					if(r >= nRows || c >= nCols) return false;
				}
			}
		}

		return true;

	}

	/**
	 * Replaces this overlay's ovr_map rows: it deletes all of them, then inserts one row per
	 * non-empty cell. Empty cells are not stored, and load() fills them back in as 0.
	 */
	public void storeMap() throws SQLException, SBPermissionException{

		if(!SBRestrictable.canWrite(db)){
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		
		// ovrID is fixed in the SQL text; row, column and spec ID are bound for each insert.
		String psql = "INSERT INTO "
				+ db.DBTableName("ovr_map")
				+ " (ovr_id,ovrow,ovcol,spec_id) VALUES ("
				+ ovrID
				+ ",?,?,?)";

		try(Statement stmt = db.getDatabase().createStatement()){


			try(PreparedStatement pStmt = db.getDatabase().prepareStatement(psql)){

				String sql = "DELETE FROM " + db.DBTableName("ovr_map")
				+ " WHERE ovr_id=" + ovrID;
				stmt.executeUpdate(db.modQuery(sql));

				for(int r = 0; r < nRows; r++){
					for(int c = 0; c < nCols; c++){
						int specID = specIDs[r][c];
						if(specID > 0){
							pStmt.setInt(1, r);
							pStmt.setInt(2, c);
							pStmt.setInt(3, specID);
							pStmt.executeUpdate();
						}
					}
				}            
			}
		}
		mapChanged = false;
	}

	/**
	 * A cell value of 0 means empty, and the method then returns null without querying.
	 */
	public Taxon getTaxon(int row, int col) throws SQLException {
		if(!loaded) load();
		if(specIDs[row][col] > 0) return db.getTaxon(specIDs[row][col]);
		return null; 
	}

	/**
	 * Builds overlays keyed by ovr_id from header rows only; each grid stays unloaded until first
	 * use.
	 */
	public static HashMap<Integer, Overlay> loadAll(SBdb db) throws SQLException {

		HashMap<Integer, Overlay> overlays = new HashMap<>();

		String sql = "SELECT ovr_id,name,descrip,ovrows,ovcolumns,maxtext,usecodes,";
		sql += Audit.sqlFieldString();
		sql += " FROM " + db.DBTableName("overlay");

		try (Statement stmt = db.getDatabase().createStatement()){
			ResultSet rs = stmt.executeQuery(db.modQuery(sql));
			while (rs.next()){

				int ovrID = rs.getInt("ovr_id");
				String name = rs.getString("name");
				String descrip = rs.getString("descrip");
				int nRows = rs.getInt("ovrows");
				if(nRows == 0) nRows = 15;
				int nCols = rs.getInt("ovcolumns");
				if(nCols == 0) nCols = 16;
				boolean maximumText = rs.getBoolean("maxtext");
				boolean useCodes = rs.getBoolean("usecodes");
				Audit audit = new Audit(rs);
				overlays.put(ovrID, new Overlay(db, ovrID, name, descrip, nRows, nCols, maximumText, useCodes, audit));

			}
		}

		return overlays;

	}

	/**Checks map against database for modification and replaces, adds or removes overlays as required.
	 * Observers of one affected overlay are notified.
	 * @throws SQLException 
	 * @throws SBException 
	 */
	static void refresh(SBdb db, Statement stmt, HashMap<Integer, Overlay> overlays) throws SQLException, SBException {

		// For each database row, finds the cached overlay by a linear scan and re-reads its header
		// when the stored timestamp is newer. The re-read goes into a temporary Overlay whose
		// fields are copied into the cached instance, so existing observers stay attached. Unknown
		// keys are added. The notifier ends up as the last overlay refreshed or added, or failing
		// that the first one removed.
		String sql = "SELECT ovr_id,updated ";
		sql += " FROM " + db.DBTableName("overlay");
		sql = db.modQuery(sql);
		ResultSet rs = stmt.executeQuery(sql);

		Overlay notifier = null;
		
		HashSet<Integer> keys = new HashSet<>();		

		while(rs.next()){

			int key = rs.getInt("ovr_id");
			keys.add(key);
			Date time = rs.getTimestamp("updated");
			boolean found = false;

			for (Overlay o : overlays.values()){

				if (o.getOvrID() == key){
					found = true;
					// A null database timestamp never triggers a refresh; a cached overlay without
					// one is always refreshed when the database has one.
					if(time != null && (o.getUpdated() == null || time.after(o.getUpdated()))){
						Overlay overlay = new Overlay(db, key);
						o.copy(overlay);
						// The grid is re-read only if it was already loaded; otherwise it loads
						// lazily at the new size.
						if(o.loaded) o.reload();
						notifier = o;
					}
					break;
				}

			}

			if(!found){
				notifier = new Overlay(db, key);
				overlays.put(key, notifier);
			}

		}

		//need to remove any deleted
		if(keys.size() < overlays.size()){

			// Every database key is now in the cache, so a larger cache means some cached overlays
			// were deleted from the database; those are removed through the iterator to avoid
			// concurrent modification.
			Iterator<Overlay> it = overlays.values().iterator();
			//if more members in overlays but no notifier yet, choose an overlay to call notify
			Overlay o;
			while(it.hasNext()){
				o = it.next(); 
				if(!keys.contains(o.getOvrID())){
					it.remove();
					if(notifier == null) notifier = o;
				}	
			}

		}

		if(notifier != null) notifier.changeNotify();

	}

	public int getOvrID() {
		return ovrID;
	}

	public String getName() {
		return name;
	}

	public String getDescrip() {
		return descrip;
	}

	private void changeNotify() {
		setChanged();
		notifyObservers();		
	}

	/**
	 * Copies header fields and an audit copy only; the grid and the loaded flag are left to the
	 * caller.
	 */
	private void copy(Overlay rhs) {

		ovrID = rhs.ovrID;
		nCols = rhs.nCols;
		nRows = rhs.nRows;
		name = rhs.name;
		descrip = rhs.descrip;
		maximiseText = rhs.maximiseText;
		useCodes = rhs.useCodes;
		audit = new Audit(rhs.audit);

	}

	private Date getUpdated() {
		return audit.updated;
	}

	/**
	 * Deletes the map rows before the header row.
	 */
	void delete() throws SQLException, SBException, SBPermissionException {

		if(db == null || !db.isConnected()) throw new SBException("Attempt to delete overlay with null or isconnected database.");
		if(this.ovrID <= 0) throw new SBException("Attempt to delete overlay with zero overlay ID.");
		if(!SBRestrictable.canWrite(db)){
			throw new SBPermissionException(SBRestrictable.getDeniedReason(true));
		}
		
		try(Statement stmt = db.getDatabase().createStatement()){

			String sql = "DELETE FROM " + db.DBTableName("ovr_map")
			+ " WHERE ovr_id=" + ovrID;
			stmt.executeUpdate(db.modQuery(sql));

			sql = "DELETE FROM " + db.DBTableName("overlay")
			+ " WHERE ovr_id=" + ovrID;	
			stmt.executeUpdate(db.modQuery(sql));

		}

	}

	/**
	 * Only the upper bounds are checked, so negative indices raise ArrayIndexOutOfBoundsException.
	 * The change reaches the database only through storeMap().
	 */
	public void setCell(int specID, int row, int col) throws SBException {

		if(row >= nRows || col >= nCols) throw new SBException("Attempt to set cell (" + row + "," + col + ") outside range: " + nRows + "," + nCols);
		specIDs[row][col] = specID;

		setChanged();
		mapChanged = true;

	}

	public boolean hasSpecID(int specID) {

		// 0 marks empty cells, so it is never reported as present.
		if(specID == 0) return false;
		loadQuietly();

		for(int r = 0; r < nRows; r++){
			for(int c = 0; c < nCols; c++){
				if(specIDs[r][c] == specID) return true;
			}
		}

		return false;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Prints and swallows any load failure. If the query fails, specIDs is left as zeroed grids
	 * with loaded still false, so callers see an empty map.
	 */
	private void loadQuietly() {
		if(!loaded){
			try {
				load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean getSelection(int row, int col) {
		loadQuietly();

		return selected[row][col];

	}

	public void setSelection(int row, int col, boolean which){
		selected[row][col] = which;
	}

	public void clearSelection(){
		for(int r = 0; r < nRows; r++){
			for(int c = 0; c < nCols; c++){
				this.selected[r][c] = false;
			}
		}
	}

	public boolean[][] getSelectionArrayCopy(){
		// Clones each row so the caller cannot alter this selection.
		boolean[][] selectedCopy = new boolean[selected.length][];
		for(int i = 0; i < selected.length; i++){
			selectedCopy[i]= selected[i].clone();
		}
		return selectedCopy;
	}

	/**
	 * Throws unless the row count and every row length match exactly; the values are then copied,
	 * not the array.
	 */
	public void setSelectionArray(boolean[][] newSelection){

		boolean wrongSize = false;
		if(newSelection.length != selected.length) wrongSize = true;
		if(!wrongSize){
			for (int i = 0; i < selected.length; i++){
				if(selected[i].length != newSelection[i].length){
					wrongSize = true;
					break;
				}
			}
		}
		if(wrongSize) throw new IllegalArgumentException("newSelection array is different size to selection.");

		for(int i = 0; i < selected.length; i++){
			for(int j = 0; j < selected[i].length; j++){
				selected[i][j] = newSelection[i][j];
			}
		}

	}

	/**
	 * Empties every selected cell but leaves the selection flags and mapChanged untouched.
	 */
	public void clearSelected() {

		for(int r = 0; r < nRows; r++){
			for(int c = 0; c < nCols; c++){
				if(selected[r][c]) specIDs[r][c] = 0;
			}
		}

	}

	public void setImages(boolean selected) {

		showImages = selected;

	}

	public boolean showImages() {

		return showImages;

	}

	/**
	 * Packs the taxa to the front while keeping their order. Row-major, cells [0,5,0][7,0,9]
	 * become [5,7,9][0,0,0]. Column-major, the read order is 7,5,9, giving [7,9,0][5,0,0].
	 * mapChanged is not set.
	 */
	public void autoArrange(boolean byRow){

		int[] specIDtemp = new int[nRows * nCols];//temp array of all taxa ordered as required
		int nTaxa = 0;

		if(byRow){
			for(int r = 0; r < nRows; r++){
				for(int c = 0; c < nCols; c++){
					if(this.specIDs[r][c] > 0){
						specIDtemp[nTaxa++] = specIDs[r][c];
					}
				}
			}
			int i = 0;
			for(int r = 0; r < nRows; r++){
				for(int c = 0; c < nCols; c++){
					if(i < nTaxa){
						specIDs[r][c] = specIDtemp[i++];
					}else{
						specIDs[r][c] = 0;
					}

				}
			}
		}else{
			for(int c = 0; c < nCols; c++){
				for(int r = 0; r < nRows; r++){
					if(this.specIDs[r][c] > 0){
						specIDtemp[nTaxa++] = specIDs[r][c];
					}
				}
			}
			int i = 0;
			for(int c = 0; c < nCols; c++){
				for(int r = 0; r < nRows; r++){
					if(i < nTaxa){
						specIDs[r][c] = specIDtemp[i++];
					}else{
						specIDs[r][c] = 0;
					}

				}
			}
		}

	}

	@Override
	public int compareTo(Object o) {
		if(o instanceof Overlay){
			Overlay rhs = (Overlay)o;
			return this.name.compareToIgnoreCase(rhs.name);
		}else{
			return 0;
		}

	}

	/**
	 * Empties every cell holding specID, whatever its position, without setting mapChanged.
	 */
	public void clearTaxon(int specID) {
		loadQuietly();
		for(int c = 0; c < nCols; c++){
			for(int r = 0; r < nRows; r++){
				if(specIDs[r][c] == specID){
					specIDs[r][c] = 0;
				}
			}
		}
		
	}

	/**
	 * Swaps donor for target in each matching cell; it sets the Observable changed flag but not
	 * mapChanged.
	 */
	void replaceSpecID(int donor, int target) {
		loadQuietly();
		for(int c = 0; c < nCols; c++){
			for(int r = 0; r < nRows; r++){
				if(specIDs[r][c] == donor){
					specIDs[r][c] = target;
					setChanged();
				}
			}
		}
	}

}
