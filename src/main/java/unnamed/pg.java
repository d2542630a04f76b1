package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A walk over a folder's whole tree, in the order that qg names. */
public final class pg {
    private final File start;

    public pg(File start, qg order) {
        this.start = start;
    }

    /** The files and folders of the tree, each before the folder that holds it. */
    public Iterator<File> a() {
        List<File> files = new ArrayList<>();
        collect(start, files);
        return files.iterator();
    }

    private static void collect(File file, List<File> files) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collect(child, files);
            }
        }
        files.add(file);
    }
}
