package ixtenix.core;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipFile;

import ixtenix.correlation.CorrStdOcc;
import ixtenix.correlation.CorrelationLine;
import ixtenix.correlation.CorrelationTemplate;
import ixtenix.panel.PanelProperties;
import ixtenix.panel.PanelTaxonGroupProperties;
import ixtenix.panel.PanelTaxonOcc;
import ixtenix.panel.PanelTaxonProperties;

import model2_1.AgeCurve;
import model2_1.CompositeStandard;
import model2_1.EnvScheme;
import model2_1.IGDScheme;
import model2_1.SBdb;
import model2_1.Taxon;
import model2_1.TxGroup;
import model2_1.TxGroupSet;
import model2_1.Userdef;
import model2_1.WsWell;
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

/**
 * Holds panel, block, correlation and chart templates keyed by their IDs, next to the SBdb they
 * refer to. The workspace instance works on an unconnected SBdb; copyToDb moves its templates into
 * an instance whose SBdb is connected.
 */
public class ChartManager {
    final SBdb sbdb;
    private final HashMap<Integer, PanelTemplate> panelsByID;
    private final HashMap<Integer, BlockTemplate> blocksByID;
    private final HashMap<Integer, ChartTemplate> charts;
    private final HashMap<Integer, CorrelationTemplate> corrTemplates;

    /**
     * toString returns the description rather than the constant name, so use name() wherever a
     * stable identifier is needed.
     */
    public static enum PANEL_STORE_OPTION {
        /** Import all panels as they are. */
        ASIS("Import all panel templates as-is"),
        /** Use similar panel templates wherever possible. */
        SIMILAR("Use similar panel templates where possible"),
        /** Import all panels as decoupled panels. */
        DECOUPLE("Save all panels as decoupled templates");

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
        assert(db.isConnected());
        // Templates are always written from the unconnected workspace copy, while db is only read
        // for the single-user export settings.
        assert(!wsCM.sbdb.isConnected());
        wsCM.sbdb.writeXML(out, dataTypes, db, files, false);

        // Stays 0 unless single-user export is on and its abbreviation names a user in the
        // workspace; the value is passed to every template writer.
        int singleUserID = 0;
        if (db.getExportSingleUser(false) &&
                !db.getExportSingleUserAbr(false).isEmpty()) {
            String abr = db.getExportSingleUserAbr(false);
            if (abr != null && !abr.isEmpty() && wsCM.sbdb.getUser(abr) != null) {
                singleUserID = wsCM.sbdb.getUser(abr).getUsrID(); 
            }
        }

        // Opening tags go at indent 3, template elements at 6 and their contents at 9.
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
        // The root opening tag is not written in this method, so the output is only well-formed if
        // the earlier sbdb write leaves StrataBugs open.
        out.write("</StrataBugs>\n");
        // The writer is closed here, so callers must not write to it afterwards.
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

        // Workspace data is parsed before any template, so templates can resolve the objects they
        // reference. This call, like the block parse below, is given project 0 instead of projID.
        sbdb.parseXMLDocument(xmlDocument, dataTypes, zip,
                fileName, 0, exceptions);
        // Templates are placed in this object's internal hashmaps,
        // imported as blocks/panels/corr/charts in that order.

        Iterator<Element> iter = xmlDocument.getDescendants(
                new ElementFilter("BlockTemplate"));
        // Blocks go first so the scheme blocks below can list the panel IDs they need.
        while (iter.hasNext()) {
            BlockTemplate templ =
                    BlockTemplate.parseXML(this, sbdb, iter.next(), 0);
            putBlockTemplate(templ);
        }

        // Scheme blocks may reference panel templates that are not loaded yet,
        // so look those up in the document and import them first.
        for (BlockTemplate bTempl : blocksByID.values()) {
            if (bTempl.getType() == BlockType.SCHEME) {
                for (int panelID : bTempl.getPanelIDs()) {
                    if (panelsByID.get(panelID) == null) {
                        // panelID is an int, so the query text cannot be broken by quoting. Every
                        // element that matches is parsed and stored, not only the first.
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

        // Panels already loaded for scheme blocks are skipped, so each PanelID is parsed at most
        // once. A missing or non-numeric PanelID attribute throws NumberFormatException.
        Iterator<Element> panelIter =
                xmlDocument.getDescendants(new ElementFilter("PanelTemplate"));
        while (panelIter.hasNext()) {
            Element panelEl = panelIter.next();
            int panelID = Integer.parseInt(panelEl.getAttributeValue("PanelID"));
            if (panelsByID.get(panelID) == null) {
                putPanelTemplate(PanelTemplate.parseXML(this, sbdb, panelEl, projID));
            }
        }

        // Correlations are stored before charts, keeping the order given in the comment above.
        Iterator<Element> corrIter =
                xmlDocument.getDescendants(new ElementFilter("CorrelationTemplate"));
        while (corrIter.hasNext()) {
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
        // A missing or non-numeric ID attribute throws NumberFormatException.
        int interpID = Integer.parseInt(el.getAttributeValue("ID"));
        // The interpretation is added only when the ID is unknown, so an existing entry keeps its
        // own description.
        if (ws.getInterp(interpID) == null) {
            try {
                ws.addInterp(el.getAttributeValue("Description"), interpID);
            } catch (InvalidFieldException ife) {
                // Only the message is carried over; the original exception is not kept as the
                // cause.
                throw new SBException(ife.getMessage());
            }
        }
        return interpID;
    }

    /**
     * Looks at the four template maps only; workspace data in sbdb does not count.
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
     * A null interpID means any interpretation.
     */
    public boolean hasInterpOccs(Integer interpID) {
        assert(!sbdb.isConnected());

        for (BlockTemplate block : blocksByID.values()) {
            for (PanelOcc occ : block.getPanels()) {
                // Block panel occurrences with no interpretation never count, even when interpID
                // is null.
                if (occ.getInterpID() != null &&
                        (interpID == null || Objects.equals(occ.getInterpID(), interpID))) {
                    return true;
                }
            }
        }
        for (ChartTemplate chart : charts.values()) {
            for (ChartTemplate.BlockOcc occ : chart.getBlocks()) {
                // With a null interpID, any block occurrence in any chart counts, whether or not
                // it has an interpretation.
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
     * The scheme must be one of the listed model types; this is only checked by assertions.
     * Returns true as soon as any template refers to it.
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

        if (scheme instanceof IGDScheme) {
            for (BlockTemplate block : blocksByID.values()) {
                for (PanelOcc occ : block.getPanels()) {
                    // Only positive scheme IDs count as set on a panel occurrence.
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
            // Age curves are compared by getCurveID, not getID.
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
                    // Property slots 47, 46 and 3 are compared by object identity, so only the
                    // same instance matches, not an equal copy. checkMatches reads slot 47 as an
                    // IGDScheme and slot 3 as a TxGroup.
                    if (pOcc.getProperties()
                            instanceof PanelTaxonProperties) {
                        PanelTaxonProperties prop = (PanelTaxonProperties)
                                pOcc.getProperties();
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
        if (sbdb.isConnected()) {
            throw new IllegalStateException(
                    "Attempt to check matches in connected database");
        }
        assert(db.isConnected());
        UnmatchedException ex = new UnmatchedException();
        for (PanelTemplate panel : panelsByID.values()) {
            // A set, so a user who is creator, modifier and analyst is reported once.
            HashSet<Userdef> users = new HashSet<>();
            // IDs of 0 or less mean the field is unset; the same rule applies to the scheme IDs
            // below.
            if (panel.getCreator() > 0) {
                users.add(sbdb.getUser(panel.getCreator()));
            }
            if (panel.getModifier() > 0) {
                users.add(sbdb.getUser(panel.getModifier()));
            }
            PanelProperties p = panel.getProperties();
            if (p.getAnalystList() != null) {
                // Analyst entries are either abbreviation strings or Userdef objects.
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
                    // Only entries with a null value are looked up; entries with a value are not
                    // checked.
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
        // Block creator and modifier are looked up without the positive-ID test used for panels.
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
        assert(panelStoreOption != null);
        // Every reference is checked before anything is copied, so a missing link aborts the copy
        // with nothing written.
        wsCM.checkMatches(dbCM.sbdb); // throws Unmatched

        try {
            // The copy order is blocks, panels, correlations, then charts.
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
            wsCM.clearLinks();
            try {
                dbCM.deleteOrphanedInvisiblePanels();
            } catch (SBPermissionException pe) {
                throw new SBException("Unexpected permission exception " +
                        "deleting ophaned invisible panels", pe);
            }
            throw(e);
        }
        // Links are cleared after success too, so each copy starts from unlinked templates.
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

}
