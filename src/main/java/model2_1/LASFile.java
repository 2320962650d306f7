/*
 * Reads and writes well log data in the LAS 1.2 ASCII layout. One constructor builds a new file
 * from a LOC: it writes fixed version, well and curve sections, then one depth and age row per
 * node. The other constructor parses an existing file. It keeps every non-empty header line in
 * fileHeaders, the non-depth curve definitions in curveHeaders, and each data record as a LogValue
 * in a depth-ordered set. write rebuilds a file from that parsed state; after the writing
 * constructor those collections stay empty. nCurves, counted while headers are read, sizes every
 * LogValue array, so curve definitions must come before the ~A section.
 */
package model2_1;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import util.DepthUtils;
import util.SB;
import util.SBException;

public class LASFile extends LogFile {
    /**
     * Number of non-depth curves counted from the curve section; each LogValue and each written
     * row holds this many values.
     */
    int nCurves;
    /**
     * Minimum width of each column that write produces; pad left-fills shorter strings with
     * spaces.
     */
    int FIELD_WIDTH=10;
    String eol="\r\n";
    /**
     * Set from the first letter of the depth curve's units while reading; stays 'M' if the file
     * gives no units for it.
     */
    char depthUnits='M';
    
    class LogValue extends LogFile.LogValue{
        /**
         * The array is sized from nCurves at the moment of construction, so records are only
         * created in the data block, after the curve section has been counted.
         */
        LogValue(){ values=new double[nCurves]; }
    }
    /**
     * Orders records by depth alone, so the TreeSet treats two records at equal depth as the same
     * element.
     */
    class CompareLogValue implements java.util.Comparator{
        public int compare(Object l1,Object l2){
            LogValue log1=(LogValue)l1;
            LogValue log2=(LogValue)l2;
            if (log1.depth<log2.depth){
                return -1;
            } else if (log1.depth>log2.depth){
                return 1;
            } else{
                return 0;
            }                
        }
    }
    /**
     * Parsed data records in ascending depth; adding a record whose depth is already present
     * leaves the set unchanged.
     */
    TreeSet depths = new TreeSet<LogValue>(new CompareLogValue());
    /**
     * Header lines in file order, including # comment lines and every section line except ~A,
     * replayed verbatim by write.
     */
    List fileHeaders = new LinkedList();
    
    
    class CurveHeader{
        String mnem;
        String units;
        String SPIcodes;
        String description;
    }
    /**
     * Curve definitions without the depth curve, so index 0 is the first value column after depth.
     */
    ArrayList curveHeaders=new ArrayList<CurveHeader>();
    
    final int CURVE_INFORMATION = 1;
    final int PARAMETERS = 2;
    final int WELL_INFORMATION = 3;
    final int VERSION_INFORMATION = 4;
    /**
     * Section of the line being read; 0 before any ~ line and in unknown sections, where lines are
     * kept but not parsed.
     */
    int headerType = 0;

    
    
    //Create a new file for a well
    public LASFile(String path, SBdb db, LOC loc, Well well, char units,String UWI) throws IOException, SQLException, SBException{
        super(path);
        //Create the .las file
        FileWriter out = new FileWriter(path);
        try {
        
        //If we get here then we have successfully opened a file for writing
        out.write("#----------------------------------------------------------"+eol);
        out.write("#Created with StrataBugs 2.0"+eol);
        out.write("#on: "+(new Date()).toString()+eol);
        out.write("#----------------------------------------------------------"+eol);
        out.write("~VERSION INFORMATION"+eol);
        out.write("VERS. "+" 1.2:"+" CWLS LOG ASCII STANDARD - VERSION 1.2"+eol);
        out.write("WRAP."+" NO  :"+" One line per depth step"+eol);
        out.write("#----------------------------------------------------------"+eol);
        out.write("~WELL INFORMATION"+eol);
        out.write("#MNEM.UNIT\tData Type\tInformation"+eol);
        out.write("#---------\t-------------\t----------------------"+eol);
        // STRT and STOP come from the LOC's top and base depths passed through
        // DepthUtils.convFromM with the requested units; a STEP of 0 marks variable spacing in
        // LAS.
        out.write("STRT."+units+"           "+DepthUtils.convFromM(loc.getTopDepth(), units)+eol);
        out.write("STOP."+units+"           "+DepthUtils.convFromM(loc.getBaseDepth(), units)+eol);
        out.write("STEP."+units+"           "+0+eol);
        out.write("NULL."+"             "+"-999.25"+eol);
        out.write("COMP."+"             "+"COMPANY:      "+well.getHeader().getOper()+eol);
        out.write("WELL."+"                "+"WELL:      "+well.getWellName()+eol);
        out.write("FLD ."+"               "+"FIELD:      "+well.getHeader().getField()+eol);
        out.write("LOC ."+"            "+"LOCATION:      "+eol);
        out.write("CNTY."+"              "+"COUNTY:      "+well.getHeader().getCounty()+eol);
        out.write("STAT."+"               "+"STATE:      "+eol);
        out.write("CTRY."+"             "+"COUNTRY:      "+well.getHeader().getCountry()+eol);
        out.write("SRVC."+"     "+"SERVICE COMPANY:      "+eol);
        out.write("DATE."+"            "+"LOG DATE:      "+eol);
        out.write("UWI ."+"      "+"UNIQUE WELL ID:      "+UWI+eol);
        out.write("#----------------------------------------------------------"+eol);
        out.write("~CURVE INFORMATION"+eol);
        out.write("#MNEM.UNIT\tCurve Description"+eol);
        out.write("#---------   -------------------------------"+eol);
        // Two curves are declared, DEPTH and AGE, matching the two tab-separated columns written
        // for each node below.
        out.write("DEPTH."+units+"      "+":    "+"DEPTH"+eol);
        out.write("AGE."+"         :    "+"AGE in millions of years"+eol);
        out.write("#----------------------------------------------------------"+eol);
        out.write("~A"+eol);
        //Write the data
        Iterator<LOCNode> it=loc.getNodeIterator();
        Double lastDepth = null;
        while (it.hasNext()){
            LOCNode node=it.next();
            double nodeDepth = node.getDepth();
            
            //Nudge a depth that coincides with the previous one
            if(lastDepth != null && Math.abs(nodeDepth - lastDepth) < 0.01)
            {
            	// The check compares against the previous nudged depth, so close nodes step up one
            	// after another: 1200.000, 1200.004, 1200.009 become 1200.000, 1200.014, 1200.019
            	// before conversion.
            	nodeDepth += 0.01;
            }
  
            String depth = SB.floatString(DepthUtils.convFromM(nodeDepth, units), 6);
            String age = SB.floatString(node.getAge(), 6);
            out.write( depth + "\t" +  age + eol);
            lastDepth = nodeDepth;
        }
        out.flush();
        } finally {
            out.close();
        }
        
    }
    public LASFile(String filePath) throws IOException{
        super(filePath);
        BufferedReader in=new BufferedReader(new FileReader(filePath));
        try {
        // Lines are header lines until a ~A section line switches to data parsing for the rest of
        // the file.
        boolean dataBlock=false;
        String buff;
        // Position within the current record; when it is 0 or above nCurves, the next token starts
        // a new record as its depth.
        int curveCounter=0;
        LogValue logValue=null;
        while ((buff=in.readLine())!=null){
            if (!dataBlock){
                //Reading headers
                if (buff.length()>0) {
                    switch (buff.charAt(0)){
                        case '#':break;
                        case '~':
                            // Sections are recognised by the first letter after ~, ignoring case,
                            // so ~Curve and ~c both select curve parsing.
                            if (buff.substring(1).toLowerCase().startsWith("c")){
                                headerType=CURVE_INFORMATION;
                            } else if (buff.substring(1).toLowerCase().startsWith("p")){
                                headerType=PARAMETERS;
                            } else if (buff.substring(1).toLowerCase().startsWith("w")){
                                headerType=WELL_INFORMATION;
                            } else if (buff.substring(1).toLowerCase().startsWith("v")){
                                headerType=VERSION_INFORMATION;
                            } else if (buff.substring(1).toLowerCase().startsWith("a")){
                                // The ~A line itself is not stored, because dataBlock is already
                                // true at the check below; write emits its own ~A line.
                                headerType=0;
                                dataBlock=true;
                            } else {
                                headerType=0;
                            }
                            break;
                        default:
                            switch (headerType) {
                                case CURVE_INFORMATION:
                                    CurveHeader header=new CurveHeader();
                                    int dotInd=buff.indexOf('.');
                                    int colonInd=buff.indexOf(':');
                                    // A curve line is split as MNEM.UNITS CODES: description.
                                    // Units are the six characters after the first dot, and the
                                    // description keeps its leading colon. The line needs a dot,
                                    // and a colon after those six characters.
                                    header.mnem=buff.substring(0,dotInd).trim();
                                    header.units=buff.substring(dotInd+1,dotInd+7).trim();
                                    header.SPIcodes=buff.substring(dotInd+7,colonInd).trim();
                                    header.description=buff.substring(colonInd);
                                    
                                    //Check if it's depth
                                    if (!header.mnem.startsWith("DEPT")){
                                        curveHeaders.add(header);
                                        nCurves++;
                                    } else{
                                        if (header.units!=null && header.units.length()>0){
                                            depthUnits=header.units.toUpperCase().charAt(0);
                                        }
                                    }
                                    break;
                                case VERSION_INFORMATION:
                                    // WRAP YES becomes NO because write puts each record on one
                                    // line; the space after NO keeps the line length.
                                    if (buff.trim().toUpperCase().startsWith("WRAP.")){
                                        buff=buff.replaceFirst("YES", "NO ");
                                    }
                                default:
                                    break;
                            }
                            break;
                    }
                    if (!dataBlock){   
                        fileHeaders.add(buff);
                    }
                }
            } else {
                // Tokens form one continuous stream, so a record may run across several lines; a
                // token that is not a number makes parseFloat throw.
                StringTokenizer tok=new StringTokenizer(buff);
                while (tok.hasMoreTokens()){
                    float value=Float.parseFloat(tok.nextToken().trim());
                    // With nCurves 2, the tokens 100 1.5 2.5 101 give depth 100 (counter 1),
                    // values[0]=1.5 (counter 2), values[1]=2.5 (counter 3); then 101 finds counter
                    // 3 > 2 and starts a new record.
                    if (curveCounter>0 && (curveCounter<=nCurves)){
                        logValue.values[curveCounter-1]= value;
                    } else{
                        curveCounter=0;
                        logValue=new LogValue();
                        logValue.depth=value;
                        // The record is added before its values are filled; if its depth is
                        // already present it is not added, and the values read into it are
                        // dropped.
                        depths.add(logValue);
                    }
                    curveCounter++;
                }
            }
        }
        } finally {
            in.close();
        }
    }
    /**
     * nCurve is 0-based over the non-depth curves, matching the indices of LogValue.values.
     */
    public String getMnem(int nCurve){
        return ((CurveHeader)curveHeaders.get(nCurve)).mnem;
    }
    /**
     * Records come out in ascending depth order.
     */
    public Iterable<LogValue> getRecords(){
        return depths;
    }
    void write(String filePath) throws IOException{
        FileWriter out = new FileWriter(filePath);
        //Write headers
        Iterator ith=fileHeaders.iterator();
        while (ith.hasNext()){
            out.write(ith.next()+eol);
        }
        // The column header line lists DEPTH and then each curve mnemonic, padded to FIELD_WIDTH.
        out.write("~A   DEPTH");
        Iterator itc=curveHeaders.iterator();
        while (itc.hasNext()){
            CurveHeader h=(CurveHeader)itc.next();
            out.write(pad(h.mnem));
        }
        out.write(eol);
        
        //Write the data
        Iterator it=depths.iterator();
        while (it.hasNext()){
            LogValue logValue=(LogValue)it.next();
            // Depth and each value are formatted by SB.floatString with 3, then padded into their
            // column.
            out.write(pad(SB.floatString(logValue.depth, 3)));
            for (int j=0; j<nCurves;j++){
                out.write(pad(SB.floatString(logValue.values[j],3)));
            }
            out.write(eol);
        }
        
        out.close();
    }

    /**
     * Left-pads s with spaces to FIELD_WIDTH characters, so "1.500" gets five leading spaces; a
     * longer string is returned unchanged and widens its column.
     */
    String pad(String s){
        while (s.length()<FIELD_WIDTH){
            s=' '+s;
        }
        return s;
    }
}
