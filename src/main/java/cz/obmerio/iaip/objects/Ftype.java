/*
 * Holds one kind of document from the feed: its name, effective date, item count, path and
 * timestamp, plus the list of its sections.
 */
package cz.obmerio.iaip.objects;

import java.util.ArrayList;

/**
 * pomocný objekt - druh dokumentů (AIP, SUP, VFR manual, ...) s jeho sekcemi
 */
public class Ftype {
    /**
     * getSections hands out this live list, so callers fill it by adding to it; there is no
     * setter.
     */
    ArrayList<Section> sections = new ArrayList<Section>();
    String name;
    String effdate;
    int numitems;
    String path;
    long timestamp;

    public ArrayList<Section> getSections() {
        return sections;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEffdate(String effdate) {
        this.effdate = effdate;
    }

    public int getNumitems() {
        return numitems;
    }

    public void setNumitems(int numitems) {
        this.numitems = numitems;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
