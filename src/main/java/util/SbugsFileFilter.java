package util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files with one of its extensions
 */
public class SbugsFileFilter extends FileFilter {

    private final List<String> extensions = new ArrayList<>();
    private String description;

    public SbugsFileFilter() {
    }

    public SbugsFileFilter(String extension, String description) {
        addExtension(extension);
        setDescription(description);
    }

    /** Adds an extension without the dot, e.g. "docx"; case is ignored. */
    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    /** The first extension added, the one given to a new file. */
    public String getExtension() {
        return extensions.get(0);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || extensions.contains(FilePathUtils.getFileExtension(f.getName()));
    }
}
