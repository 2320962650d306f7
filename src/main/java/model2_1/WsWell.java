package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

import util.InvalidFieldException;
import util.SBException;
import util.SBPermissionException;
import util.SbugsLink;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * A well of a workspace (an unconnected SBdb): read from a file or copied from a database well,
 * to which it is then linked. Its status against the database is merged from its samples.
 */
public class WsWell extends Well implements SbugsLink, SbugsStatus {

    private Well link = null;
    private Color status = UNKNOWN;

    /**
     * @param filePath file the well is read from, which names it until it is named otherwise; or
     * null
     */
    WsWell(SBdb ws, int wellID, String filePath) throws SQLException, SBException, SBPermissionException {
        super(ws, wellID);
        // A new workspace well has an empty sample list, so samples can be added straight away.
        getSamples();
        if (filePath != null) {
            header.setWellName(new File(filePath).getName());
        }
    }

    /**
     * @return the database well this well is copied from or stored to; null if none
     */
    public Well getLink() {
        return link;
    }

    void setLink(Well link) {
        this.link = link;
        if (link != null) {
            status = STORED;
        }
    }

    /**
     * Merges the status of the samples into the status of the well, when the data types read
     * include samples.
     */
    public void updateStatus(Set<Integer> dataTypes) throws SQLException {
        if (!dataTypes.contains(SBdb.DTSAMPLES)) {
            return;
        }
        for (Sample sample : getSamples()) {
            status = MergeStatus.merge(status, sample.status);
        }
    }

    @Override
    public Color getStatus() {
        return status;
    }

    /**
     * Copies the cored intervals of the linked database well into this well, and its core shift.
     * @param topDepth shallowest depth (m) of the cores to copy; null for no limit
     * @param baseDepth deepest depth (m) of the cores to copy; null for no limit
     * @param withCoreShift true to copy the core shift as well
     */
    public void fillCores(Double topDepth, Double baseDepth, boolean withCoreShift) throws SQLException, SBException {
        if (link == null) {
            throw new IllegalStateException("Attempt to fill cores of unlinked workspace well: " + this);
        }
        Cores wsCores = getCores();
        for (CoredInterval dbCore : link.getCores().getList()) {
            if (topDepth != null && dbCore.getBaseDepth() < topDepth) continue;
            if (baseDepth != null && dbCore.getTopDepth() > baseDepth) continue;
            boolean found = false;
            for (CoredInterval wsCore : wsCores.getList()) {
                if (wsCore.getSortEntry().equals(dbCore.getSortEntry())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                wsCores.add(new CoredInterval(db, link.getDataModel(), getWellID(), dbCore));
            }
        }
        if (withCoreShift) {
            coreShift = new Coreshift(db, link.getCoreShift());
        }
    }

    /**
     * Copies the TVD list of the linked database well into this well.
     * @param isPlan true for the planned TVD list
     */
    public void fillTVD(boolean isPlan) throws SQLException, SBException {
        if (link == null) {
            throw new IllegalStateException("Attempt to fill TVD of unlinked workspace well: " + this);
        }
        TVDList wsTVD = getTVDlist(isPlan);
        for (TVDepth dbTVDepth : link.getTVDlist(isPlan).getList()) {
            boolean found = false;
            for (TVDepth wsTVDepth : wsTVD.getList()) {
                if (Math.abs(wsTVDepth.getDDepth() - dbTVDepth.getDDepth()) < 0.0029f) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                wsTVD.add(new TVDepth(dbTVDepth), getWellID());
            }
        }
    }

    /**
     * Writes the header of the well and the data of each type in dataTypes: its core shift,
     * samples, sample lithology, analysis sets and analyses with their occurrences, the items of
     * each interpretation, casing points, seismic markers and log curves.
     * @return the user IDs of the audits written
     */
    List<Integer> writeXML(BufferedWriter out, int indent, char units, Set<Integer> dataTypes, List<File> files)
            throws IOException, SQLException, SBException {
        String ind = util.SB.getXMLIndent(indent);
        String ind2 = util.SB.getXMLIndent(indent + 3);
        out.write(ind + "<WellID>" + getWellID() + "</WellID>\n");
        List<Integer> userIDs = header.writeXML(out, indent);
        if (dataTypes.contains(SBdb.DTCORES) && coreShift != null) {
            coreShift.writeXML(out, indent, units);
        }
        if (dataTypes.contains(SBdb.DTSAMPLES)) {
            for (Sample sample : getSamples()) {
                userIDs.addAll(sample.writeXML(out, indent, units));
            }
        }
        if (dataTypes.contains(SBdb.DTSAMPLELITH)) {
            for (Sample sample : getSamples()) {
                if (sample.getLithology().getLithology().isEmpty()) continue;
                out.write(ind + "<SampleLithology>\n");
                out.write(ind2 + "<SampleID>" + sample.getSampID() + "</SampleID>\n");
                for (SampleLithologyUnit unit : sample.getLithology().getLithology()) {
                    out.write(ind2 + "<Unit>\n");
                    unit.writeXML(out, indent + 6);
                    out.write(ind2 + "</Unit>\n");
                }
                out.write(ind + "</SampleLithology>\n");
            }
        }
        for (AnalystHeader hdr : getAnalystHeaders()) {
            if (dataTypes.contains(SBdb.did2dtype(hdr.getDiscID()))) {
                userIDs.addAll(hdr.writeXML(out, indent, units));
            }
        }
        for (Sample sample : getSamples()) {
            for (Smpdtl dtl : sample.getAnalyses()) {
                if (dataTypes.contains(SBdb.did2dtype(dtl.getDiscID()))) {
                    userIDs.addAll(dtl.writeXML(out, indent, files));
                }
            }
        }
        if (interps != null) {
            for (WellInterp interp : interps) {
                userIDs.addAll(interp.writeXML(out, indent, units, dataTypes));
            }
        }
        if (dataTypes.contains(SBdb.DTCASING)) {
            getCasing().writeXML(out, indent, units);
        }
        if (dataTypes.contains(SBdb.DTMARKERS)) {
            for (SeismicMarker marker : getMarkers().getList()) {
                marker.writeXML(out, indent + 3, units);
            }
        }
        if (dataTypes.contains(SBdb.DTLOGDATA)) {
            for (Curve curve : getCurves().getCurves()) {
                curve.writeXML(out, indent);
            }
        }
        return userIDs;
    }

    /**
     * Reads a well written by writeXML, and adds the data types read.
     */
    void parseXML(Element xml, Set<Integer> dataTypes)
            throws SBException, SQLException, ParseException, SBPermissionException {
        header.parseXML(db, xml);
        Element el = xml.getChild("CoreShift");
        if (el != null) {
            coreShift = new Coreshift(db, el);
            dataTypes.add(SBdb.DTCORES);
        }
        for (Element sampleEl : xml.getChildren("Sample")) {
            Sample sample = addSample(Sample.parse(db, sampleEl),
                    Integer.parseInt(sampleEl.getChildTextNormalize("SampleID")), null);
            sample.status = NOTSTORED;
            dataTypes.add(SBdb.DTSAMPLES);
        }
        for (Element lithEl : xml.getChildren("SampleLithology")) {
            Sample sample = getSample(Integer.parseInt(lithEl.getChildTextNormalize("SampleID")));
            for (Element unitEl : lithEl.getChildren("Unit")) {
                sample.getLithology().add(new SampleLithologyUnit(db, unitEl));
            }
            dataTypes.add(SBdb.DTSAMPLELITH);
        }
        for (Element hdrEl : xml.getChildren("AnalysisSet")) {
            addAnalystHeader(new AnalystHeader(db, getWellID(), hdrEl));
        }
        for (Element dtlEl : xml.getChildren("Analysis")) {
            Smpdtl dtl = Smpdtl.parse(db, getWellID(), getSample(Integer.parseInt(dtlEl.getChildTextNormalize("SampleID"))),
                    getAnalystHeader(Integer.parseInt(dtlEl.getChildTextNormalize("AnalysisID")), false), dtlEl);
            dtl.getSample().insert(dtl);
            dataTypes.add(SBdb.did2dtype(dtl.getDiscID()));
        }
        loadInterps();
        for (Element interpEl : xml.getChildren("Interpretation")) {
            InterpHdr hdr;
            try {
                hdr = db.addInterp(interpEl.getAttributeValue("Name"),
                        Integer.parseInt(interpEl.getChildTextNormalize("InterpID")));
            } catch (InvalidFieldException e) {
                throw new SBException(e.getMessage(), e);
            }
            getAddInterp(hdr).parseXML(this, interpEl, dataTypes);
        }
        for (Element casingEl : xml.getChildren("Casing")) {
            getCasing().add(new CasingPoint(db, casingEl));
            dataTypes.add(SBdb.DTCASING);
        }
        for (Element markerEl : xml.getChildren("SeismicMarker")) {
            getMarkers().add(new SeismicMarker(db, markerEl));
            dataTypes.add(SBdb.DTMARKERS);
        }
        for (Element curveEl : xml.getChildren("WirelineLog")) {
            getCurves().add(db, getWellID(), Curve.parseXML(db, curveEl));
            dataTypes.add(SBdb.DTLOGDATA);
        }
        status = NOTSTORED;
    }
}
