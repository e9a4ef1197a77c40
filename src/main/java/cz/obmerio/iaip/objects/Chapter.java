/*
 * Plain holder for one chapter: a name, Czech and English descriptions, the parent's name as a
 * string, and a list of sub-chapters that forms the tree below it.
 */
package cz.obmerio.iaip.objects;

import java.util.ArrayList;

/**
 * pomocný objekt - vlastnosti kapitol
 */
public class Chapter {
    ArrayList<Chapter> entities = new ArrayList<Chapter>(); // sub kapitoly
    String name;
    String des_cz;
    String des_en;
    /**
     * The parent is kept only as a name, so finding the parent chapter object means looking it up
     * by that string.
     */
    String parent;

    public Chapter() {
    }

    public Chapter(String name, String des_cz, String des_en, String parent) {
        this.name = name;
        this.des_cz = des_cz;
        this.des_en = des_en;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes_cz() {
        return des_cz;
    }

    public void setDes_cz(String des_cz) {
        this.des_cz = des_cz;
    }

    public String getDes_en() {
        return des_en;
    }

    public void setDes_en(String des_en) {
        this.des_en = des_en;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    /**
     * Returns the list this chapter holds, not a copy, so chapters added through it become
     * sub-chapters of this one.
     */
    public ArrayList<Chapter> getEntities() {
        return entities;
    }

    public void setEntities(ArrayList<Chapter> entities) {
        this.entities = entities;
    }

    @Override
    public String toString() {
        // Sub-chapters are left out, so the printed text covers only this chapter's own four
        // fields.
        return "name: " + name +
                "\ndes_cz: " + des_cz +
                "\ndes_en: " + des_en +
                "\nparent: " + parent;
    }
}
