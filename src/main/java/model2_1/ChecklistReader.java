/*
 * Imports a checklist dataset and its companion files into an open SBdb workspace as one or more
 * wells with samples, taxa, occurrences and comments. The constructor reads the checklist header,
 * taxon list and sample list, then hands off to helpers in a fixed order: abundance classes (.ABF)
 * first so the analyst header can point at the scheme, then taxon categories (.SPC), occurrence
 * data from one .DAT or numbered .Dnn files, and finally sample comments (.SAC). Taxa, samples and
 * sample details sit in parallel arrays indexed by their position in the checklist, and every
 * companion file is read line by line against those positions. The fields abnScheme, analyHdr,
 * specID and rejects are shared state that the helpers read and update as parsing proceeds.
 */
package model2_1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model2_1.api.Discipline;

import util.SBException;
import util.SBPermissionException;

public class ChecklistReader {
    /**
     * Caller's set, stored directly and added to with integer data-type codes as each kind of data
     * is found.
     */
    private final Set dataTypes;
    char discID,units ;
    boolean isType2 =false;
    /**
     * Set by parseAbnFile; stays null only when the .ABF file declares zero or fewer classes,
     * which the null checks below handle.
     */
    AbnScheme abnScheme ;
    /**
     * analyHdr holds the analyst header of the most recently created well; addWell replaces it, so
     * later sample details and comments use that well's header.
     */
    SBdb ws ;   AnalystHeader analyHdr ;
    /**
     * Next ID offered to ws.getTaxon for a name; parseTaxon advances it only when the offered ID
     * is actually taken.
     */
    int specID = 1 ; // zero used to marker special taxa
    public HashSet<String> rejects = new HashSet<>(); // names rejected while parsing occurrences

    /** Builds a Well object from a checklist file and its companion files <filestem>.ABF, <filestem>.SPC,
     * <filestem>.SAC and either <filestem>.DAT or <filestem>.Dnn
     * @param ws  open database
     * @param fileName name of checklist file including extension
     * @param dataTypes used to calculate amount of data for each datatype
     * @param discID discipline identifier
     * @param units units used for depths if no units can be identified
     * @param analyst analyst name and abbreviation
     * @param sampleType value passed on when parsing each sample
     * @param useSampleTops passed on when parsing each sample
     * @throws SBException if no .DAT/.Dnn files for well exist, or error reading file
     * @throws IOException if I/O error
     * @throws java.sql.SQLException for database error
     */
    public ChecklistReader(SBdb ws, String fileName, Set dataTypes, char discID,
                          char units, Userdef analyst, SampleType sampleType, boolean useSampleTops )
            throws SQLException, SBException, IOException {
        this.ws = ws;
        this.dataTypes = dataTypes;
        this.discID = discID;
        this.units = units;
        String multiWellString = null ;
        // Resolves the analyst's abbreviation to a workspace user ID, adding the user if absent.
        int id = ws.getAddUserID(analyst.getAbr());
        Userdef wsAnalyst = ws.getUser(id);
        wsAnalyst.setLink(analyst);  // link data file analyst to any pre-existing in workspace so has a fullname
        // SBPermissionException can only come from parseAbnFile here and is rethrown unchecked as
        // IllegalStateException.
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            // Companion files share this stem, e.g. "wells/A1.chk" gives "wells/A1"; a name
            // without a dot makes lastIndexOf return -1 and substring throw.
            String fileStem = fileName.substring(0, fileName.lastIndexOf("."));
            // Runs before the well exists so the scheme ID is ready for the analyst header below.
            parseAbnFile(fileStem) ;      // read abundance file if present
            String buff = in.readLine();      // first line is header if REM text
            String wellName = null;
            int nTaxa = 0, nSamples = 0, colWidth = 0;
            // Called before any taxa or samples are parsed, so a missing or duplicated data file
            // fails before the workspace gains a well.
            isType2 = getDataFileType(fileStem); // Type 2 data file in .DAT format

            // Reads exactly nine more lines and picks values after '=', e.g. "Species In Use = 42"
            // gives nTaxa 42; keys not found leave their value at 0.
            if (buff.startsWith("REM ")) {       // modern checklist format with header
                for (int i = 0; i < 9; i++) {
                    if ((buff = in.readLine()) == null) {
                        throw new SBException("Premature end of .chk file during reading of header");
                    }
                    if (buff.trim().startsWith("Data Set Name")) {
                        wellName = buff.substring(buff.indexOf('=') + 1).trim();
                    }
                    if (buff.trim().startsWith("Abund ColWidth")) {
                        colWidth = Integer.parseInt(buff.substring(buff.indexOf('=') + 1).trim());
                    }
                    if (buff.trim().startsWith("Species In Use")) {
                        nTaxa = Integer.parseInt(buff.substring(buff.indexOf('=') + 1).trim());
                    }
                    if (buff.trim().startsWith("Samples In Use")) {
                        nSamples = Integer.parseInt(buff.substring(buff.indexOf('=') + 1).trim());
                    }
                }
            } else { // old format
                // Old format: first line is the well name, two lines are skipped, then the taxon
                // count and sample count each on its own line; colWidth stays 0.
                wellName = buff;
                in.readLine();
                in.readLine();
                nTaxa = Integer.parseInt(in.readLine().trim());
                nSamples = Integer.parseInt(in.readLine().trim());
            }
            WsWell well = ws.addWellToWorkspace(0, fileName);
            List<WsWell> wells = new ArrayList<>();
            wells.add(well);
            well.getHeader().setWellName(wellName);
            well.getHeader().setWellCode(Well.makeCode(wellName));
            well.getHeader().setWellUnits(units);
            well.loadInterps();

            // Primary interpretation header for this analyst and discipline on the first well.
            analyHdr = well.getAnalystHeader(wsAnalyst.getAbr(),
                    discID, 1, true);  // Primary interpretation
            if (abnScheme != null) analyHdr.setAbnScheme(abnScheme.getID());

            // taxonA[i] holds taxon ID i+1 and sampleA[i]/smpdtlA[i] the i-th sample line; slots
            // left null are skipped by every later reader.
            Taxon[] taxonA = new Taxon[nTaxa];
            Smpdtl[] smpdtlA = new Smpdtl[nSamples];
            Sample[] sampleA = new Sample[nSamples];

            // The entry before the real taxa is read to advance the stream; its result is
            // discarded.
            parseTaxon(in, 0);  // read special taxon entry (ID 0)
            for (int i = 0; i < nTaxa; i++) {
                taxonA[i] = parseTaxon(in, i + 1);
            }
            // Line after the taxon list, with one optional REM header line skipped; its content is
            // not otherwise used.
            buff = in.readLine();
            if (buff.startsWith("REM")) {
                buff = in.readLine(); // skip another header line if present
            }
            readSpeciesCategories(fileStem, taxonA);
            for (int i = 0; i < nSamples; i++) {
                // Each sample line is either a "\" marker, a "Well:" line, a "..." line or a
                // sample description; only the last fills slot i, so the others leave null slots
                // that still count toward nSamples.
                buff = in.readLine(); buff = buff.trim();
                if (buff.startsWith("\\")) {
                    System.out.println("Parsing samples: last samples may not be present.");
                } else {
                    // A blank line aborts the import, reported with a 1-based sample number.
                    if (buff.trim().length( ) == 0) throw new SBException("Error reading file: cannot read sample number " + (i + 1));
                    if (buff.startsWith("Well:")) {
                        // Later samples attach to the new well; addWell also swaps analyHdr so
                        // their sample details belong to it.
                        well = addWell(fileName, buff.substring("Well:".length( )), wsAnalyst);// add new well to workspace
                        wells.add(well);
                    }  else if (! buff.startsWith("..."))  {
                            Sample.Builder builder = Sample.parseDepthTypeLabelString(buff, units,
                                    true, useSampleTops, well.getSectionType(), sampleType);
                            Sample sample = well.addSample(builder, 0, null);
                            sample.displayUnits = units  ; // store in case saving to this workspace
                            sampleA[i] = sample;
                            Audit audit = new Audit(analyHdr.getAnalystUsrid(), null, analyHdr.getAnalystUsrid(), new Date());
                            // Each sample gets a fresh ANALYSED detail record with empty fields
                            // and an audit built from the current analyst's user ID and the
                            // current time.
                            smpdtlA[i] = new Smpdtl(ws, sample, analyHdr, "",null,null,0,0,0,0.0F,0.0F,0.0F,0.0F,
                                    audit, Smpdtl.AnalysisType.ANALYSED);
                            sample.insert(smpdtlA[i]);
                            // Raises the well's total depth to the deepest sample base, compared
                            // in metres.
                            if (sample.getBaseDepth('M') > well.getTD()) well.getHeader().setTD(sample.getBaseDepth('M'));
                            dataTypes.add(1);
                        }
                    }
                }

            // Occurrence data is inserted with the ID of whichever well was created last.
            if (isType2) { // .DAT data file contains all samples in one file
                parseType2Data(fileStem, colWidth, taxonA, smpdtlA, well);
            } else { // format with multiple data files named <filename>.Dnn
                DecimalFormat format = new DecimalFormat("00");
                // One file per ten samples plus one, e.g. 25 samples read .D00, .D01 and .D02.
                for (int n = 0; n < (nSamples / 10 + 1); n++) {  // 10 samples per data file
                    parseDataFile(n, fileStem + ".D" + format.format(n), taxonA, smpdtlA, well);
                }
            }
            dataTypes.add(1);
            dataTypes.add(SBdb.did2dtype(discID));
            readComments(fileStem, sampleA, smpdtlA, discID, analyHdr.getAnalyst(), well);

            // Every well created from this checklist gets its status from the same accumulated
            // set.
            for (WsWell w : wells) w.updateStatus(dataTypes);
        } catch ( SBPermissionException pe ) {
            throw new IllegalStateException("Unexpected permission exception in workspace", pe);
        }
    }

    /** Test which style of abundance data file is present.
     * @param fileStem base filename without extension
     * @return true if  'DAT' style i.e. all samples in one data file
     * @throws SBException if neither or both file types exist
     */
    private boolean getDataFileType(String fileStem) throws SBException {
        File datFileTest = new File(fileStem  + ".DAT" );
        File d0FileTest = new File(fileStem  + ".D00" );
        if ( datFileTest.exists() && d0FileTest.exists())
            throw new SBException("Data files in both formats .DAT and .Dnn exist - remove or rename incorrect file(s)");
        if ( ! ( datFileTest.exists() ||  d0FileTest.exists()))
            throw new SBException("No .DAT or .Dnn files found!");
        // Both checks passed, so exactly one format exists; true means the single .DAT file.
        return ( datFileTest.exists()); // return true is 'DAT' style file present.
    }

    /**
     * The .SPC file has one line per taxon in checklist order; a line starting with a letter
     * becomes that taxon's category, any other line or a null taxon slot just consumes the line.
     * Too few lines throw; extra lines are ignored.
     */
    private void readSpeciesCategories(String fileStem, Taxon[] taxonA) throws SBException, IOException {
        // Assign Taxon categories from file if present
        File file = new File(fileStem + ".SPC");
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                for (int i = 0; i < taxonA.length; i++) {
                    String buff = in.readLine( );
                    if ( buff == null )
                        throw new SBException("Premature end of categories file: '" + fileStem + ".SPC'. Delete file and re-read");
                    buff = buff.trim( );
                    if (taxonA[i] != null && buff.length( ) > 0 && Character.isLetter(buff.charAt(0))) {
                        ws.setTaxonCat(taxonA[i].getSpecID( ), buff.trim( )); // assign taxon category
                    }
                }
            }
        }
    }

    /**
     * The .SAC file has one line per sample slot in checklist order, null slots included, with
     * fixed columns: 26–76 discipline comment, 83–160 data comment, 162 onward macro comment.
     * Lines shorter than 83 characters make substring throw.
     */
    private void readComments(String fileStem, Sample[] sampleA,  Smpdtl[] smpdtlA, char discID, String  analyst, Well well) throws FileNotFoundException, IOException,
            SBException, java.sql.SQLException {
        // Assign comments
        File file = new File(fileStem + ".SAC");
        if (file.exists()) {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                for (int i = 0; i < sampleA.length; i++) {
                    String buff = in.readLine( );
                    if ( buff == null )
                        throw new SBException("Premature end of comments file: '" + fileStem + ".SAC'. Delete file and re-read");
                    if (sampleA[i] != null) {
                        // Looks up the well owning this sample, since samples after a "Well:" line
                        // belong to a later well than the parameter.
                        well = ws.getWell(sampleA[i].getWellID()); // a "Well:" line starts another well
                        String comment = buff.substring(26, 77).trim( ); // discipline comment
                        if (comment.length( ) > 0) {
                            Biocom com = new Biocom.Builder(ws, Discipline.getDisc(discID), analyHdr.getAnalystUsrid(), sampleA[i], comment).build( );
                            well.getAddInterp(ws.getInterp(0)).insertBiocom(com);    // added to primary interp
                            // Records the discipline's comment data type; a macro comment records
                            // type 9 below.
                            dataTypes.add(SBdb.did2comType(discID));
                        }
                        int endIndex = 161;
                        // A line of 120 characters gives a data comment from characters 83 to 119.
                        if (buff.length( ) < endIndex) endIndex = buff.length( ); // shorter line
                        comment = buff.substring(83, endIndex).trim( );   // data comments
                        // Appended to the sample detail's note rather than stored as a separate
                        // comment.
                        if (comment.length( ) > 0) smpdtlA[i].appendNote(comment);
                        if (buff.length( ) > 162) {
                            comment = buff.substring(162).trim( ); // macro comment
                            if (comment.length( ) > 0) {
                                Biocom com = new Biocom.Builder(ws, Discipline.MACRO, analyHdr.getAnalystUsrid(), sampleA[i], comment).build( );
                                well.getInterp(0).insertBiocom(com); // added to primary interp
                                dataTypes.add(9);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The .ABF file starts with a class count followed by six lines per class: name, abbreviation,
     * two unused lines, lower bound and value. Without the file a single "Present" class P with
     * bound 1 and value 1 is used. Whatever abnScheme holds is registered with the workspace at
     * the end.
     */
    private void parseAbnFile(String fileStem)
            throws FileNotFoundException, SBException, IOException, SQLException, SBPermissionException {
        // Assign Abn values
        File file = new File(fileStem + ".ABF");
        if (file.exists()) {
            System.out.println("Parsing abn file: " + file);
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                int nAbn = Integer.parseInt(in.readLine().trim());
                if (nAbn > 0) {
                    abnScheme = new AbnScheme(1);
                    abnScheme.setName("Checklist Scheme");
                    for (int i = 0; i < nAbn; i++) {
                        String className = in.readLine().trim();
                        String abr = in.readLine().trim();
                        in.readLine( ); // ignore
                        in.readLine( ); // ignore
                        int lowBound = Integer.parseInt(in.readLine().trim());
                        int oVal = Integer.parseInt(in.readLine().trim());
                        abnScheme.addClass(abr, className, lowBound, oVal);
                    }
                }
            }
        } else {  // no abn file present.. just set present
            abnScheme = new AbnScheme(1) ;
            String className = "Present" ;
            String abr = "P" ;
            int lowBound = 1;
            int oVal = 1;
            abnScheme.addClass(abr, className, lowBound, oVal);
        }
        ws.addAbnScheme(abnScheme) ;
    }

    /**
     * The .DAT file has one line per sample slot, null slots included; each taxon occupies a field
     * of colWidth+1 characters starting at column 25. For colWidth 3, taxon 0 is columns 25–28 and
     * taxon 1 is 29–32, so every line must reach the last taxon's field or substring throws.
     */
    private void parseType2Data(String fileName, int colWidth, Taxon[] taxa, Smpdtl[] smpdtls, Well well)
            throws IOException, SBException, SQLException {
        try (BufferedReader in = new BufferedReader(new FileReader(fileName + ".DAT"))) {
            for (Smpdtl entry : smpdtls) {
                String buff = in.readLine();
                if (buff == null) {
                    in.close();
                    throw new SBException("Premature end of file in data file: " + fileName);
                }
                Smpdtl smpdtl = entry;
                if (smpdtl != null) {
                    for (int iTaxon = 0; iTaxon < taxa.length; iTaxon++) {
                        // OCC in columns (width = 1 + colwidth)
                        int index = 25 + iTaxon * (colWidth + 1);
                        String taxonBuff = buff.substring(index, index + colWidth + 1).trim();
                        // A blank field or "." means the taxon is absent from the sample.
                        if (taxonBuff.length() > 0 && !taxonBuff.equals(".")) {
                            if (taxa[iTaxon] != null) {
                                // parseOcc may return null for text it cannot use; rejected names
                                // are collected in rejects.
                                TaxonOcc.Builder builder = TaxonOcc.Builder.parseOcc(ws, taxa[iTaxon], taxonBuff, rejects);
                                if (builder != null)
                                    smpdtl.insertOccurrence(builder, well.getWellID(), false);
                            }
                        }
                    }
                }
            }
        }
    }

    private void parseDataFile(int nFile, String fileName, Taxon[] taxa, Smpdtl[] smpdtls, Well well)
            throws FileNotFoundException, IOException, SBException, SQLException {
        try (BufferedReader in = new BufferedReader(new FileReader(fileName))) {
            int nTaxaInFile = Integer.parseInt(in.readLine().trim());
            // skip first 10 lines (file header)
            for (int i = 0; i < 10; i++) {
                String buff = in.readLine();
                if (buff == null) {
                    in.close();
                    throw new SBException("Premature end of file in data file: " + fileName);
                }
            }
            for (int iTaxon = 0; iTaxon < nTaxaInFile; iTaxon++) {
                for (int iSamp = 0; iSamp < 10; iSamp++) {// 10 samples per <filename>.DNN
                    String buff = in.readLine();
                    if (buff == null) {
                        in.close();
                        throw new SBException("Premature end of file in data file: " + fileName);
                    }
                    int sampleIndex = nFile * 10 + iSamp - 1; // 10 samples per file
                    // Indices past the last sample come from padding lines in the final file and
                    // are ignored.
                    if ((sampleIndex < smpdtls.length) && sampleIndex >= 0) {
                        Smpdtl smpdtl = smpdtls[sampleIndex];
                        if (smpdtl != null) {
                            if (taxa[iTaxon] != null) {
                                buff = buff.trim();
                                if (buff.length() > 0) {
                                    TaxonOcc.Builder builder; // occurrence record; may be null
                                    if (abnScheme != null) {
                                        builder = TaxonOcc.Builder.parseOcc(ws, taxa[iTaxon], buff, rejects);
                                    } else {
                                        // Without a scheme the builder is made directly instead of
                                        // parsing the text.
                                        builder = new TaxonOcc.Builder(ws, taxa[iTaxon], false, false, 0);
                                    }
                                    if (builder != null) {
                                        smpdtl.insertOccurrence(builder, well.getWellID(), false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each taxon entry is a name line, optionally preceded by a REM line, followed by two lines
     * that are skipped; a name starting with "\" yields null. If specID is 5, a new name receives
     * 5 and specID becomes 6, while a known name keeps its own ID and leaves specID at 5.
     */
    private Taxon parseTaxon(BufferedReader in, int donorID) throws IOException {
        Taxon taxon = null;
        String buff = in.readLine().trim();
        if (buff.startsWith("REM"))      buff = in.readLine().trim();
        if ( ! buff.startsWith("\\")) {
            taxon = ws.getTaxon(buff, specID, true);
            if (taxon.getSpecID() == specID)  specID++ ; // not in lookup? increment the special ID
        }
        in.readLine();
        in.readLine();
        return taxon;
    }

    /**
     * Repeats the constructor's well setup for a "Well:" line and replaces analyHdr, so sample
     * details and comments created afterwards use this well's primary header.
     */
    private WsWell addWell(String fileName, String wellName, Userdef wsAnalyst) throws SBException, java.sql.SQLException {
        WsWell well = ws.addWellToWorkspace(0, fileName);
        well.getHeader().setWellName(wellName) ;
        well.getHeader().setWellCode(Well.makeCode(wellName));
        well.getHeader().setWellUnits(units) ;
        well.loadInterps( );

        analyHdr = well.getAnalystHeader(wsAnalyst.getAbr(),
                discID, 1, true);  // Primary interpretation
        if (abnScheme != null) analyHdr.setAbnScheme(abnScheme.getID());
        return well;
    }
}
