/*
 * Shared preference keys, section names and numeric codes, available unqualified to any class
 * implementing this interface.
 */
package cz.obmerio.iaip.constants;

public interface Constant {
    String PARCEL_KEY_TO_DOWNLOAD = "PARCEL_KEY_TO_DOWNLOAD";

    String SECTION_VFR = "VFR manual";
    String SECTION_SUP = "SUP";
    String SECTION_AIP = "AIP";
    String SECTION_MANUAL = "VFR-SUP";
    /**
     * Each group array reuses the section constants above, so renaming a section also changes the
     * groups that contain it.
     */
    String[] SECTIONS_VFR = {SECTION_VFR, SECTION_MANUAL};
    String[] SECTIONS_AIP = {SECTION_AIP, SECTION_SUP};
    String[] SECTIONS_FAV = {"FAV"};
    String[] SECTIONS_CHANGES = new String[]{"CHANGES"};

    String PREFERENCE_LANG = "lang";
    String PREFERENCE_DAYS = "days";

    int LANG_BOTH = 0;
    int LANG_CZ = 1;
    int LANG_EN = 2;

    int DAY7 = 7;
    int DAY28 = 28;

    int ERR_NOT_ON_SERVER = -1;
    int ERR_NOT_DOWNLOADED = 0;
    int ERR_OK = 1;

    float EMPTY = -1000;

}
