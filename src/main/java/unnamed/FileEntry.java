/*
 * Immutable record of one index entry; both fields are set once, at construction.
 */
package unnamed;

/** A file listed in a json_info index: its path under the assets folder and its size in bytes. */
public final class FileEntry {
    public final String name;
    public final long size;

    public FileEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
