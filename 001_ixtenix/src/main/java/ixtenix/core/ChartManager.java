package ixtenix.core;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.legacy.LegacyChartCache;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import model2_1.Audit;
import model2_1.CompositeStandard;
import model2_1.SBdb;
import model2_1.Userdef;
import util.SBException;

/**
 *
 * The ChartManager loads panel and block templates from the database on demand
 * and keeps them cached by ID and by type.
 *
 */
public class ChartManager {
    public static final EnumMap<ixtenix.correlation.CorrelationType, ixtenix.correlation.CorrelationStandard[]> corrStds;
    public static final int CORR_STD_LENGTH;
    public static final String INT_CHART_LOC_STRING = "INTS";
    public static final String TXDB_CHART_LOC_STRING = "TXDB";
    public static final String DIALOGIGDSCH_CHART_LOC_STRING_PREFIX = "DSC";

    static {
        // Derived from the number of scopes rather than from the array lengths below. Adding a
        // scope changes this value without changing the three-element arrays in corrStds.
        CORR_STD_LENGTH = CorrelationScope.values().length-1;
        
        corrStds = new EnumMap<>(CorrelationType.class);

        // Every type maps to an array in the same order: ALL, OCCTWO, OCCALL. Index-based lookups
        // depend on that order staying the same for every type.
        corrStds.put(CorrelationType.EVENT, new CorrelationStandard[]{
            
            new CorrelationStandard(CorrelationScope.ALL,CorrelationType.EVENT),
            new CorrelationStandard(CorrelationScope.OCCTWO,CorrelationType.EVENT),
            new CorrelationStandard(CorrelationScope.OCCALL,CorrelationType.EVENT)
        });
        corrStds.put(CorrelationType.SURFACE,new CorrelationStandard[]{
            new CorrelationStandard(CorrelationScope.ALL,CorrelationType.SURFACE),
            new CorrelationStandard(CorrelationScope.OCCTWO,CorrelationType.SURFACE),
            new CorrelationStandard(CorrelationScope.OCCALL,CorrelationType.SURFACE)
        });
        corrStds.put(CorrelationType.CHRONO,new CorrelationStandard[]{
            new CorrelationStandard(CorrelationScope.ALL,CorrelationType.CHRONO),
            new CorrelationStandard(CorrelationScope.OCCTWO,CorrelationType.CHRONO),
            new CorrelationStandard(CorrelationScope.OCCALL,CorrelationType.CHRONO)});
        corrStds.put(CorrelationType.LITHO,new CorrelationStandard[]{
            new CorrelationStandard(CorrelationScope.ALL,CorrelationType.LITHO),
            new CorrelationStandard(CorrelationScope.OCCTWO,CorrelationType.LITHO),
            new CorrelationStandard(CorrelationScope.OCCALL,CorrelationType.LITHO)});
        corrStds.put(CorrelationType.BIOZONE,new CorrelationStandard[]{
            new CorrelationStandard(CorrelationScope.ALL,CorrelationType.BIOZONE),
            new CorrelationStandard(CorrelationScope.OCCTWO,CorrelationType.BIOZONE),
            new CorrelationStandard(CorrelationScope.OCCALL,CorrelationType.BIOZONE)
        });
    }
    
    final SBdb sbdb;

    // Caches for panels and blocks.
    // Null value in byType objects means it hasnt been retrieved
    private final HashMap<Integer,PanelTemplate> panelsByID;
    private final EnumMap<PanelType,List<PanelTemplate>> panelsByType;
    private final HashMap<Integer,BlockTemplate> blocksByID;
    private final EnumMap<BlockType,List<BlockTemplate>> blocksByType;
    private final HashMap<Integer,ChartTemplate> charts; //maps the IDs to charts

    //Chart correlation templates
    private final HashMap<Integer,CorrelationTemplate> corrTemplates;
    private final EnumMap<CorrelationType,List<CorrelationTemplate>> corrByType;

    //Legacy chart cache
    private final LegacyChartCache legacyChartCache = new LegacyChartCache();

    //Weak hash set of the panel default listeners
    private final WeakHashMap<PanelIsDefaultListener,Object> panelDefaultListeners = new WeakHashMap<>();
    /**
     * Shared placeholder value, so that the weak maps can be used as sets of their keys.
     */
    private final static Object object = new Object();

    //Chart Containers
    private final WeakHashMap<ChartContainer,Object> chartContainers = new WeakHashMap<>();

    public ChartManager(SBdb sbdb){
        this.sbdb = sbdb;
        panelsByType = new EnumMap<>(PanelType.class);
        // A null entry means that type has not been queried yet. An empty list means it was
        // queried and nothing was found. The lazy loaders depend on this difference.
        for(PanelType p : PanelType.values()) panelsByType.put(p, null );

        blocksByType = new EnumMap<>(BlockType.class);
        for(BlockType b : BlockType.values()) blocksByType.put(b, null);

        panelsByID = new HashMap<>();
        blocksByID = new HashMap<>();
        charts = new HashMap<>();
        corrTemplates = new HashMap<>();

        corrByType = new EnumMap<>(CorrelationType.class);
        for(CorrelationType t : CorrelationType.values()) corrByType.put(t, null);
    }

    @Override
    public String toString(){
       return "Chart Manager";
    }


   
    private List<PanelTemplate > getPanels( PanelType type ) throws SQLException, SBException{
        List<PanelTemplate> list = panelsByType.get(type);
        // The first request for a type hits the database. Later requests return the cached list
        // itself, which callers must copy before changing it.
        if(list == null){
            loadPanels(type);//try to load it from database
            list = panelsByType.get(type);            
        }
        return list;
    }

   /**
    *
    * @param type: type of panel, null returns all panel types
    * @param projID
    * @param includeGlobal
    * @return
    * @throws SQLException
    * @throws SBException
    */
    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal) throws SQLException, SBException{
       
        List<PanelTemplate> list;
        if(type == null){
            // A null type covers only panels already in the ID cache. Nothing is read from the
            // database for types that have not been loaded.
            list = new LinkedList<>(panelsByID.values());
        } else {
            list = new LinkedList<>(getPanels(type));
        }
        // A null project skips filtering. Project 0 keeps only templates whose project is not
        // above 0. Any other project keeps its own templates, plus global ones when includeGlobal
        // is set. For example, with projID 5 and includeGlobal false, templates of project 0 and
        // project 7 are both removed.
        if(projID == null) return list;
        Iterator<PanelTemplate> it = list.iterator();
        while(it.hasNext()){
            PanelTemplate pTemp = it.next();
            if(projID == 0 ){
                if(pTemp.getProjID() > 0) it.remove();
            } else if(pTemp.getProjID() == 0) {
                if(!(includeGlobal)) it.remove();
            } else if ( pTemp.getProjID() != projID ) {
                  it.remove();
            }
        }
        return list;
    }

    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SQLException, SBException{
        List<PanelTemplate> panels = getPanels(type, projID, includeGlobal);
        // Sorts the copied list in place, so the cache order is never changed.
        Collections.sort(panels, comparator);
        return panels;
    }
    
    /**
     * Get the blocks of the provided type, isGlobal or isproject<br>
     * if projID , then get the blocks which ARE in this project
     * if projID == 0 will return GLOBAL blocks only (project = 0)
     * @param type
     * @param projID : Warning, set projID to null to get all templates, projID == 0 will return GLOBAL blocks only
     * @param includeGlobal
     * @return
     * @throws SQLException
     */
    public List<BlockTemplate> getBlocks( BlockType type, Integer projID, boolean includeGlobal) throws SQLException{
        List<BlockTemplate> list;
        if(type != null){
            list = new LinkedList<>(getBlockTemplates(type));
        } else {
            list = new LinkedList<>(blocksByID.values());
        }
        // Same project filter as for panels. A null projID returns the copy unfiltered.
        if(projID == null) return list;
        Iterator<BlockTemplate> it = list.iterator();
        while(it.hasNext()){
            BlockTemplate bTemp = it.next();
            if(projID == 0 ){
                if(bTemp.getProjID() > 0) it.remove();
            } else if(bTemp.getProjID() == 0) {
                if(!(includeGlobal)) it.remove();
            } else if ( bTemp.getProjID() != projID ) {
                  it.remove();
            }
        }
        return list;
    }
    /**
     * Get the blocks of the provided type, isGlobal or isproject, sorted<br>
     * if projID , then get the blocks which ARE in this project
     * if projID == 0 will return GLOBAL blocks only (project = 0)
     * @param type
     * @param projID
     * @param includeGlobal
     * @param comparator
     * @return
     * @throws SQLException 
     */
    public List<BlockTemplate> getBlocks(BlockType type, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SQLException{
        List<BlockTemplate> blocks = getBlocks( type,  projID,  includeGlobal);
        Collections.sort(blocks, comparator);
        return blocks;
    }
    private List<BlockTemplate> getBlockTemplates( BlockType type ) throws SQLException{
        List<BlockTemplate> list = blocksByType.get(type);
        if(list == null){
           loadBlocks( type );//try to load it from database
           list = blocksByType.get(type);
        }
        return list;
    }


    /** Returns an existing panelTemplate,
     * if it could not be found, it is loaded from the database,
     * the PanelTemplate is also added to the Cache
     * @param panelID
     * @return
     * @throws SQLException
     * @throws SBException
     */
    public PanelTemplate getPanelTemplate ( int panelID ) throws SQLException, SBException{
        // Both the check and the load happen under the lock. The result is null if no row exists,
        // because loadPanelTemplate caches nothing in that case.
        synchronized(panelsByID){
            if(panelsByID.get(panelID)==null){
                loadPanelTemplate( panelID );
            }
            return panelsByID.get(panelID);
        }
    }

    /**
     * returns an existing blockTemplate,
     * if it could not be found, it is loaded from the database,
     * the blockTemplate is also added to the Cache
     * @param ID
     * @return
     * @throws SQLException
     * @throws BlockTemplateChildException
     */
    public BlockTemplate getBlockTemplate ( int ID ) throws SQLException, BlockTemplateChildException{
        synchronized(blocksByID){
            if(blocksByID.get(ID)==null){
                loadBlockTemplate( ID );
            }
            return blocksByID.get(ID);
        }
    }

    public BlockTemplate getParentBlockTemplate(int childID) throws SQLException {
        // This only works when the block table has the parent column.
        if(!sbdb.hasChartBlockWellID()) throw new IllegalStateException("Parent block field does not exist in database");
        StringBuilder query = new StringBuilder()
            .append("SELECT parent_id")
            .append(" FROM ").append(sbdb.DBTableName("CHTBLOCK"))
            .append(" where block_id=").append(childID);
        try(Statement stmt = sbdb.getDatabase().createStatement();){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(query.toString()));
            if(rs.next()){
                int parentID = rs.getInt("parent_id");
                // getInt returns 0 for SQL NULL, so 0 is treated as having no parent.
                if(parentID == 0) throw new IllegalStateException("Parent ID not found");
                return getBlockTemplate(parentID);
            } else {
                throw new IllegalStateException("Parent ID not found");
            }
        }
    }

  

    //******************************************************************************************************
    // LOAD TEMPLATES
    //******************************************************************************************************
    private void loadPanelTemplate( int panelID ) throws SQLException, SBException{
        StringBuilder query = new StringBuilder()
            .append("SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,grpset_id,proj_id,agecurve_id,")
            .append(Audit.sqlFieldString()).append(",acm")
            .append(" FROM ").append(sbdb.DBTableName("CHTPANL"))
            .append(" WHERE panel_id=").append(panelID);
        try(Statement stmt = sbdb.getDatabase().createStatement();){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(query.toString()));
            if(rs.next()){
                try {
                    // Caches the template as a side effect. The return value is not needed here.
                    getPanelTemplateFromResultSet( rs );
                } catch (Exception ex) {
                    // Type and prop are read only to make the log message more useful. If reading
                    // them fails, that failure is ignored so the original exception is the one
                    // rethrown.
                    String panelType = "";
                    String props = "";
                    try {
                        panelType = rs.getString("type");
                        props = rs.getString("prop");

                    } catch (Exception ex1) {
                    }
                    Logger.getLogger(ChartManager.class.getName()).log(Level.WARNING, "Exception occurred while opening panel template. Panel type:" + panelType + ", Props: " + props, ex);
                    throw ex;
                }
            } else {
                System.out.println("NO PANEL FOUND");
            }
        }
    }

   /**
    *
    * @param rs
    * @return
    * @throws SQLException
    * @throws SBException if panel type is not recognized
    */
    private PanelTemplate getPanelTemplateFromResultSet( ResultSet rs ) throws SQLException, SBException{
        int panelID = rs.getInt("panel_id");
        // The unlocked check avoids building a template that is already cached. The check is
        // repeated under the lock so that an entry added by another thread in the meantime is
        // never replaced.
        if(panelsByID.get(panelID)!=null) return panelsByID.get(panelID);

        PanelTemplate sbPanelTemplate = createPanelTemplateFromResultSet(panelID,rs);

        synchronized(panelsByID){
            if(panelsByID.get(panelID)==null){
              putPanelTemplate(sbPanelTemplate);  
            } else {
                System.out.println(sbPanelTemplate + " was already loaded.");
            }
        }
        return sbPanelTemplate;
    }
    
    private PanelTemplate createPanelTemplateFromResultSet(int panelID, ResultSet rs) throws SQLException, SBException{
        // Trimmed so that padding does not stop valueOf from matching. An unrecognised name
        // becomes UnknownPanelTypeException.
        String panelTypeString = rs.getString("type").trim();

        PanelType type;
        try {
            type = PanelType.valueOf(panelTypeString);
        } catch (IllegalArgumentException e){
            throw new UnknownPanelTypeException(panelTypeString);
        }
        // Only a first character of 'Y' counts as visible. Any other value is false.
        boolean isVisible = (rs.getString("isvisible").charAt(0) == 'Y');
        String descr = rs.getString("descr");
        String comments = rs.getString("comments");
        char defaultChar = rs.getString("isdefault").charAt(0);
        boolean defaultTemplate = defaultChar == 'Y';
        String prop = rs.getString("prop");
        PanelPropertiesBuilder builder = new PanelPropertiesBuilder(type,prop);
        builder.schID(rs.getInt("sch_id"));
        builder.cmpStdID(rs.getInt("std_id"));
        builder.envSchID(rs.getInt("envsch_id"));
        builder.synSchID(rs.getInt("synsch_id"));
        builder.grpSetID(rs.getInt("grpset_id"));
        int projID = rs.getInt("proj_id");
        builder.ageCurveID( rs.getInt("agecurve_id"));
        Audit audit = new Audit(rs);
        int acm = rs.getInt("acm");



        // One statement is shared by all member queries and closed in the finally block. Running a
        // new query on it closes the previous ResultSet, so each result is fully read before the
        // next query starts.
        Statement stmt = null;
        try {

            //Load the member block of depth-age and subsidence panels
            if ((type == PanelType.DEPTHAGE) || (type == PanelType.SUBSIDENCE)) {
                StringBuilder query = new StringBuilder()
                    .append("SELECT block_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTPANL_BLKMBR"))
                    .append(" WHERE panel_id=").append(panelID);
                stmt = sbdb.getDatabase().createStatement();
                ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                // Only the first member block row is used.
                if (rs2.next()) {
                    int blockID = rs2.getInt("block_id");
                    BlockTemplate templ = getBlockTemplate(blockID);
                    builder.mbrBlock( ChartFactory.createBlock(sbdb,templ) );
                }
            }
            //Now load all taxon occurrences
            if (PanelType.isTaxonPanel(type)) {
                StringBuilder query = new StringBuilder()
                    .append("SELECT panel_no,type,isdefault,overplot,prop,std_id,caption,spec_id,grp_id,grpset_id,cat_mnem,foreach,highlight_grp_id,sch_id,exclude_grp_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTPANLMBR"))
                    .append(" WHERE panel_id=").append(panelID).append(" ORDER BY panel_no");

                if (stmt == null) {
                    stmt = sbdb.getDatabase().createStatement();
                }
                ResultSet rs3 = stmt.executeQuery(sbdb.modQuery(query.toString()));

                List<PanelTaxonOcc> occList = new LinkedList<>();
                while (rs3.next()) {
                    PanelTaxonType taxonType = PanelTaxonType.valueOf(rs3.getString("type"));
                    boolean isDefault = rs3.getBoolean("isdefault");
                    // Any non-null overplot value counts as true.
                    boolean overplot = rs3.getString("overplot") != null;
                    String props = rs3.getString("prop");
                    String occProps = null;
                    // The last piece holds the panel properties. The first piece holds the
                    // occurrence properties only when there is more than one piece. For example,
                    // "a^b" gives occProps "a" and panelProps "b", while "b" gives occProps null.
                    // With "a^b^c" the middle piece is ignored. For "a^", split drops the trailing
                    // empty string, giving occProps null and panelProps "a".
                    String[] splits = props.split("\\^");
                    String panelProps = splits[splits.length-1];
                    if(splits.length > 1) occProps = splits[0];
                    int stdID = rs3.getInt("std_id");
                    // A std_id of 0, or NULL, means no composite standard.
                    CompositeStandard std = stdID > 0 ? sbdb.getCompositeStandard(stdID) : null;
                    
                    PanelTaxonOcc ptOcc = new PanelTaxonOcc(taxonType, isDefault, panelProps, std, overplot);
                    ptOcc.setCaption(CaptionTemplate.getDisplayString(rs3.getString("caption")));
                    ptOcc.specID(rs3.getInt("spec_id"), sbdb);

                    ptOcc.groupID(rs3.getInt("grp_id"), sbdb);
                    ptOcc.setID(rs3.getInt("grpset_id"), sbdb);
                    ptOcc.catMnem(rs3.getString("cat_mnem"), sbdb);
                    ptOcc.forEach(rs3.getInt("foreach"));
                    ptOcc.highlightGroup(rs3.getInt("highlight_grp_id"), sbdb);
                    ptOcc.hdrScheme(rs3.getInt("sch_id"), sbdb);
                    ptOcc.exclGrp(rs3.getInt("exclude_grp_id"), sbdb);
                    ptOcc.setOccProps(occProps, std);
                    occList.add(ptOcc);
                }
                query = new StringBuilder()
                    .append("SELECT panel_no,spec_type_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTSPECTYPE"))
                    .append(" WHERE panel_id=").append(panelID);
                ResultSet rs4 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                while (rs4.next()) {
                    
                    int occNo = rs4.getInt("panel_no");
                    // The panel_no is used directly as a list index. A panel_no with no matching
                    // occurrence throws IndexOutOfBoundsException.
                    PanelTaxonOcc ptOcc = occList.get(occNo);
                    
                    ptOcc.getProperties().addSubType(rs4.getInt("spec_type_id"));
                }
                // Occurrences are added only after their subtypes are attached, in panel_no order.
                for (PanelTaxonOcc occ : occList) {
                    builder.innerPanel(occ);
                }
            }
            if ( PanelType.isAnalystPanel( type ) ) {
                StringBuilder query = new StringBuilder()
                    .append("SELECT analyst_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTANALYST"))
                    .append(" WHERE panel_id=").append(panelID);
                if(stmt == null) stmt = sbdb.getDatabase().createStatement();
                ResultSet rs5 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                while(rs5.next()){
                    Userdef user = sbdb.getUser(rs5.getInt("analyst_id"));
                    // Analyst IDs that sbdb cannot resolve are skipped.
                    if(user != null) builder.analyst( user );
                }
            }
            if (type == PanelType.WLOG || type == PanelType.VS){
                StringBuilder query = new StringBuilder()
                    .append("SELECT abr,prop")
                    .append(" FROM ").append(sbdb.DBTableName("CHTLOG"))
                    .append(" WHERE panel_id=").append(panelID).append(" ORDER BY abr");
                if(stmt == null) stmt = sbdb.getDatabase().createStatement();
                ResultSet rs6 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                while(rs6.next()){
                    String abr = rs6.getString("abr");
                    String defString = rs6.getString("prop");
                    builder.logDef(abr, defString);
                }
            }

            // Built only after every member query has run, so the properties hold the member
            // block, the occurrences, the analysts and the log definitions.
            PanelProperties panelProperties = builder.build(sbdb);
            
            return new PanelTemplate(type, panelID, isVisible, descr, comments, defaultTemplate, panelProperties, projID, audit, acm);
        } finally{
            // Closing the shared statement also closes any result set still open on it.
            if(stmt != null ) stmt.close();
        }
    }

    private void loadPanels( PanelType type ) throws SQLException, SBException{
        StringBuilder query = new StringBuilder()
            .append(
                "SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,grpset_id,proj_id,agecurve_id,")
            .append(Audit.sqlFieldString()).append(",acm")
            .append(" FROM ").append(sbdb.DBTableName("CHTPANL"))
            .append(" WHERE type='").append(type.name()).append("' AND isvisible='Y'");

        Statement stmt = sbdb.getDatabase().createStatement();
        List<PanelTemplate> list = new LinkedList<>();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(query.toString()));
            while( rs.next()){
                PanelTemplate sbPanelTemplate = null;
                try {
                    // Going through the ID cache reuses panels already loaded and caches new ones,
                    // so both caches hold the same instances.
                    sbPanelTemplate = getPanelTemplateFromResultSet(rs);
                } catch (Exception ex) {
                    String panelType = "";
                    String props = "";
                    try {
                        panelType = rs.getString("type");
                        props = rs.getString("prop");

                    } catch (Exception ex1) {
                    }
                    Logger.getLogger(ChartManager.class.getName()).log(Level.WARNING, "Exception occurred while opening panel template. Panel type:" + panelType + ", Props: " + props, ex);
                }
                if(sbPanelTemplate != null) list.add(sbPanelTemplate);
            }
        } finally{
            stmt.close(); //CLOSING STATEMENT CLOSES RS
        }
        // The list is stored even when empty, so the type is not queried again. If the query
        // throws, nothing is stored and the next call retries.
        panelsByType.put(type, list);
    }


    private void loadBlocks( BlockType type ) throws SQLException{
        String sql=getBlockSelectString(sbdb) + " WHERE type='" + type.name() +"'";
        List<BlockTemplate> results = new LinkedList<>();
        try( Statement stmt = sbdb.getDatabase().createStatement();){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()){
                BlockTemplate t = getBlockTemplateFromResultSet(rs);
                results.add(t);
            }
            // This is a second pass because loadPanels runs its queries on this statement, which
            // would close rs if it were still being read.
            ListIterator<BlockTemplate> it = results.listIterator();
            while(it.hasNext()){
                BlockTemplate t = it.next();
                t.loadPanels( sbdb , stmt );
                // A child is attached to its parent and removed from the type list. This expects
                // the parent to already be in blocksByID. A child is added only if the parent has
                // none for that well ID.
                if(t.getParentID() != null){
                    BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(t.getParentID());
                    BlockTemplateChild child = (BlockTemplateChild) t;
                    if(parent.getChild(child.getWellID()) == null) parent.addChild((BlockTemplateChild)t);
                    it.remove();
                }
            }
        }
        // After the loop the list holds only blocks without a parent.
        blocksByType.put(type, results);
    }

    private static String getBlockSelectString(SBdb sbdb) {
        StringBuilder query = new StringBuilder()
            .append("SELECT block_id,type,descr,comments,proj_id,")
            .append(Audit.sqlFieldString())
            .append(",acm");
        // These columns exist only in databases that have the parent field. Reading them is
        // skipped otherwise.
        if(sbdb.hasChartBlockWellID()) query.append(",parent_id,well_id");
        query.append(" FROM ").append(sbdb.DBTableName("CHTBLOCK"));
        return query.toString();
    }

}
