/*
 * Reads a file-list XML feed whose flist root nests ftype, section, chapter and file elements,
 * writing each object to DatabaseConnector as soon as its attributes are read and returning the
 * parsed ftypes. Call parse first: it fills the instance state that getC_timestamp, getFile_names
 * and getNeeds_update expose, and that state accumulates if parse runs again on the same instance.
 * The feed body is read only when its created time is later than the time stored for the given
 * feed kind, and the stored time is updated once at least one ftype was read. Elements of other
 * names are passed over by skip.
 */
package cz.obmerio.iaip.util;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import cz.obmerio.iaip.data.DatabaseConnector;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.objects.Section;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {
	/**
	 * A null namespace makes require leave the namespace unchecked, so only event type and element
	 * name are matched.
	 */
	private static final String ns = null;
    public static final String TAG = XMLParser.class.getSimpleName();
    protected static final String FLIST = "flist";
    protected static final String FTYPE = "ftype";

    protected static final String FTYPE_NAME = "name";
    protected static final String FTYPE_EFFDATE = "effdate";
    protected static final String FTYPE_NUMITEMS = "numitems";
    protected static final String FTYPE_PATH = "path";

    public static final String SECTION = "section";
    /**
     * Sections and chapters accept two spellings of each description attribute; the underscored
     * one wins when both are present.
     */
    public static final String SECTION_DES_CZ = "des_cz";
    public static final String SECTION_DES_CZ2 = "descz";
    public static final String SECTION_DES_EN = "des_en";
    public static final String SECTION_DES_EN2 = "desen";
    public static final String SECTION_NAME = "name";
    public static final String SECTION_PARENT = "parent";

    public static final String CHAPTER = "chapter";

    public static final String FILE = "file";
    public static final String FILE_NAME = "name";
    public static final String FILE_DES_CZ = "des_cz";
    public static final String FILE_DES_EN = "des_en";
    public static final String FILE_FNAME = "fname";
    public static final String FILE_FSIZE = "fsize";
    public static final String FILE_MD5 = "md5";
    public static final String FILE_MTIME = "fmtime";
    public static final String FILE_LANG = "lang";
    public static final String FILE_PARENT = "parent";

    /**
     * Milliseconds since the epoch from the feed's created attribute; keeps its earlier value when
     * that attribute is missing or unparseable.
     */
    long c_timestamp = 0;
    /**
     * Every fname attribute met, in document order, including nulls and files that needed no
     * update.
     */
    ArrayList<String> file_names = new ArrayList<>();
    DatabaseConnector db;
    /**
     * Files for which db.needsUpdate returned true; each is saved to the database when added.
     */
    ArrayList<FileEntity> needs_update;

    public long getC_timestamp() {
        return c_timestamp;
    }

    public XMLParser(Context context) {
        this.db = DatabaseConnector.getInstance(context);
        needs_update = new ArrayList<>();
    }

    public ArrayList<String> getFile_names() {
        return file_names;
    }

    public ArrayList<FileEntity> getNeeds_update() {
        return needs_update;
    }

    /**
     * The stream is closed in every case, so callers must not reuse it. A null encoding lets the
     * parser detect it from the input, and nextTag moves onto the root start tag that readFeed
     * requires.
     */
    public ArrayList<Ftype> parse(InputStream in, String which) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            return readFeed(parser, which);
        } finally {
            in.close();
        }
    }

    private ArrayList<Ftype> readFeed(XmlPullParser parser, String which) throws XmlPullParserException, IOException {
        ArrayList<Ftype> ftypes = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, FLIST);

        String created = parser.getAttributeValue(null, "created");
        long last_update = db.getXmlTime(which);

        if(created != null) {
            try {
                // With no time zone set, the time is read in the device's default zone; a parse
                // failure is printed and leaves c_timestamp unchanged.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date d = f.parse(created);
                this.c_timestamp = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A stale or already imported feed returns an empty list without reading its body; if
        // c_timestamp is still 0, the body is read only when the stored time is below 0.
        if(last_update < c_timestamp) {
            // Walks the root's children up to its closing tag; text events are passed over and
            // each ftype is read completely before the next event.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if (name.equals(FTYPE)) {
                    ftypes.add(readFtype(parser));
                } else {
                    skip(parser);
                }
            }
        }
        // Recording the time only for a non-empty result means a feed with no ftype elements is
        // examined again next time.
        if(ftypes != null && ftypes.size() > 0) {
            db.setXmlTime(which); // prevod uspesny, a uz se nebude muset nacitat znova, dokud se nezmeni cas pro druh prevodu na serveru
        }

        return ftypes;
    }

    private Ftype readFtype(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, FTYPE);
        Ftype ftype = new Ftype();

        ftype.setName(parser.getAttributeValue(null, FTYPE_NAME));
        ftype.setEffdate(parser.getAttributeValue(null, FTYPE_EFFDATE));
        // The value is trimmed before conversion; a non-integer value throws
        // NumberFormatException, which is not caught here and leaves parse.
        String s_numitems = parser.getAttributeValue(null, FTYPE_NUMITEMS);
        if(s_numitems != null) {
            ftype.setNumitems(Integer.valueOf(s_numitems.trim()));
        }
        ftype.setPath(parser.getAttributeValue(null, FTYPE_PATH));

        // Saved from its attributes alone, before any section is read.
        db.saveFtype(ftype);

        // The END_DOCUMENT check stops on truncated input, after which the require below throws
        // because the parser is not on the ftype end tag.
        while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (name.equals(SECTION)) {
                Section section = readSection(parser);
                if(section != null) {
                    ftype.getSections().add(section);
                }
            } else {
                skip(parser);
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, FTYPE);
        Log.i(TAG, "parser done "+ftype.getName());

        return ftype;
    }

    /**
     * Returns a flat list in which nested chapters precede their enclosing chapter, which is
     * appended last: chapter A holding chapter B yields [B, A]. Nested chapters take the enclosing
     * chapter's name as parent but keep the section name as parent_section. On a parse or I/O
     * error the exception is printed and the chapters gathered so far are returned without this
     * one, although it was already saved.
     */
    private ArrayList<Chapter> readChapter(XmlPullParser parser, String parent, String parent_section) {
        ArrayList<Chapter> chapters = new ArrayList<>();
        try {
            Chapter chapter = new Chapter();
            parser.require(XmlPullParser.START_TAG, ns, CHAPTER);
            String chapter_name = parser.getAttributeValue(null, SECTION_NAME);
            chapter_name = (chapter_name == null) ? null : chapter_name.trim();
            chapter.setName(chapter_name);
            String des_cz = parser.getAttributeValue(null, SECTION_DES_CZ);
            String des_cz2 = parser.getAttributeValue(null, SECTION_DES_CZ2);
            String des_en = parser.getAttributeValue(null, SECTION_DES_EN);
            String des_en2 = parser.getAttributeValue(null, SECTION_DES_EN2);

            chapter.setDes_cz((des_cz != null) ? des_cz : des_cz2);
            chapter.setDes_en((des_en != null) ? des_en : des_en2);
            // With both English attributes absent, the Czech description is reused for English.
            if(chapter.getDes_en() == null) {
                chapter.setDes_en((des_cz != null) ? des_cz : des_cz2);
            }
            chapter.setParent(parent);

            db.saveChapter(chapter);

            while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals(FILE)) {
                    chapter.getEntities().add(readFileEntity(parser, chapter_name, parent_section));
                } else if (name.equals(CHAPTER)) {
                    ArrayList<Chapter> inner = readChapter(parser, chapter_name, parent_section);
                    if(inner != null) {
                        chapters.addAll(inner);
                    }
                }
                else {
                    skip(parser);
                }
            }
            chapters.add(chapter);
            parser.require(XmlPullParser.END_TAG, ns, CHAPTER);
            Log.i(TAG, "readChapter parser done chapter "+chapter.getName()+" "+chapter.getEntities().size());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return chapters;
    }

    /**
     * Reads and saves a section's attributes, then gathers its chapters and any files placed
     * directly inside it; on a parse or I/O error the exception is printed and the partly filled
     * section is still returned.
     */
    private Section readSection(XmlPullParser parser) {
        Section section = new Section();
        try {
            parser.require(XmlPullParser.START_TAG, ns, SECTION);
            String section_name = parser.getAttributeValue(null, SECTION_NAME);
            section_name = (section_name == null) ? null : section_name.trim();
            section.setName(section_name);
            String des_cz = parser.getAttributeValue(null, SECTION_DES_CZ);
            String des_cz2 = parser.getAttributeValue(null, SECTION_DES_CZ2);
            String des_en = parser.getAttributeValue(null, SECTION_DES_EN);
            String des_en2 = parser.getAttributeValue(null, SECTION_DES_EN2);
            section.setDes_cz((des_cz != null) ? des_cz : des_cz2);
            section.setDes_en((des_en != null) ? des_en : des_en2);
            section.setParent(parser.getAttributeValue(null, SECTION_PARENT));

            db.saveSection(section);

            while (parser.next() != XmlPullParser.END_TAG && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (name.equals(CHAPTER)) {
                    // Top-level chapters get the section name as both parent and parent_section,
                    // and readChapter's flat list is appended as is.
                    ArrayList<Chapter> inner = readChapter(parser, section_name, section_name);
                    if(inner != null) {
                        section.getEntities().addAll(inner);
                    }
                } else if(name.equals(FILE)) {

                    if(section.getEntities().size() == 0) { // pokud v tomto section neni zadna kapitola, vygeneruju si jednu auto-mu pro uchovani objektů
                        Chapter auto_chapter = new Chapter(section.getName(), section.getDes_cz(), section.getDes_en(), section.getName());
                        db.saveChapter(auto_chapter);
                        section.getEntities().add(auto_chapter);
                    }

                    // Files placed directly in the section go into entity 0, the first chapter
                    // gathered, which is the auto chapter only if no chapter came first: after
                    // chapter A holding B the entities start [B, A], so such a file lands in B.
                    Chapter chapter = section.getEntities().get(0);
                    chapter.getEntities().add(readFileEntity(parser, section_name, section_name));
                }
                else {
                    skip(parser);
                }
            }
            parser.require(XmlPullParser.END_TAG, ns, SECTION);
            Log.i(TAG, "readSection parser done section "+section.getName()+" "+section.getEntities().size());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return section;
    }

    /**
     * Builds a file entity from attributes, records its fname and saves it only when
     * db.needsUpdate says so. parent_name must not be null, because equalsIgnoreCase is called on
     * it and the resulting NullPointerException is not caught here. The entity is returned even
     * when a parse error cut reading short.
     */
    private FileEntity readFileEntity(XmlPullParser parser, String parent_name, String parent_section){
        FileEntity entity = new FileEntity();
        try {
            parser.require(XmlPullParser.START_TAG, ns, FILE);
            entity.setName(parser.getAttributeValue(null, FILE_NAME));

            String lang = parser.getAttributeValue(null, FILE_LANG);
            if(lang == null) {
                lang = "cz";
            }
            entity.setLang(lang);
            entity.setDes_cz(parser.getAttributeValue(null, FILE_DES_CZ));
            entity.setDes_en(parser.getAttributeValue(null, FILE_DES_EN));
            entity.setParent(parent_name);
            entity.setParent_section(parent_section);

            // A parent named AD in any letter case is stored as VFR-AD; parent_section keeps the
            // value passed in.
            if(entity.getParent().equalsIgnoreCase("AD")) {
                entity.setParent("VFR-AD");
            }

            entity.setFname(parser.getAttributeValue(null, FILE_FNAME));
            file_names.add(entity.getFname());
            entity.setMd5(parser.getAttributeValue(null, FILE_MD5));
            String fsize = parser.getAttributeValue(null, FILE_FSIZE);

            // A missing or non-numeric size such as abc becomes 0 and is logged; a size beyond int
            // range saturates in the cast, so 3e9 becomes 2147483647.
            if(fsize == null || (!NumericTest.isDouble(fsize) && !NumericTest.isInteger(fsize))) {
                entity.setFsize(0);
                Log.e(TAG, String.valueOf(fsize));
            }
            else {
                // A decimal size keeps its whole part.
                entity.setFsize((int) Double.parseDouble(fsize));
            }

            String fmtime = parser.getAttributeValue(null, FILE_MTIME);
            // A missing fmtime is stored as an empty string, so the entity never carries a null
            // fmtime.
            if(fmtime == null) {
                fmtime = "";
            }
            entity.setFmtime(fmtime);
            // Files that need no update are neither saved nor listed here, but are still returned
            // and still appear in file_names.
            if(db.needsUpdate(entity)) {
                needs_update.add(entity);
                db.saveFileEntity(entity);
            }
            // Consumes events up to the first end tag, which is the file's own when the element
            // has no children, so the caller resumes after it.
            while (parser.next() != XmlPullParser.END_TAG) {
                String name = parser.getName();
                Log.i(TAG, "File consuming " + name);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Skips the current element and all its descendants by counting nesting depth, stopping on its
     * end tag: for <a><b/></a> started at a, depth goes 1, 2, 1, 0. It throws
     * IllegalStateException when not called on a start tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
