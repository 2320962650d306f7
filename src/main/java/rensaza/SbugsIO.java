/*
 * Exports a database or chart workspace to a zipped SBG archive, and imports SBG/zip archives or
 * plain XML files into a new ChartManager, using Swing dialogs for file choice and messages. On
 * export, saveSBGfile writes the XML to a sibling file, and the chosen writer adds any referenced
 * files to a list. writeZipFile then packs those files together with the XML, and
 * SbugsMLdocument.getXmlDocument re-reads the XML as a check before the sibling file is deleted.
 * On import, getWorkspace calls chooseFileToOpen and then parseFile, which extracts the archive's
 * XML through openZipArchive into a temporary file and hands it to parseXMLFile. Last-used paths
 * are kept through Lastval and committed on the given SBdb, and the import path asserts that the
 * workspace SBdb is not connected.
 */
package rensaza;

import java.awt.Component;
import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import ixtenix.core.ChartManager;

import model2_1.Lastval;
import model2_1.SBdb;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.xml.sax.SAXException;

import util.SBException;
import util.SBPermissionException;
import util.SbugsFileFilter;
import util.exception.StackError;

/**
 * Static methods for reading and writing files
 */
public class SbugsIO {

    public final static String SBG_DESCR = "StrataBugs SBG/XML";
    
    /**
     * The private constructor stops instantiation, because every member is static.
     */
    private SbugsIO(){}

    /**
     * Needs a connected db and a user without the privilege bit checked below. A null dataTypes is
     * replaced by an empty set. A non-null wsCM selects ChartManager.writeXML; otherwise
     * ws.writeXML is used, so ws must be non-null whenever wsCM is null. If the user declines to
     * overwrite the XML, the method returns without writing an archive.
     */
    public static void saveSBGfile(SBdb db, ChartManager wsCM,SBdb ws, File zipFile, Component parentForMessages, Set<Integer> dataTypes) throws IOException, SQLException, SBException, SBPermissionException{
        if(!db.isConnected())
            throw new IllegalArgumentException("Database is not connected");
        // 0x4000: no-export privilege bit
        if((db.getUser().getPriv() & 0x4000)>0)
            throw new SBPermissionException("You are not allowed to export data.");
        // check zipFile extension
        if(!zipFile.getName().toLowerCase().endsWith(".zip") && !zipFile.getName().toLowerCase().endsWith(".sbg")){
            // The extension test ignores case, so "a.ZIP" is kept as it is, while "data" becomes
            // "data.sbg".
            zipFile = new File(zipFile.getPath() + ".sbg");
        }

        String msgTitle="Export SBG";
        String fileName = zipFile.getPath();
        try{
            parentForMessages.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The extension is guaranteed above, so the last dot is the extension's dot:
            // "/out/data.sbg" gives "/out/data.xml". Because the XML shares the archive's root
            // name, openZipArchive finds it by name on import.
            File tempXML = new File(fileName.substring(0,fileName.lastIndexOf('.')) + ".xml");
            if(tempXML.exists()){
                 if(javax.swing.JOptionPane.showConfirmDialog(parentForMessages,
                         "\'" + tempXML + "\' will be overwritten." + "\nContinue?", msgTitle, javax.swing.JOptionPane.YES_NO_OPTION,
                                                                javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION){
                     return;
                 }
            }else{
                tempXML.createNewFile();
            }
            List<File> files = new LinkedList<>();
            // try-with-resources closes and flushes the writer before the file list is zipped, so
            // the archive gets the complete XML.
            try(BufferedWriter  out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempXML),"UTF8"));){
                if(dataTypes==null){
                    dataTypes = new HashSet<>();
                }
                if(wsCM != null){
                    ChartManager.writeXML(out,db, wsCM, files, dataTypes);
                }else{
                    ws.writeXML(out, dataTypes, db, files	, true);
                }
            }
            // The XML is appended after the writer has added its own files, so it becomes the last
            // archive entry.
            files.add(tempXML);	// xml to zip file
            writeZipFile(zipFile, files);
            // check xml before deleting the file
    		try {
    			// The check runs after the archive is written, so a validation failure only
    			// produces a warning and the archive stays. An IOException from the re-read
    			// propagates and skips the deletion below.
    			SbugsMLdocument.getXmlDocument(tempXML);
    		} catch (org.jdom2.JDOMException | org.xml.sax.SAXException ex) {
                JOptionPane.showMessageDialog(parentForMessages, "File exported but XML is invalid.\nError is: " + ex.getMessage()
                +"\nPlease report, and send a copy of the file to StrataData for more information");
            }
            // The XML copy is deleted whether or not validation passed. A failed delete is only
            // reported in the message.
            boolean tempFileDeleted = tempXML.delete();
            String msg="File written: " + fileName;
            if(!tempFileDeleted){
                msg += "\n(Unable to delete temporary file \'" + tempXML.getPath() + "\')";
            }
            JOptionPane.showMessageDialog(parentForMessages,msg,msgTitle,JOptionPane.INFORMATION_MESSAGE);
            System.out.println("Created sbg/zip file, name: " + fileName);
        }finally{
            // Runs on early return and on exceptions alike, so the wait cursor is always reset.
            parentForMessages.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Write zip file using Zip algorithm with no compression for image files
     * @param file
     * @param files
     * @throws FileNotFoundException
     * @throws IOException 
     */
	public static void writeZipFile(File file, List<File> files) throws FileNotFoundException, IOException {
	    // With a null or empty list no output file is created at all.
	    if(files==null || files.isEmpty()){
	        return;
	    }
	    // write zip file
	    try(FileOutputStream fos = new FileOutputStream(file);
	        ZipOutputStream zos = new ZipOutputStream(fos);){
            // The buffer and the CRC are shared across entries, and the CRC is reset for each
            // file.
            byte[] buffer = new byte[1024];
            CRC32 crc = new CRC32();
            for (File f : files) {
                // Any name ending in "zip" is skipped, whatever its case, so no archive is packed
                // inside the output.
                if(f.getName().toLowerCase().endsWith("zip")){
                    continue;
                }
                if (f.isDirectory()||!f.canRead()){
                	System.err.println("Skipping: "+f.getName());
                	continue;
                }
                // Get CRC for uncompressed files
                System.out.println("Buffering: "+f.getName());
                // The first pass only computes the CRC. ZipOutputStream requires the size, the
                // compressed size and the CRC before putNextEntry for STORED entries, and for
                // DEFLATED entries it checks the preset values once the entry is written.
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
                    int len;
                    crc.reset();
                    while ((len = bis.read(buffer)) != -1) {
                        crc.update(buffer, 0, len);
                    }
                }
                // 2nd read
                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f))) {
                    int len;
                    // Entries are named by file name only, so two files with the same name in
                    // different folders make ZipOutputStream throw a duplicate-entry ZipException.
                    ZipEntry ze = new ZipEntry(f.getName());
                    // "photo.JPG" matches because the name is lowercased, but "photo.jpeg" does
                    // not and is deflated.
                    if(f.getName().toLowerCase().endsWith("jpg")){
                        ze.setMethod(ZipEntry.STORED);
                        ze.setCompressedSize(f.length());
                    }else{
                        ze.setMethod(ZipEntry.DEFLATED);
                    }
                    // If a file changes between the two reads, the preset size or CRC no longer
                    // matches and ZipOutputStream throws a ZipException.
                    ze.setSize(f.length());
                    ze.setCrc(crc.getValue());
                    zos.putNextEntry(ze);
                    while ((len = bis.read(buffer)) != -1) {
                        zos.write(buffer, 0, len);
                    }
                }
	        }
	    }
	}

    /**
     * extensions and descriptions are parallel arrays, and the first pair becomes the selected
     * filter. Returns null on cancel or on a declined overwrite. Otherwise the chosen path is
     * stored under the two Lastval keys and committed, and any failure there is ignored.
     */
    public static File chooseFileToWrite(SBdb db, Component parent, String lastValWin, String lastValUnx, String[] extensions, String[] descriptions, String defaultFileName){
        JFileChooser jFileChooser = new JFileChooser();
        util.SbugsFileFilter useThis = null;
        for(int f=0;f<extensions.length;f++){
            util.SbugsFileFilter sbugsFileFilter = new util.SbugsFileFilter(extensions[f],descriptions[f]);
            jFileChooser.addChoosableFileFilter(sbugsFileFilter);
            if(f==0){
                useThis = sbugsFileFilter;
            }
        }
        jFileChooser.setAcceptAllFileFilterUsed(false);
        jFileChooser.setFileFilter(useThis);

        File file = null;
        try{
            // An SQL failure leaves file null, and the check below then falls back to the working
            // directory.
            file = new File(Lastval.getString(db, lastValWin, lastValUnx));
        }catch(SQLException sql){}
        // The stored path is used only if it has a parent folder that still exists.
        if(file==null || file.getParent()==null || !file.getParentFile().exists()){
            file = new File(".");
        }
        try{
            jFileChooser.setCurrentDirectory(file);
            if(defaultFileName!=null)
                jFileChooser.setSelectedFile(new File(defaultFileName));
        }catch(Exception io){
        }
        if(JFileChooser.APPROVE_OPTION==jFileChooser.showSaveDialog(parent)){
            file = jFileChooser.getSelectedFile();
            String extension;
            // The cast holds because the accept-all filter is disabled, so only the
            // SbugsFileFilter instances added above can be selected.
            useThis = (util.SbugsFileFilter)jFileChooser.getFileFilter();
            if(useThis!=null){
                extension = useThis.getExtension();
            }else{
                if(file.exists()){
                    String fname = file.getPath();
                    extension = fname.substring(fname.indexOf(".")+1);
                }else{
                    extension = extensions[0];
                }
            }

            // Example: "report" with filter extension "csv" becomes "report.csv". The test is
            // case-sensitive, so "report.CSV" becomes "report.CSV.csv".
            if(!file.getName().endsWith("."+extension)){
                file = new File(file.getPath() + "." + extension);
            }
            // The overwrite prompt runs after the extension is appended, so it checks the file
            // that will actually be written.
            if(file.exists() && JOptionPane.showConfirmDialog(parent, "Overwrite file?", "Confirm File Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!=JOptionPane.YES_OPTION){
                return null;
            }
            try{
                Lastval.putString(db, lastValWin, lastValUnx, file.getPath());
                db.commit();
            }catch(Exception sql){}
            return file;
        }else{
            return null;
        }
    }    

    /**
     * The chosen file is parsed into a new SBdb built from db, which must be unconnected for
     * parseFile's assertion. Returns null when nothing is chosen or when parsing reports an error
     * by dialog.
     */
    public static ChartManager getWorkspace(SBdb db, Component parentForMessages, String lastValString, int projID, Set<Integer>  dataTypes, List<SBException> exceptions,
    		String description, String... extensions) throws IOException, ParseException, SBException, SQLException{
    	File chosenFile=chooseFileToOpen(db, parentForMessages, lastValString, description, extensions);
    	ChartManager cm=null;
    	if(chosenFile!=null){
    		cm=parseFile(chosenFile, parentForMessages, new SBdb(db),  projID, dataTypes, exceptions);
    	}
    	return cm;
    }
    
    
    /**
     * Choose file from the last value indicated
     *
     * @param db
	 * @param parentForMessages
	 * @param lastValString
     * @param extensions File format extensions allowed
     * @param description description of file type
     * @return the chosen file or null
     */
    public static File chooseFileToOpen(SBdb db, Component parentForMessages, String lastValString, String description, String... extensions){
        JFileChooser jFileChooser = new JFileChooser();
        // Without extensions no filter is set, and all files stay selectable.
        if(extensions!=null && extensions.length>0){
	        FileNameExtensionFilter filter = new FileNameExtensionFilter(description, extensions);
	        jFileChooser.setFileFilter(filter);
	        jFileChooser.setAcceptAllFileFilterUsed(false);
        }
        File setDir=null;
        try{
            setDir = new File(Lastval.getString(db,lastValString));
        }catch(SQLException sql){}
        
        // Starts in the working directory unless the stored path's parent exists. If the stored
        // file itself has gone, its parent folder is used instead.
        if(setDir==null || setDir.getParent()==null||!setDir.getParentFile().exists()){
           setDir=new File(".");
        }else{
            if(!setDir.exists()){
                setDir=setDir.getParentFile();
            }
        }
        try{
            jFileChooser.setCurrentDirectory(setDir);
        }catch(Exception io){
        }
        File file=null;
        if(jFileChooser.showOpenDialog(parentForMessages) == JFileChooser.APPROVE_OPTION){
            file = jFileChooser.getSelectedFile();
			String fileName = file.getPath();
			try {
			    // Stored under a single key, unlike the two-key form in chooseFileToWrite. An SQL
			    // failure is only printed, and the file is still returned.
			    Lastval.putString(db, lastValString, fileName);
                            db.commit();
			}catch(SQLException sql){
                            sql.printStackTrace();
                        }
        }
        return file;
    }

    /**
     * For zip and sbg files that are zip files, extract the xml file and open that
     *
     * @param zipFile
     * @param parentForMessages
     * @return
     * @throws IOException
     */
    private static File openZipArchive(ZipFile zipFile, Component parentForMessages) throws IOException{
        // Example: archive "C:/x/Data.sbg" gives root "Data" and expected entry "Data.xml",
        // compared without case. Callers reach this only for zip/sbg names, so the dot that
        // lastIndexOf needs is present.
        String rootName = new File(zipFile.getName()).getName();
        rootName = rootName.substring(0,rootName.lastIndexOf('.'));
        System.out.println("File root name: "+rootName);
        String entryName = rootName+".xml";
        ZipEntry entry=null;
        ZipEntry anXMLentry=null;
        // An entry matching the name wins at once. Otherwise the single entry ending in ".xml"
        // (case-sensitive) is kept as a fallback, but a second such entry clears the fallback and
        // stops the scan, so an ambiguous archive yields null.
        for(Enumeration<? extends ZipEntry>en=zipFile.entries();en.hasMoreElements();){
            ZipEntry e=en.nextElement();
            if(e.getName().equalsIgnoreCase(entryName)){
                entry=e;
                break;
            }else{
                if(e.getName().endsWith(".xml")){
                    if(anXMLentry==null){
                        anXMLentry=e;
                    }else{
                        anXMLentry=null;
                        break;
                    }
                }
            }
        }
        if(entry==null ){
            if(anXMLentry!=null){
                entry=anXMLentry;// use that XML
            }
        }
        if(entry==null){
            String msg = "sbg/zip file does not contain an XML file of the same name, or contains multiple files.\n\nExpected: " + entryName + "\nContents: ";
            for(Enumeration<? extends ZipEntry>z=zipFile.entries();z.hasMoreElements();){
                msg += z.nextElement().getName() + "\n";
            }
            JOptionPane.showMessageDialog(parentForMessages, msg,"Open File", JOptionPane.WARNING_MESSAGE);
            return null;
        }
        // The caller owns this temporary file, and parseFile deletes it in its finally block.
        File tempXML = File.createTempFile("SBUGS", ".xml");
        //write a stream from the zip file to a temporary file, use this as source
        try(FileOutputStream fos = new FileOutputStream(tempXML);){
            try(InputStream fis = zipFile.getInputStream(entry);){
                byte bytes[]=new byte[32767];
                int nBytes;
                while((nBytes=fis.read(bytes, 0, bytes.length))>0){
                    fos.write(bytes, 0, nBytes);
                }
            }
        }
   		return tempXML;	
    	
    }

    /**
     * Obtains JDOM document and passes to parseXMLDocument to parse. opens zip by writing to temporary
     * file and then obtaining the document from that.
     *
     * @param file file to parse
     * @param parentForMessages a window component - may be null
     * @param ws The workspace to fill
     * @param projID the currently selected project (default to show)
     * @param dataTypes available data types for the project - new data types are added when importing
     * @param exceptions List of exceptions
     */
    static ChartManager parseFile(File file, Component parentForMessages, SBdb ws, final int projID, Set<Integer>  dataTypes, List<SBException> exceptions) throws IOException, ParseException, SBException{
    	// ws must not be connected. The extension is taken after the last dot, lowercased and
    	// trimmed, so "Data.SBG" selects the "sbg" case. The dex, xls, xlsx and unknown extensions
    	// all return null.
    	assert !ws.isConnected();
        String fileName = file.getPath();
        ChartManager wsCM=null;
        ZipFile zipFile = null;
        File tempXML = null;
        try{
	        switch (fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase().trim()) {
	        case "zip":
	        case "sbg":// sbg file's a zip file
	                    zipFile = new ZipFile(file);
	                    // file is redirected to the extracted XML, and the case falls through to
	                    // "xml" with the open ZipFile passed along. A null result from
	                    // openZipArchive breaks out and returns null.
	                    file = tempXML = openZipArchive(zipFile, parentForMessages);
	                    if (file == null) {
	                           break;
	                    }
	            // No break statement - use XML file (which is same root name as zip file)
	        case "xml":
	                wsCM=parseXMLFile(file, zipFile, parentForMessages, ws, projID, dataTypes, exceptions);
	                    break;
	            case "dex":
	            case "xls":
	            case "xlsx":
	                assert false;
	                break;
	            default:
	                break;
	        }
	        return wsCM;
        }finally{
        	// The temporary XML is deleted and the archive is closed after parsing, so the ZipFile
        	// given to parseXMLDocument cannot be used after this method returns.
        	if(tempXML!=null){
        		tempXML.delete();
        	}
        	if(zipFile!=null){
                zipFile.close();
        	}
        }
    }

    /**
     * Open XML file
     */
    static ChartManager parseXMLFile(File file,ZipFile zipFile, Component parentForMessages, final SBdb ws, final int projID, final Set<Integer>  dTypes, List<SBException> exceptions) throws ParseException, SBException{
    	// SQL errors are wrapped in SBException, while ParseException and SBException propagate.
    	// JDOM, SAX, IO and out-of-memory errors are reported to the user, and the method returns
    	// null. parentForMessages is dereferenced for the cursor, so it must be non-null here.
    	assert !ws.isConnected();
       
        try{
        	parentForMessages.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            ChartManager wsCM=new ChartManager(ws);
	        Document xmlDocument = SbugsMLdocument.getXmlDocument(file);
	        // The caller's set is mutated: it is emptied first, so afterwards it holds only the
	        // data types found in this file.
	        dTypes.clear();// clear and set from file read
	        wsCM.parseXMLDocument(xmlDocument,dTypes,zipFile,"",projID,exceptions);
	        System.out.println("File read successful...");
	        return wsCM;
        }catch(SQLException sqle){
        	throw new SBException("Unexpected SQL Exception",sqle);
        }catch (JDOMException e) {
            JOptionPane.showMessageDialog(parentForMessages, file + " is not well-formed or invalid.\n" + e.getMessage());
            e.printStackTrace();
        }catch (org.xml.sax.SAXException ex){
            JOptionPane.showMessageDialog(parentForMessages, "Error during XML parsing: " +ex.getMessage()+ "\nCheck that file is a Stratabugs XML file, or send to StrataData for advice.","Open File",  JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }catch (java.io.IOException e){
            StackError.showStackError("Error reading file",e);
        }catch(OutOfMemoryError e){
            // Asks for a garbage collection before showing the dialog, so that the error message
            // can be displayed after memory ran out.
            Runtime.getRuntime().gc();
            JOptionPane.showMessageDialog(parentForMessages, 
                    "Cannot read file: Memory limit for application exceeded. Total available: "+ (Runtime.getRuntime().maxMemory()/1024000)+"MB" +
                    "\nContact StrataData for workaround or reduce size of import file");
            e.printStackTrace();
        }finally{
        	parentForMessages.setCursor(Cursor.getDefaultCursor());
        }
        return null;
    }




}
