package model2_1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Set;

import javax.swing.JOptionPane;

import util.SBException;
import util.SBPermissionException;
import util.status.MergeStatus;

/**
 * Reads a GeoSci text file into the workspace.
 *
 * The first line must start with '*'; its second space-separated field gives
 * the expected number of taxa. Each following line starts with a record type
 * character and a separator. Lines ending in '=' are joined with the next
 * line, and a trailing "=0A=" is dropped.
 *
 * Record types:
 * W  well record: the well name, then after '|' the depth units
 *    (containing F for feet)
 * A  abundance scheme class: abbreviation, class number, class name
 *    ('^' gives the reworked class, '?' with 0 is ignored)
 * F  taxon record: species number, a field, then the taxon name
 * D  depth record for a new sample of the current well
 * E  species number / abundance class pairs for the current sample
 *
 * Other record types are ignored.
 */
public final class GeoSciReader {

    private final Set<Integer> dataTypes;
    private final char units;
    SBdb ws;
    int specID = 0;
    AbnScheme abnScheme;
    int reworkedAbundanceClass = -1;

    private static class SourceDetails {

        String analystName;
        String sourceName;
        Date analysisDate;
        int analystID;
    }

    private SourceDetails sourceDetails = new SourceDetails();

    /**
     * The analyst is looked up or added by abbreviation before any record is read.
     */
    public GeoSciReader(SBdb ws, String fileName,
            Set<Integer> dataTypes, char discID, char units, Userdef analyst, boolean useSampleTops)
            throws SBException, SQLException {

        this.dataTypes = dataTypes;
        this.units = units;
        sourceDetails.analystID = ws.getAddUserID(analyst.getAbr());
        Userdef wsAnalyst = ws.getUser(sourceDetails.analystID);
        wsAnalyst.setLink(analyst);
        this.ws = ws;
        WsWell well = null;
        AnalystHeader analyHdr = null;
        // Any failure to read or parse is shown in a dialog and not rethrown. Wells and samples
        // added before the failure stay in the workspace.
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            Sample sample = null;
            Smpdtl smpdtl = null;
            String buff = null;

            try {
                // scan first character on line
                buff = in.readLine();
                if (buff == null || buff.length() < 1 || buff.charAt(0) != '*') {
                    throw new SBException("Expecting first character as a '*': is this a GeoSci file?");
                }
                String[] fileHeader = buff.split(" ");
                // The count is the second space-separated field of the header, so "* 250" allows
                // taxon numbers up to 250.
                int nTaxa = Integer.parseInt(fileHeader[1]);
                String prependWith = null;
                while ((buff = in.readLine()) != null) {
                    char recordType;
                    if (prependWith != null) {
                        buff = prependWith + buff;
                    }
                    // handle 0A= sequence at end of line
                    if (buff.endsWith("=0A=")) {
                        buff = buff.substring(0, buff.length() - 4);
                    } else if (buff.endsWith("=")) {
                        prependWith = buff.substring(0, buff.length() - 1);
                        continue;
                    }

                    prependWith = null;

                    // A record needs at least the type character and a separator. substring(2)
                    // drops both.
                    if (buff.isEmpty() || buff.length() < 2) {
                        continue;
                    }
                    // Record types are case-insensitive.
                    recordType = Character.toUpperCase(buff.charAt(0));
                    buff = buff.substring(2).trim();
                    switch (recordType) {
                        case 'W':
                            // The previous well's status is updated when the next W record starts.
                            // The last well is updated after the loop.
                            if (well != null) {
                                // when a new record starts we update current well
                                well.updateStatus(dataTypes);

                                System.out.println("For well: " + well.toString() + " Read: " + well.getAnalyses('\0', null, 0).size() + " analyses.");
                            }

                            // For example, "1 Alpha 1| ft" gives name "Alpha 1" and units field
                            // "ft". The token before the name is dropped, and any F in the units
                            // field selects feet. Otherwise the units passed in are kept.
                            String[] t = buff.split(" ", 2);
                            String[] t2 = t[1].split("[|]");
                            well = ws.addWellToWorkspace(0, fileName);
                            well.loadInterps();
                            well.getHeader().setWellName(t2[0]);
                            well.getHeader().setWellCode(Well.makeCode(t2[0]));
                            // parse depth units
                            units = this.units;
                            String[] t3 = t2.length > 1 ? t2[1].trim().split(" ") : new String[0];
                            if (t3.length > 0 && t3[0].toUpperCase().contains("F")) {
                                units = 'F';
                                well.getHeader().setWellUnits(units);
                            }
                            well.getHeader().setWellUnits(units);
                            analyHdr = well.getAnalystHeader(analyst.getAbr(), discID, 1, true);
                            // The abundance scheme is linked only if an A record came before this
                            // W record.
                            if (abnScheme != null) {
                                analyHdr.setAbnScheme(abnScheme.getID());
                            }

                            well.getSamples();
                            break;

                        case 'F':
                            int nTaxon;
                            // taxon record
                            if ((nTaxon = parseTaxon(buff)) > nTaxa) {
                                throw new SBException("Taxon number: " + nTaxon + " exceeds expected total of: " + nTaxa);
                            }
                            break;

                        case 'A':
                            parseAbnScheme(buff);
                            break;

                        case 'D':
                            // parse depth
                            if (well == null) {
                                throw new SBException("no well record for depth record: " + buff);
                            }

                            try {
                                try {
                                    // Depths below -9998.0 are skipped without creating a sample.
                                    // A depth that is not a plain number is still passed to
                                    // parseDepthTypeLabelString.
                                    if (Double.parseDouble(buff) < -9998.0) {
                                        continue;
                                    }

                                } catch (NumberFormatException ne) {
                                    System.out.println("Can't parse depth: " + buff);
                                }
                                Sample.Builder builder = Sample.parseDepthTypeLabelString(buff, units, false, useSampleTops, WellHeader.SectionType.WELL, SampleType.CU);

                                // skip any sample entries at exactly the same depth
                                if (sample != null && sample.isEquivalent(builder)) {
                                    System.out.println("Duplicate sample at depth: " + buff);
                                    continue;
                                }
                                sample = well.addSample(builder, 0, null);
                                sample.displayUnits = units;

                                Audit audit = new Audit(analyHdr.getAnalystUsrid(), null, analyHdr.getAnalystUsrid(), new java.util.Date());
                                smpdtl = new Smpdtl(ws, sample, analyHdr, "", null, null, 0, 0, 0, 0f, 0f, 0f, 0f, audit, Smpdtl.AnalysisType.ANALYSED);
                                sample.insert(smpdtl);

                                // extend TD to incorporate this depth
                                if (sample.getBaseDepth('M') > well.getTD()) {
                                    well.getHeader().setTD(sample.getBaseDepth('M'));
                                }
                                dataTypes.add(1);
                            } catch (NumberFormatException ne) {
                                System.out.println("Error parsing depth string: " + buff);
                            }
                            break;

                        case 'E':
                            String[] ftoks = buff.split(" ");
                            // Tokens are read as species/abundance pairs. An odd trailing token is
                            // ignored, so "12 3 45 0 7" gives two pairs.
                            int nPairs = ftoks.length / 2;
                            for (int i = 0; i < nPairs; i++) {

                                int specID = Integer.parseInt(ftoks[i * 2]);
                                int abund = Integer.parseInt(ftoks[(i * 2) + 1]);
                                String subjAbund = null;
                                boolean questionable = false;
                                boolean reworked = false;

                                // an abundance of 0 marks the occurrence as questionable
                                if (abund == 0) {
                                    questionable = true;
                                } else if (abund == reworkedAbundanceClass) {
                                    reworked = true;
                                } else {
                                    if (abnScheme == null) {
                                        throw new SBException("no abundance scheme for abundance class: " + abund);
                                    }
                                    subjAbund = abnScheme.getAbr(abund);
                                }

                                Taxon taxon = ws.getTaxon(specID);
                                TaxonOcc.Builder occBuilder = new TaxonOcc.Builder(ws, taxon, reworked, questionable, 0);
                                occBuilder = occBuilder.subjAbund(subjAbund);
                                smpdtl.insertOccurrence(occBuilder, well.getWellID(), false);
                            }

                            // The sample's status absorbs the status of the analysis just filled.
                            sample.status = MergeStatus.merge(sample.status, smpdtl.status);
                            addDataType(SBdb.did2dtype(smpdtl.getDiscID()));
                            break;
                    }
                }
                if (well != null) {
                    System.out.println("For well: " + well.toString() + " Read: " + well.getAnalyses('\0', null, 0).size() + " analyses.");
                    well.updateStatus(dataTypes);
                }
                // The scheme is stored once, after every A record has been read.
                ws.addAbnScheme(abnScheme);
            } catch (IOException | SQLException | SBException | SBPermissionException eio) {
                eio.printStackTrace();
                JOptionPane.showMessageDialog(null, "Problem reading file: " + eio.getMessage());
            }
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(null, "Cannot open file: " + ioe.getMessage());
        }
    }

    /**
     * Parse an abundance scheme record, creating the scheme if needed
     *
     * @throws SBException
     * @throws SQLException
     */
    private void parseAbnScheme(String buff) throws SBException, SQLException {
        if (abnScheme == null) {
            abnScheme = new AbnScheme(1);
            abnScheme.setName("GeoSci Scheme");
        }
        // The record has three fields, for example "R 2 Rare": abbreviation, class number, class
        // name. A class number of 0 is accepted only with "?".
        String[] toks = buff.split(" ", 3);
        String className = toks[2].trim();
        String abr = toks[0].trim();
        int lowBound = Integer.parseInt(toks[1]);
        if (abr.equals("^")) {
            reworkedAbundanceClass = lowBound;
        } else if (lowBound == 0 && abr.equals("?")) {
            // this represents an 'unknown' and is ignored
        } else if (lowBound == 0) {
            throw new SBException("Abundance scheme entry invalid: " + buff);
        } else {
            // Each class uses its number as both bounds.
            abnScheme.addClass(abr, className, lowBound, lowBound);
        }
    }

    /**
     * Taxon record. The line is parsed and the taxon is registered with the
     * workspace; the species ID is returned.
     */
    int parseTaxon(String strg) {

        // The record is "species number, field, full name". The middle field is not used, and a
        // name may contain spaces because of the split limit.
        String[] fields = strg.split(" ", 3);
        // fields[2] is the full name
        int specID = Integer.parseInt(fields[0]);
        ws.getTaxon(fields[2], specID, true);

        return specID;
    }

    /**
     * The set keeps each data type once.
     */
    void addDataType(int dType) {
        if (!dataTypes.contains(dType)) {
            dataTypes.add(dType);
        }
    }

}
