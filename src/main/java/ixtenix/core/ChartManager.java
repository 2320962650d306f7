/*
 * Keeps in-memory caches of panel, block, correlation and chart templates for one SBdb, loading
 * them from the database on first request by ID or by type, and offers searches, usage checks,
 * deletes, merges and refreshes that keep the caches, the database and the registered
 * ChartContainer and default-panel listeners in step. By-ID maps hold every loaded template, while
 * by-type lists start as null and are filled whole on first request, after which the put methods
 * append to them. Parent blocks are cached by ID, and their per-well child blocks are reached only
 * through the parent. The static copyToWs, writeXML, parseXMLDocument and copyToDb methods move
 * templates between a manager on a connected database and one on an unconnected workspace, linking
 * each workspace object to its database counterpart.
 */
package ixtenix.core;
import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipFile;
import javax.swing.JOptionPane;
import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrTemplateOcc;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationScope;
import ixtenix.correlation.CorrelationStandard;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.correlation.CorrelationType;
import ixtenix.legacy.LegacyChart;
import ixtenix.legacy.LegacyChartCache;
import ixtenix.legacy.LegacyChartConverter;
import ixtenix.legacy.LegacyChartPanelOption;
import ixtenix.legacy.LegacyChartType;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelPropertiesBuilder;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;
import ixtenix.panel.PanelTaxonType;
import ixtenix.panel.PanelType;
import ixtenix.panel.SBPanel;
import model2_1.AgeCurve;
import model2_1.Audit;
import model2_1.Category;
import model2_1.CompositeStandard;
import model2_1.EnvScheme;
import model2_1.IGDScheme;
import model2_1.IGDUnitBase;
import model2_1.LithostratUnit;
import model2_1.LogDef;
import model2_1.SBEvent;
import model2_1.SBRestrictable;
import model2_1.SBdb;
import model2_1.Surface;
import model2_1.Taxon;
import model2_1.TxGroup;
import model2_1.TxGroupSet;
import model2_1.Userdef;
import model2_1.Well;
import model2_1.WsWell;
import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathBuilder;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SBPermissionException;
import util.UnmatchedException;
import util.process.ModelProcess;

/**
 *
 * The ChartManager loads panel and block templates from the database on demand
 * and keeps them cached by ID and by type.
 *
 */
public class ChartManager {
    /**
     * Fixed correlation standards for each correlation type, one per scope in the order ALL,
     * OCCTWO, OCCALL; getCorrStd searches the array of a type for a scope and returns the same
     * shared instance each time.
     */
    public static final EnumMap<ixtenix.correlation.CorrelationType, ixtenix.correlation.CorrelationStandard[]> corrStds;
    /**
     * Number of CorrelationScope constants minus one; computed in the static block before corrStds
     * is filled.
     */
    public static final int CORR_STD_LENGTH;
    /**
     * Location code stored in the location column of CHTPREF_SCH rows; getIGDSchemeUsages and
     * getTabs match the same literal and show it as a readable tab name.
     */
    public static final String INT_CHART_LOC_STRING = "INTS";
    /**
     * Second location code for CHTPREF_SCH rows, matched by the same literal in getIGDSchemeUsages
     * and getTabs and shown there under a readable name.
     */
    public static final String TXDB_CHART_LOC_STRING = "TXDB";
    public static final String DIALOGIGDSCH_CHART_LOC_STRING_PREFIX = "DSC";

    static {
        CORR_STD_LENGTH = CorrelationScope.values().length-1;
        
        // Only the five types put below get an entry, so getCorrStd must be called with one of
        // them; any other type finds no array.
        corrStds = new EnumMap<>(CorrelationType.class);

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
    
    /**
     * The database or workspace that every query, store and commit here goes through;
     * package-private so the static copy methods can reach the sbdb of both a database manager and
     * a workspace manager.
     */
    final SBdb sbdb;

    // Caches for panels and blocks.
    // Null value in byType objects means it hasnt been retrieved
    private final HashMap<Integer,PanelTemplate> panelsByID;
    /**
     * One list per PanelType, null until loadPanels fills it; it holds only visible templates,
     * since putPanelTemplate appends only visible ones and loadPanels queries isvisible='Y'.
     */
    private final EnumMap<PanelType,List<PanelTemplate>> panelsByType;
    /**
     * Cache of parent block templates by ID; child templates are never put here because
     * putBlockTemplate returns early for a template with a parent ID, so children are found
     * through their parent by well ID.
     */
    private final HashMap<Integer,BlockTemplate> blocksByID;
    /**
     * One list per BlockType, null until loadBlocks runs for that type; it holds parent templates
     * only, for the same reason as blocksByID.
     */
    private final EnumMap<BlockType,List<BlockTemplate>> blocksByType;
    /**
     * Chart templates by ID; there is no by-type list, so getCharts and the offline searches see
     * only charts already loaded.
     */
    private final HashMap<Integer,ChartTemplate> charts; //maps the IDs to charts

    //Chart correlation templates
    private final HashMap<Integer,CorrelationTemplate> corrTemplates;
    /**
     * One list per CorrelationType, null until loadCorrTemplates fills it; entries are the same
     * objects as in corrTemplates because loadCorrTemplates swaps in cached instances.
     */
    private final EnumMap<CorrelationType,List<CorrelationTemplate>> corrByType;

    //Legacy chart cache
    private final LegacyChartCache legacyChartCache = new LegacyChartCache();

    //Weak hash set of the panel default listeners
    private final WeakHashMap<PanelIsDefaultListener,Object> panelDefaultListeners = new WeakHashMap<>();
    /**
     * Placeholder value for the two WeakHashMaps, which are used as weak sets of listeners keyed
     * by the listener itself.
     */
    private final static Object object = new Object();

    //Chart Containers
    private final WeakHashMap<ChartContainer,Object> chartContainers = new WeakHashMap<>();

    /**
     * Every by-type map gets an explicit null for each enum constant so the lazy getters can tell
     * a type that was never loaded (null) from one that was loaded and has no templates (empty
     * list).
     */
    public ChartManager(SBdb sbdb){
        this.sbdb = sbdb;
        panelsByType = new EnumMap<>(PanelType.class);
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


   
    /**
     * Returns the cached list itself, not a copy, so callers inside this class read and change the
     * same list that putPanelTemplate appends to; loadPanels fills it on the first call for a
     * type, and if that load throws, the entry stays null and the next call tries again.
     */
    private List<PanelTemplate > getPanels( PanelType type ) throws SQLException, SBException{
        List<PanelTemplate> list = panelsByType.get(type);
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
       
        // Works on a new LinkedList so the filtering below and the caller's later changes leave
        // the cache untouched.
        List<PanelTemplate> list;
        if(type == null){
            // With no type the list is a snapshot of panelsByID: only panels already loaded,
            // invisible ones included, and nothing is read from the database.
            list = new LinkedList<>(panelsByID.values());
        } else {
            list = new LinkedList<>(getPanels(type));
        }
        // A null project means no project filtering at all.
        if(projID == null) return list;
        Iterator<PanelTemplate> it = list.iterator();
        while(it.hasNext()){
            PanelTemplate pTemp = it.next();
            // Project 0 keeps only global panels (project 0 or below); any other project keeps its
            // own panels and, when includeGlobal is set, the global ones. Example: panels in
            // projects 0, 3 and 5 with projID 3 and includeGlobal false leave only the project 3
            // panel; with includeGlobal true the project 0 panel stays as well.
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

    /**
     * Sorts the fresh filtered list in place with the given comparator, such as
     * TemplateComparator, so the cache order is not affected.
     */
    public List<PanelTemplate> getPanels(PanelType type, Integer projID, boolean includeGlobal, Comparator<TemplateDescr> comparator) throws SQLException, SBException{
        List<PanelTemplate> panels = getPanels(type, projID, includeGlobal);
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
        // Same filtering as the panel overload: a copy of the by-type list, or of every cached
        // parent block when type is null, then the project rule applied to the copy.
        List<BlockTemplate> list;
        if(type != null){
            list = new LinkedList<>(getBlockTemplates(type));
        } else {
            list = new LinkedList<>(blocksByID.values());
        }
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
    /**
     * Lazy by-type access for blocks: loadBlocks fills the list on the first request and the
     * cached list itself is returned.
     */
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
        // Held on panelsByID so two threads asking for the same missing ID do not both load it;
        // when no row has the ID, loadPanelTemplate only prints a message and this returns null.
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
        // Only parent blocks are cached, so asking for a child block ID always reaches
        // loadBlockTemplate, which throws BlockTemplateChildException for it; an ID with no row
        // returns null.
        synchronized(blocksByID){
            if(blocksByID.get(ID)==null){
                loadBlockTemplate( ID );
            }
            return blocksByID.get(ID);
        }
    }

    public BlockTemplate getParentBlockTemplate(int childID) throws SQLException {
        // The parent link lives in the parent_id column, so without that column there is nothing
        // to look up.
        if(!sbdb.hasChartBlockWellID()) throw new IllegalStateException("Parent block field does not exist in database");
        StringBuilder query = new StringBuilder()
            .append("SELECT parent_id")
            .append(" FROM ").append(sbdb.DBTableName("CHTBLOCK"))
            .append(" where block_id=").append(childID);
        try(Statement stmt = sbdb.getDatabase().createStatement();){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(query.toString()));
            if(rs.next()){
                int parentID = rs.getInt("parent_id");
                // getInt reads a NULL parent_id as 0, so a top-level block also ends here.
                if(parentID == 0) throw new IllegalStateException("Parent ID not found");
                // The parent is returned through getBlockTemplate, so it is loaded and cached as a
                // side effect.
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
        // The column list must cover everything createPanelTemplateFromResultSet and Audit read
        // from the row; loadPanels, searchPanels and refreshPanelTemplate build the same list.
        StringBuilder query = new StringBuilder()
            .append("SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,grpset_id,proj_id,agecurve_id,")
            .append(Audit.sqlFieldString()).append(",acm")
            .append(" FROM ").append(sbdb.DBTableName("CHTPANL"))
            .append(" WHERE panel_id=").append(panelID);
        try(Statement stmt = sbdb.getDatabase().createStatement();){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(query.toString()));
            if(rs.next()){
                // Any failure is logged with the stored type and property string to help find the
                // bad row, then rethrown; the inner reads are guarded because the row itself may
                // be what failed.
                try {
                    getPanelTemplateFromResultSet( rs );
                } catch (Exception ex) {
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
                // An unknown ID leaves the cache unchanged, so getPanelTemplate then returns null.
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
        // A quick unlocked check first: a panel already cached is returned without building
        // anything.
        int panelID = rs.getInt("panel_id");
        if(panelsByID.get(panelID)!=null) return panelsByID.get(panelID);

        // Built outside the lock because building runs more queries and may load and cache member
        // blocks.
        PanelTemplate sbPanelTemplate = createPanelTemplateFromResultSet(panelID,rs);

        // Checked again under the lock, since another thread may have cached the same ID while
        // this one was building; only the first one built is put, so putPanelTemplate meets no
        // duplicate from here.
        synchronized(panelsByID){
            if(panelsByID.get(panelID)==null){
              putPanelTemplate(sbPanelTemplate);  
            } else {
                System.out.println(sbPanelTemplate + " was already loaded.");
            }
        }
        return sbPanelTemplate;
    }
    
    /**
     * Builds a panel template from the current CHTPANL row without touching the panel cache, then
     * reads extra tables by type: the member block for depth-age and subsidence panels, inner
     * taxon occurrences and their specimen subtypes for taxon panels, analysts, and log
     * definitions for WLOG and VS panels. All columns of the caller's row are read before any
     * extra query, and the extra queries share one Statement made on first need and closed in the
     * finally block.
     */
    private PanelTemplate createPanelTemplateFromResultSet(int panelID, ResultSet rs) throws SQLException, SBException{
        // Trimmed because PanelType.valueOf needs the exact constant name and any padding around
        // the stored value would make it fail.
        String panelTypeString = rs.getString("type").trim();

        PanelType type;
        try {
            type = PanelType.valueOf(panelTypeString);
        } catch (IllegalArgumentException e){
            // An unknown type name becomes UnknownPanelTypeException, the SBException callers get
            // for unrecognised panels.
            throw new UnknownPanelTypeException(panelTypeString);
        }
        // Only a value starting with 'Y' counts as visible; 'N' or any other first character is
        // invisible.
        boolean isVisible = (rs.getString("isvisible").charAt(0) == 'Y');
        String descr = rs.getString("descr");
        String comments = rs.getString("comments");
        char defaultChar = rs.getString("isdefault").charAt(0);
        // Default status uses the same 'Y' flag rule.
        boolean defaultTemplate = defaultChar == 'Y';
        String prop = rs.getString("prop");
        // The builder starts from the type and the stored property string; getInt returns 0 for
        // NULL columns, so absent links reach the builder as 0.
        PanelPropertiesBuilder builder = new PanelPropertiesBuilder(type,prop);
        builder.schID(rs.getInt("sch_id"));
        builder.cmpStdID(rs.getInt("std_id"));
        builder.envSchID(rs.getInt("envsch_id"));
        builder.synSchID(rs.getInt("synsch_id"));
        builder.grpSetID(rs.getInt("grpset_id"));
        int projID = rs.getInt("proj_id");
        builder.ageCurveID( rs.getInt("agecurve_id"));
        // Reads the audit columns named by Audit.sqlFieldString from this same row.
        Audit audit = new Audit(rs);
        int acm = rs.getInt("acm");



        // Created only when one of the type-specific sections needs it, so panels of other types
        // cost no extra statement.
        Statement stmt = null;
        try {

            //Load the member block of depth-age and subsidence panels
            if ((type == PanelType.DEPTHAGE) || (type == PanelType.SUBSIDENCE)) {
                // Depth-age and subsidence panels embed one block; the block template is fetched
                // through getBlockTemplate, which also caches it, and turned into a chart block
                // for the builder.
                StringBuilder query = new StringBuilder()
                    .append("SELECT block_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTPANL_BLKMBR"))
                    .append(" WHERE panel_id=").append(panelID);
                stmt = sbdb.getDatabase().createStatement();
                ResultSet rs2 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                // Only the first member row is used.
                if (rs2.next()) {
                    int blockID = rs2.getInt("block_id");
                    BlockTemplate templ = getBlockTemplate(blockID);
                    builder.mbrBlock( ChartFactory.createBlock(sbdb,templ) );
                }
            }
            //Now load all taxon occurrences
            if (PanelType.isTaxonPanel(type)) {
                // Ordered by panel_no so each occurrence's list index equals its panel_no when the
                // numbers run 0, 1, 2 without gaps; the CHTSPECTYPE lookup below depends on that.
                StringBuilder query = new StringBuilder()
                    .append("SELECT panel_no,type,isdefault,overplot,prop,std_id,caption,spec_id,grp_id,grpset_id,cat_mnem,foreach,highlight_grp_id,sch_id,exclude_grp_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTPANLMBR"))
                    .append(" WHERE panel_id=").append(panelID).append(" ORDER BY panel_no");

                // Reuses the statement from the member-block query when there was one.
                if (stmt == null) {
                    stmt = sbdb.getDatabase().createStatement();
                }
                ResultSet rs3 = stmt.executeQuery(sbdb.modQuery(query.toString()));

                List<PanelTaxonOcc> occList = new LinkedList<>();
                while (rs3.next()) {
                    // valueOf throws IllegalArgumentException for a stored occurrence type with no
                    // matching constant.
                    PanelTaxonType taxonType = PanelTaxonType.valueOf(rs3.getString("type"));
                    boolean isDefault = rs3.getBoolean("isdefault");
                    // Any non-null overplot value turns overplotting on.
                    boolean overplot = rs3.getString("overplot") != null;
                    String props = rs3.getString("prop");
                    String occProps = null;
                    // The prop column may carry two parts joined by '^': the last part is always
                    // the panel property string and the first is the occurrence property string
                    // when there are at least two. Example: "x^y" gives occProps "x" and
                    // panelProps "y"; "y" alone gives occProps null and panelProps "y".
                    String[] splits = props.split("\\^");
                    String panelProps = splits[splits.length-1];
                    if(splits.length > 1) occProps = splits[0];
                    int stdID = rs3.getInt("std_id");
                    // A std_id of 0 (NULL) means no composite standard.
                    CompositeStandard std = stdID > 0 ? sbdb.getCompositeStandard(stdID) : null;
                    
                    PanelTaxonOcc ptOcc = new PanelTaxonOcc(taxonType, isDefault, panelProps, std, overplot);
                    // The stored caption goes through CaptionTemplate.getDisplayString before it
                    // is set.
                    ptOcc.setCaption(CaptionTemplate.getDisplayString(rs3.getString("caption")));
                    // Each link is passed as a raw ID together with sbdb so the occurrence
                    // resolves its own objects; 0 comes from NULL columns.
                    ptOcc.specID(rs3.getInt("spec_id"), sbdb);

                    ptOcc.groupID(rs3.getInt("grp_id"), sbdb);
                    ptOcc.setID(rs3.getInt("grpset_id"), sbdb);
                    ptOcc.catMnem(rs3.getString("cat_mnem"), sbdb);
                    ptOcc.forEach(rs3.getInt("foreach"));
                    ptOcc.highlightGroup(rs3.getInt("highlight_grp_id"), sbdb);
                    ptOcc.hdrScheme(rs3.getInt("sch_id"), sbdb);
                    ptOcc.exclGrp(rs3.getInt("exclude_grp_id"), sbdb);
                    // Occurrence properties are applied last, once every link is set, and get the
                    // same standard passed to the constructor.
                    ptOcc.setOccProps(occProps, std);
                    occList.add(ptOcc);
                }
                // Specimen subtypes are stored per panel_no in a separate table.
                query = new StringBuilder()
                    .append("SELECT panel_no,spec_type_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTSPECTYPE"))
                    .append(" WHERE panel_id=").append(panelID);
                ResultSet rs4 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                while (rs4.next()) {
                    
                    int occNo = rs4.getInt("panel_no");
                    // panel_no is used as a list index; a number with no matching position throws
                    // IndexOutOfBoundsException.
                    PanelTaxonOcc ptOcc = occList.get(occNo);
                    
                    ptOcc.getProperties().addSubType(rs4.getInt("spec_type_id"));
                }
                // Inner panels reach the builder in panel_no order, after their subtypes were
                // added.
                for (PanelTaxonOcc occ : occList) {
                    builder.innerPanel(occ);
                }
            }
            // Analyst IDs that sbdb cannot resolve to a user are skipped.
            if ( PanelType.isAnalystPanel( type ) ) {
                StringBuilder query = new StringBuilder()
                    .append("SELECT analyst_id")
                    .append(" FROM ").append(sbdb.DBTableName("CHTANALYST"))
                    .append(" WHERE panel_id=").append(panelID);
                if(stmt == null) stmt = sbdb.getDatabase().createStatement();
                ResultSet rs5 = stmt.executeQuery(sbdb.modQuery(query.toString()));
                while(rs5.next()){
                    Userdef user = sbdb.getUser(rs5.getInt("analyst_id"));
                    if(user != null) builder.analyst( user );
                }
            }
            // Log panels keep a property string per log abbreviation, read in abbreviation order.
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

            // Resolves the collected IDs and parts into the PanelProperties against sbdb.
            PanelProperties panelProperties = builder.build(sbdb);
            
            return new PanelTemplate(type, panelID, isVisible, descr, comments, defaultTemplate, panelProperties, projID, audit, acm);
        } finally{
            // Runs even when a section above throws.
            if(stmt != null ) stmt.close();
        }
    }

    /**
     * Loads every visible panel of one type and installs the list as the by-type cache. While
     * loading, the type's entry is still null, so putPanelTemplate does not also append these
     * panels and each appears once in the final list. A row that fails to build is logged and
     * skipped, unlike loadPanelTemplate, which rethrows; panels already cached by ID are reused
     * through getPanelTemplateFromResultSet.
     */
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
            // SQL execution errors still close the statement, and the list is then not installed,
            // so the next getPanels call tries again.
            stmt.close(); //CLOSING STATEMENT CLOSES RS
        }
        panelsByType.put(type, list);
    }


    /**
     * Loads all rows of one block type, attaches child rows to their parents and installs only
     * parents as the by-type list. Panels are loaded in a second pass because loadPanels runs its
     * own queries on the same statement, and running another query on a statement closes its open
     * result set.
     */
    private void loadBlocks( BlockType type ) throws SQLException{
        String sql=getBlockSelectString(sbdb) + " WHERE type='" + type.name() +"'";
        List<BlockTemplate> results = new LinkedList<>();
        try( Statement stmt = sbdb.getDatabase().createStatement();){
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()){
                // Children come back rebuilt each time, since getBlockTemplateFromResultSet finds
                // only cached parents.
                BlockTemplate t = getBlockTemplateFromResultSet(rs);
                results.add(t);
            }
            ListIterator<BlockTemplate> it = results.listIterator();
            while(it.hasNext()){
                BlockTemplate t = it.next();
                t.loadPanels( sbdb , stmt );
                // putBlockTemplate did not cache a child, so its parent must be found in
                // blocksByID, which holds it when the parent row was read earlier in this loop or
                // cached before.
                if(t.getParentID() != null){
                    BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(t.getParentID());
                    BlockTemplateChild child = (BlockTemplateChild) t;
                    // An existing child for the same well is kept, and the fresh one is only
                    // dropped from the results.
                    if(parent.getChild(child.getWellID()) == null) parent.addChild((BlockTemplateChild)t);
                    it.remove();
                }
            }
        }
        // Installed after the fact, as in loadPanels, so the put calls above did not already
        // append these templates.
        blocksByType.put(type, results);
    }

    /**
     * parent_id and well_id are selected only when the table has them, and
     * createBlockTemplateFromResultSet reads them under the same hasChartBlockWellID check, so the
     * two must change together.
     */
    private static String getBlockSelectString(SBdb sbdb) {
        StringBuilder query = new StringBuilder()
            .append("SELECT block_id,type,descr,comments,proj_id,")
            .append(Audit.sqlFieldString())
            .append(",acm");
        if(sbdb.hasChartBlockWellID()) query.append(",parent_id,well_id");
        query.append(" FROM ").append(sbdb.DBTableName("CHTBLOCK"));
        return query.toString();
    }

	/**
	 * Fetches the block and, when the table has parent_id, all its children in one query. The
	 * requested row must be a parent; getBlockTemplateFromResultSet caches it, which the assert
	 * checks. Panels of the parent and of each new child are loaded only after every row has been
	 * read, since loadPanels reuses the statement.
	 */
	private void loadBlockTemplate(int ID) throws SQLException, BlockTemplateChildException {
		String sql = getBlockSelectString(sbdb) + " WHERE block_id=" + ID;
		if (sbdb.hasChartBlockWellID()) {
			sql += " OR parent_id=" + ID;
		}
		List<BlockTemplateChild> children = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				BlockTemplate template = getBlockTemplateFromResultSet(rs);
				if (template.getID() == ID) {
					if (!(template instanceof BlockTemplateParent)) {
						// A child ID cannot be loaded on its own; the exception carries the ID and
						// the child's well so the caller can go through the parent.
						throw new BlockTemplateChildException("Tried to load a child block", ID, template.getWellID());
					}
					assert blocksByID.get(ID) == template;
				} else {
					// Any other row came from the parent_id condition and so is a child.
					children.add((BlockTemplateChild) template);
				}
			}
			// Null when no row had the requested ID, and then nothing else is loaded.
			BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(ID);
			if (parent != null) {
				parent.loadPanels(sbdb, stmt);
				if (!children.isEmpty()) {
					for (BlockTemplateChild child : children) {
						// Children already attached for a well are kept, and their fresh copies
						// are dropped without loading panels.
						if (parent.getChild(child.getWellID()) == null) {
							child.loadPanels(sbdb, stmt);
							parent.addChild(child);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the cached block template for the row's block ID, or creates
	 * one from the row and adds it to the cache.
	 *
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private BlockTemplate getBlockTemplateFromResultSet(ResultSet rs) throws SQLException {
		// Uses the cache when the block is a cached parent; children are never in blocksByID, so
		// they are built anew each time.
		int ID = rs.getInt("block_id");
		if (blocksByID.get(ID) != null) {
			return blocksByID.get(ID);
		}
		BlockTemplate t = createBlockTemplateFromResultSet(ID, rs);
		// putBlockTemplate caches parents only, so a child is returned without being cached.
		putBlockTemplate(t);
		return t;
	}

	/**
	 * Creates a new block template from the current row of the result set,
	 * without consulting or updating the cache.
	 *
	 * @param ID
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private BlockTemplate createBlockTemplateFromResultSet(int ID, ResultSet rs) throws SQLException {
		// valueOf throws IllegalArgumentException for an unknown stored type.
		String rsType = rs.getString("type");
		BlockType type = BlockType.valueOf(rsType);
		String descr = rs.getString("descr");
		String comments = rs.getString("comments");
		int projID = rs.getInt("proj_id");
		Audit audit = new Audit(rs);
		int acm = rs.getInt("acm");
		// Stay 0 when the table has no parent_id and well_id columns, and also for NULL values,
		// which getInt reads as 0.
		int parentID = 0;
		int wellID = 0;
		if (sbdb.hasChartBlockWellID()) {
			parentID = rs.getInt("parent_id");
			wellID = rs.getInt("well_id");
		}
		// TemplateFactory picks the concrete template class from these values.
		return TemplateFactory.newBlockTemplateFromResults(this, ID, type, descr, comments, projID, audit, acm, parentID, wellID);
	}

	/**
	 * putCorrTemplate throws when the ID is already cached, so this is meant for a cache miss, as
	 * getCorrTemplate calls it under the corrTemplates lock.
	 */
	private void loadCorrTemplate(int ID) throws SQLException {
		CorrelationTemplate t = CorrelationTemplate.load(sbdb, ID);
		putCorrTemplate(t);
	}

	/**
	 * Loads all templates of one type, replacing each entry whose ID is already cached with the
	 * cached object, so the by-type list and corrTemplates share instances. New entries are put
	 * while the type's list is still null, so putCorrTemplate does not also append them.
	 */
	private void loadCorrTemplates(CorrelationType type) throws SQLException {
		List<CorrelationTemplate> list = CorrelationTemplate.load(sbdb, type);
		ListIterator<CorrelationTemplate> it = list.listIterator();
		synchronized (corrTemplates) {
			while (it.hasNext()) {
				CorrelationTemplate t = it.next();
				if (corrTemplates.get(t.getID()) != null) {
					it.set(corrTemplates.get(t.getID()));
				} else {
					putCorrTemplate(t);
				}
			}
		}
		corrByType.put(type, list);
	}

	/**
	 * A null type gives a snapshot of whatever correlation templates are cached, with no database
	 * read; a given type returns the cached by-type list itself, loaded on first use.
	 */
	private List<CorrelationTemplate> getCorrelationTemplates(CorrelationType type) throws SQLException {
		List<CorrelationTemplate> list;
		if (type != null) {
			list = corrByType.get(type);
			if (list == null) {
				loadCorrTemplates(type);
				list = corrByType.get(type);
			}
		} else {
			list = new ArrayList<>(corrTemplates.values());
		}
		return list;
	}

	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type, Integer projID, boolean includeGlobal) throws SQLException {
		// a new list, so the cached list is not changed by the filtering below or by callers
		List<CorrelationTemplate> list = new LinkedList<>(getCorrelationTemplates(type));
		if (projID == null) {
			return list;
		}
		Iterator<CorrelationTemplate> it = list.iterator();
		while (it.hasNext()) {
			CorrelationTemplate cTemp = it.next();
			// Same project rule as getPanels: 0 keeps global templates only; another ID keeps that
			// project plus the globals when includeGlobal is set; null keeps everything.
			if (projID == 0) {
				if (cTemp.getProjID() > 0) {
					it.remove();
				}
			} else if (cTemp.getProjID() == 0) {
				if (!includeGlobal) {
					it.remove();
				}
			} else if (cTemp.getProjID() != projID) {
				it.remove();
			}
		}
		return list;
	}

	public List<CorrelationTemplate> getCorrTemplates(CorrelationType type, Integer projID, boolean includeGlobal,
			Comparator<TemplateDescr> comparator) throws SQLException {
		List<CorrelationTemplate> corrs = getCorrTemplates(type, projID, includeGlobal);
		Collections.sort(corrs, comparator);
		return corrs;
	}

	/**
	 * Builds the WHERE clause one optional condition at a time, joining the first with WHERE and
	 * the rest with AND. projID above 0 matches that project and 0 or below matches a NULL
	 * project; the name is compared upper-cased with LIKE, so % wildcards may be passed; dateFrom
	 * alone means modified after it, with dateTo it means BETWEEN, and dateTo alone is not used.
	 * Example: type WELL and projID 0 give " WHERE type='WELL' AND proj_id IS NULL".
	 */
	public List<BlockTemplate> searchBlocks(BlockType type, String name, Integer projID, Date dateFrom, Date dateTo, Integer modifier) throws SQLException {
		String sql = "";
		if (type != null) {
			sql = " WHERE type='" + type.name() + "'";
		}
		if (projID != null) {
			sql += (sql.isEmpty()) ? " WHERE " : " AND ";
			sql += "proj_id" + ((projID > 0) ? "=" + projID : " IS NULL");
		}
		if (name != null && !name.isEmpty()) {
			sql += (sql.isEmpty()) ? " WHERE " : " AND ";
			sql += "ucase(descr) like " + SB.DBString(name.toUpperCase());
		}
		if (dateFrom != null) {
			sql += (sql.isEmpty() ? " WHERE " : " AND ");
			if (dateTo != null) {
				sql += "modified BETWEEN " + sbdb.DBDate(dateFrom) + " AND " + sbdb.DBDate(dateTo);
			} else {
				sql += "modified > " + sbdb.DBDate(dateFrom);
			}
		}
		if (modifier != null) {
			sql += (sql.isEmpty()) ? " WHERE " : " AND ";
			sql += "modifier=" + modifier;
		}
		// Where child blocks exist, only parents are returned.
		if (sbdb.hasChartBlockWellID()) {
			sql += (sql.isEmpty() ? " WHERE " : " AND ") + "parent_id IS NULL";
		}
		// The select has no parent_id or well_id, so rows are built here with the factory overload
		// that takes no parent or well instead of through createBlockTemplateFromResultSet.
		sql = "SELECT block_id,type,descr,comments,proj_id," + Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("CHTBLOCK") + sql;

		List<BlockTemplate> results = new LinkedList<>();
		List<BlockTemplate> freshlyLoadedresults = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				int ID = rs.getInt("block_id");
				BlockTemplate t;
				// A cached block is returned as is, without reloading its row or panels.
				if (blocksByID.get(ID) != null) {
					results.add(blocksByID.get(ID));
					continue;
				}
				String rstype = rs.getString("type");
				String descr = rs.getString("descr");
				String comments = rs.getString("comments");
				int pID = rs.getInt("proj_id");
				Audit audit = new Audit(rs);
				int acm = rs.getInt("acm");
				t = TemplateFactory.newBlockTemplateFromResults(this, ID, BlockType.valueOf(rstype), descr, comments, pID, audit, acm);
				results.add(t);
				freshlyLoadedresults.add(t);
				// Put straight into blocksByID, not through putBlockTemplate, so a freshly found
				// block is not appended to its by-type list.
				synchronized (blocksByID) {
					assert t instanceof BlockTemplateParent;
					blocksByID.put(ID, t);
				}
			}
			// Only blocks built in this call get their panels and children loaded; this runs after
			// every row is read because loadBlockMembers issues queries on the same statement.
			loadBlockMembers(freshlyLoadedresults, stmt);	// sets panels for each block
		}
		return results;
	}

	/**
	 * Returns a list of parent Chart Block Templates that have a particular
	 * Panel within their panels list.
	 *
	 * @param withPanelID
	 * @return
	 * @throws SQLException
	 */
	public List<BlockTemplate> searchBlocks(int withPanelID) throws SQLException {
		// Finds parent blocks listing the panel in CHTBLOCKMBR; child blocks that use it are
		// excluded when the parent_id column exists.
		String sql = getBlockSelectString(sbdb)
				+ " WHERE block_id IN(SELECT DISTINCT block_id FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE panel_id=" + withPanelID + ")";
		if (sbdb.hasChartBlockWellID()) {
			sql += " AND parent_id IS NULL";
		}
		List<BlockTemplate> results = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				results.add(getBlockTemplateFromResultSet(rs));
			}
			// Loads panels for every result, cached ones too, after all rows have been read.
			loadBlockMembers(results, stmt);
		}
		return results;
	}

	/**
	 * Given a list of BlockTemplate objects that have been instantiated and
	 * had basic information loaded, loads their panels and, for parent
	 * templates without children yet, their child templates.
	 *
	 * @param parentBlocks a list of parent templates
	 * @param stmt
	 * @throws SQLException
	 */
	private void loadBlockMembers(List<BlockTemplate> parentBlocks, Statement stmt) throws SQLException {
		// Loads panels for each given block and, for a parent that has no children yet, queries
		// its children on the same statement and then loads their panels. Every child row is read
		// into the list before any child's panels are loaded, since loadPanels reuses the
		// statement and would close the child result set.
		List<BlockTemplate> loadedChildren = new LinkedList<>();
		for (BlockTemplate t : parentBlocks) {
			// load panels for this (parent) block
			t.loadPanels(sbdb, stmt);
			
			// A parent that already has children is not queried again.
			if (sbdb.hasChartBlockWellID() && t instanceof BlockTemplateParent &&
					((BlockTemplateParent) t).getChildWellIDs().isEmpty()) {
				// load child templates
				ResultSet childRs = stmt.executeQuery(sbdb.modQuery(getBlockSelectString(sbdb) + " WHERE parent_id=" + t.getID()));
				while (childRs.next()) {
					BlockTemplate child = getBlockTemplateFromResultSet(childRs);
					((BlockTemplateParent) t).addChild((BlockTemplateChild) child);
					loadedChildren.add(child);
				}
				for (BlockTemplate child : loadedChildren) {
					child.loadPanels(sbdb, stmt);	// then load panels for each child
				}
			}
		}
	}

	/**
	 * With block true, finds charts that contain the block; otherwise finds charts with an
	 * occurrence of the correlation template of that ID. Each chart goes through the chart cache,
	 * and members are loaded after every row has been read, because loadMbrs queries on the same
	 * statement.
	 */
	public List<ChartTemplate> searchCharts(int withMbrID, boolean block) throws SQLException {
		String sql = "SELECT chart_id,descr,comments,proj_id,props,sch_id,header,cht_key,acm,"
				+ Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("CHART");
		if (block) {
			sql += " WHERE chart_id IN("
					+ "SELECT DISTINCT chart_id FROM " + sbdb.DBTableName("CHTMBR")
					+ " WHERE block_id=" + withMbrID + ")";
		} else {
			sql += " WHERE chart_id IN("
					+ "SELECT DISTINCT chart_id FROM " + sbdb.DBTableName("CHTCORROCC")
					+ " WHERE corrsch_id=" + withMbrID + ")";
		}
		// Closed in the finally block below on every path.
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getChartTemplateFromResultSet(rs));
			}
			for (ChartTemplate templ : list) {
				templ.loadMbrs(sbdb, stmt);
			}
		} finally {
			stmt.close();
		}
		return list;
	}

	/**
	 * Finds panels whose member block is the given block, from the link table used by depth-age
	 * and subsidence panels, and loads each through the panel cache.
	 */
	public List<PanelTemplate> searchPanels(int withBlockMbrID) throws SQLException, SBException {
		String sql = "SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL_BLKMBR")
				+ " WHERE block_id=" + withBlockMbrID;
		List<PanelTemplate> list = new LinkedList<>();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getPanelTemplate(rs.getInt("panel_id")));
			}
		}
		return list;
	}

	/**
	 * Find any panels that can be directly compared to the passed PanelTemplate
	 *
	 * @param templ
	 * @param projID Restricts search to a particular project
	 * @return
	 * @throws SQLException
	 * @throws SBException
	 */
	public List<PanelTemplate> findSimilar(PanelTemplate templ, Integer projID) throws SQLException, SBException {
		// Compares against the cached visible panels of the same type and skips the template
		// itself by identity. Candidates in the given project or global (project 0 or below) are
		// kept; a null project keeps all. Similarity itself is decided by
		// PanelProperties.isSimilarTo.
		List<PanelTemplate> list = new ArrayList<>();
		List<PanelTemplate> candidates = getPanels(templ.getType());
		for (PanelTemplate comp : candidates) {
			if (comp == templ) {
				continue;
			}
			if (projID == null || comp.getProjID() <= 0 || comp.getProjID() == projID) {
				if (comp.getProperties().isSimilarTo(templ.getProperties())) {
					list.add(comp);
				}
			}
		}
		return list;
	}

	/**
	 * Same search for properties not yet in a template, so nothing is excluded by identity.
	 */
	public List<PanelTemplate> findSimilar(PanelProperties prop, Integer projID) throws SQLException, SBException {
		List<PanelTemplate> list = new ArrayList<>();
		for (PanelTemplate comp : getPanels(prop.getPanelType())) {
			if (projID == null || comp.getProjID() <= 0 || comp.getProjID() == projID) {
				if (comp.getProperties().isSimilarTo(prop)) {
					list.add(comp);
				}
			}
		}
		return list;
	}

	/**
	 * Moves every block that uses one of the panels over to the target, then deletes each panel
	 * whose blocks were all moved. All checks on type and write permission run before any change,
	 * so a failing check leaves everything untouched. Per-block failures are collected rather than
	 * stopping the merge, and thrown together at the end as one SBException whose data maps each
	 * unmerged panel to its exceptions.
	 */
	public void mergePanels(Collection<PanelTemplate> panels, PanelTemplate target)
			throws SQLException, SBException, SBPermissionException {
		// Fewer than two panels means at most the target alone, so there is nothing to merge.
		if (panels.size() < 2) {
			return;
		}
		if (!panels.contains(target)) {
			throw new IllegalArgumentException("No target");
		}
		for (PanelTemplate panel : panels) {
			if (panel == target) {
				continue;
			}
			if (panel.getType() != target.getType()) {
				throw new IllegalArgumentException("Panel type mismatch in mergePanels");
			}
			if (!panel.canWrite(sbdb, null)) {
				throw new SBPermissionException("Locked panel '" + panel.getName() + "' cannot be deleted. "
						+ "Merge aborted.");

			}
		}
		Map<PanelTemplate, List<Exception>> exceptions = new HashMap<>();
		HashMap<Integer, BlockTemplate> blocksToNotify = new HashMap<>();
		for (PanelTemplate panel : panels) {

			if (panel == target) {
				continue;
			}
			List<Exception> exceptionsForPanel = new ArrayList<>();
			// searchBlocks by panel ID finds parent blocks only.
			for (BlockTemplate block : searchBlocks(panel.getID())) {
				try {
					// The project check applies only when the two panels' projects differ: a
					// global target (0 or below) may go anywhere, while a project target may only
					// enter a block of its own project. Example: panel in project 3, target in
					// project 5, block in project 3 fails; with a global target it passes.
					if (panel.getProjID() != target.getProjID()) {
						if (target.getProjID() > 0 && target.getProjID() != block.getProjID()) {
							throw new InvalidFieldException("project mismatch: target panel cannot be used in block '" + block.getName() + "'");
						}
					}
					block.replacePanel(sbdb, panel.getID(), target.getID());
					// Committed per block, so earlier blocks stay moved even if a later one fails.
					sbdb.commit();
					// Keyed by block ID so a block that held several of the merged panels is
					// notified once.
					blocksToNotify.put(block.getID(), block);
				} catch (Exception e) {
					exceptionsForPanel.add(e);
				}
			}
			if (exceptionsForPanel.isEmpty()) {
				// A panel that still has a block using it is kept and reported instead.
				deletePanelTemplate(panel.getID());
			} else {
				exceptions.put(panel, exceptionsForPanel);
			}
		}
		// Observers are told only after every panel is handled.
		for (BlockTemplate template : blocksToNotify.values()) {
			template.notifyObservers();
		}
		if (!exceptions.isEmpty()) {
			// The message counts panels, not errors: one failed panel gives "1 panel was not
			// merged.", three give "3 panels were not merged."
			SBException sbeException = new SBException("Errors in merge. "
					+ exceptions.size() + " panel" + (exceptions.size() > 1 ? "s were" : " was")
					+ " not merged.");
			sbeException.setData(exceptions);
			throw sbeException;
		}
	}

	/**
	 * Name-and-project search with every other filter switched off.
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID) throws SQLException {
		return searchCharts(name, projID, false, null, null, null, null, null);
	}

	/**
	 * Search for matching chart templates
	 *
	 * @param name template name; optional. If used, wildcards may be included
	 * with % notation, as in SQL
	 * @param projID Restricts search to a particular project; pass null if you
	 * want to return matches from all projects
	 * @param onlyWithTemplateBlock when true, only templates that include one
	 * or more template block are included in the results
	 * @param dateFrom optional; use to search for templates that were modified
	 * after the specified date; pass null to search back through time
	 * @param dateTo optional; used together with dateFrom to search for
	 * templates that were modified on or before the specified date
	 * @param modifier optional; use to search for templates that were last
	 * modified by a particular SB user
	 * @param wellID optional; search for chart templates that include a well
	 * with the specified ID
	 * @param multiWell optional; pass true if you want to return results with
	 * at least two wells; pass false to return results with exactly one well;
	 * pass null (default) to not filter on the number of wells on chart
	 * @return
	 * @throws SQLException
	 */
	public List<ChartTemplate> searchCharts(String name, Integer projID, boolean onlyWithTemplateBlock,
			Date dateFrom, Date dateTo, Integer modifier, Integer wellID, Boolean multiWell) throws SQLException {
		// An empty or null name becomes the LIKE pattern % so every name matches.
		if (name == null || name.isEmpty()) {
			name = "%";
		}
		String sql = "SELECT c.chart_id,c.descr,c.comments,c.proj_id,c.props,c.sch_id,c.header,c.cht_key,"
				+ Audit.sqlFieldString() + ",acm FROM " + sbdb.DBTableName("CHART") + " c"
				+ " WHERE ucase(descr) like " + SB.DBString(name.toUpperCase());
		if (projID != null) {
			// Same project rule as searchBlocks: above 0 matches the project, otherwise a NULL
			// project.
			sql += " AND proj_id" + ((projID > 0) ? "=" + projID : " IS NULL");
		}
		if (dateFrom != null) {
			if (dateTo != null) {
				sql += " AND modified BETWEEN " + sbdb.DBDate(dateFrom) + " AND " + sbdb.DBDate(dateTo);
			} else {
				sql += " AND modified > " + sbdb.DBDate(dateFrom);
			}
		}
		if (modifier != null) {
			sql += " AND modifier=" + modifier;
		}
		// Keeps charts with at least one member row for the well.
		if (wellID != null) {
			sql += " AND chart_id IN("
					+ "SELECT DISTINCT chart_id FROM " + sbdb.DBTableName("CHTMBR")
					+ " WHERE well_id=" + wellID + ")";
		}
		// Counts member rows with a non-null well_id per chart; true keeps charts with two or
		// more, false keeps exactly one. Example: a chart with member rows for wells 4 and 9
		// counts 2 and passes only with true.
		if (multiWell != null) {
			String inner = "(SELECT count(well_id) from " + sbdb.DBTableName("CHTMBR") + " m WHERE m.chart_id=c.chart_id)";
			sql += " AND " + inner + (multiWell ? ">1" : "=1");
			System.out.println("sql: " + sql);
		}
		Statement stmt = sbdb.getDatabase().createStatement();
		List<ChartTemplate> list = new LinkedList<>();
		try {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				list.add(getChartTemplateFromResultSet(rs));
			}
			// Members must be loaded before the template-block filter below reads getBlocks.
			for (ChartTemplate t : list) {
				t.loadMbrs(sbdb, stmt);
			}
		} finally {
			stmt.close();
		}
		// handle post-search filters
		if (onlyWithTemplateBlock) {
			// Keeps a chart only when one of its block occurrences has no well and its block is of
			// WELL type; loadBlockTemplate runs first so the block is in blocksByID before its
			// type is read.
			ListIterator<ChartTemplate> it = list.listIterator();
			while (it.hasNext()) {
				ChartTemplate t = it.next();
				boolean hasBlock = false;
				for (ChartTemplate.BlockOcc bOcc : t.getBlocks()) {
					if (bOcc.getWellID() == 0) {
						loadBlockTemplate(bOcc.getBlockID());
						if (blocksByID.get(bOcc.getBlockID()).getType() == BlockType.WELL) {
							hasBlock = true;
							break;
						}
					}
				}
				if (!hasBlock) {
					it.remove();
				}
			}
		}
		return list;
	}

	/**
	 * Search through all chart templates and return IDs of those that include
	 * the specified well.
	 *
	 * @param wellID
	 * @param projID
	 * @return
	 * @throws SQLException
	 */
	public List<Integer> searchChartMember(int wellID, Integer projID) throws SQLException {
		// Connected managers query CHTMBR; an unconnected workspace scans its cached charts
		// instead, adding each chart at most once thanks to the break.
		List<Integer> list = new LinkedList<>();
		if (sbdb.isConnected()) {
			String sql;
			if (projID != null) {
				// With a project, only charts of that project count, through a join with CHART.
				sql = "SELECT DISTINCT c.chart_id as cid FROM " + sbdb.DBTableName("CHTMBR") + " m" + "," + sbdb.DBTableName("CHART") + " c"
						+ " WHERE m.well_id=" + wellID
						+ " AND c.proj_id=" + projID
						+ " AND m.chart_id=c.chart_id";
			} else {
				sql = "SELECT DISTINCT chart_id as cid FROM " + sbdb.DBTableName("CHTMBR") + " WHERE well_id=" + wellID;
			}
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					list.add(rs.getInt("cid"));
				}
			}
		} else {
			for (ChartTemplate templ : charts.values()) {
				for (ChartTemplate.BlockOcc block : templ.getBlocks()) {
					if (block.getWellID() == wellID) {
						list.add(templ.getID());
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Get a list of IDs for parent block templates that have a child template
	 * for the passed well ID.
	 *
	 * @param wellID
	 * @return
	 * @throws SQLException
	 */
	public List<Integer> searchBlockTemplateChildren(int wellID) throws SQLException {
		// Without a connection or the parent_id column, the cached parents are scanned for a child
		// for this well.
		List<Integer> list = new LinkedList<>();
		if (sbdb.isConnected() && sbdb.hasChartBlockWellID()) {
			String sql = "SELECT DISTINCT parent_id as parent FROM " + sbdb.DBTableName("CHTBLOCK")
					+ " WHERE well_id=" + wellID;
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					list.add(rs.getInt("parent"));
				}
			}
		} else {
			// The cast holds because blocksByID holds parents only.
			for (BlockTemplate parent : blocksByID.values()) {
				if (((BlockTemplateParent) parent).getChild(wellID) != null) {
					list.add(parent.getID());
				}
			}
		}
		return list;
	}

    /**
     * Visible panels whose name matches the LIKE pattern, optionally limited by project and type,
     * ordered by type; each row goes through the panel cache, so cached instances are returned
     * unchanged.
     */
    public List< PanelTemplate > searchPanels(PanelType type, String name, Integer projID)
            throws SQLException, SBException {
        if (name == null || name.isEmpty()) {
            name = "%";
        }
        String sql = "SELECT panel_id,type,isvisible,descr,comments,isdefault,prop,sch_id,std_id,envsch_id,synsch_id,"
                + "grpset_id,proj_id,agecurve_id," + Audit.sqlFieldString() + ",acm"
                + " FROM " + sbdb.DBTableName("CHTPANL")
                + " WHERE ucase(descr) like " + SB.DBString(name.toUpperCase());
        if (projID != null) {
            sql += " AND proj_id" + (projID > 0 ? "=" + projID : " IS NULL");
        }

        if (type != null) {
            sql += " AND type='" + type.name() + "'";
        }
        sql += " AND isvisible='Y' ORDER BY type";

        Statement stmt = sbdb.getDatabase().createStatement();
        List< PanelTemplate > list = new LinkedList<>();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                list.add(getPanelTemplateFromResultSet(rs));
            }
        } finally {
            stmt.close();
        }

        return list;
    }

    /**
     * The lock covers only the cache check; a chart loaded meanwhile by another thread is caught
     * by the second check inside getChartTemplateFromResultSet.
     */
    public ChartTemplate getChartTemplate(int ID) throws SQLException {
        synchronized (charts) {
            if (charts.get(ID) != null) {
                return charts.get(ID);
            }
        }

        // An unconnected workspace has only its cache, so a missing ID returns null.
        if (sbdb.isConnected()) {

            String sql = "SELECT chart_id,descr,comments,proj_id,props,sch_id,header,cht_key," + Audit.sqlFieldString() + ",acm"
                    + " FROM " + sbdb.DBTableName("CHART")
                    + " WHERE chart_id=" + ID;

            try (Statement stmt = sbdb.getDatabase().createStatement()) {
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    return getChartTemplateFromResultSet(rs);
                }
            }
        }
        return null;
    }

    /**
     * Only cached charts are considered; a null project means all of them.
     */
    public List< ChartTemplate > getCharts(Integer projID) throws SQLException {
        List< ChartTemplate > list = new ArrayList<>();
        for (ChartTemplate templ : charts.values()) {
            if (projID == null || templ.getProjID() == projID) {
                list.add(templ);
            }
        }
        return list;
    }

    // make sure members of chart are loaded!
    public ChartTemplate getLoadChartTemplate(int ID) throws SQLException {
        // Members are reloaded on every call; the ID must exist, since a null template cannot load
        // members.
        ChartTemplate templ = getChartTemplate(ID);
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            templ.loadMbrs(sbdb, stmt);
        }
        return templ;
    }

    /**
     * Holds the lock across build and put, so one ChartTemplate exists per ID in the cache.
     */
    private ChartTemplate getChartTemplateFromResultSet(ResultSet rs) throws SQLException {
        int ID = rs.getInt("chart_id");
        synchronized (charts) {
            if (charts.get(ID) != null) {
                return charts.get(ID);
            }
            ChartTemplate t = createChartTemplateFromResultSet(ID, rs);
            charts.put(ID, t);
            return t;
        }
    }

    /**
     * Builds a chart without touching the cache; refreshChart uses it for a temporary copy.
     */
    private ChartTemplate createChartTemplateFromResultSet(int ID, ResultSet rs) throws SQLException {
        String descr = rs.getString("descr");
        String comments = rs.getString("comments");
        int pID = rs.getInt("proj_id");
        String props = rs.getString("props");
        int schID = rs.getInt("sch_id");
        String header = rs.getString("header");
        String key = rs.getString("cht_key");
        Audit audit = new Audit(rs);
        int acm = rs.getInt("acm");
        return new ChartTemplate(this, ID, descr, comments, pID, props, schID, header, key, audit, acm);
    }

    /*
        Deletes a well from the chart templates and block children that use it.
        result[0] and result[1] sum the first two counts returned by each chart
        template; result[2] = number of chart templates deleted because the
        template reported it had become redundant
     */
    public int[] deleteWell(int wellID, Integer projID) throws SQLException, SBException, SBPermissionException {

        int deletedBlocks = 0;
        int updatedSchemeBlocks = 1;
        int deletedCharts = 2;

        int[] results = new int[3];

        // Both lists are gathered before anything is changed, so the deletions below do not alter
        // what is visited.
        List< Integer > chartIDs = searchChartMember(wellID, projID);
        List< Integer > parentBlocks = searchBlockTemplateChildren(wellID);

        // An unconnected workspace has no database, so the templates get a null statement and
        // change only in memory.
        Statement stmt = (sbdb.isConnected() ? sbdb.getDatabase().createStatement() : null);
        try {
            for (Integer id : chartIDs) {

                ChartTemplate templ = getChartTemplate(id);
                assert projID == null || templ.getProjID() == projID;
                // Each template reports three counts; the first two are summed into the result and
                // the third says whether the template became redundant.
                int[] templRes = templ.deleteWell(sbdb, wellID, stmt);
                results[0] += templRes[0];
                results[1] += templRes[1];

                if (sbdb.isConnected()) {
                    // Each chart's change is committed on its own, before a redundant template is
                    // deleted through deleteTemplate, which also notifies containers and drops it
                    // from the cache.
                    sbdb.commit();

                    if (templRes[2] > 0) {
                        // template now redundant
                        deleteTemplate(templ);
                        results[2]++;
                        sbdb.commit();
                    }
                } else {
                    // Offline, a redundant template is only dropped from the cache.
                    if (templRes[2] > 0) {
                        charts.remove(templ.getID());
                    }
                }

            }

            for (Integer parentId : parentBlocks) {
                BlockTemplateParent parent = (BlockTemplateParent) blocksByID.get(parentId);
                if (parent == null) {
                    // A parent not yet cached is loaded; the IDs come from parent_id, so they name
                    // parents.
                    parent = (BlockTemplateParent) getBlockTemplate(parentId);
                }
                if (sbdb.isConnected()) {
                    // deleteBlockChild removes the child in memory and in the database and
                    // notifies containers; offline only the in-memory child goes.
                    deleteBlockChild(parent, wellID);
                    sbdb.commit();
                } else {
                    parent.removeChild(wellID);
                }
            }

        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

        return results;
    }

    /**
     * Lets each live container drop the well before it is deleted; containers already collected by
     * the garbage collector are gone from the weak map and not called.
     */
    public void fireWellWillBeDeleted(int wellID) {
        for (ChartContainer c : chartContainers.keySet()) {
            c.wellWillBeDeleted(wellID);
        }
    }

    /**
     * Package-private notification for templates added elsewhere in the package.
     */
    void fireTemplateAdded(TemplateDescr template) {
        for (ChartContainer c : chartContainers.keySet()) {
            c.templateAdded(template);
        }
    }

    /**
     * Deletes a block or chart template from the database, then tells containers and drops it from
     * the caches. A block must be writable and must not appear in any chart or as a member block
     * of any panel, and its tab preference rows are deleted first. Any other template type is
     * rejected before anything changes.
     */
    public void deleteTemplate(ChartTemplateBase templ) throws SQLException, SBException, SBPermissionException {
        if (templ == null) {
            throw new IllegalArgumentException("Can't delete: template is null");
        }

        if (!(templ instanceof BlockTemplate) && !(templ instanceof ChartTemplate)) {
            throw new IllegalArgumentException("Unrecognised template type");
        }

        if (templ.countObservers() > 0) {
        }

        if (templ instanceof BlockTemplate) {
            // check it's no longer used in charts
            try (Statement stmt = sbdb.getDatabase().createStatement()) {

                // check it's not read-only template
                if (!templ.canWrite(sbdb, stmt)) {
                    throw new SBPermissionException("Can't delete read-only template: " + templ.getName());
                }

                // Blocks still in charts are refused, with the number of chart rows in the
                // message.
                String sql = "SELECT COUNT(*) as n FROM " + sbdb.DBTableName("CHTMBR")
                        + " WHERE block_id=" + templ.getID();
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int nRows = rs.getInt("n");
                    if (nRows > 0) {
                        throw new SBException("Can't delete '" + templ.getName() + "': block is used in " + nRows + " charts");
                    }
                }

                // check it's not being refd in any panels
                sql = "SELECT COUNT(*) as n from " + sbdb.DBTableName("CHTPANL_BLKMBR")
                        + " WHERE block_id=" + templ.getID();
                rs = stmt.executeQuery(sbdb.modQuery(sql));
                if (rs.next()) {
                    int nRows = rs.getInt("n");
                    if (nRows > 0) {
                        throw new SBException("Can't delete '" + templ.getName() + "': block is used in " + nRows + " panels");
                    }
                }

                // Tab preferences that point at the block go before the block itself.
                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK")
                        + " WHERE block_id=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));

                sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_SCH")
                        + " WHERE block_id=" + templ.getID();
                stmt.executeUpdate(sbdb.modQuery(sql));
            }
        }

        // The template deletes its own rows.
        templ.delete(sbdb);

        // Containers hear of the deletion after the database change.
        if (templ instanceof BlockTemplate) {
            for (ChartContainer c : chartContainers.keySet()) {
                c.blockWillBeDeleted(templ.getID(), false);
            }
        } else if (templ instanceof ChartTemplate) {
            for (ChartContainer c : chartContainers.keySet()) {
                c.chartWillBeDeleted(templ.getID());
            }
        }

        if (templ instanceof BlockTemplate) {
            synchronized (blocksByID) {
                blocksByID.remove(templ.getID());
            }
            // Removed from the by-type list only when that list has been loaded.
            List< ? > list = blocksByType.get(((BlockTemplate) templ).getType());
            if (list != null) {
                list.remove(templ);
            }
        } else {
            synchronized (charts) {
                charts.remove(templ.getID());
            }
        }
    }

    /**
     * The child is taken out of the parent first; a well with no child throws NullPointerException
     * naming the well ID. Containers are told after the child's rows are deleted.
     */
    public void deleteBlockChild(BlockTemplateParent parent, int wellID)
            throws SQLException, SBException, SBPermissionException {
        BlockTemplateChild child = parent.removeChild(wellID);
        if (child == null) {
            throw new NullPointerException("No child block for wellID " + wellID);
        }
        child.delete(sbdb);

        for (ChartContainer c : chartContainers.keySet()) {
            c.blockWillBeDeleted(child.getID(), false);
        }
    }

    /**
     * A child whose panel list equals the parent's adds nothing, so it is deleted and the parent
     * serves that well.
     */
    public void deleteRedundantBlockChildren(BlockTemplateParent parent) throws SQLException, SBException, SBPermissionException {
        for (Integer wellID : parent.getChildWellIDs()) {
            BlockTemplateChild child = parent.getChild(wellID);

            if (child.getPanels().equals(parent.getPanels())) {
                Logger.getLogger(ChartManager.class.getName()).log(Level.INFO,
                        "Deleting redundant child block template for well {0}", wellID);
                deleteBlockChild(parent, wellID);
            }
        }
    }

    /**
     * Puts the parent's panel occurrence back at panelIndex in the child. If the child then
     * matches the parent entirely it is deleted; otherwise the update list pairs the child's old
     * occurrence with the parent's at that index, the child is stored, and the old occurrence
     * object is updated in memory. Example: parent panels A, B, C and child A, X, C with index 1
     * give A, B, C, so the child is deleted.
     */
    public void resetBlockChildPanel(BlockTemplateParent parent, int wellID, int panelIndex)
            throws SQLException, SBException, SBPermissionException {
        PanelOcc parentPanelOcc = parent.getPanels().get(panelIndex);

        BlockTemplateChild child = parent.getChild(wellID);
        List< PanelOcc > childPanels = child.getPanels();
        PanelOcc realChildOcc = childPanels.get(panelIndex);
        // Removes at the index and inserts the parent occurrence there, so the positions of the
        // other panels stay unchanged.
        childPanels.remove(panelIndex);
        childPanels.add(panelIndex, parentPanelOcc);

        // is child now redundant?
        if (parent.getPanels().equals(childPanels)) {
            deleteBlockChild(parent, wellID);
        } else {
            // Builds updates for all child panels, then swaps the one at panelIndex for an update
            // from the old child occurrence to the parent's.
            List< PanelOccUpdate > updates = BlockTemplate.createPanelOccUpdates(childPanels);
            updates.remove(panelIndex);
            PanelOccUpdate toUpdate = new PanelOccUpdate(realChildOcc, parentPanelOcc);
            updates.add(panelIndex, toUpdate);
            child.updatePanels(sbdb, updates);

            // apply the update to the child's real panel occurrence
            toUpdate.updateRealPanelOcc();
        }
    }

    /**
     * Refuses to delete a correlation template used by any chart occurrence; after the database
     * delete it is dropped from both caches.
     */
    public void deleteCorrTemplate(CorrelationTemplate cTempl) throws SQLException, SBException, SBPermissionException {
        if (cTempl == null) {
            throw new IllegalArgumentException("Can't delete correlation: template is null");
        }

        // check corr template is not being used in any charts
        Statement stmt = sbdb.getDatabase().createStatement();
        String sql = "SELECT COUNT(*) as n FROM " + sbdb.DBTableName("CHTCORROCC")
                + " WHERE corrsch_id=" + cTempl.getID();
        try {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nRows = rs.getInt("n");
                if (nRows > 0) {
                    throw new SBException("Can't delete '" + cTempl.getName() + "': in use in " + nRows + " charts");
                }
            }
        } finally {
            stmt.close();
        }

        cTempl.delete(sbdb);

        synchronized (corrTemplates) {
            corrTemplates.remove(cTempl.getID());
        }
        List< ? > list = corrByType.get(cTempl.getType());
        if (list != null) {
            list.remove(cTempl);
        }

    }

    /**
     * The whole deletion holds the panelsByID lock, and getPanelTemplate loads the panel first if
     * it is not cached. Connected, the template deletes its rows; offline, every cached block
     * drops the panel instead. Containers are told before the cache entries go.
     */
    public void deletePanelTemplate(int panelID) throws SQLException, SBException, SBPermissionException {
        synchronized (panelsByID) {
            PanelTemplate template = getPanelTemplate(panelID);

            if (sbdb.isConnected()) {
                template.delete(sbdb);
            } else {
                for (BlockTemplate block : blocksByID.values()) {
                    block.excludePanel(panelID);
                }
            }

            for (ChartContainer c : chartContainers.keySet()) {
                c.panelTemplateWillBeDeleted(template.getID());
            }

            panelsByID.remove(panelID);
            if (panelsByType.get(template.getType()) != null) {
                panelsByType.get(template.getType()).remove(template);
            }
        }
    }

    /**
     * Returns a ModelProcess that will delete correlation lines linked to
     * the units in the given list.
     * @param units
     * @return ModelProcess for deleting all correlation lines linked to any of
     * the units in the given list.
     */
    public ModelProcess deleteCorrelationLinesLinkedToUnits(final List< IGDUnitBase > units) {
        // Returns a two-phase process: the database phase finds every correlation template with
        // lines for the units and runs each template's own database phase, keeping the template
        // processes; the model phase later runs their model phases in the same order. An empty
        // list gives the empty process without any query.
        if (units.isEmpty()) {
            return ModelProcess.emptyProcess();
        }

        return new ModelProcess() {
            private final List< ModelProcess > affectedTemplateProcesses
                    = new LinkedList<>();
            @Override
            public void doDatabaseProcess() throws SQLException {
                List< Integer > unitIDs = new LinkedList<>();
                List< Integer > lstratUnitIDs = new LinkedList<>();
                for (IGDUnitBase unit : units) {
                    // Lithostratigraphic units are linked through a separate table keyed by
                    // unit_id, so their IDs are gathered apart from the others.
                    if ((Object) unit instanceof LithostratUnit) {
                        lstratUnitIDs.add(unit.getUnitID());
                    } else {
                        unitIDs.add(unit.getUnitID());
                    }
                }

                List< CorrelationTemplate > affectedCorrTemplates
                        = new LinkedList<>();
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    // Each query runs only when its ID list is non-empty, since an IN list cannot
                    // be empty.
                    if (!unitIDs.isEmpty()) {
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT") + " l WHERE "
                                + "l.igd_id in(" + StringUtils.join(unitIDs, ",") + ") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            // Templates come through the correlation cache and are loaded if
                            // needed.
                            affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                        }
                    }

                    if (!lstratUnitIDs.isEmpty()) {
                        String sql = "SELECT corrsch_id from "
                                + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l WHERE "
                                + "l.unit_id in(" + StringUtils.join(lstratUnitIDs, ",") + ") GROUP BY corrsch_id";
                        ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                        while (rs.next()) {
                            affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                        }
                    }

                    for (CorrelationTemplate templ : affectedCorrTemplates) {
                        ModelProcess templProcess = templ.deleteLinesLinkedToUnits(units,
                                sbdb, stmt);
                        // Database changes for every template happen inside this phase, on the
                        // shared statement.
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }
                }
            }

            @Override
            public void doModelProcess() {
                // Applies in-memory changes only after the database phase has filled the list.
                for (ModelProcess p : affectedTemplateProcesses) {
                    p.doModelProcess();
                }
            }
        };
    }

    /**
     * Returns a ModelProcess that will delete correlation lines linked to
     * the surfaces in the given list.
     * @param surfaces
     * @return ModelProcess for deleting all correlation lines linked to any of
     * the surfaces in the given list.
     */
    public ModelProcess deleteCorrelationLinesLinkedToSurfaces(final List< Surface > surfaces) {
        // Same two-phase scheme as the unit version, for lines tied to surfaces.
        if (surfaces.isEmpty()) {
            return ModelProcess.emptyProcess();
        }

        return new ModelProcess() {
            private final List< ModelProcess > affectedTemplateProcesses
                    = new LinkedList<>();
            @Override
            public void doDatabaseProcess() throws SQLException {
                List< Integer > surfaceIDs = new LinkedList<>();
                for (Surface surface : surfaces) {
                    surfaceIDs.add(surface.getSurfaceID());
                }

                List< CorrelationTemplate > affectedCorrTemplates
                        = new LinkedList<>();
                try (Statement stmt = sbdb.getDatabase().createStatement()) {
                    String sql = "SELECT corrsch_id from "
                            + sbdb.DBTableName("CHTLN_SURFACE") + " l WHERE "
                            + "l.surface_id in(" + StringUtils.join(surfaceIDs, ",") + ") GROUP BY corrsch_id";
                    ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                    while (rs.next()) {
                        affectedCorrTemplates.add(getCorrTemplate(rs.getInt("corrsch_id")));
                    }

                    for (CorrelationTemplate templ : affectedCorrTemplates) {
                        ModelProcess templProcess = templ.deleteLinesLinkedToSurfaces(surfaces,
                                sbdb, stmt);
                        templProcess.doDatabaseProcess();
                        affectedTemplateProcesses.add(templProcess);
                    }
                }
            }

            @Override
            public void doModelProcess() {
                for (ModelProcess p : affectedTemplateProcesses) {
                    p.doModelProcess();
                }
            }
        };
    }

    /**
     * Checks whether the given transaction group can safely be deleted.
     * 
     * @param groupID
     * @return True if no panel members reference the given group ID in grp_id,
     * highlight_grp_id or exclude_grp_id.
     * @throws SQLException
     */
    public boolean checkDeleteTxGroup(int groupID) throws SQLException {
        // Counts inner panel rows that use the group in any of the three group columns; zero means
        // deletable. A query that returns no row throws IllegalStateException.
        String sql = "SELECT COUNT(panel_id) as c from "
                + sbdb.DBTableName("CHTPANLMBR") + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID + " OR exclude_grp_id=" + groupID;
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            if (rs.next()) {
                int nInnerPanels = rs.getInt("c");
                return nInnerPanels <= 0;
            }
        }

        throw new IllegalStateException("No result set");
    }

    /**
     * Distinct panel IDs that use the group in any of the three columns, each loaded through the
     * panel cache.
     */
    public List< PanelTemplate > getTxGroupPanels(int groupID) throws SQLException, SBException {
        String sql = "SELECT panel_id from "
                + sbdb.DBTableName("CHTPANLMBR") + " WHERE grp_id=" + groupID
                + " OR highlight_grp_id=" + groupID + " OR exclude_grp_id=" + groupID
                + " GROUP BY panel_id";
        HashSet< Integer > ids = new HashSet<>();
        try (Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while (rs.next()) {
                ids.add(rs.getInt("panel_id"));
            }
        }

        return getPanelTemplates(ids);
    }

	/**
	 * Used to collect chart usages
	 */
	public static final class ChartOcc {
		/**
		 * type is a panel or correlation type or a plain label; what is the template found or a
		 * description string; where says how it is used.
		 */
		public final Object type, what;
		public final String where;

		ChartOcc(Object type, Object what, String where) {
			this.type = type;
			this.what = what;
			this.where = where;
		}
	}

	/**
	 * Collects panels using the group set either in an inner occurrence or on the outer panel; the
	 * set removes duplicates before the panels are loaded.
	 */
	public List<PanelTemplate> getTxGroupSetPanels(int groupSetID) throws SQLException, SBException {
		String sql = "SELECT panel_id from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE grpset_id=" + groupSetID + " GROUP BY panel_id";
		HashSet<Integer> ids = new HashSet<>();
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) ids.add(rs.getInt("panel_id"));

			sql = "SELECT panel_id from " + sbdb.DBTableName("CHTPANL") + " WHERE grpset_id=" + groupSetID + " GROUP BY panel_id";
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) ids.add(rs.getInt("panel_id"));
		}
		return getPanelTemplates(ids);
	}

	/**
	 * Get list of all TxGroups that are not used in any panel template, directly or through a group set
	 */
	public List<TxGroup> getTxGroupsNotInCharts() throws SQLException {
		// A group counts as used when an inner panel names it as group or highlight group, or it
		// belongs to a group set used by an outer or inner panel; the remaining groups are loaded
		// and sorted by their natural order.
		String sql = "SELECT grp_id FROM " + sbdb.DBTableName("TXGROUP") + " WHERE grp_id NOT IN (SELECT grp_id FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE grp_id IS NOT NULL)" +
				" AND grp_id NOT IN (SELECT highlight_grp_id FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE highlight_grp_id IS NOT NULL)" +
				" AND grp_id NOT IN (SELECT grp_id from " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id IN (SELECT grpset_id FROM " + sbdb.DBTableName("CHTPANL") + "))" +
				" AND grp_id NOT IN (SELECT grp_id from " + sbdb.DBTableName("SETMBR") + " WHERE grpset_id IN (SELECT grpset_id FROM " +
				sbdb.DBTableName("CHTPANLMBR") + "))";
		HashSet<Integer> ids = new HashSet<>();
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) ids.add(rs.getInt("grp_id"));
		}
		List<TxGroup> list = new LinkedList<>();
		for(Integer i : ids) list.add(sbdb.getTxGroup(i));
		Collections.sort(list);
		return list;
	}

	/**
	 * Each ID goes through getPanelTemplate, so an ID with no row adds a null entry.
	 */
	private List<PanelTemplate> getPanelTemplates(Collection<Integer> panelIDs) throws SQLException, SBException {
		List<PanelTemplate> panels = new LinkedList<>();
		for (Integer id: panelIDs) panels.add(getPanelTemplate(id));
		return panels;
	}

	/**
	 * Check whether this group set can be deleted
	 * This is the case as long as it is not used in any panel (inner or outer)
	 */
	public boolean checkDeleteTxGroupSet(int groupSetID) throws SQLException {
		// Inner occurrences are checked first, and the outer query is skipped when they already
		// show a use.
		String sql = "SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE grpset_id=" + groupSetID;
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					int nInnerPanels = rs.getInt("c");
					if (nInnerPanels > 0) return false;
				}

			sql = "SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANL") + " WHERE grpset_id=" + groupSetID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int nPanels = rs.getInt("c");
				if (nPanels > 0) return false;
			}
		}
		return true;
	}

	/**
	 * Check that a Group is not referenced in a Chart inconsistent with newProjID
	 */
	public boolean checkTxGroupProjChange(int groupID, int newProjID) throws SQLException {
		// Counts inner panel rows using the group as group or highlight group whose owning panel
		// sits in a different project; panels with a NULL proj_id fail the <> test in SQL and are
		// not counted. Zero means the change is allowed.
		assert newProjID != 0;
		String sql = "SELECT COUNT(p.panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " m, " + sbdb.DBTableName("CHTPANL") +
				" p WHERE (m.grp_id=" + groupID + " OR m.highlight_grp_id=" + groupID + ")" +
				"  AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				if (rs.next()) {
					int nInnerPanels = rs.getInt("c");
					return (nInnerPanels <= 0);
				}
		}
		throw new IllegalStateException("No result set");
	}

	/**
	 * Check that a GroupSet is not referenced in a Panel inconsistent with newProjID
	 */
	public boolean checkTxGroupSetProjChange(int groupSetID, int newProjID) throws SQLException {
		// Same check for a group set, first over inner occurrences, then over outer panels.
		assert newProjID != 0;
		// First check for use of GrpSet in inner panels
		String sql = "SELECT COUNT(m.panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " m, " + sbdb.DBTableName("CHTPANL") +
				" p WHERE m.grpset_id=" + groupSetID + "  AND p.panel_id=m.panel_id AND p.proj_id<>" + newProjID;
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int nInnerPanels = rs.getInt("c");
				if (nInnerPanels > 0) return false;
			}

			// Then check for usage in outer panel
			sql = "SELECT COUNT(panel_id) as c FROM " + sbdb.DBTableName("CHTPANL") + " WHERE grpset_id=" + groupSetID +
					" AND proj_id<>" + newProjID;
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int c = rs.getInt("c");
				if (c > 0) return false;
			}
			return true;
		}
	}

	/**
	 * Runs each count in order and stops at the first one above zero; true only when every query
	 * gives zero or no row.
	 */
	public static boolean checkDeleteIGDScheme(SBdb sbdb, int schID) throws SQLException {
		String[] sql = new String[] {
				"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANL") + " WHERE sch_id=" + schID,
				"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE sch_id=" + schID,
				"SELECT COUNT(chart_id) as c from " + sbdb.DBTableName("CHART") + " WHERE sch_id=" + schID,
				"SELECT COUNT (chart_id) as c from " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE sch_id=" + schID,
				"SELECT COUNT(corrsch_id) as c from " + sbdb.DBTableName("CHTLN_UNIT") + " l, " + sbdb.DBTableName("IGD_DICT") + " d WHERE " +
						"d.sch_id= " + schID + " AND l.igd_id=d.igd_id",
				"SELECT COUNT(corrsch_id) as c from " + sbdb.DBTableName("CHTLN_SURFACE") + " l, " + sbdb.DBTableName("SURFACE") + " s WHERE " +
						"s.sch_id= " + schID + " AND l.surface_id=s.surface_id",
				"SELECT COUNT(block_id) as c from " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE sch_id=" + schID,
				"SELECT COUNT(block_id) as c from " + sbdb.DBTableName("CHTPREF_SCH") + " WHERE sch_id=" + schID,
				"SELECT COUNT(corrsch_id) as c from " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l, " + sbdb.DBTableName("IGD_DICT_LSTRAT") + " d WHERE " +
						"d.sch_id= " + schID + " AND l.unit_id=d.unit_id"
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (String s: sql) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
					if (rs.next()) {
						int nUsages = rs.getInt("c"); // At least one occurrence found in a panel, block or chart
						if (nUsages > 0) return false;
					}
			}
		}
		return true;
	}

	/**
	 * The case numbers in the switch are the positions of the queries in this array, so adding or
	 * reordering a query needs a matching case.
	 */
	public List<ChartOcc> getIGDSchemeUsages(int schID) throws SQLException, SBException {
		ArrayList<ChartOcc> list = new ArrayList<>();
		String[] sql = new String[] {
				"SELECT panel_id from " + sbdb.DBTableName("CHTPANL") + " WHERE sch_id=" + schID,
				"SELECT panel_id, panel_no from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE sch_id=" + schID,
				"SELECT chart_id from " + sbdb.DBTableName("CHART") + " WHERE sch_id=" + schID,
				"SELECT chart_id from " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE sch_id=" + schID,
				"SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_UNIT") + " l, " + sbdb.DBTableName("IGD_DICT") + " d WHERE " +
						"d.sch_id= " + schID + " AND l.igd_id=d.igd_id GROUP BY corrsch_id",
				"SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_SURFACE") + " l, " + sbdb.DBTableName("SURFACE") + " s WHERE " +
						"s.sch_id= " + schID + " AND l.surface_id=s.surface_id GROUP BY corrsch_id",
				"SELECT p.block_id,u.abr as userAbr,i.well_name as well FROM " + sbdb.DBTableName("CHTPREF_BLK") + " p, "
				+ sbdb.DBTableName("WELL_IDENT") + " j," + sbdb.DBTableName("WELLS") + " i," + sbdb.DBTableName("USERDEF") + " u" +
				" WHERE p.sch_id=" + schID + " AND p.well_id=j.well_id AND j.well_code=i.well_code AND u.user_id=p.user_id",
				"SELECT p.block_id,u.abr as userAbr,p.location from " + sbdb.DBTableName("CHTPREF_SCH") + " p," + sbdb.DBTableName("USERDEF") +
								" u " +
								" WHERE p.sch_id=" + schID + " AND u.user_id=p.user_id",
				"SELECT b.block_id, b.parent_id, m.panel_no from " + sbdb.DBTableName("CHTBLOCKMBR") + " m, " + sbdb.DBTableName("CHTBLOCK") + " b" +
						" WHERE b.block_id=m.block_id and m.sch_id=" + schID
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (int i=0; i<sql.length; i++) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
				while (rs.next()) {
					switch (i) {
					case 0: // Outerpanel referencing this scheme
					case 1: { // InnerPanel referencing this scheme
							PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
							// i picks the label: the outer panel for query 0, the inner header for
							// query 1.
							list.add(new ChartOcc(panel.getType(), panel, (i==0 ? "panel template" : "Header for inner panel")));
						}
						break;
					case 2: { // Chart background referencing this scheme
							ChartTemplate chart = getChartTemplate(rs.getInt("chart_id"));
							list.add(new ChartOcc("Chart", chart, "background colour scheme"));
						}
						break;
					case 3: { // Chart standard correlation referencing this scheme
							ChartTemplate chart = getChartTemplate(rs.getInt("chart_id"));
							list.add(new ChartOcc("Chart", chart, "standard correlation"));
						}
						break;
					case 4: // Raw-Correlation referencing this scheme
					case 5: { // Surface-Correlation referencing this scheme
							// Correlation templates in a project get the project name appended in
							// parentheses.
							CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
							list.add(new ChartOcc(templ.getType(), templ, "correlation template" +
							    (templ.getProjID() > 0 ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
						}
						break;
					case 6: // Specified scheme for a well block
							// The preference rows name a well and a user instead of a template.
							list.add(new ChartOcc(rs.getString("well"), "Chart tab for user " + rs.getString("userAbr"),
									"background colour scheme"));
						break;
					case 7: { // Scheme chart tab referencing this scheme
							String location = rs.getString("location");
							// Known location codes get readable labels; any other code is shown as
							// stored.
							switch (location) {
							case "INTS": location = "Schemes & Interpreations"; break;
							case "TXDB": location = "Taxonomic Database"; break;
							}
							list.add(new ChartOcc(location,
								"Scheme chart tab for user " + rs.getString("userAbr"), "background colour scheme"));
						}
						break;
					case 8: { // Reference in a blockTemplate
						int parentID = rs.getInt("parent_id");
						// Overridden panels in a child block are reported against the parent, and
						// the zero-based panel_no is shown counted from 1.
						int blockID = parentID > 0 ? parentID : rs.getInt("block_id");
						BlockTemplate block = getBlockTemplate(blockID);
						String name = block.toString();
						if (block.getProjID() > 0) name += " (" + sbdb.getProject(block.getProjID()) + ")";
						list.add(new ChartOcc("Well Block", name,
							(parentID > 0 ? "Overridden " : "") + "panel number: " + (rs.getInt("panel_no") + 1)));
						}
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns false on the first query showing a use, true otherwise.
	 */
	public static boolean checkDeleteCmpStd(SBdb sbdb, int stdID) throws SQLException {
		String[] sql = new String[] {
			"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANL") + " WHERE std_id=" + stdID,
			"SELECT COUNT(panel_id) as c from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE std_id=" + stdID,
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (String s: sql) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(s));
					if (rs.next()) {
						int nUsages = rs.getInt("c"); // At least one occurrence found in a panel
						if (nUsages > 0) return false;
					}
			}
		}
		return true;
	}

	/**
	 * Same shape as getIGDSchemeUsages, limited to outer and inner panels.
	 */
	public List<ChartOcc> getCmpStdUsages(int stdID) throws SQLException, SBException {
		ArrayList<ChartOcc> list = new ArrayList<>();
		String[] sql = new String[] {
				"SELECT panel_id from " + sbdb.DBTableName("CHTPANL") + " WHERE std_id=" + stdID,
				"SELECT panel_id, panel_no from " + sbdb.DBTableName("CHTPANLMBR") + " WHERE std_id=" + stdID
		};
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (int i=0; i<sql.length; i++) {
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql[i]));
				while (rs.next()) {
					switch (i) {
					case 0: // Outerpanel referencing this compiled standard
					case 1: { // InnerPanel referencing this compiled standard
							PanelTemplate panel = getPanelTemplate(rs.getInt("panel_id"));
							list.add(new ChartOcc(panel.getType(), panel, (i==0 ? "panel template" : "Header for inner panel")));
						}
						break;
					}
				}
			}
		}
		return list;
	}

	/**
	 * Splits units as deleteCorrelationLinesLinkedToUnits does; a query slot stays null when its
	 * ID list is empty and is skipped below.
	 */
	public List<ChartOcc> getIGDUnitUsages(List<IGDUnitBase> units) throws SQLException {
		ArrayList<ChartOcc> list = new ArrayList<>();
		List<Integer> unitIDs = new LinkedList<>();
		List<Integer> lstratUnitIDs = new LinkedList<>();
		for (IGDUnitBase unit : units) {
			if (unit instanceof LithostratUnit) lstratUnitIDs.add(unit.getUnitID());
			else unitIDs.add(unit.getUnitID());
		}

		String[] queries = new String[2];
		if (!unitIDs.isEmpty())
			queries[0] = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_UNIT") + " l WHERE " +
					"l.igd_id in(" + StringUtils.join(unitIDs, ",") + ") GROUP BY corrsch_id";
		if (!lstratUnitIDs.isEmpty())
			queries[1] = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_UNIT_LSTRAT") + " l WHERE " +
					"l.unit_id in(" + StringUtils.join(lstratUnitIDs, ",") + ") GROUP BY corrsch_id";
		try ( Statement stmt = sbdb.getDatabase().createStatement();
				) {
			for (String sql: queries) {
				if (sql != null) {
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					while (rs.next()) {
						CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
						list.add(new ChartOcc(templ.getType(), templ, "correlation template" +
							(templ.getProjID() > 0 ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")));
					}
				}
			}
		}
		return list;
	}

   /**
    * Find all time correlation schemes that use a surface.
    *
    * @param surfaces The surfaces to look for
    * @return The occurrences
    */
   public List<ChartOcc> getSurfaceUsages(List<Surface> surfaces) throws SQLException {
      List<Integer> surfaceIDs = new LinkedList<>();
      for(Surface surface : surfaces)
         surfaceIDs.add(surface.getSurfaceID());

      ArrayList<ChartOcc> occs = new ArrayList<>();
      // An empty IN list is not valid SQL
      if(surfaceIDs.isEmpty())
         return occs;

      // GROUP BY lists each correlation template once.
      String sql = "SELECT corrsch_id from " + sbdb.DBTableName("CHTLN_SURFACE") + " l WHERE " +
         "l.surface_id in(" + StringUtils.join(surfaceIDs, ",") + ") GROUP BY corrsch_id";

      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next()) {
            CorrelationTemplate templ = getCorrTemplate(rs.getInt("corrsch_id"));
            occs.add(new ChartOcc(
               templ.getType(),
               templ,
               "correlation template" +
                  (templ.getProjID() > 0 ? " (" + sbdb.getProject(templ.getProjID()) + ")" : "")
            ));
         }
      }
      return occs;
   }

   /**
    * Get strings describing the use of this template in data files
    * @param templ
    * @return ArrayList of String arrays of the form {well, userAbr}
    */
   public List<String[]> getTabs(ChartTemplateBase templ) throws SQLException {
      // Finds the users and wells whose tab preferences hold the template: chart preferences for
      // charts, block preferences for well blocks, and scheme preferences with a location for
      // scheme blocks; any other template gives an empty list. Each array pairs a place with a
      // user abbreviation.
      List<String[]> list = new ArrayList<>();
      String sql = null;
      if(templ instanceof ChartTemplate) {
         sql = "SELECT i.well_name as well, u.abr as userAbr, j.well_id as wellid FROM "
               + sbdb.DBTableName("CHTPREF_CHT") + " p, "
               + sbdb.DBTableName("WELL_IDENT") + " j,"
               + sbdb.DBTableName("WELLS") + " i,"
               + sbdb.DBTableName("USERDEF") + " u" +
               " WHERE p.chart_id=" + templ.getID() + " AND p.well_id=j.well_id"
               + " AND j.well_code=i.well_code AND u.user_id=p.user_id";
      } else if(templ instanceof BlockTemplate && ((BlockTemplate) templ).getType() == BlockType.WELL) {
         sql = "SELECT i.well_name as well, u.abr as userAbr FROM " + sbdb.DBTableName("CHTPREF_BLK") + " p, "
            + sbdb.DBTableName("WELL_IDENT") + " j,"
            + sbdb.DBTableName("WELLS") + " i,"
            + sbdb.DBTableName("USERDEF") + " u"
            + " WHERE p.block_id=" + templ.getID() + " AND p.well_id=j.well_id"
            + " AND j.well_code=i.well_code AND u.user_id=p.user_id";
      }
      if(sql != null) {
         try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
               String[] arr = new String[]{rs.getString("well"), rs.getString("userAbr")};
               list.add(arr);
            }
         }
         return list;
      } else if(templ instanceof BlockTemplate && ((BlockTemplate) templ).getType() == BlockType.SCHEME) {
         sql = "SELECT u.abr as userAbr,p.location as location from " + sbdb.DBTableName("CHTPREF_SCH") + " p,"
            + sbdb.DBTableName("USERDEF") + " u "
            + " WHERE p.block_id=" + templ.getID() + " AND u.user_id=p.user_id";
         try(Statement stmt = sbdb.getDatabase().createStatement()) {
            ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
            while(rs.next()) {
               String location = rs.getString("location");
               // Same location labels as in getIGDSchemeUsages.
               switch(location) {
                  case "INTS":
                     location = "Schemes & Interpreations";
                     break;
                  case "TXDB":
                     location = "Taxonomic Database";
                     break;
               }
               String[] arr = new String[]{location, rs.getString("userAbr")};
               list.add(arr);
            }
         }
         return list;
      } else {
         return list;
      }
   }

   /**
    * Get a list of charts that are defaults for the project of the specified well.
    *
    * @param wellID
    * @param projID
    * @return List arrays of String representing (chart desc, user abr)
    */
   public List<String[]> getTabs(int wellID, int projID) throws SQLException {
      // Block preferences come first, then chart preferences; each entry pairs a template name
      // with a user abbreviation, for templates of the given project only.
      List<String[]> list = new ArrayList<>();
      String sql = "SELECT b.descr as block, u.abr as userAbr FROM " + sbdb.DBTableName("CHTPREF_BLK") + " p, "
         + sbdb.DBTableName("CHTBLOCK") + " b, " + sbdb.DBTableName("USERDEF") + " u"
         + " WHERE p.well_id=" + wellID + " AND b.proj_id=" + projID
         + " AND p.block_id=b.block_id AND p.user_id=u.user_id";

      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next()) {
            String[] arr = new String[]{rs.getString("block"), rs.getString("userAbr")};
            list.add(arr);
         }
      }
      sql = "SELECT b.descr as chart, u.abr as userAbr FROM " + sbdb.DBTableName("CHTPREF_CHT") + " p, "
         + sbdb.DBTableName("CHART") + " b, " + sbdb.DBTableName("USERDEF") + " u"
         + " WHERE p.well_id=" + wellID + " AND b.proj_id=" + projID
         + " AND p.chart_id=b.chart_id AND p.user_id=u.user_id";
      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next()) {
            String[] arr = new String[]{rs.getString("chart"), rs.getString("userAbr")};
            list.add(arr);
         }
      }
      return list;
   }

   /**
    * Remove all items pertaining to the specified well and project from the chart tab
    * preference tables
    * @param wellID
    * @param projID
    * @return The rows affected
    */
   public int deleteTabs(int wellID, int projID) throws SQLException {
      // Containers are told before the rows go, and the result sums the rows deleted from both
      // tables.
      for(ChartContainer c : chartContainers.keySet())
         c.wellWillbeRemovedFromProject(wellID, projID);

      String[] sql = new String[]{
         "DELETE from " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE well_id=" + wellID + " AND "
            + "block_id IN(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
            + " WHERE proj_id=" + projID + ")",
         "DELETE from " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE well_id=" + wellID + " AND "
            + "chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
            + " WHERE proj_id=" + projID + ")"
      };
      int rows = 0;

      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         for(String isql : sql)
            rows += stmt.executeUpdate(sbdb.modQuery(isql));
      }
      return rows;
   }

   /**
    * Deletes invisible panels that no block lists, leaving alone any created within the last day.
    * Each goes through deletePanelTemplate, which also updates caches and containers.
    */
   public void deleteOrphanedInvisiblePanels() throws SQLException, SBException, SBPermissionException {
      try(Statement stmt = sbdb.getDatabase().createStatement()) {
         Calendar cal = Calendar.getInstance();
         cal.add(Calendar.DAY_OF_YEAR, -1);
         Date oneDayAgo = cal.getTime();
         String sql = "SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL") + " WHERE isvisible='N' "
            + "AND created < " + sbdb.DBDate(oneDayAgo) + " "
            + "AND panel_id NOT IN (select panel_id from " + sbdb.DBTableName("CHTBLOCKMBR") + ")";
         ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
         while(rs.next())
            deletePanelTemplate(rs.getInt("panel_id"));
      }
   }

   /**
    * Create a new panel template by copying an existing panel template. The copy is stored but
    * not committed: the caller commits or rolls back.
    *
    * @param name
    * @param comments
    * @param projID
    * @param toCopy
    * @return The new template
    */
   public PanelTemplate addPanelTemplate(String name, String comments, int projID, PanelTemplate toCopy, boolean visible)
         throws SQLException, SBException {
      // Rebuilds the properties from the source so the two templates do not share one properties
      // object; the new template is stored but left uncommitted.
      PanelProperties p = copyPanelProperties(toCopy.getEditableProp());
      return newPanelTemplate(name, comments, projID, p, visible, false);
   }

   /**
    * Create a new panel template. We will use the given properties object
    * if it is non-null, else we look for a default of the specified type, else we construct a
    * default of the specified type. If no properties object is given and no default exists,
    * we will set the scheme on the constructed properties if it is appropriate, given the type,
    * and is not null. If properties is non-null, the scheme is ignored.
    *
    * @param type
    * @param name
    * @param descr
    * @param projID
    * @param properties The properties to use, or null to use a default.
    * @param scheme The scheme to link the panel with, or null for no scheme link
    * @return The new template
    */
   public PanelTemplate addPanelTemplate(PanelType type, String name, String descr, int projID,
                                         PanelProperties properties, Object scheme, boolean visible)
         throws SQLException, SBException, SBPermissionException {
      // Write permission is checked before anything is built or stored.
      if(!SBRestrictable.canWrite(sbdb))
         throw new SBPermissionException(SBRestrictable.getDeniedReason(true));

      PanelProperties p;
      // If the properties object was specified, we use that. Else, we look for a default
      // to copy. If there's no default, we just create a default.
      if(properties != null) {
         // Given properties are used as they are, without a copy.
         p = properties;
      } else {
         // Falls back to the properties of the type's default template, and to freshly built ones,
         // with a scheme only for types that need one, when there is no default.
         p = getDefaultPanelProperties(type);
         if(p == null) {
            // If a scheme was specified, link it to the default properties.
            if(PanelType.requiresScheme(type) && scheme != null)
               p = new PanelPropertiesBuilder(type, null).schemeObject(scheme).build(sbdb);
            else
               p = new PanelPropertiesBuilder(type, null).build(sbdb);
         }
         // Copied so the new template does not share a properties object with the default
         // template.
         p = copyPanelProperties(p);
      }
      // Stored and committed here, unlike the copying overload.
      return newPanelTemplate(name, descr, projID, p, visible, true);
   }

   /**
    * @return true if the given name doesn't conflict with a template of the given type.
    *   Capitalization is not considered.
    */
   public boolean checkNewTemplateName(String name, TemplateType type, int projID) throws SQLException {
      // InvalidFieldException is the only outcome reported as false; SQL errors propagate.
      try {
         checkNewTemplateName(sbdb, name, type, projID);
         return true;
      } catch(InvalidFieldException ife) {
         return false;
      }
   }

   public static void checkNewTemplateName(SBdb sbdb, String name, TemplateType type, int projID)
         throws SQLException, InvalidFieldException {
      // The name is trimmed and compared upper-case through a bound parameter. A null type checks
      // chart names; panel, block and correlation types check their own table and type column; a
      // projID above 0 checks that project and global templates, otherwise all projects. Example:
      // " Gamma " as a panel type in project 4 is matched as GAMMA against panels of that type
      // with proj_id 4 or NULL.
      name = name.trim();
      String sql = "SELECT descr from ";
      if(type == null)
         sql += sbdb.DBTableName("CHART") + " WHERE ";
      else if(type instanceof PanelType)
         sql += sbdb.DBTableName("CHTPANL") + " WHERE type=" + SB.DBString(((PanelType)type).name()) + " AND ";
      else if(type instanceof BlockType)
         sql += sbdb.DBTableName("CHTBLOCK") + " WHERE type=" + SB.DBString(((BlockType)type).name()) + " AND ";
      else if(type instanceof CorrelationType)
         sql += sbdb.DBTableName("CHARTCORR") + " WHERE corr_type=" +
               SB.DBString(((CorrelationType)type).name()) + " AND ";
      sql += (projID > 0 ? "(proj_id=" + projID + " OR proj_id IS NULL) AND " : "") + "ucase(descr)=?";

      try(PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
         pStmt.setString(1, name.toUpperCase());
         ResultSet rs = pStmt.executeQuery();
         // Any matching row means the name is taken.
         if(rs.next())
            throw new InvalidFieldException("That name is in use");
      }
   }

   private PanelTemplate newPanelTemplate(String name, String descr, int projID, PanelProperties p, boolean visible,
                                          boolean commit)
         throws SQLException {
      // The ID comes from the control table, and the template is stored, and committed if asked,
      // before it is cached; containers are told last.
      int ID = sbdb.nextControl("CHTPANL", "PANEL_ID");
      // The new template is never the default, has no audit object yet and an acm of 0.
      PanelTemplate template = new PanelTemplate(p.getPanelType(), ID, visible, name, descr, false,
         p, projID, null, 0);
      template.store(sbdb);
      if(commit)
         sbdb.commit();
      // putPanelTemplate appends it to the by-type list only if it is visible and that list is
      // loaded.
      putPanelTemplate(template);

      for(ChartContainer c : chartContainers.keySet())
         c.templateAdded(template);

      return template;
   }

   /**
    * Use the panel properties string to construct a copy of the properties of the specified panel.
    * This is used to avoid associating multiple panels with the same properties object.
    */
   private PanelProperties copyPanelProperties(PanelProperties p) throws SQLException, SBException {
      // Rebuilds properties from the source's property string and IDs so the copy shares no
      // mutable objects with it. Analysts kept as abbreviations are resolved to users, a member
      // block becomes a new chart block from its cached template, and inner taxon occurrences are
      // copied with their own property and filter copies.
      PanelPropertiesBuilder builder = new PanelPropertiesBuilder(p.getPanelType(), p.getPropertiesString());
      builder.ageCurveID(p.getAgeCurveID());
      if(p.getAnalystList() != null) {
         for(Object o : p.getAnalystList()) {
            if(o instanceof String)
               builder.analyst(sbdb.getUser((String)o));
            else
               builder.analyst((Userdef)o);
         }
      }
      builder.cmpStdID(p.getCmpStdID());
      builder.envSchID(p.getEnvSchID());
      builder.grpSetID(p.getGrpSetID());
      builder.schID(p.getIGDSchemeID());
      builder.synSchID(p.getSynSchID());

      // Copy the member block, if there is one
      if(p.getBlockMbrTemplateID() > 0)
         builder.mbrBlock(ChartFactory.createBlock(sbdb, this.getBlockTemplate(p.getBlockMbrTemplateID())));

      HashMap<String, String> logDefs = p.getLogDefs();
      if(logDefs != null) {
         for(Map.Entry<String, String> e : logDefs.entrySet())
            builder.logDef(e.getKey(), e.getValue());
      }

      // A group panel might have inner panel definitions
      if(PanelType.isTaxonPanel(p.getPanelType())) {
         // Taxon panel properties are PanelTaxonGroupProperties, which hold the inner panels.
         for(PanelTaxonOcc occ : ((PanelTaxonGroupProperties)p).getInnerPanels()) {
            PanelTaxonOcc copiedOcc = new PanelTaxonOcc(occ.getType(), occ.getProperties().createCopy(),
               occ.isDefault(), occ.isOverplot());
            copiedOcc.setCaption(occ.getCaption());
            copiedOcc.setFilter(occ.getFilterObj() != null ? PanelTaxonOcc.Filter.createCopy(occ.getFilterObj()) : null);
            builder.innerPanel(copiedOcc);
         }
      }
      return builder.build(sbdb);
   }

   /**
    * The first visible panel of the type marked default supplies its properties, or null when none
    * is marked; the original object is returned, so callers copy it.
    */
   private PanelProperties getDefaultPanelProperties(PanelType type) throws SQLException, SBException {
      for(PanelTemplate t : this.getPanels(type)) {
         if(t.isDefaultTemplate())
            return t.getProperties();
      }
      return null;
   }

   /**
    * Get the default panel template of the given type, or create one if there is no default
    * panel template.
    */
   public PanelTemplate getDefaultPanelTemplate(PanelType type) throws SQLException, SBException, SBPermissionException {
      // With no default, a global default named after the type is created, its description updated
      // to record default status, and the flag set.
      for(PanelTemplate t : this.getPanels(type)) {
         if(t.isDefaultTemplate())
            return t;
      }
      System.out.println("Creating missing default template for: " + type);
      PanelTemplate templ =  addPanelTemplate(type, type.toString(), null, 0,
         new PanelPropertiesBuilder(type, null).build(sbdb), null, true);
      templ.updateDescr(sbdb, true);
      templ.setDefaultTemplate(true);
      return templ;
   }

   /**
    * Check if the given panel is the only one with its type that is marked as the default.
    * @param panelID
    * @throws SQLException
    */
   public boolean isUniquelyDefaultPanelTemplate(int panelID) throws SQLException, SBException {
      // Looks only in the cache, so the panel must be loaded; a non-default panel is rejected.
      PanelTemplate p = panelsByID.get(panelID);

      if(!p.isDefaultTemplate())
         throw new IllegalArgumentException("Panel '" + p + "' is not the default!");
      for(PanelTemplate t : this.getPanels(p.getType())) {
         // Another default panel!
         if(t.isDefaultTemplate() && t != p)
            return false;
      }
      return true;
   }

   /**
    * Set the specified panel template to be the default.
    *
    * @param template The template to make the default
    * @return The previous default, or null if there wasn't one.
    */
   public PanelTemplate setDefaultPanelTemplate(PanelTemplate template)
         throws SQLException, SBException, SBPermissionException {
      // A template that is already default needs no change and returns null.
      if(template.isDefaultTemplate()) {
         return null;
      }
      PanelTemplate existingDefault = getDefaultPanelTemplate(template.getType());
      if(existingDefault == template)
         return null;

      // The description is used to store information about the default status,
      // so we have to update it.
      try {
         if(existingDefault != null)
            existingDefault.updateDescr(sbdb, false);
         template.updateDescr(sbdb, true);
         sbdb.commit();
      } finally {
         // Rolls back anything left uncommitted; after a successful commit nothing is pending, and
         // after a failure the partial description updates are undone before the exception leaves.
         sbdb.doRollback();
      }
      // Now that the description is updated, we actually make the changes.
      if(existingDefault != null)
         existingDefault.setDefaultTemplate(false);
      // In-memory flags change only after the database update succeeded, and listeners hear of the
      // change last.
      template.setDefaultTemplate(true);
      for(PanelIsDefaultListener l : panelDefaultListeners.keySet())
         l.defaultTemplateChanged(template);

      return existingDefault;
   }

   /**
    * Add a panel listener. When the default status of a panel changes, all listeners get a
    * notification. The listener is stored weakly, so if it's garbage collected, it will
    * automatically be removed from the list.
    *
    * @param l The listener to add
    */
   public void addPanelDefaultListener(PanelIsDefaultListener l) {
      // Stored weakly, so a listener that is no longer reachable drops out without being removed.
      panelDefaultListeners.put(l, object);
   }

   /**
    * @param ID An ID
    * @return The ID, or "NULL" if the ID is not positive.
    */
   static String getIDString(int ID) {
      // Formats an ID for SQL: 7 gives "7", while 0 or -2 give "NULL".
      if(ID > 0)
         return "" + ID;
      else
         return "NULL";
   }

   /**
    * Get a correlation template. They are loaded as described in {@link getBlockTemplate}.
    *
    * @param templID The ID of the template to get
    * @return The loaded correlation template, or <code>null</code> if no correlation
    *    template has the given ID
    */
   public CorrelationTemplate getCorrTemplate(int templID) throws SQLException {
      // **Assumes the ID is valid and exists in the database
      CorrelationTemplate template;
      // Loading happens under the lock, so concurrent callers load a template at most once.
      synchronized(corrTemplates) {
         if(corrTemplates.get(templID) == null)
            loadCorrTemplate(templID);
         template = corrTemplates.get(templID);
      }
      return template;
   }

   /**
    * A second put for the same ID throws, so each ID maps to one object; the template is also
    * added to a loaded by-type list, which is resorted to keep its natural order.
    */
   private void putCorrTemplate(CorrelationTemplate templ) {
      synchronized(corrTemplates) {
         if(corrTemplates.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt correlation scheme mapping");
      }
      if(corrByType.get(templ.getType()) != null) {
         corrByType.get(templ.getType()).add(templ);
         Collections.sort(corrByType.get(templ.getType()));
      }
   }

   /**
    * ID 0 marks an unstored template and is refused; children are skipped silently so only parents
    * are cached; a second put for an ID throws; a loaded by-type list gets the template and is
    * resorted.
    */
   private void putBlockTemplate(BlockTemplate templ) {
      if(templ.getID() == 0)
         throw new IllegalArgumentException("Attempt to put template with ID 0: " + templ.getName());
      if(templ.getParentID() != null)
         return;
      synchronized(blocksByID) {
         if(blocksByID.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt block template mapping");
      }
      if(blocksByType.get(templ.getType()) != null) {
         blocksByType.get(templ.getType()).add(templ);
         Collections.sort(blocksByType.get(templ.getType()));
      }
   }

   /**
    * Same rules as for blocks, except every panel is cached by ID and only visible ones join the
    * by-type list, which is not resorted.
    */
   private void putPanelTemplate(PanelTemplate templ) {
      if(templ.getID() == 0)
         throw new IllegalArgumentException("Attempt to put panel template with ID 0: " + templ.getName());
      synchronized(panelsByID) {
         if(panelsByID.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt panel template mapping");
      }
      // Only visible panels are stored in panelsByType!
      if(templ.isVisible() && panelsByType.get(templ.getType()) != null)
         panelsByType.get(templ.getType()).add(templ);
   }

   /**
    * Charts have no by-type list, so only the ID map is updated.
    */
   private void putChartTemplate(ChartTemplate templ) {
      if(templ.getID() == 0)
         throw new IllegalArgumentException("Attempt to put template with ID 0: " + templ.getName());
      synchronized(charts) {
         if(charts.put(templ.getID(), templ) != null)
            throw new IllegalStateException("Corrupt chart template mapping");
      }
   }

   /**
    * Add a new correlation template
    *
    * See {@link CorrelationTemplate.newStoredInstance} for information about the args.
    */
   public CorrelationTemplate addCorrTemplate(CorrelationType type, String descr, String comments,
                                              int projID) throws SQLException, InvalidFieldException {
      // Committed before it is cached.
      CorrelationTemplate cTempl = CorrelationTemplate.newStoredInstance(sbdb, type, descr, comments, projID);
      sbdb.commit();
      putCorrTemplate(cTempl);
      return cTempl;
   }

   /**
    * Add a new block template to the manager and store it in the database.
    *
    * @throws IllegalArgumentException if the given template has an ID other than 0
    */
   public void addBlockTemplate(BlockTemplate template)
         throws SQLException, InvalidFieldException, SBException {
      // A nonzero ID means the template is already stored; after store the ID must be nonzero, or
      // putBlockTemplate refuses it.
      if(template.getID() != 0)
         throw new IllegalArgumentException("Attempt to add stored block template");
      template.store(sbdb);
      putBlockTemplate(template);
   }

	public void addChartTemplate(ChartTemplate template) throws SQLException, InvalidFieldException, SBException {
		// Same rule for charts: only unstored templates are added.
		if (template.getID() != 0) {
			throw new IllegalArgumentException("Attempt to add stored chart template");
		}
		template.store(sbdb);
		putChartTemplate(template);
	}
	
	public void updateChartTemplate(Chart chart) throws SQLException, SBException, IOException, SBPermissionException {
		// Find occurrences which are well, but point to "well" block with empty well
		for (ChartTemplate.BlockOcc bOcc: chart.getTemplate().getBlocks()) {
			// Only block occurrences without a well matter here.
			if (bOcc.getWellID() != 0) {
				continue;
			}
			// For a template well block, the chart is checked for a well block of that template
			// still without a well; if none remains, containers are told and all tab preference
			// rows for the chart are deleted.
			if (getBlockTemplate(bOcc.getBlockID()).getType() == BlockType.WELL) {
				// Check that the chart still has this block without a well - if it does not,
				// we must remove the block occurrence
				boolean emptyWellBlockStillInChart = false;
				for (ChartBlock b: chart.getBlocks()) {
					if (!(b instanceof WellBlock)) {
						continue;
					}
					if (b.getTemplate().getID() == bOcc.getBlockID() && b.getWell() == null) {
						emptyWellBlockStillInChart = true;
						break;
					}
				}
				if (!emptyWellBlockStillInChart) {
					for (ChartContainer c: chartContainers.keySet()) {
						c.templateWellBlockRemovedFromChart(chart.getTemplate().getID());
					}
					String sql = "DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") +
							" WHERE chart_id=" + chart.getTemplate().getID();
					try (Statement stmt = sbdb.getDatabase().createStatement()) {
						stmt.executeUpdate(sbdb.modQuery(sql));
					}
				}
			}
		}
		
		// Blocks with local changes update their child template, or get a new child for their well
		// while they still use the parent.
		for (ChartBlock block: chart.getBlocks()) {
			if (block.hasLocalChanges()) {
				// Check if the block is local - to an occurrence in this chart -
				// basing on its template ID which has declared parent (being a child)
				if (block.getTemplate().getParentID() != null) {
					// Block template is already child
					updateBlockTemplate(block);
				} else {
					// We need to create child template
					TemplateFactory.createChildTemplate(block, this, block.getWellID());
				}
			}
		}
		// The chart template itself is updated after its blocks.
		chart.updateTemplate(sbdb);
	}
	
	/**
	 * For each panel whose properties differ from its template: when the parent block uses the
	 * same template at that index, a new invisible template is created for the child so the parent
	 * is unaffected; otherwise the child's own template is updated in place. Panels are matched to
	 * the parent's by position, so both lists must be in the same order. Then the block is stored,
	 * committed and its observers told.
	 */
	public void updateBlockTemplate(ChartBlock block) throws SQLException, SBException, SBPermissionException {
		if (!(block.getTemplate() instanceof BlockTemplateChild)) {
			throw new IllegalArgumentException("This method is for updating child blocks");
		}
		BlockTemplateChild childTemplate = (BlockTemplateChild) block.getTemplate();
		BlockTemplate parentBlockTemplate = childTemplate.getBlockTemplate(childTemplate.getParentID());
		
		// Replace local panel templates with new global ones if needed
		List<SBPanel> panels = block.getPanels();
		List<PanelOcc> parentTemplatePanelOccs = parentBlockTemplate.getPanels();
		for (int i = 0; i < panels.size(); i ++) {
			SBPanel panel = panels.get(i);
			PanelTemplate t = block.getTemplate().getPanelTemplate(panel.getTemplateID());
			if (!panel.getProperties().equals(t.getProperties())) {
				if (parentTemplatePanelOccs.get(i).getPanelID() == t.getID()) {
					// panel is shared between parent and child, need to create local child panel template
					String descr = "Local to " + childTemplate.getType().getShortDescr() + " block template [" + childTemplate.getName() + "]";  
					// Invisible, so it is not added to the by-type list.
					PanelTemplate newChildPanelTemplate = addPanelTemplate(panel.getPanelType(), 
							descr, 
							null, 
							childTemplate.getProjID(), 
							panel.getProperties(), 
							null, false);
					block.replacePanel(panel, newChildPanelTemplate);
				} else {
					t.setEditableProp(panel.getProperties());
					t.update(sbdb);
				}
			}
		}
		
		// Store updated panels
		block.updateTemplate(sbdb, false);
		sbdb.commit();
		// Notify all instances that are using this template to reread it
		block.getTemplate().notifyObservers();
	}
	
	/**
	 * A project change is checked first and may throw; the copy is then stored and cached through
	 * the matching add method.
	 */
	public ChartTemplateBase copyTemplate(ChartTemplateBase templ, String newName, String newComments, int projID) throws SQLException, InvalidFieldException, SBException {
		if (templ.getProjID() != projID) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				templ.checkProjectChange(sbdb, stmt, projID, true);
			}
		}
		ChartTemplateBase copy = templ.copy(this, newName, newComments, projID);
		if (copy instanceof BlockTemplate) {
			addBlockTemplate((BlockTemplate) copy);
		} else {
			addChartTemplate((ChartTemplate) copy);
		}
		return copy;
	}
	
	/**
	 * Returns the standard of the type with that scope, or null; the type must be one of those put
	 * in corrStds.
	 */
	public static CorrelationStandard getCorrStd(CorrelationType type, CorrelationScope scope) {
		for (CorrelationStandard std: corrStds.get(type)) {
			if (std.scope == scope) {
				return std;
			}
		}
		return null;
	}
	
	/**
	 * Counts rows of the named table in a project; 0 or below counts rows with a NULL proj_id.
	 * Table and field names are placed into the SQL as given.
	 */
	public int getnElements(String tableName, String idField, int projID) throws SQLException {
		String sql = "SELECT count(" + idField + ") AS n FROM " + sbdb.DBTableName(tableName) +
				" WHERE proj_id" + ((projID > 0) ? ("=" + projID) : " IS NULL");
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (!rs.next()) {
				return 0;
			} else {
				return rs.getInt("n");
			}
		}
	}
	
	/**
	 * Returns quietly when no chart member row uses the project; otherwise throws
	 * InvalidFieldException listing the names of the charts concerned, one per line.
	 */
	public void checkProjectDelete(int projID) throws SQLException, InvalidFieldException {
		String sql = "SELECT count(*) AS n FROM " + sbdb.DBTableName("CHTMBR") +
				" WHERE proj_id=" + projID;
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if (rs.next()) {
				int n = rs.getInt("n");
				if (n == 0) {
					return;
				}
			}
			// A chart with several member rows in the project is listed once per row.
			sql = "SELECT c.descr as descr FROM " + sbdb.DBTableName("CHART") + " c, " +
					sbdb.DBTableName("CHTMBR") + " m WHERE c.chart_id=m.chart_id AND " +
					"m.proj_id=" + projID;
			String msg = "Project is linked to blocks in these charts:";
			rs = stmt.executeQuery(sbdb.modQuery(sql));
			while (rs.next()) {
				msg += "\n" + rs.getString("descr");
			}
			throw new InvalidFieldException(msg);
		}
	}
	
	/**
	 * Reports how many tab preference rows use the template: x counts rows with a user and y rows
	 * with a well. Scheme blocks have no well query, so y stays 0; project blocks and other types
	 * return null. Example: a chart open for two users on one well counts (2, 2), since COUNT
	 * counts rows, not distinct values.
	 */
	public Point isChartOpen(ChartTemplateBase templ) throws SQLException {
		
		String usersql = "SELECT COUNT(user_id) as nusers from ";
		String wellsql = null;
		if (templ instanceof ChartTemplate) {
			usersql += sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
			wellsql = sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id=";
		} else if (templ instanceof BlockTemplate) {
			switch(((BlockTemplate) templ).getType()) {
			case WELL:
				usersql += sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
				wellsql = sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id=";
				break;
			case SCHEME:
				usersql += sbdb.DBTableName("CHTPREF_SCH") + " WHERE block_id=";
				break;
			case PROJECT:
				return null;
			default:
				assert false;
				return null;
			}
		} else {
			assert false;
			return null;
		}
		usersql += templ.getID();
		if (wellsql != null)
			wellsql = "SELECT COUNT(well_id) as nwells from " + wellsql + templ.getID();
		try (Statement stmt = sbdb.getDatabase().createStatement()) {
			ResultSet rs;
			int nUsers = 0;
			int nWells = 0;
			rs = stmt.executeQuery(sbdb.modQuery(usersql));
			if (rs.next()) {
				nUsers = rs.getInt("nusers");
			}
			if (wellsql != null) {
				rs = stmt.executeQuery(sbdb.modQuery(wellsql));
				if (rs.next()) {
					nWells = rs.getInt("nwells");
				}
			}
			return new Point(nUsers, nWells);
		}
	}
	
	/**
	 * Stored weakly, like the panel default listeners.
	 */
	public void addChartListener(ChartContainer listener) {
		chartContainers.put(listener, object);
	}
	
	/**
	 * Builds all statements first and runs them in order at the end, so the guard queries that may
	 * throw run before any change. A null flag leaves that kind untouched, true deletes it after
	 * its dependent rows, and false moves it to global by setting proj_id to NULL. Nothing is
	 * committed here.
	 */
	public void deleteProjectDB(int projID, Boolean deletePanels, Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) throws SQLException, InvalidFieldException {
		assert(projID > 0);
		Statement stmt = sbdb.getDatabase().createStatement();
		try {
			ArrayList<String> sql = new ArrayList<String>();

			if (deleteCharts != null && deleteCharts) {
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTMBR") + " WHERE chart_id IN"
						+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD") + " WHERE chart_id IN"
						+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC_STD_UNIT") + " WHERE chart_id IN"
						+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE chart_id IN"
						+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_CHT") + " WHERE chart_id IN"
						+ "(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID);
			}
			if (deleteCorr != null && deleteCorr) {
				// The guard runs only when charts are being kept (false); with null no check runs.
				if (deleteCharts != null && !deleteCharts) {
					// Make sure no links exist
					String query = "SELECT COUNT(b.corrsch_id) as count FROM " +
							sbdb.DBTableName("CHARTCORR") + " b, " + sbdb.DBTableName("CHTCORROCC") + " m " +
							"WHERE b.corrsch_id=m.corrsch_id AND b.proj_id=" + projID;
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
					if (rs.next() && rs.getInt("count") > 0) {
						throw new InvalidFieldException("Can't delete correlations which occur in charts");
					}
				}
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE corrsch_id IN"
						+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_SURFACE") + " WHERE corrsch_id IN"
						+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTLN_UNIT") + " WHERE corrsch_id IN"
						+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTCORROCC") + " WHERE corrsch_id IN"
						+ "(SELECT corrsch_id FROM " + sbdb.DBTableName("CHARTCORR")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHARTCORR")
						+ " WHERE proj_id=" + projID);
			}
			if (deleteBlocks != null && deleteBlocks) {
				// Same guard for blocks used by kept charts.
				if (deleteCharts != null && !deleteCharts) {
					// Make sure no links exist
					String query = "SELECT COUNT(b.block_id) as count FROM " + 
							sbdb.DBTableName("CHTBLOCK") + " b, " + sbdb.DBTableName("CHTMBR") + " m " +
							"WHERE b.block_id=m.block_id AND b.proj_id=" + projID;
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
					if (rs.next() && rs.getInt("count") > 0) {
						throw new InvalidFieldException("Can't delete blocks which occur in charts");
					}
				}
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCKMBR") + " WHERE block_id IN"
						+ "(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTPREF_BLK") + " WHERE block_id IN"
						+ "(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTBLOCK")
						+ " WHERE proj_id=" + projID);
			}
			if (deletePanels != null && deletePanels) {
				// Panels used by kept blocks cannot be deleted.
				if (deleteBlocks != null && !deleteBlocks) {
					// Make sure no links exist
					String query = "SELECT COUNT(p.panel_id) as count FROM " 
							+ sbdb.DBTableName("CHTPANL") + " p," + sbdb.DBTableName("CHTBLOCKMBR") 
							+ " m" +
							" WHERE m.panel_id=p.panel_id AND p.proj_id=" + projID;
					ResultSet rs = stmt.executeQuery(sbdb.modQuery(query));
					if (rs.next() && rs.getInt("count") > 0) {
						throw new InvalidFieldException("Can't delete panels which occur in blocks");
					}
				}
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANLMBR") + " WHERE panel_id IN"
						+ "(SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL_BLKMBR") + " WHERE panel_id IN"
						+ "(SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
						+ " WHERE proj_id=" + projID + ")");
				sql.add("DELETE FROM " + sbdb.DBTableName("CHTPANL")
						+ " WHERE proj_id=" + projID);
			}
			// Queued after the deletes, so only rows still in the project are made global.
			if (deletePanels != null && !deletePanels) {
				sql.add("UPDATE " + sbdb.DBTableName("CHTPANL") + " SET proj_id=NULL"
						+ " WHERE panel_id IN(SELECT panel_id FROM " + sbdb.DBTableName("CHTPANL")
						+ " WHERE proj_id=" + projID + ")");
			}
			if (deleteBlocks != null && !deleteBlocks) {
				sql.add("UPDATE " + sbdb.DBTableName("CHTBLOCK") + " SET proj_id=NULL"
						+ " WHERE block_id IN(SELECT block_id FROM " + sbdb.DBTableName("CHTBLOCK")
						+ " WHERE proj_id=" + projID + ")");
			}
			if (deleteCorr != null && !deleteCorr) {
				sql.add("UPDATE " + sbdb.DBTableName("CHARTCORR") + " SET proj_id=NULL"
						+ " WHERE proj_id=" + projID);
			}
			if (deleteCharts != null && !deleteCharts) {
				sql.add("UPDATE " + sbdb.DBTableName("CHART") + " SET proj_id=NULL"
						+ " WHERE chart_id IN(SELECT chart_id FROM " + sbdb.DBTableName("CHART")
						+ " WHERE proj_id=" + projID + ")");
			}
			// Runs in list order: chart rows, correlation rows, block rows, panel rows, then the
			// updates.
			for (String s: sql) {
				stmt.executeUpdate(sbdb.modQuery(s));
			}
		} finally {
			stmt.close();
		}
	}
	
	/**
	 * Mirrors deleteProjectDB in the caches: null leaves a kind alone, true removes its templates,
	 * false makes them global. Templates are collected first and removed afterwards because
	 * removing from a HashMap while iterating its values throws ConcurrentModificationException.
	 * Block and chart removals notify containers first.
	 */
	public void deleteProjectModel(int projID, Boolean deletePanels, Boolean deleteBlocks, Boolean deleteCharts, Boolean deleteCorr) {
		assert(projID > 0);
		
		// Remove project's panels from model
		if (deletePanels != null) {
			LinkedList<PanelTemplate> panelsToRemove = null;
			synchronized (panelsByID) {
				for (PanelTemplate pTempl: panelsByID.values()) {
					if (pTempl.getProjID() == projID) {
						if (deletePanels) {
							if (panelsToRemove == null) {
								panelsToRemove = new LinkedList<PanelTemplate>();
							}
							panelsToRemove.add(pTempl);
						} else {
							// Should make global, for consistency
							pTempl.setGlobal();
						}
					}
				}
				if (panelsToRemove != null) {
					for (PanelTemplate pTempl: panelsToRemove) {
						panelsByID.remove(Integer.valueOf(pTempl.getID()));
						if (panelsByType.get(pTempl.getType()) != null) {
							panelsByType.get(pTempl.getType()).remove(pTempl);
						}
					}
				}
			}
		}
		
		// Remove project blocks from model
		if (deleteBlocks != null) {
			LinkedList<BlockTemplate> blocksToRemove = null;
			synchronized (blocksByID) {
				for (BlockTemplate bTempl: blocksByID.values()) {
					if (bTempl.getProjID() == projID) {
						if (deleteBlocks) {
							if (blocksToRemove == null) {
								blocksToRemove = new LinkedList<BlockTemplate>();
							}
							blocksToRemove.add(bTempl);
						} else {
							// Should make global, for consistency
							bTempl.setGlobal();
						}
					}
				}
				if (blocksToRemove != null) {
					for (BlockTemplate bTempl: blocksToRemove) {
						// Inform all ChartContainers so they can update releted views
						for (ChartContainer l: chartContainers.keySet()) {
							l.blockWillBeDeleted(bTempl.getID(), false);
						}
						blocksByID.remove(Integer.valueOf(bTempl.getID()));
						if (blocksByType.get(bTempl.getType()) != null) {
							blocksByType.get(bTempl.getType()).remove(bTempl);
						}
					}
				}
			}
		}
		
		// Remove project correlations from model
		if (deleteCorr != null) {
			LinkedList<CorrelationTemplate> corrToRemove = null;
			synchronized (corrTemplates) {
				for (CorrelationTemplate corrTempl: corrTemplates.values()) {
					if (corrTempl.getProjID() == projID) {
						// TODO would be good to update views
						if (deleteCorr) {
							if (corrToRemove == null) {
								corrToRemove = new LinkedList<CorrelationTemplate>();
							}
							corrToRemove.add(corrTempl);
						} else {
							// Should make global, for consistency
							corrTempl.setGlobal();
						}
					}
				}
				if (corrToRemove != null) {
					for (CorrelationTemplate corrTempl: corrToRemove) {
						corrTemplates.remove(Integer.valueOf(corrTempl.getID()));
						if (corrByType.get(corrTempl.getType()) != null) {
							corrByType.get(corrTempl.getType()).remove(corrTempl);
						}
					}
				}
			}
		}
		
		// Remove project charts from model
		if (deleteCharts != null) {
			LinkedList<ChartTemplate> chartsToRemove = null;
			synchronized (charts) {
				for (ChartTemplate cTempl: charts.values()) {
					if (cTempl.getProjID() == projID) {
						// TODO would be good to update views
						if (deleteCharts) {
							if (chartsToRemove == null) {
								chartsToRemove = new LinkedList<ChartTemplate>();
							}
							chartsToRemove.add(cTempl);
						} else {
							// Should make global, for consistency
							cTempl.setGlobal();
						}
					}
				}
				if (chartsToRemove != null) {
					for (ChartTemplate cTempl: chartsToRemove) {
						for (ChartContainer l: chartContainers.keySet()) {
							l.chartWillBeDeleted(cTempl.getID());
						}
						charts.remove(Integer.valueOf(cTempl.getID()));
					}
				}
			}
		}
		
	}
	
	/**
	 * Takes up to five of the current user's most recently updated charts and up to five parent
	 * blocks, sorts them together with AuditComparator and returns the first five in a
	 * five-element array; unused slots stay null.
	 */
	public ChartTemplateBase[] getRecentTemplates() throws SQLException
	{
		String[] tables={"CHART","CHTBLOCK"};
		String[] idFields={"chart_id","block_id"};
		List<ChartTemplateBase> templates=new LinkedList<>();
		Statement stmt=sbdb.getDatabase().createStatement();
		// A second statement loads chart members while the first still has its result set open,
		// which another query on the same statement would close.
		Statement chtstmt=sbdb.getDatabase().createStatement();
		int n=5;
		try
		{
			for (int j=0; j<tables.length; ++j)
			{
				String sql="SELECT "+idFields[j]+",updated "
					+"FROM "+sbdb.DBTableName(tables[j])
					+" WHERE updated IS NOT NULL AND updater="
					+sbdb.getUser().getId()
					+(
						(j==1 && sbdb.hasChartBlockWellID())
						?" AND parent_id IS NULL"
						:""
					)
					+" ORDER BY updated DESC";
				ResultSet rs=stmt.executeQuery(sbdb.modQuery(sql));
				// The query is ordered newest first, so stopping after five rows keeps the five
				// latest.
				for (int i=0; rs.next() && i<5; ++i)
				{
					if (j==0)
					{
						ChartTemplate chartTemplate=getChartTemplate(
							rs.getInt(idFields[j])
						);
						chartTemplate.loadMbrs(sbdb, chtstmt);
						templates.add(chartTemplate);
					}
					else if (j==1)
					{
						templates.add(getBlockTemplate(rs.getInt(idFields[j])));
					}
				}
			}
		}
		finally
		{
			stmt.close();
			chtstmt.close();
		}
		Collections.sort(templates, new ChartTemplateBase.AuditComparator());
		ChartTemplateBase[] arr=new ChartTemplateBase[5];
		for (int i=0; i<5 && i<templates.size(); ++i)
		{
			arr[i]=templates.get(i);
		}
		return(arr);
	}
	
	/**
	 * Lists, comma-separated, the names of the chart's block and correlation templates that can be
	 * written; other template types give "". Example: writable blocks A and B give "A, B, " before
	 * the trim, then "A, B".
	 */
	public String getCanWrite(ChartTemplateBase templ) throws SQLException
	{
		String unlockedObjects="";
		if(templ instanceof ChartTemplate)
		{
			ChartTemplate t=(ChartTemplate)templ;
			for
			(
				ChartTemplate.BlockOcc block:t.getBlocks()
			)
			{
				BlockTemplate blockTemplate=getBlockTemplate(block.getBlockID());
				if(blockTemplate.canWrite(sbdb, null))
				{
					unlockedObjects+=blockTemplate.getName();
					unlockedObjects+=", ";
				}
			}
			for
			(
				CorrTemplateOcc occ:t.getCorrOccs()
			)
			{
				CorrelationTemplate corrTemplate=getCorrTemplate(occ.getCorrschID());
				if(corrTemplate.canWrite(sbdb, null))
				{
					unlockedObjects+=corrTemplate.getName();
					unlockedObjects+=", ";
				}
			}
		}
		// Drops the last ", ".
		if(!unlockedObjects.isEmpty()) unlockedObjects=unlockedObjects.substring(0, unlockedObjects.length()-2);
		return(unlockedObjects);
	}	
	
	/**
	 * Finds {@link LegacyChart} records matching the supplied parameters.
	 * 
	 * @param   chart_name      Chart name (pattern) to search for.
	 * @param   well_name       Well name (pattern) to search for.
	 * @param   type            The type of chart to be searched for.
	 * @return                  A {@code List} of {@link LegacyChart} objects matching the specified parameters.
	 * @throws  SQLException
	 * @see     LegacyChart
	 */
	public List<LegacyChart> searchLegacyCharts(String chart_name, String well_name, LegacyChartType type)
		throws SQLException, SBException
	{
		// The search goes through the legacy cache, which keeps its own results.
		return(legacyChartCache.searchLegacyCharts(sbdb, chart_name, well_name, type));
	}

	/**
	 * Converts a legacy chart.
	 *
	 * @param   legChart     The legacy chart.
	 * @param   panelOption  The legacy chart to chart template conversion option.
	 * @param   destinationProjectID   The project id passed to the converter.
	 * @throws  SQLException         on database errors
	 * @throws  SBException
	 * @throws  SBPermissionException
	 * @throws  InvalidFieldException
	 * @return  Object         The result of the conversion.
	 * @see     LegacyChart
	 * @see     LegacyChartPanelOption
	 */

	public Object convertLegacyChart(LegacyChart legChart, LegacyChartPanelOption panelOption,
		int destinationProjectID) throws SQLException, SBException, SBPermissionException,
		InvalidFieldException
	{
		// A new converter does the work for each call.
		LegacyChartConverter converter=new LegacyChartConverter(sbdb, this,
			legChart, panelOption, destinationProjectID
		);
		return(converter.convertLegacyChart());
	}
	
	/**
	 * Refreshes in a fixed order: panels, blocks, correlations, charts, all on one statement.
	 */
	public void refresh() throws SQLException, SBException, IOException
	{
		try (Statement stmt = sbdb.getDatabase(true).createStatement())
		{
			refreshPanels(stmt);
			refreshBlocks(stmt);
			refreshCorrelations(stmt);
			refreshCharts(stmt);
		}
	}

	/**
	 * Compares the cache with one pass over every panel row. A cached panel is queued when its row
	 * was updated later or its default flag changed; a panel not cached is loaded only when its
	 * type's list is loaded; cached IDs missing from the table are dropped after telling
	 * containers. Queued panels are reread after the lock is released.
	 */
	private void refreshPanels(Statement stmt) throws SQLException, SBException
	{
		// Nothing cached means nothing to compare.
		if (panelsByID.isEmpty())
		{
			return;
		}

		List<PanelTemplate>	templates	= new LinkedList<>();

		synchronized (panelsByID)
		{
			String			sql	= "SELECT panel_id,type,isdefault,updated FROM " + sbdb.DBTableName("CHTPANL");
			ResultSet rs	= stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer>	keys	= new HashSet<>();

			while (rs.next())
			{
				int		key			= rs.getInt("panel_id");
				keys.add(key);

				PanelType panelType = PanelType.valueOf(rs.getString("type").trim());
				boolean isNowDefault = ((rs.getString("isdefault").charAt(0)=='Y')?true:false);

				Date			time		= rs.getTimestamp("updated");
				PanelTemplate	panelForKey	= panelsByID.get(key);

				if (panelForKey != null)
				{
					// A newer updated time or a changed default flag marks the panel for
					// rereading.
					if (	  (time != null && time.after(panelForKey.getUpdated()))
						 || (isNowDefault != panelForKey.isDefaultTemplate())
						)
					{
						// Listeners hear only of a panel becoming default here.
						if (isNowDefault && !panelForKey.isDefaultTemplate())
						{
							// Notify listeners that this panel became the default
							for (PanelIsDefaultListener l : panelDefaultListeners.keySet())
							{
								l.defaultTemplateChanged(panelForKey);
							}
						}

						templates.add(panelForKey);
					}
				}
				else
				{
					// A panel of a type never listed stays unloaded, keeping loading lazy; a
					// loaded panel that is visible joins its type's list through putPanelTemplate.
					if (panelsByType.get(panelType) != null)
					{
						loadPanelTemplate(key);

						// Inform current users that template was added
						for (ChartContainer c : chartContainers.keySet())
						{
							c.templateAdded(panelsByID.get(key));
						}
					}
				}
			}

			HashSet<Integer> deletedIDs = new HashSet<>(panelsByID.keySet());

			// What is left after removing every ID still in the table are the deleted panels.
			deletedIDs.removeAll(keys);

			for (Integer panelID : deletedIDs)
			{
				// Inform current users that template was deleted
				for (ChartContainer c : chartContainers.keySet())
				{
					c.panelTemplateWillBeDeleted(panelID);
				}

				PanelTemplate deleted = panelsByID.get(panelID);

				panelsByID.remove(panelID);

				if (panelsByType.get(deleted.getType()) != null)
					panelsByType.get(deleted.getType()).remove(deleted);
			}
		}

		// Rereading happens outside the panelsByID lock; refreshPanelTemplate takes it only when
		// it must replace an entry.
		for (PanelTemplate panelTemplate : templates)
		{
			refreshPanelTemplate(panelTemplate);

			// Re-fetch template in case it was replaced during the refresh

			if (panelsByID.get(panelTemplate.getID()) != panelTemplate)
			{
				panelTemplate = panelsByID.get(panelTemplate.getID());

				if (panelTemplate == null)
					continue;
			}

			for (ChartContainer c : chartContainers.keySet())
			{
				c.templateDescrUpdated(panelTemplate);
			}
		}
	}

	/**
	 * Builds a temporary template from the current row and copies it into the cached object, so
	 * holders of that object see the change. If the object refuses the copy with
	 * IllegalArgumentException, the temporary replaces it in panelsByID.
	 */
	private void refreshPanelTemplate(PanelTemplate panel) throws SQLException, SBException
	{
		int panelID=panel.getID();
		System.out.println("Refreshing panel: "+panel);
		String sql = 
			"SELECT panel_id,type,isvisible,descr,comments,"
				+"isdefault,prop,sch_id,std_id,envsch_id,synsch_id,"
				+"grpset_id,proj_id,agecurve_id,"
				+Audit.sqlFieldString()
				+",acm"
			+" FROM " + sbdb.DBTableName("CHTPANL")
			+" WHERE panel_id=" + panelID;
		try(Statement stmt = sbdb.getDatabase(true).createStatement())
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
			{
				PanelTemplate temp = createPanelTemplateFromResultSet(panelID,rs);
				try
				{
					panel.refresh(temp);
				}
				catch(IllegalArgumentException ex)
				{
					ex.printStackTrace();
					synchronized (panelsByID)
					{
						panelsByID.remove(panel.getID());
						panelsByID.put(panelID, temp);
					}
				}
			}
		}
	}

	/**
	 * Same comparison as refreshPanels for blocks, with child rows tracked apart from parents. A
	 * child is found through its cached parent by well; a new parent is loaded only when its
	 * type's list is loaded; a new child is loaded and attached, its parent loaded first if
	 * needed. Parents missing from the table are dropped, and children of cached parents whose IDs
	 * are not among the child rows are removed, a step that runs only when the table has child
	 * rows.
	 */
	private void refreshBlocks(Statement stmt) throws SQLException, SBException
	{
		if (blocksByID.isEmpty())
		{
			return;
		}
		List<BlockTemplate> blockTemplatesToBeUpdated=new LinkedList<>();
		synchronized (blocksByID)
		{
			String sql=
				"SELECT block_id,type,updated";
			if(sbdb.hasChartBlockWellID())
			{
				sql+=",parent_id,well_id";
			}
			sql+=" FROM " + sbdb.DBTableName("CHTBLOCK");

			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer> keys = new HashSet<Integer>();
			HashSet<Integer> childKeys=new HashSet<Integer>();
			while (rs.next())
			{
				int key = rs.getInt("block_id");
				BlockType blockType=BlockType.valueOf(rs.getString("type"));
				Date time = rs.getTimestamp("updated");
				int parentID=0;
				int wellID=0;
				if(sbdb.hasChartBlockWellID())
				{
					parentID=rs.getInt("parent_id");
					wellID=rs.getInt("well_id");
				}
				// keys lists parents and childKeys children, so the deletion checks below compare
				// like with like.
				if(parentID==0)
				{
					keys.add(key);					
				}
				else
				{
					childKeys.add(key);
				}
				BlockTemplate blockTemplateForKey = blocksByID.get(key);
				// Child blocks are not in the map; look them up through their loaded parent
				if(blockTemplateForKey==null && parentID>0 && blocksByID.get(parentID)!=null)
				{
					BlockTemplate parent=blocksByID.get(parentID);
					blockTemplateForKey=((BlockTemplateParent)parent).getChild(wellID);
				}
				if (blockTemplateForKey != null)
				{
					if (time != null && time.after(blockTemplateForKey.getUpdated()))
					{
						blockTemplatesToBeUpdated.add(blockTemplateForKey);
					}
				}
				else
				{
					BlockTemplate newTemplate=null;
					if(parentID==0)
					{
						if (blocksByType.get(blockType) != null && parentID ==0)
						{
							loadBlockTemplate(key);
							newTemplate=blocksByID.get(key);
						}						
					}
					else
					{
						BlockTemplateParent parent=(BlockTemplateParent) blocksByID.get(parentID);
						if(parent==null)
						{
							loadBlockTemplate(parentID);
							parent=(BlockTemplateParent) blocksByID.get(parentID);
						}
						newTemplate=parent.getChild(true, key);
						if
						(
							newTemplate==null
						)
						{
							String childSelectString=getBlockSelectString(sbdb)
								+" WHERE block_id="+key;
							// A separate statement, since stmt's result set is still being read.
							try
								(
									Statement innerStmt = sbdb.getDatabase().createStatement();
								)
							{
								ResultSet childRs = innerStmt.executeQuery(sbdb.modQuery(childSelectString));
								if(childRs.next())
								{
									// The child is built but not cached by ID, only attached to
									// its parent.
									BlockTemplateChild child=(BlockTemplateChild) getBlockTemplateFromResultSet(childRs);
									child.loadPanels(sbdb, innerStmt);
									parent.addChild(child);
									newTemplate=child;
								}
							}
						}							
					}
					if (newTemplate!=null)
					{
						// Inform current users that template was added
						for (ChartContainer c : this.chartContainers.keySet())
						{
							c.templateAdded(newTemplate);
						}						
					}
				}
			}
			// Remove the blocks which were deleted
			HashSet<Integer> deletedIDs = new HashSet<>(blocksByID.keySet());
			deletedIDs.removeAll(keys);
			for (Integer blockID : deletedIDs)
			{
				BlockTemplate deleted = blocksByID.get(blockID);
				// Inform current users that template was deleted
				for (ChartContainer c : this.chartContainers.keySet())
				{
					c.blockWillBeDeleted(blockID, true);
				}
				blocksByID.remove(blockID);
				if (blocksByType.get(deleted.getType()) != null)
					blocksByType.get(deleted.getType()).remove(deleted);
			}
			//Remove any deleted children
			if(!childKeys.isEmpty())
			{
				// The cast holds since blocksByID holds parents only.
				for(BlockTemplate blockTemplate:blocksByID.values())
				{
					BlockTemplateParent parent= ((BlockTemplateParent)blockTemplate);
					for(Integer wellID:parent.getChildWellIDs())
					{
						BlockTemplateChild child=parent.getChild(wellID);
						if(!childKeys.contains(child.getID()))
						{
							parent.removeChild(wellID);
							for(ChartContainer c : this.chartContainers.keySet())
							{
								c.blockWillBeDeleted(child.getID(), true);
							}			
						}
					}
				}
			}
		}
		//Update the blocks
		for (BlockTemplate blockTemplate : blockTemplatesToBeUpdated)
		{
			// Rereads outside the lock and then tells containers.
			refreshBlockTemplate(blockTemplate);

			for (ChartContainer c : this.chartContainers.keySet())
			{
				c.templateDescrUpdated(blockTemplate);
			}
		}	
	}
	/**
	 * Builds a fresh copy from the row, loads its panels on the new statement and copies it into
	 * the cached block.
	 */
	private void refreshBlockTemplate(BlockTemplate block) throws SQLException, SBException
	{
		int blockID=block.getID();
		String sql=
			getBlockSelectString(sbdb)
				+" WHERE block_id="+blockID;
		try(Statement stmt = sbdb.getDatabase(true).createStatement())
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
			{
				BlockTemplate temp = createBlockTemplateFromResultSet(blockID,rs);
				temp.loadPanels(sbdb, stmt);
				block.refresh(temp);
			}
		}
	}
	/**
	 * Same pattern for correlation templates: changed ones queued, new ones loaded when their
	 * type's list is loaded, missing ones dropped after telling containers.
	 */
	private void refreshCorrelations(Statement stmt) throws SQLException
	{
		if (corrTemplates.isEmpty())
		{
			return;
		}
		List<CorrelationTemplate> templatesToRefresh = new LinkedList<>();

		synchronized (corrTemplates)
		{
			String sql = "SELECT corrsch_id,corr_type,updated FROM " + sbdb.DBTableName("CHARTCORR");
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer> keys = new HashSet<Integer>();

			while (rs.next())
			{
				int key = rs.getInt("corrsch_id");
				keys.add(key);
				CorrelationType type = CorrelationType.valueOf(rs.getString("corr_type"));
				Date time = rs.getTimestamp("updated");

				CorrelationTemplate corrTemplForKey = corrTemplates.get(key);

				if (corrTemplForKey != null)
				{
					if (time != null && time.after(corrTemplForKey.getUpdated()))
					{
						templatesToRefresh.add(corrTemplForKey);
					}

				}

				else
				{
					if (corrByType.get(type) != null)
					{
						loadCorrTemplate(key);

					// Inform current users that template was added
						for (ChartContainer c : chartContainers.keySet())
						{
							c.templateAdded(corrTemplates.get(key));
						}
					}
				}

			}

			HashSet<Integer> deletedIDs = new HashSet<Integer>(corrTemplates.keySet());

			deletedIDs.removeAll(keys);

			for (Integer corrID : deletedIDs)
			{
				CorrelationTemplate deleted = corrTemplates.get(corrID);

				// Inform current users that template was deleted

				for (ChartContainer c : chartContainers.keySet())
				{
					c.corrTemplateWillBeDeleted(corrID);
				}

				corrTemplates.remove(corrID);
				if (corrByType.get(deleted.getType()) != null)
					corrByType.get(deleted.getType()).remove(deleted);
			}

		}
		for (CorrelationTemplate key : templatesToRefresh)
		{
			refreshCorrTemplate(key);
		}
	}
	/**
	 * Loads a new copy of the template and copies it into the cached object.
	 */
	private void refreshCorrTemplate(CorrelationTemplate template) throws SQLException
	{
		int corrID=template.getID();
		CorrelationTemplate updated=CorrelationTemplate.load(sbdb, corrID);
		template.refresh(updated);
	}
	/**
	 * Charts have no by-type list, so new chart rows are not loaded; only cached charts are
	 * refreshed or dropped.
	 */
	private void refreshCharts(Statement stmt) throws SQLException, SBException, IOException
	{
		if (charts.isEmpty())
		{
			return;
		}
		List<ChartTemplate>	chartTemplatesToRefresh	= new LinkedList<>();

		synchronized (charts)
		{
			String			sql	= "SELECT chart_id,updated FROM " + sbdb.DBTableName("CHART");
			ResultSet rs	= stmt.executeQuery(sbdb.modQuery(sql));
			HashSet<Integer>	keys	= new HashSet<>();

			while (rs.next())
			{
				int		key			= rs.getInt("chart_id");

				keys.add(key);
				Date			time		= rs.getTimestamp("updated");
				ChartTemplate	chartForKey	= charts.get(key);

				if (chartForKey != null && time != null && time.after(chartForKey.getUpdated()))
				{
					chartTemplatesToRefresh.add(chartForKey);
				}
			}

			HashSet<Integer> deletedIDs = new HashSet<>(charts.keySet());

			deletedIDs.removeAll(keys);

			for (Integer chartID : deletedIDs)
			{
				// Inform current users that template was deleted
				for (ChartContainer c : chartContainers.keySet())
				{
					c.chartWillBeDeleted(chartID);
				}

				charts.remove(chartID);
			}
		}

		for (ChartTemplate chartTemplate : chartTemplatesToRefresh)
		{
			refreshChart(chartTemplate);
			for (ChartContainer c : chartContainers.keySet())
			{
				c.templateDescrUpdated(chartTemplate);
			}
		}
	}
	/**
	 * The temporary chart gets its members loaded before it is copied into the cached one.
	 */
	private void refreshChart(ChartTemplate chart) throws SQLException, SBException, IOException
	{
		int chartID=chart.getID();
		String sql=
			"SELECT "
				+"descr,comments,proj_id,props,sch_id,header,cht_key,"
				+Audit.sqlFieldString()
				+",acm"
			+" FROM " + sbdb.DBTableName("CHART")
				+ " WHERE chart_id=" + chartID;
		try(Statement stmt = sbdb.getDatabase().createStatement())
		{
			ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
			if(rs.next())
			{
				ChartTemplate temp = createChartTemplateFromResultSet(chartID,rs);
				temp.loadMbrs(sbdb, stmt);
				chart.refresh(temp,sbdb);
			}
		}
	}

	/** class for taxon merge support/output */
	public static class TaxonMerge {

		/** ids of panel templates that reference the donor taxon */
		HashSet<Integer> panelSet;

		/** correlation template ids that reference events of the donor taxon */
		HashSet<Integer> corrTemplIDs;

		/** events that match */
		HashMap<SBEvent, SBEvent> eventMatches = new HashMap<SBEvent, SBEvent>();

	}

	/**
	 * 
	 * @param donor
	 * @param target
	 * @param taxonMerge
	 *            if null then database will be modified
	 *            and taxonMerge populated with database panels/templates
	 * @throws SQLException
	 * @throws SBException
	 * @throws SBPermissionException
	 */
	public TaxonMerge mergeTaxa(Taxon donor, Taxon target,
			TaxonMerge taxonMerge) throws SQLException, SBException,
			SBPermissionException {
		// Works in two calls. The first call, with null, changes the database: inner panel rows
		// move from the donor to the target taxon, and donor events in correlation lines move to
		// matching target events; it records which panels, templates and event pairs were involved
		// and returns. A second call with that result applies the same merge to loaded panel and
		// correlation templates without touching the database.
		if (taxonMerge == null) {
			taxonMerge = new TaxonMerge();
		}

		// panelSet is null only on the first call.
		if (taxonMerge.panelSet == null) {
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				// utilized panel ids in db that use the taxon
				String sql = "SELECT DISTINCT panel_id FROM "
						+ sbdb.DBTableName("CHTPANLMBR") + " WHERE spec_id="
						+ donor.getSpecID();
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				taxonMerge.panelSet = new HashSet<Integer>();
				while (rs.next()) {
					taxonMerge.panelSet.add(rs.getInt("panel_id"));
				}
				// change the spec_id for all references of donor spec_id to the
				// targets
				sql = "UPDATE " + sbdb.DBTableName("CHTPANLMBR")
						+ " SET spec_id=" + target.getSpecID()
						+ " WHERE spec_id=" + donor.getSpecID();
				stmt.executeUpdate(sbdb.modQuery(sql));

			} // try
		} else {
			// Second call: only panels already cached are changed, through their own mergeTaxa.
			for (Integer panelID : taxonMerge.panelSet) {
				// PanelTemplate must be currently loaded into ChartManager
				if (this.panelsByID.get(panelID) != null) {
					PanelTemplate templ = getPanelTemplate(panelID);
					templ.mergeTaxa(donor, target);
				}
			}
		}

		// corrTemplIDs is null only on the first call, so the database event merge runs once.
		if (taxonMerge.corrTemplIDs == null) {
			taxonMerge.corrTemplIDs = new HashSet<Integer>();
			try (Statement stmt = sbdb.getDatabase().createStatement()) {
				String sql = "SELECT corrsch_id FROM "
						+ sbdb.DBTableName("CHTLN_EV")
						+ " WHERE ev_id IN(SELECT ev_id FROM "
						+ sbdb.DBTableName("EVENTDIC") + " WHERE spec_id="
						+ donor.getSpecID() + ")";
				ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
				while (rs.next()) {
					taxonMerge.corrTemplIDs.add(rs.getInt("corrsch_id"));
				}
				// if no events then no more merging to do
				if (taxonMerge.corrTemplIDs.isEmpty()) {
					// With no correlation lines for donor events, the event pairs stay empty.
					return taxonMerge;
				}

				List<SBEvent> donorEvents = sbdb
						.getSBEvents(donor.getSpecID());
				List<SBEvent> targetEvents = sbdb.getSBEvents(target
						.getSpecID());

				for (SBEvent donorEvent : donorEvents) {
					// find if matching event exists for target taxon
					SBEvent foundTarget = null;
					// A donor event whose name equals the donor taxon name may also match a target
					// event named after the target taxon.
					boolean donorNameIsTaxonName = false;
					if (donor.toString(false, false).equalsIgnoreCase(donorEvent.getName())) {
						donorNameIsTaxonName = true;
					}
					for (SBEvent targetEvent : targetEvents) {
						// A name match, ignoring case, is taken as soon as it is found.
						if (targetEvent.getName().equalsIgnoreCase(
								donorEvent.getName())) {
							foundTarget = targetEvent;
							break;
						} else if (donorNameIsTaxonName) {
							if (target.toString(false, false).equalsIgnoreCase(
									targetEvent.getName())) {
								// donor event named after the donor taxon
								// matches a target event named after the
								// target taxon
								foundTarget = targetEvent;
								break;
							}
						}
					}

					if (foundTarget != null) {
						// delete donor rows that would duplicate a target row
						// for the same correlation template and event type
						sql = "SELECT count(1) as count, corrsch_id, ev_type FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + donorEvent.getEvID() + " or ev_id=" + foundTarget.getEvID() + " GROUP BY corrsch_id, ev_type";
						// Counts rows per template and event type over both events; a count above
						// 1 means the template already has a line of that type for the target, so
						// the donor's row would duplicate it once repointed. Example: template 12
						// with one donor row and one target row of the same type counts 2, and the
						// donor row is deleted.
						rs = stmt.executeQuery(sbdb.modQuery(sql));
						List<Map.Entry<Integer, SBEvent.EventType>> deletions = new ArrayList<>();
						while (rs.next()) {
							int count = rs.getInt("count");
							if (count > 1) {
								int templID = rs.getInt("corrsch_id");
								SBEvent.EventType evType = SBEvent.EventType.valueOf(rs.getString("ev_type"));
								deletions.add(new AbstractMap.SimpleEntry<>(templID, evType));
							}
						}
						if (!deletions.isEmpty()) {
							for (Map.Entry<Integer, SBEvent.EventType> entry: deletions) {
								sql = "DELETE FROM " + sbdb.DBTableName("CHTLN_EV") + " WHERE ev_id=" + donorEvent.getEvID() + " AND corrsch_id=" + entry.getKey() + " AND ev_type=" + SB.DBString(entry.getValue().name());
								stmt.executeUpdate(sbdb.modQuery(sql));
								System.out.println("deleted correlation line co-occurrence: " + donorEvent + " " + entry.getValue() + "/" + entry.getKey());
							}
						}
						
						// donor event will be repointed toward target event
						sql = "UPDATE " + sbdb.DBTableName("CHTLN_EV")
								+ " SET ev_id=" + foundTarget.getEvID()
								+ " WHERE ev_id=" + donorEvent.getEvID();
						// Remaining donor rows now point at the target event.
						stmt.executeUpdate(sbdb.modQuery(sql));

						taxonMerge.eventMatches.put(donorEvent, foundTarget);

					}
					
				}

			} // try
			return taxonMerge;
		}
		
		// merge loaded correlation templates that are in use
		for (SBEvent donorEvent: taxonMerge.eventMatches.keySet()) {
			for (Integer corrTemplID: taxonMerge.corrTemplIDs) {
				CorrelationTemplate templ = corrTemplates.get(corrTemplID);
				if (templ != null) {
					templ.mergeEvents(donorEvent, taxonMerge.eventMatches.get(donorEvent));
				}
			}
		}

		return taxonMerge;
	}
	
	/**
	 * Applies an event merge to every cached correlation template.
	 */
	public void mergeEventCorrelationLines(SBEvent donor, SBEvent target) {
		for (CorrelationTemplate templ: corrTemplates.values()) {
			if (templ != null) {
				templ.mergeEvents(donor, target);
			}
		}
	}

	/**
	 * Tells every cached correlation template to drop the event.
	 */
	public void unloadEventCorrelationLines(SBEvent event) {
		for (CorrelationTemplate templ: corrTemplates.values()) {
			if (templ != null) {
				templ.unloadEvent(event);
			}
		}
	}
	
	boolean isConnected() {
		return sbdb.isConnected();
	}
	
	

	/**
	 * Copies the Chart into another Chart manager (workspace): the chart wells
	 * and their data, the interps, and the chart, block, panel and correlation
	 * templates with their schemes.
	 * <p>The data types of the filled well data are added to dataTypes.
	 * 
	 * @throws SQLException
	 */
	public static void copyToWs(final ChartManager dbCM, final ChartManager wsCM, final Chart chart, Set<Integer> dataTypes) throws SQLException, SBException {
		// Runs from a database manager into a workspace manager. For each block, its wells are
		// added, with cores when depth or cuttings correction is on and TVD data for TVD or
		// subsidence scales, then its well data and interpretation are copied. The chart template
		// is copied with its scheme, audit users, block templates, correlation templates and
		// standard occurrences; without a template only the block templates are copied.
		assert dbCM.sbdb.isConnected();
		assert !wsCM.sbdb.isConnected();
		
		for(ChartBlock block: chart.getBlocks()) {
			for(Well dbWell: block.getWells()) {
				WsWell wsWell = wsCM.sbdb.addWellToWorkspace(dbWell);
				if (chart.getProperties().correctDepths || chart.getProperties().correctCuttings) {
					wsWell.fillCores(null, null, true);
				}
				switch(block.getProp().getScaleType()) {
				case TVD:
				case SUBSIDENCE:
					wsWell.fillTVD(false);
					// TVD data type
					dataTypes.add(25);
					break;
				default:
					break;
				}
				//fill well audit data
				wsWell.getHeader().fillAuditWorkspace(dbCM.sbdb, wsCM.sbdb);
			}	
			block.fillWorkspaceWellData(wsCM.sbdb, dataTypes);
			//copy interp from block if the manager doesnt have it
			if (wsCM.sbdb.getInterp(block.getInterpID()) == null) {
				// Interpretations are copied only when the workspace lacks them.
				wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(block.getInterpID()));
			}
		}
		
		if (chart.getTemplate() != null) {
			ChartTemplate dbChartTempl = dbCM.getChartTemplate(chart.getTemplate().getID());
			
			if (dbChartTempl.getSchID() > 0) {
				if (wsCM.sbdb.getIGDScheme(dbChartTempl.getSchID()) == null) {
					wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, dbCM.sbdb.getIGDScheme(dbChartTempl.getSchID())));
				}
			}
			
			// The workspace copy keeps the database ID and name but has project 0 and acm 0.
			ChartTemplate wsChartTempl = new ChartTemplate(wsCM, dbChartTempl.getID(), dbChartTempl.getName(), dbChartTempl.getComments(), 0, dbChartTempl.getProperties(), dbChartTempl.getSchID(), dbChartTempl.getHeaderProperties(),dbChartTempl.getKeyProperties(), dbChartTempl.getAuditCopy(), 0);
			//fill audit
			wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getCreator());
			wsCM.sbdb.fillUser(dbCM.sbdb, dbChartTempl.getModifier());
			//occurrences
			for (ChartTemplate.BlockOcc occ : dbChartTempl.getBlocks()) {
				// Block templates are copied first so the occurrence refers to a cached workspace
				// block.
				copyToWs(dbCM, wsCM, occ.getBlockID());
				wsChartTempl.addOcc(new ChartTemplate.BlockOcc(occ.getBlockID(), occ.getWellID(), occ.getProjID(), occ.getInterpID(), occ.getProps(), occ.getCaption()));
			}
			for (CorrTemplateOcc occ : dbChartTempl.getCorrOccs()) {
				// Correlation templates already in the workspace are reused.
				if (wsCM.corrTemplates.get(occ.getCorrschID()) == null) {
					wsCM.putCorrTemplate(CorrelationTemplate.copyToWorkspace(wsCM.sbdb, dbCM.sbdb, dbCM.getCorrTemplate(occ.getCorrschID())));
				}
				wsChartTempl.addOcc(occ.copy());
			}
			for (CorrStdOcc occ: dbChartTempl.getCorrStdOccs()) {
				if (occ.getSchID() > 0) {
					wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
				}
				wsChartTempl.addOcc(occ.copy());
			}
			wsCM.putChartTemplate(wsChartTempl);
			
		} else {
			//no template for chart, just get the block templates
			for(ChartBlock b: chart.getBlocks()) {
				copyToWs(dbCM, wsCM, b.getTemplate().getID());
			}
		}

	}

	/** copies block definition (template) and its panel templates to another manager
	 * 
	 * no well data is filled
	 * @throws SQLException
	 * @throws SBException 
	 */
	public static void copyToWs(final ChartManager dbCM, final ChartManager wsCM, final int blockTemplateID) throws SQLException, SBException {
		// Skips blocks already in the workspace; panels are copied before their occurrences are
		// added, and the block is cached last with the same ID it has in the database.
		assert(dbCM.sbdb.isConnected());
		assert (!wsCM.sbdb.isConnected());
		if (wsCM.blocksByID.get(blockTemplateID) != null) {
			return;
		}
		BlockTemplate blockTemplate = dbCM.getBlockTemplate(blockTemplateID);
		
		BlockTemplate copy = TemplateFactory.newBlockTemplateForWorkspace(wsCM, blockTemplate);
		
		// fill audit users
		wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getCreator());
		wsCM.sbdb.fillUser(dbCM.sbdb, blockTemplate.getModifier());
		for (PanelOcc occ : blockTemplate.getPanels()) {
			// Panels already in the workspace are not copied again.
			if (wsCM.panelsByID.get(occ.getPanelID()) == null) {
				copyToWs(dbCM, wsCM, dbCM.getPanelTemplate(occ.getPanelID()));
			}
			if (occ.getSchID() > 0) {
				wsCM.sbdb.fillIGDScheme(dbCM.sbdb, occ.getSchID());
			}
			if (occ.getInterpID() != null) {
				wsCM.sbdb.fillInterp(dbCM.sbdb.getInterp(occ.getInterpID()));
			}
			
			copy.addPanel(new PanelOcc(occ.getPanelID(), occ.getInterpID(), occ.getCaption(), occ.getSubCaption(), occ.getCapOrient(), occ.getSchID()));
		}
		wsCM.putBlockTemplate(copy);
	}

	
	/** copies panel definition (panelTemplate) to another manager
	 * @throws SBException 
	 */
	public static void copyToWs(final ChartManager dbCM, final ChartManager wsCM, final PanelTemplate panelTemplate) throws SQLException, SBException {
	
		// Copies the panel with the objects its properties refer to: age curve, analysts,
		// standards, schemes, group sets, member block, log definitions and, for taxon panels,
		// filter taxa, groups, sets, standards, header schemes and subtypes. The panel must be the
		// instance the database manager caches for its ID.
		if (wsCM.panelsByID.get(panelTemplate.getID()) != null) {
			return;
		}
		if (dbCM.getPanelTemplate(panelTemplate.getID()) != panelTemplate) {
			throw new IllegalArgumentException("Panel to copy to workspace does not belong to db chart manager");
		}
		
		PanelProperties p = panelTemplate.getProperties();
		
		if (p.getAgeCurveID() > 0) {
			wsCM.sbdb.fillAgeCurve(dbCM.sbdb, p.getAgeCurveID());
		}
		if (p.getAnalystList() != null) {
			for(Object o: p.getAnalystList()) {
				if (o instanceof String) {
					wsCM.sbdb.fillUser(dbCM.sbdb, dbCM.sbdb.getUser((String)o).getUsrID());
				} else {
					wsCM.sbdb.fillUser(dbCM.sbdb, ((Userdef)o).getUsrID());
				}
			}
		}
		if (p.getCmpStdID() > 0) {
			if (wsCM.sbdb.getCompositeStandard(p.getCmpStdID()) == null) {
				wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(p.getCmpStdID()));
			}
		}
		if (p.getEnvSchID() > 0) {
			if (wsCM.sbdb.getEnvScheme(p.getEnvSchID()) == null) {
				try {
					wsCM.sbdb.addEnvScheme(EnvScheme.createCopy(dbCM.sbdb.getEnvScheme(p.getEnvSchID()), wsCM.sbdb));
				} catch (SBPermissionException pe) {
					throw new RuntimeException("Unexpected Permission Exception", pe);
				}
			}
		}
		if (p.getIGDSchemeID() > 0) {
			if (wsCM.sbdb.getIGDScheme(p.getIGDSchemeID()) == null) {
				wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, dbCM.sbdb.getIGDScheme(p.getIGDSchemeID())));
			}
		}
		if (p.getGrpSetID() > 0) {
			if (wsCM.sbdb.getTxGroupSet(p.getGrpSetID()) == null) {
				wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, p.getGrpSetID());
			}
		}
		if (p.getSynSchID() > 0) {
			//TODO: implement synonym scheme in copy
		}

		if (p.getBlockMbrTemplateID() > 0) {
			if (wsCM.blocksByID.get(p.getBlockMbrTemplateID()) == null) {
				copyToWs(dbCM, wsCM, p.getBlockMbrTemplateID());
			}
		}
		HashMap<String, String> logDefs = p.getLogDefs();
		if (logDefs != null) {
			for (Map.Entry<String, String> e: logDefs.entrySet()) {
				// Only entries with a null value cause the log definition of that abbreviation to
				// be copied.
				if (e.getValue() == null) {
					wsCM.sbdb.fillLogDef(dbCM.sbdb.getLogDef(e.getKey()));
				}
			}
		}
		
		
		if (panelTemplate.isTaxonPanelTemplate()) {
			PanelTaxonGroupProperties txProp = (PanelTaxonGroupProperties) p;
			if (txProp.getFilterCat() != null) {
				for(Category category: txProp.getFilterCat()) {
					wsCM.sbdb.fillCategory(dbCM.sbdb, category);
				}
			}

			assert dbCM.sbdb.getDatabase() != null;
			// One database statement serves every fillTaxon call and is closed after the loop.
			Statement dbStmt = dbCM.sbdb.getDatabase().createStatement();
			for(PanelTaxonOcc pOcc: txProp.getInnerPanels()) {
				if (pOcc.getFilterSpec() != null) {
					if (wsCM.sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()) == null) {
						wsCM.sbdb.fillTaxon(dbCM.sbdb, dbStmt, pOcc.getFilterSpec());
					}
				}
				if (pOcc.getFilterGroup() != null) {
					if (wsCM.sbdb.getTxGroup(pOcc.getFilterGroup().getID()) == null) {
						wsCM.sbdb.fillTxGroup(dbCM.sbdb, pOcc.getFilterGroup().getID());
					}
				}
				
				if (pOcc.getFilterSet() != null) {
					if (wsCM.sbdb.getTxGroupSet(pOcc.getFilterSet().getID()) == null) {
						wsCM.sbdb.fillTxGroupSet(dbCM.sbdb, pOcc.getFilterSet().getID());
					}
				}
				if (pOcc.getStdID() != null) {
					if (wsCM.sbdb.getCompositeStandard(pOcc.getStdID()) == null) {
						wsCM.sbdb.fillCompositeStandard(dbCM.sbdb.getCompositeStandard(pOcc.getStdID()));
					}
				}
				if (pOcc.getProperties() instanceof PanelTaxonProperties) {
					PanelTaxonProperties prop = (PanelTaxonProperties)pOcc.getProperties();
					// header IGD scheme property
					IGDScheme hdrScheme = (IGDScheme)prop.getProperty(47);
					if (hdrScheme != null) {
						if (wsCM.sbdb.getIGDScheme(hdrScheme.getID()) == null) {
							wsCM.sbdb.addIGDScheme(IGDScheme.copyToWorkspace(wsCM.sbdb, hdrScheme));
						}
					}
					if (prop.getExclGrpID() != null) {
						if (wsCM.sbdb.getTxGroup(prop.getExclGrpID()) == null) {
							wsCM.sbdb.fillTxGroup(dbCM.sbdb, prop.getExclGrpID());
						}
					}
					// highlight group property
					TxGroup highlightGroup = 
							(TxGroup)prop.getProperty(44);
					if (highlightGroup != null) { 
						if (wsCM.sbdb.getTxGroup(highlightGroup.getID()) == null) {
							wsCM.sbdb.fillTxGroup(dbCM.sbdb, highlightGroup.getID());
						}
					}
					if (prop.getSubTypes() != null) {
						for (Integer subType: prop.getSubTypes()) {
							wsCM.sbdb.fillSpecType(dbCM.sbdb, subType);
						}
					}
				}
			}
			dbStmt.close();
		}
	
		//copy the panelProperties and create the new PanelTemplate
		PanelProperties propCopy = wsCM.copyPanelProperties(panelTemplate.getProperties());
		// Same ID as in the database; project 0, not default, acm 0.
		PanelTemplate copy = new PanelTemplate(p.getPanelType(), panelTemplate.getID(), panelTemplate.isVisible(), panelTemplate.getName(), panelTemplate.getComments(), false, propCopy, 0, panelTemplate.getAuditCopy(), 0);
		
		if (panelTemplate.getCreator() > 0) {
			wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getCreator());
		} else {
			// A zero creator or modifier is reported instead of copied.
			System.out.println("Template creator audit record is zero in ChartManager.copyToWs");
		}
		if (panelTemplate.getModifier() > 0) {
			wsCM.sbdb.fillUser(dbCM.sbdb, panelTemplate.getModifier());
		} else {
			System.out.println("Template modifier audit record is zero in ChartManager.copyToWs");
		}
		
		
		// Cached last, after everything it refers to is in the workspace.
		wsCM.putPanelTemplate(copy);
	}

    /**
     * How copyToDBpanel stores each workspace panel: ASIS keeps the panel's visibility, SIMILAR
     * reuses a similar database panel for a visible panel when one exists and otherwise stores it
     * as ASIS does, and DECOUPLE stores every panel as a new visible template.
     */
    public static enum PANEL_STORE_OPTION {
        /** Import all panels as they are. */
        ASIS("Import all panel templates as-is"),
        /** Use similar panel templates wherever possible. */
        SIMILAR("Use similar panel templates where possible"),
        /** Import all panels as decoupled panels. */
        DECOUPLE("Save all panels as decoupled templates");

        /**
         * Text shown by toString.
         */
        private final String descrip;

        PANEL_STORE_OPTION(String descrip) {
            this.descrip = descrip;
        }

        @Override
        public String toString() {
            return descrip;
        }
    }

    /** Serialize the workspace data and its chart templates to XML.
     * 
     * @param out XML target handle, flushed and closed when done
     * @param db connected database, also used for the single-user export settings
     * @param wsCM workspace chart manager holding the templates to write
     * @param files list to which export filenames are added
     * @param dataTypes what data types to export 
     * @throws IOException on IO error
     * @throws SQLException on database error
     * @throws SBException 
     */
    public static void writeXML(BufferedWriter out, SBdb db,
            ChartManager wsCM, List<File> files,
            Set<Integer> dataTypes) 
            throws IOException, SQLException, SBException {
        // Writes the workspace data first through the workspace sbdb, then a ChartTemplates
        // element with all panels, blocks, correlation templates and charts of the workspace
        // manager, then closes the root element and the writer. When single-user export is set and
        // its abbreviation names a workspace user, that user's ID goes to each template writer;
        // otherwise 0.
        assert(db.isConnected());
        assert(!wsCM.sbdb.isConnected());
        wsCM.sbdb.writeXML(out, dataTypes, db, files, false);

        int singleUserID = 0;
        if (db.getExportSingleUser(false) &&
                !db.getExportSingleUserAbr(false).isEmpty()) {
            String abr = db.getExportSingleUserAbr(false);
            if (abr != null && !abr.isEmpty() && wsCM.sbdb.getUser(abr) != null) {
                singleUserID = wsCM.sbdb.getUser(abr).getUsrID(); 
            }
        }

        // Indentation grows by three per level: the templates element at 3, each template at 6,
        // its content at 9.
        int ind = 3;
        String indent1 = SB.getXMLIndent(ind);
        out.write(indent1 + "<ChartTemplates>\n");
        ind += 3;
        String indent = SB.getXMLIndent(ind);
        for (PanelTemplate panel : wsCM.panelsByID.values()) {
            out.write(indent +
                    "<PanelTemplate PanelID=\"" + panel.getID() +
                    "\" Type=\"" + panel.getType().name() + "\">\n");
            panel.writeXML(out, ind + 3, wsCM.sbdb, singleUserID);
            out.write(indent + "</PanelTemplate>\n");
        }
        for (BlockTemplate block : wsCM.blocksByID.values()) {
            out.write(indent +
                    "<BlockTemplate BlockID=\"" + block.getID() +
                    "\" Type=\"" + block.getType().name() + "\">\n");
            block.writeXML(out, ind + 3, wsCM.sbdb, singleUserID);
            out.write(indent + "</BlockTemplate>\n");
        }
        for (CorrelationTemplate corr : wsCM.corrTemplates.values()) {
            out.write(indent +
                    "<CorrelationTemplate CorrelationID=\"" + corr.getID() + "\">\n");
            corr.writeXML(out, ind + 3, singleUserID);
            out.write(indent + "</CorrelationTemplate>\n");
        }
        for (ChartTemplate chart : wsCM.charts.values()) {
            out.write(indent +
                    "<Chart ChartID=\"" + chart.getID() + "\">\n");
            chart.writeXML(out, ind + 3, wsCM.sbdb, singleUserID);
            out.write(indent + "</Chart>\n");
        }

        out.write(indent1 + "</ChartTemplates>\n");
        out.write("</StrataBugs>\n");
        out.flush();
        out.close();
    }

    /** Parse an XML file and create SBdb objects for importing into provided sbdb.
     * 
     * @param xmlDocument What to parse
     * @param dataTypes set of data types to load
     * @param zip Zip file to load associated files from, null for no such files
     * @param fileName Original filename
     * @param projID Database project ID to import to
     * @param exceptions list collecting exceptions raised while parsing the data
     * @throws SBException
     * @throws SQLException
     * @throws ParseException
     * @throws FileNotFoundException 
     * @throws IOException 
     */
    public void parseXMLDocument(Document xmlDocument,
                Set<Integer> dataTypes,
                ZipFile zip, String fileName, int projID,
                List<SBException> exceptions)
            throws SBException, SQLException, ParseException,
                FileNotFoundException, IOException {

        // Imports the data part into this manager's sbdb first, then the templates.
        sbdb.parseXMLDocument(xmlDocument, dataTypes, zip,
                fileName, 0, exceptions);
        // Templates are placed in this object's internal hashmaps,
        // imported as blocks/panels/corr/charts in that order.

        Iterator<Element> iter = xmlDocument.getDescendants(
                new ElementFilter("BlockTemplate"));
        // Blocks are parsed with project 0 and cached first; child blocks are skipped by
        // putBlockTemplate.
        while (iter.hasNext()) {
            BlockTemplate templ =
                    BlockTemplate.parseXML(this, sbdb, iter.next(), 0);
            putBlockTemplate(templ);
        }

        // Scheme blocks may reference panel templates that are not loaded yet,
        // so look those up in the document and import them first.
        for (BlockTemplate bTempl : blocksByID.values()) {
            // Scheme block panels not yet cached are looked up by ID with XPath and cached before
            // the general panel pass.
            if (bTempl.getType() == BlockType.SCHEME) {
                for (int panelID : bTempl.getPanelIDs()) {
                    if (panelsByID.get(panelID) == null) {
                        // Example: panel 17 gives //PanelTemplate[@PanelID='17'].
                        String query = "//PanelTemplate[@PanelID='" + panelID + "']";
                        XPathBuilder<Element> xpb =
                                new XPathBuilder<>(query, Filters.element());
                        XPathExpression<Element> xpe =
                                xpb.compileWith(XPathFactory.instance());
                        for (Element panelEl : xpe.evaluate(xmlDocument.getRootElement())) {
                            putPanelTemplate(PanelTemplate.parseXML(this, sbdb, panelEl, projID));
                        }
                    }
                }
            }
        }

        Iterator<Element> panelIter =
                xmlDocument.getDescendants(new ElementFilter("PanelTemplate"));
        while (panelIter.hasNext()) {
            Element panelEl = panelIter.next();
            int panelID = Integer.parseInt(panelEl.getAttributeValue("PanelID"));
            // Panels cached by the scheme pass are skipped, since putPanelTemplate throws on a
            // second put for an ID.
            if (panelsByID.get(panelID) == null) {
                putPanelTemplate(PanelTemplate.parseXML(this, sbdb, panelEl, projID));
            }
        }

        Iterator<Element> corrIter =
                xmlDocument.getDescendants(new ElementFilter("CorrelationTemplate"));
        while (corrIter.hasNext()) {
            // Correlation templates and charts come after panels and blocks.
            putCorrTemplate(CorrelationTemplate.parseXML(this, sbdb,
                    corrIter.next(), projID));
        }

        Iterator<Element> chartIter =
                xmlDocument.getDescendants(new ElementFilter("Chart"));
        while (chartIter.hasNext()) {
            putChartTemplate(ChartTemplate.parseXML(this, sbdb,
                    chartIter.next(), projID));
        }
    }

    /**
     * Parse an interpretation ID element. If the interpretation is not
     * found in the database, add it to the sbdb.
     * @param ws database to look up or add the interpretation in
     * @param el element holding the ID and Description attributes
     * @return the interpretation ID
     * @throws SQLException
     * @throws SBException
     */
    static int parseInterpIDelement(SBdb ws, final Element el) throws SQLException, SBException {
        // An interpretation missing from the database is added with the ID and Description
        // attributes; a refused name becomes SBException.
        int interpID = Integer.parseInt(el.getAttributeValue("ID"));
        if (ws.getInterp(interpID) == null) {
            try {
                ws.addInterp(el.getAttributeValue("Description"), interpID);
            } catch (InvalidFieldException ife) {
                throw new SBException(ife.getMessage());
            }
        }
        return interpID;
    }

    /**
     * True when any of the four caches holds a template.
     */
    public boolean hasDataLoaded() {
        assert(!sbdb.isConnected());  // manager works on an unconnected workspace
        
        if (!panelsByID.isEmpty()) {
            return true;
        }
        if (!blocksByID.isEmpty()) {
            return true;
        }
        if (!corrTemplates.isEmpty()) {
            return true;
        }
        if (!charts.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Looks for block panel occurrences and chart block occurrences with an interpretation; a null
     * interpID means any.
     */
    public boolean hasInterpOccs(Integer interpID) {
        assert(!sbdb.isConnected());

        for (BlockTemplate block : blocksByID.values()) {
            for (PanelOcc occ : block.getPanels()) {
                if (occ.getInterpID() != null &&
                        (interpID == null || Objects.equals(occ.getInterpID(), interpID))) {
                    return true;
                }
            }
        }
        for (ChartTemplate chart : charts.values()) {
            for (ChartTemplate.BlockOcc occ : chart.getBlocks()) {
                if (interpID != null &&
                        occ.getInterpID() != interpID) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether any cached template refers to the given scheme object: block panel
     * occurrences for IGD schemes, panel properties by ID, and taxon inner occurrences by filter
     * and by property values.
     */
    public boolean hasOccurrences(Object scheme) {
        assert(!sbdb.isConnected());
        assert(scheme != null);
        assert(scheme instanceof IGDScheme ||
                scheme instanceof CompositeStandard ||
                scheme instanceof EnvScheme ||
                scheme instanceof TxGroup ||
                scheme instanceof TxGroupSet ||
                scheme instanceof AgeCurve ||
                scheme instanceof Taxon);

        // Only IGD schemes are linked from block panel occurrences.
        if (scheme instanceof IGDScheme) {
            for (BlockTemplate block : blocksByID.values()) {
                for (PanelOcc occ : block.getPanels()) {
                    if (0 < occ.getSchID() &&
                            ((IGDScheme) scheme).getID() == occ.getSchID()) {
                        return true;
                    }
                }
            }
        }

        for (PanelTemplate panel : panelsByID.values()) {
            if (scheme instanceof IGDScheme &&
                    panel.getProperties().getIGDSchemeID() == ((IGDScheme) scheme).getID()) {
                return true;
            }
            if (scheme instanceof CompositeStandard &&
                    panel.getProperties().getCmpStdID() == ((CompositeStandard) scheme).getID()) {
                return true;
            }
            if (scheme instanceof EnvScheme &&
                    panel.getProperties().getEnvSchID() == ((EnvScheme) scheme).getID()) {
                return true;
            }
            if (scheme instanceof TxGroupSet &&
                    panel.getProperties().getGrpSetID() == ((TxGroupSet) scheme).getID()) {
                return true;
            }
            if (scheme instanceof AgeCurve &&
                    panel.getProperties().getAgeCurveID() == ((AgeCurve) scheme).getCurveID()) {
                return true;
            }
            if (panel.isTaxonPanelTemplate()) {
                PanelTaxonGroupProperties txProp =
                        (PanelTaxonGroupProperties) panel.getProperties();
                for (PanelTaxonOcc pOcc : txProp.getInnerPanels()) {
                    if (scheme instanceof CompositeStandard &&
                            pOcc.getFilterCmpStd() != null &&
                            pOcc.getFilterCmpStd().getID() == ((CompositeStandard) scheme).getID()) {
                        return true;
                    }
                    if (scheme instanceof TxGroup &&
                            pOcc.getFilterGroup() != null &&
                            pOcc.getFilterGroup().getID() == ((TxGroup) scheme).getID()) {
                        return true;
                    }
                    if (scheme instanceof TxGroupSet &&
                            pOcc.getFilterSet() != null &&
                            pOcc.getFilterSet().getID() == ((TxGroupSet) scheme).getID()) {
                        return true;
                    }
                    if (scheme instanceof Taxon &&
                            pOcc.getFilterSpec() != null &&
                            pOcc.getFilterSpec().getSpecID() == ((Taxon) scheme).getSpecID()) {
                        return true;
                    }
                    if (pOcc.getProperties()
                            instanceof PanelTaxonProperties) {
                        PanelTaxonProperties prop = (PanelTaxonProperties)
                                pOcc.getProperties();
                        // Property values are compared with == against the scheme object, so only
                        // the same instance matches.
                        if (prop.getProperty(47) == scheme ||
                                prop.getProperty(46) == scheme ||
                                (prop.getProperty(3)
                                        == scheme)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /** Find all 'matchbacks' to the db (for use after populating from an XML file).
     * 
     * @param db connected database
     * @throws UnmatchedException if any referenced object has no link
     * @throws SQLException
     * @throws SBException 
     */
    private void checkMatches(SBdb db) throws UnmatchedException, SQLException, SBException {
        // Every object the workspace templates refer to must be linked to a database object before
        // copying. Instead of stopping at the first gap, every unmatched object is collected into
        // one UnmatchedException thrown at the end.
        if (sbdb.isConnected()) {
            throw new IllegalStateException(
                    "Attempt to check matches in connected database");
        }
        assert(db.isConnected());
        UnmatchedException ex = new UnmatchedException();
        for (PanelTemplate panel : panelsByID.values()) {
            // A set so a user named twice in one panel is reported once for it.
            HashSet<Userdef> users = new HashSet<>();
            if (panel.getCreator() > 0) {
                users.add(sbdb.getUser(panel.getCreator()));
            }
            if (panel.getModifier() > 0) {
                users.add(sbdb.getUser(panel.getModifier()));
            }
            PanelProperties p = panel.getProperties();
            if (p.getAnalystList() != null) {
                for (Object o : p.getAnalystList()) {
                    if (o instanceof String) {
                        // analyst given by abbreviation
                        users.add(sbdb.getUser((String) o));
                    } else {
                        users.add((Userdef) o);
                    }
                }
            }
            for (Userdef user : users) {
                if (user.getLink() == null) {
                    ex.addUnmatched(user);
                }
            }
            if (p.getAgeCurveID() > 0) {
                if (sbdb.getAgeCurve(p.getAgeCurveID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getAgeCurve(p.getAgeCurveID()));
                }
            }
            if (p.getCmpStdID() > 0) {
                if (sbdb.getCompositeStandard(p.getCmpStdID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getCompositeStandard(p.getCmpStdID()));
                }
            }
            if (p.getEnvSchID() > 0) {
                if (sbdb.getEnvScheme(p.getEnvSchID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getEnvScheme(p.getEnvSchID()));
                }
            }
            if (p.getIGDSchemeID() > 0) {
                if (sbdb.getIGDScheme(p.getIGDSchemeID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getIGDScheme(p.getIGDSchemeID()));
                }
            }
            if (p.getGrpSetID() > 0) {
                if (sbdb.getTxGroupSet(p.getGrpSetID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getTxGroupSet(p.getGrpSetID()));
                }
            }
            if (p.getSynSchID() > 0) {
                // synonym schemes are not checked
            }
            HashMap<String, String> logDefs = p.getLogDefs();
            if (logDefs != null) {
                for (Map.Entry<String, String> e : logDefs.entrySet()) {
                    if (e.getValue() == null &&
                            sbdb.getLogDef(e.getKey()).getLink() == null) {
                        ex.addUnmatched(sbdb.getLogDef(e.getKey()));
                    }
                }
            }
            if (panel.isTaxonPanelTemplate()) {
                PanelTaxonGroupProperties txProp =
                        (PanelTaxonGroupProperties) p;
                for (PanelTaxonOcc pOcc : txProp.getInnerPanels()) {
                    if (pOcc.getFilterSpec() != null) {
                        if (sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()).getLink() == null) {
                            ex.addUnmatched(sbdb.getTaxon(pOcc.getFilterSpec().getSpecID()));
                        }
                    }
                    if (pOcc.getFilterGroup() != null) {
                        if (pOcc.getFilterGroup().getLink() == null) {
                            ex.addUnmatched(pOcc.getFilterGroup());
                        }
                    }
                    if (pOcc.getFilterSet() != null) {
                        if (pOcc.getFilterSet().getLink() == null) {
                            ex.addUnmatched(pOcc.getFilterSet());
                        }
                    }
                    if (pOcc.getStdID() != null) {
                        if (sbdb.getCompositeStandard(pOcc.getStdID()).getLink() == null) {
                            ex.addUnmatched(sbdb.getCompositeStandard(pOcc.getStdID()));
                        }
                    }
                    if (pOcc.getProperties() instanceof PanelTaxonProperties) {
                        PanelTaxonProperties prop = (PanelTaxonProperties) pOcc.getProperties();
                        IGDScheme hdrScheme = (IGDScheme) prop.getProperty(47);
                        if (hdrScheme != null && hdrScheme.getLink() == null) {
                            ex.addUnmatched(hdrScheme);
                        }
                        TxGroup exclGroup = (TxGroup) prop.getProperty(3);
                        if (exclGroup != null && exclGroup.getLink() == null) {
                            ex.addUnmatched(exclGroup);
                        }
                    }
                }
            }
        }
        // Blocks are checked for their audit users and their panel occurrences' interpretations
        // and schemes.
        for (BlockTemplate block : blocksByID.values()) {
            if (sbdb.getUser(block.getCreator()).getLink() == null) {
                ex.addUnmatched(sbdb.getUser(block.getCreator()));
            }
            if (sbdb.getUser(block.getModifier()).getLink() == null) {
                ex.addUnmatched(sbdb.getUser(block.getModifier()));
            }
            for (PanelOcc pOcc : block.getPanels()) {
                if (pOcc.getInterpID() != null &&
                        sbdb.getInterp(pOcc.getInterpID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getInterp(pOcc.getInterpID()));
                }
                if (pOcc.getSchID() > 0 &&
                        sbdb.getIGDScheme(pOcc.getSchID()).getLink() == null) {
                    ex.addUnmatched(sbdb.getIGDScheme(pOcc.getSchID()));
                }
            }
        }
        // Correlation lines report their own link state.
        for (CorrelationTemplate corr : corrTemplates.values()) {
            for (CorrelationLine line : corr.getLineList()) {
                if (!line.hasLink()) {
                    ex.addUnmatched(line.getObject());
                }
            }
        }
        for (ChartTemplate chart : charts.values()) {
            if (chart.getSchID() > 0) {
                IGDScheme sch = sbdb.getIGDScheme(chart.getSchID());
                if (sch.getLink() == null) {
                    ex.addUnmatched(sch);
                }
            }
            for (CorrStdOcc csOcc : chart.getCorrStdOccs()) {
                if (csOcc.getSchID() > 0) {
                    IGDScheme sch = sbdb.getIGDScheme(csOcc.getSchID());
                    if (sch.getLink() == null) {
                        ex.addUnmatched(sch);
                    }
                }
            }
            // Only block occurrences with a well need a linked well.
            for (ChartTemplate.BlockOcc bOcc : chart.getBlocks()) {
                if (bOcc.getWellID() > 0) {
                    WsWell wsWell = (WsWell) (sbdb.getWell(bOcc.getWellID()));
                    if (wsWell.getLink() == null) {
                        ex.addUnmatched(wsWell);
                    }
                }
            }
        }
        if (ex.hasUnmatched()) {
            throw ex;
        }
    }

    /**
     * Copy from wsCM (workspace) to dbCM (database)
     * @param wsCM workspace chart manager
     * @param dbCM database chart manager
     * @param dbProjID database project ID to copy into
     * @param panelStoreOption how panel templates are stored
     * @throws SQLException
     * @throws SBException
     * @throws UnmatchedException
     */
    public static void copyToDb(ChartManager wsCM, ChartManager dbCM, int dbProjID,
            PANEL_STORE_OPTION panelStoreOption)
            throws SQLException, SBException, UnmatchedException {
        // checkMatches runs first, so nothing is copied when anything is unmatched. Blocks go
        // first, copying their panels; then remaining panels, correlation templates and charts,
        // each skipped when already linked. Links are cleared and old orphaned invisible panels
        // deleted whether the copy ends normally or not.
        assert(panelStoreOption != null);
        wsCM.checkMatches(dbCM.sbdb); // throws Unmatched

        try {
            for (BlockTemplate block : wsCM.blocksByID.values()) {
                ChartManager.copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, block.getID());
            }

            for (PanelTemplate panel : wsCM.panelsByID.values()) {
                ChartManager.copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, panel.getID());
            }

            for (CorrelationTemplate corr : wsCM.corrTemplates.values()) {
                ChartManager.copyToDBcorr(wsCM, dbCM, dbProjID, corr.getID());
            }

            for (ChartTemplate chartTemplate : wsCM.charts.values()) {
                ChartManager.copyToDBchart(wsCM, dbCM, dbProjID, chartTemplate.getID());
            }
        } catch (Throwable e) {
            // On any failure the workspace links are reset before the error is rethrown.
            wsCM.clearLinks();
            try {
                dbCM.deleteOrphanedInvisiblePanels();
            } catch (SBPermissionException pe) {
                throw new SBException("Unexpected permission exception " +
                        "deleting ophaned invisible panels", pe);
            }
            throw(e);
        }
        wsCM.clearLinks();
        try {
            dbCM.deleteOrphanedInvisiblePanels();
        } catch (SBPermissionException pe) {
            throw new SBException("Unexpected permission exception " +
                    "deleting ophaned invisible panels", pe);
        }
    }

    /** Reset all link indices in the workspace data (does not affect database copy)
     * 
     */
    private void clearLinks() {
        // Links tie workspace objects to database objects during one copy; this refuses to run on
        // a connected manager.
        if (sbdb.isConnected()) {
            throw new IllegalStateException(
                    "Attempt to clear links in database");
        }
        for (BlockTemplate block : blocksByID.values()) {
            block.setLink(null);
        }
        for (PanelTemplate panel : panelsByID.values()) {
            panel.setLink(null);
        }
        for (CorrelationTemplate corr : corrTemplates.values()) {
            corr.setLink(null);
        }
        for (ChartTemplate chartTemplate : charts.values()) {
            chartTemplate.setLink(null);
        }
    }

	/**
	 * Returns the linked database panel when the workspace panel was already copied. Otherwise
	 * every ID in the workspace properties is translated through its link into the database, the
	 * result is stored according to panelStoreOption, and the workspace panel is linked to it.
	 */
	private static PanelTemplate copyToDBpanel(ChartManager wsCM, ChartManager dbCM, int dbProjID,
			PANEL_STORE_OPTION panelStoreOption, int panelID)
			throws SQLException, SBException {

		PanelTemplate wsPanel = wsCM.getPanelTemplate(panelID);

		// Does it exist already?
		if (wsPanel.getLink() != null) {
			return wsPanel.getLink();
		}

		// Construct the properties for the copy from the ws panel properties
		PanelPropertiesBuilder builder = new PanelPropertiesBuilder(wsPanel.getType(), wsPanel.getProperties()
				.getPropertiesString());

		// Get everything in the properties of the workspace template into builder,
		// linking as needed.

		// Current AgeCurve
		PanelProperties wsProperties = wsPanel.getProperties();
		if (wsProperties.getAgeCurveID() > 0) {
			// Each ID is translated through the linked database object; checkMatches has found
			// links for these before copying starts.
			builder.ageCurveID(wsCM.sbdb.getAgeCurve(wsProperties.getAgeCurveID()).getLink().getCurveID());
		}

		// Current Analysts
		if (wsProperties.getAnalystList() != null) {
			for (Object o : wsProperties.getAnalystList()) {
				if (o instanceof String) {
					builder.analyst(wsCM.sbdb.getUser((String) o).getLink());
					continue;
				}
				builder.analyst(((Userdef) o).getLink());
			}
		}

		// Current Composite Standard
		if (wsProperties.getCmpStdID() > 0) {
			builder.cmpStdID(wsCM.sbdb.getCompositeStandard(wsProperties.getCmpStdID()).getLink().getID());
		}

		// Current ENV Scheme
		if (wsProperties.getEnvSchID() > 0) {
			builder.envSchID(wsCM.sbdb.getEnvScheme(wsProperties.getEnvSchID()).getLink().getID());
		}

		// Current IGD Scheme
		if (wsProperties.getIGDSchemeID() > 0) {
			builder.schID(wsCM.sbdb.getIGDScheme(wsProperties.getIGDSchemeID()).getLink().getID());
		}

		// Current Taxon Group Set
		if (wsProperties.getGrpSetID() > 0) {
			builder.grpSetID(wsCM.sbdb.getTxGroupSet(wsProperties.getGrpSetID()).getLink().getID());
		}

		// Current Synthesis Scheme
		assert wsProperties.getSynSchID() <= 0;

		// First, check for block occurrance templates in block mbr panel
		if (wsProperties.getBlockMbrTemplateID() > 0) {
			// A member block that is not yet linked is copied first so its link can be read.
			if (wsCM.getBlockTemplate(wsProperties.getBlockMbrTemplateID()).getLink() == null) {
				copyToDBblock(wsCM, dbCM, dbProjID, panelStoreOption, wsProperties.getBlockMbrTemplateID());
			}
			builder.mbrBlock(ChartFactory.createBlock(
					dbCM.sbdb,
					dbCM.getBlockTemplate(wsCM.getBlockTemplate(
							wsProperties.getBlockMbrTemplateID()).getLink().getID())
					));
		}

		// Current log definitions
		HashMap<String, String> logDefs = wsProperties.getLogDefs();
		if (logDefs != null) {
			for (Map.Entry<String,String> e : logDefs.entrySet()) {
				String key = e.getKey();
				// Does the capsule/abbreviation exist in the DB already?
				if (wsCM.sbdb.getLogDef(key) != null) {
					key = wsCM.sbdb.getLogDef(key).getLink().getAbr();
					if ((e.getValue() != null) && !e.getValue().startsWith(key)) {
						// Need to relink the internals of the value
						LogDef wsLD = new LogDef(e.getValue());
						LogDef dbLD = wsCM.sbdb.getLogDef(key).getLink();
						wsLD.update(dbLD.getAbr(), dbLD.getTitle());
						e.setValue(wsLD.getProperties());
					}
				}
				builder.logDef(key, e.getValue());
			}
		}

		// Need to link panels too
		if (PanelType.isTaxonPanel(wsProperties.getPanelType())) {
			for (PanelTaxonOcc wsOcc : ((PanelTaxonGroupProperties) wsProperties).getInnerPanels()) {
				// Inner panels are copied with their links translated.
				builder.innerPanel(PanelTaxonOcc.copyToDb(wsOcc, wsCM.sbdb, dbCM.sbdb));
			}
		}

		PanelProperties newDbProperties = builder.build(dbCM.sbdb);

		PanelTemplate dbPanel = null;
		// How is it to be stored?
		switch(panelStoreOption) {
		case SIMILAR:
			// Only visible panels are matched: a similar one in the target project wins, otherwise
			// the first similar one.
			if (wsPanel.isVisible()) {
				List<PanelTemplate> similar = dbCM.findSimilar(newDbProperties, dbProjID);
				if (!similar.isEmpty()) {
					for (PanelTemplate s : similar) {
						if (s.getProjID() == dbProjID) {
							dbPanel = s;
							System.out.println("Used similar panel: " + dbPanel.getName());
							break;
						}
					}
					if (dbPanel == null) {
						dbPanel = similar.get(0);
						System.out.println("Used similar panel: " + dbPanel.getName());
						// Leaves the switch; with no similar panel, control falls through to
						// create a new one.
						break;
					}
				}
			}
		case DECOUPLE:
			// No check for internal similarity
		case ASIS:
			if (dbPanel == null) {
				boolean isVisible;
				String name = wsPanel.getName();
				// DECOUPLE stores even invisible panels as visible templates.
				if (panelStoreOption.equals(PANEL_STORE_OPTION.DECOUPLE)) {
					isVisible = true;
				} else {
					isVisible = wsPanel.isVisible();
				}
				if (isVisible) {
					// Visible names are made unique by suffix: if "Gamma" and "Gamma (2)" are
					// taken, the panel becomes "Gamma (3)".
					int i = 2;
					while (!dbCM.checkNewTemplateName(name, wsPanel.getType(), dbProjID)) {
						name = wsPanel.getName() + " (" + i++ + ")";
					}
				}
				// New IDs come from the control table.
				int ID = dbCM.sbdb.nextControl("CHTPANL", "PANEL_ID");
				dbPanel = new PanelTemplate(wsPanel.getType(), ID, isVisible, name, wsPanel.getComments(),
						false, newDbProperties, dbProjID, new Audit(dbCM.sbdb, wsCM.sbdb,
								wsPanel.getAuditCopy()), 0);
				dbPanel.store(dbCM.sbdb);
				// Each copied panel is committed on its own.
				dbCM.sbdb.commit();
				dbCM.putPanelTemplate(dbPanel);
				System.out.println("Copied panel: " + dbPanel.getName());
			}
			break;
		default:
			// Unknown option
			assert false;
			break;
		}
		if (dbPanel == null) {
			throw new SBException("Panel copy failed: " + wsPanel.getName());
		}
		wsPanel.setLink(dbPanel);
		return dbPanel;
	}

	/**
	 * Copies a workspace block once: the factory builds the database block, each panel is copied
	 * if not yet linked, and occurrences are rebuilt with database panel, interpretation and
	 * scheme IDs. The block is then stored, committed, cached and linked.
	 */
	private static void copyToDBblock(ChartManager wsCM, ChartManager dbCM, int dbProjID,
			PANEL_STORE_OPTION panelStoreOption, int blockID)
			throws SQLException, SBException {

		BlockTemplate wsBlock = wsCM.getBlockTemplate(blockID);

		// Already copied?
		if (wsBlock.getLink() != null) {
			return;
		}

		BlockTemplate dbBlock = TemplateFactory.newBlockTemplateForDatabase(dbCM, wsCM, wsBlock, dbProjID);
		
		for (PanelOcc wspOcc : wsBlock.getPanels()) {
			PanelTemplate wsPanel = wsCM.getPanelTemplate(wspOcc.getPanelID());
			if (wsPanel.getLink() == null) {
				copyToDBpanel(wsCM, dbCM, dbProjID, panelStoreOption, wsPanel.getID());
			}
			int panelID = wsPanel.getLink().getID();
			Integer interpID = null;
			if (wspOcc.getInterpID() != null) {
				interpID = wsCM.sbdb.getInterp(wspOcc.getInterpID()).getLink().getInterpID();
			}
			int schID = 0;
			if (wspOcc.getSchID() > 0) {
				schID = wsCM.sbdb.getIGDScheme(wspOcc.getSchID()).getLink().getID();
			}
			dbBlock.addPanel(new PanelOcc(panelID, interpID, wspOcc.getCaption(), wspOcc.getSubCaption(),
					wspOcc.getCapOrient(), schID));
		}

		try {
			dbBlock.store(dbCM.sbdb);
			dbCM.sbdb.commit();
			dbCM.putBlockTemplate(dbBlock);
			wsBlock.setLink(dbBlock);
			System.out.println("Copied block: " + dbBlock.getName());
		} catch (InvalidFieldException e) {
			throw new SBException(e.getMessage(), e);
		}
	}

	/**
	 * Name clashes add a suffix starting at (1): "Corr" becomes "Corr (1)" and then "Corr (2)".
	 * CorrelationTemplate.copyToDB stores the copy, which is committed and cached here.
	 */
	private static void copyToDBcorr(ChartManager wsCM, ChartManager dbCM, int dbProjID,
			int corrID) throws SQLException, SBException {

		CorrelationTemplate wsCorr = wsCM.corrTemplates.get(corrID);

		if (wsCorr.getLink() != null) {
			return;
		}

		String name = wsCorr.getName();
		int i = 1;
		while(!dbCM.checkNewTemplateName(name, wsCorr.getType(), dbProjID)) {
			name = wsCorr.getName() + " (" + i++ + ")";
		}

		try {
			CorrelationTemplate dbCorr = CorrelationTemplate.copyToDB(wsCM.sbdb, dbCM.sbdb, wsCorr, name, dbProjID);
			dbCM.sbdb.commit();
			dbCM.putCorrTemplate(dbCorr);
		} catch (InvalidFieldException | SBPermissionException e) {
			throw new SBException(e.getMessage(), e);
		}
	}

	/**
	 * Stores the chart first with ID 0, then translates its block, correlation and standard
	 * occurrences into database IDs and writes them through update. After commit the workspace
	 * chart is linked and the database chart cached, and wells of its block occurrences are added
	 * to the target project.
	 */
	private static void copyToDBchart(ChartManager wsCM, ChartManager dbCM, int dbProjID, int chartID)
			throws SQLException, SBException {

		ChartTemplate ws = wsCM.charts.get(chartID);

		// Already copied?
		if (ws.getLink() != null) {
			return;
		}

		String name = ws.getName();
		int i = 1;
		// Same suffix rule as correlation templates, checked against chart names.
		while(!dbCM.checkNewTemplateName(name, null, dbProjID)) {
			name = ws.getName() + " (" + i++ + ")";
		}

		int schID = 0;
		if (ws.getSchID() > 0) {
			schID = wsCM.sbdb.getIGDScheme(ws.getSchID()).getLink().getID();
		}
		ChartTemplate dbChart = new ChartTemplate(dbCM, 0, name, ws.getComments(), dbProjID, ws.getProperties(),
				schID, ws.getHeaderProperties(), ws.getKeyProperties(), new Audit(
						dbCM.sbdb, wsCM.sbdb, ws.getAuditCopy()), 0);

		try {
			dbChart.store(dbCM.sbdb);
		} catch (InvalidFieldException e) {
			throw new SBException(e.getMessage(), e);
		}

		try {
			LinkedList<ChartTemplate.BlockOcc> blockOccCopies = new LinkedList<ChartTemplate.BlockOcc>();
			for (ChartTemplate.BlockOcc bOcc : ws.getBlocks()) {
				// Each block occurrence gets the linked block ID, the linked well ID or 0, the
				// target project when the workspace occurrence had one, and the linked
				// interpretation ID.
				blockOccCopies.add(new ChartTemplate.BlockOcc(
						wsCM.getBlockTemplate(bOcc.getBlockID()).getLink().getID(),
						(bOcc.getWellID() > 0) ?
							((WsWell) wsCM.sbdb.getWell(bOcc.getWellID())).getLink().getWellID() : 0,
								(bOcc.getProjID() > 0) ? dbProjID : 0,
										wsCM.sbdb.getInterp(bOcc.getInterpID()).getLink().getInterpID(),
										bOcc.getProps(), bOcc.getCaption()));
			}
			Set<CorrTemplateOcc> corrOccCopies = new HashSet<CorrTemplateOcc>();
			for (CorrTemplateOcc cOcc : ws.getCorrOccs()) {
				corrOccCopies.add(cOcc.copy(
						wsCM.corrTemplates.get(cOcc.getCorrschID()).getLink().getID(),
						wsCM.sbdb.getInterp(cOcc.getInterpID()).getLink().getInterpID()));
			}
			Set<CorrStdOcc> corrStdOccCopies = new HashSet<CorrStdOcc>();
			for (CorrStdOcc csOcc : ws.getCorrStdOccs()) {
				int csOccSchID = (csOcc.getSchID() > 0) ?
						wsCM.sbdb.getIGDScheme(csOcc.getSchID()).getLink().getID() : 0;
				corrStdOccCopies.add(csOcc.copy(
						wsCM.sbdb.getInterp(csOcc.getInterpID()).getLink().getInterpID(), csOccSchID));
			}
			dbChart.update(dbCM.sbdb, blockOccCopies, corrOccCopies, corrStdOccCopies,
					dbChart.getProperties(), dbChart.getHeaderProperties(),
					dbChart.getKeyProperties(), schID);
		} catch (IOException | SBPermissionException ioe) {
			throw new SBException("Unexpected exception storing charts", ioe);
		}
		dbCM.sbdb.commit();
		ws.setLink(dbChart);
		dbCM.putChartTemplate(dbChart);

		// Copy over the membership
		if (dbProjID > 0) {
			// Only a project target needs wells added to it, then committed.
			try {
				for (ChartTemplate.BlockOcc bOcc : dbChart.getBlocks()) {
					if (bOcc.getWellID() > 0) {
						Well well = dbCM.sbdb.getWell(bOcc.getWellID());
						if (!well.getHeader().isProjectMember(dbProjID)) {
							dbCM.sbdb.addWellToProject(well, dbProjID);
						}
					} else if (bOcc.getProjID() > 0) {
						// Nothing to add for project specific blocks
					}
				}
			} catch (SBPermissionException pe) {
				throw new IllegalStateException("Unexpected permission excepting adding wells to project", pe);
			}
			dbCM.sbdb.commit();
		}
	}

	/**
	 * Orders templates for display: panels of different types by type, default panels first, then
	 * by project ascending, then by modified date or name depending on sort.
	 */
	public static class TemplateComparator implements Comparator<TemplateDescr> {

		public enum Sort { ALPHA, MODIFIED }

		/**
		 * Alphabetical unless changed.
		 */
		private Sort sort = Sort.ALPHA;

		@SuppressWarnings("hiding")
		public void setSort(Sort sort) {
			this.sort = sort;
		}

		@Override
		public int compare(TemplateDescr o1, TemplateDescr o2) {

			// First test for homogenous panel types
			if ((o1 instanceof PanelTemplate) && (o2 instanceof PanelTemplate) &&
					(((PanelTemplate) o1).getType() != ((PanelTemplate) o2).getType())) {
				return ((PanelTemplate) o1).getType().compareTo(((PanelTemplate) o2).getType());
			}

			// Next test for default template
			if ((o1 instanceof PanelTemplate) && ((PanelTemplate) o1).isDefaultTemplate()) {
				// Default panels come before the rest.
				return -1;
			}
			if ((o2 instanceof PanelTemplate) && ((PanelTemplate) o2).isDefaultTemplate()) {
				return 1;
			}

			// Group by project
			if (o1.getProjID() < o2.getProjID()) {
				// Global templates (project 0) come before project ones; projects 0 and 3 give -1.
				return -1;
			}
			if (o1.getProjID() > o2.getProjID()) {
				return 1;
			}

			switch (sort) {
			case MODIFIED:
				if ((o1.getModified() != null) && (o2.getModified() != null)) {
					return o1.getModified().compareTo(o2.getModified());
				}
				// Exactly one date missing: the one without a date sorts first; with both missing,
				// names decide.
				if ((o1.getModified() == null) ^ (o2.getModified() == null)) {
					return (o1.getModified() != null) ? 1 : -1;
				}
				break;
			case ALPHA:
				;
			}

			return o1.getName().compareTo(o2.getName());
		}

	}

	/**
	 * Finds invisible panels listed by more than one block member row, gives the block with the
	 * highest ID its own copy of the panel and repoints that block's row to it, then asks through
	 * a dialog whether to commit. Any exception prints its trace and rolls back.
	 */
	public static void repairLocalPanels(ChartManager dbCM) {

		try {
			String sql = "select p.PANEL_ID from chtpanl p, CHTBLOCKMBR m, CHTBLOCK b"
					+ " where p.ISVISIBLE='N' and p.PANEL_ID=m.PANEL_ID and m.BLOCK_ID=b.BLOCK_ID"
					+ " group by  p.PANEL_ID having count(p.panel_id) > 1";
			Statement stmt = dbCM.sbdb.getDatabase().createStatement();
			Statement stmt2 = dbCM.sbdb.getDatabase().createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			int nUpdated = 0;
			while (rs.next()) {
				int panelID = rs.getInt("panel_id");
				sql = "SELECT b.block_id,b.descr FROM CHTBLOCKMBR m, CHTBLOCK b WHERE m.block_id=b.block_id AND m.panel_id="
						+ panelID;
				int blockID = 0;
				String blockDescr = "";
				ResultSet rs2 = stmt2.executeQuery(sql);
				while (rs2.next()) {
					int bID = rs2.getInt("block_id");
					String bDescr = rs2.getString("descr");
					// We have to select some block, so choose the one with the highest ID
					if (bID > blockID) {
						blockID = bID;
						blockDescr = bDescr;
					}
				}
				String comments = "Local to well block template ["+blockDescr+"]";
				PanelTemplate pt = dbCM.getPanelTemplate(panelID);
				// The copy is invisible and stored without commit, so the dialog's answer decides
				// it along with the row update.
				PanelTemplate ptCopy = dbCM.addPanelTemplate(pt.getName(), comments, pt.getProjID(), pt, false);
				sql = "UPDATE CHTBLOCKMBR SET panel_id="+ptCopy.getID()+" WHERE panel_id="+panelID+" AND block_id="+blockID;
				int nRows = stmt2.executeUpdate(sql);
				// A row count other than one rolls back what is pending and moves on.
				if (nRows != 1) {
					System.out.println("Error updating: " + sql);
					dbCM.sbdb.doRollback();
				}
				++nUpdated;
			}
			int opt;
			if ((opt = JOptionPane.showConfirmDialog(null, "Number updated: " + nUpdated + ", Commit?")) == JOptionPane.OK_OPTION) {
				dbCM.sbdb.commit();
			} else {
				dbCM.sbdb.doRollback();
			}
			stmt2.close();
			stmt.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
			dbCM.sbdb.doRollback();
		}
	}

}
