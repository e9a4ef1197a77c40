/*
 * Gives the app one shared access point to its SQLite catalogue of ftype, section, chapter and
 * file rows, plus the flist table of fetch times and the file_log table of replaced and removed
 * files. Writers store parsed catalogue entries, move files missing from a new list into file_log
 * and record download results. Readers rebuild Ftype, Section, Chapter and FileEntity trees
 * filtered by ftype, language, favourite flag or age in days. Public methods other than
 * getInstance are synchronized on the one instance, and they get a fresh database handle per call
 * and close it when done. The Ftype builders group rows by comparing each row with the previous
 * one, so they depend on their ORDER BY clauses.
 */
package cz.obmerio.iaip.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import cz.obmerio.iaip.constants.Constant;
import cz.obmerio.iaip.objects.Chapter;
import cz.obmerio.iaip.objects.FileEntity;
import cz.obmerio.iaip.objects.Ftype;
import cz.obmerio.iaip.objects.Section;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements Constant so TAG, LANG_BOTH, LANG_CZ and EMPTY are used unqualified.
 * getReadableDatabase, getWritableDatabase, deployDatabase and openDataBase are inherited rather
 * than defined here.
 */
public class DatabaseConnector extends DatabaseSQLite implements Constant{
    
    /**
     * The single shared instance, created on the first getInstance call and kept for the life of
     * the process. The constructor is protected, so callers go through getInstance.
     */
    private static DatabaseConnector instance = null;
    
    /**
     * Runs deployDatabase on the "iaip" path before openDataBase. An SQLException from opening is
     * passed on, so no instance is kept.
     */
    protected DatabaseConnector(Context ctx) {
        super(ctx);
        
        // getDatabasePath only builds the path for the name "iaip" in the app's database folder.
        // It does not create or open the file.
        File database = ctx.getDatabasePath("iaip");
        deployDatabase(database, ctx);
        
        this.openDataBase(database);
    }
    
    /**
     * Returns the shared instance, building it on the first call. That first call needs a non-null
     * context, because the constructor reads the database path from it. Later calls keep the same
     * instance but overwrite its context with any non-null one passed, so the latest caller's
     * context is the one stored. A null context leaves the stored one as it is.
     */
    public static DatabaseConnector getInstance(Context context){
        if(instance == null)
            instance = new DatabaseConnector(context);
        if(context != null)
            instance.context = context;
        
        return instance;
    }
    
    /**
     * Returns the created value of the newest flist row of any type, in milliseconds as written by
     * setXmlTime. It returns 0 when flist is empty, because moveToFirst is then false.
     */
    public synchronized long getXmlTimeLast(){
        long time = 0;
        
        SQLiteDatabase db = getReadableDatabase();
        Cursor crs = db.rawQuery("SELECT created FROM flist ORDER BY created DESC LIMIT 1", null);
        
        if(crs.moveToFirst()) time = crs.getLong(0);
        crs.close();
        db.close();
        
        return time;
    }
    
    /**
     * Same lookup as getXmlTimeLast but limited to one type. String.valueOf turns a null type into
     * the text "null", so null is never bound as SQL NULL. A type with no row gives 0.
     */
    public synchronized long getXmlTime(String type){
        long time = 0;
        
        SQLiteDatabase db = getReadableDatabase();
        Cursor crs = db.rawQuery("SELECT created FROM flist WHERE type=? ORDER BY created DESC LIMIT 1", new String[]{String.valueOf(type)});
               
        if(crs.moveToFirst()) time = crs.getLong(0);
        
        crs.close();
        db.close();
        
        return time;
    }
    
    /**
     * Records now, in milliseconds since the epoch, as the fetch time of the given type. Deleting
     * before inserting keeps one row per type as far as this method writes them, so getXmlTime
     * reads exactly this value back. The two steps run without a transaction: if the insert writes
     * nothing after the delete, the type has no row and getXmlTime returns 0. SQL errors are
     * printed and not passed on.
     */
    public synchronized void setXmlTime(String type){
        
        long java_date = new Date().getTime();
        SQLiteDatabase db = null;
        
        try{
            db = getWritableDatabase();
            db.delete("flist", "type=?", new String[]{type});
            ContentValues cv = new ContentValues();
            cv.put("created", java_date);
            cv.put("type", type);
            db.insert("flist", null, cv);
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
    }
    
    /**
     * Lists file rows that have no local path or whose status is below 1. Columns are read by
     * position, so the SELECT order must match the setter order 0 to 10. Returns an empty list
     * when nothing matches or an SQLiteException is caught.
     */
    public synchronized ArrayList<FileEntity> getUpdateCandidates(){
        ArrayList<FileEntity> to_update = new ArrayList<FileEntity>();
        SQLiteDatabase db = getReadableDatabase();
        
        try{
            String query = "SELECT parent,name,lang,fname,fsize,timestamp,local,fav,des_en,des_cz,status"
                    + " FROM file"
                    + " WHERE local IS NULL OR status < 1";
            
            Cursor crs = db.rawQuery(query, null);
        
        
            if(crs.moveToFirst()){
                do{
                    FileEntity e = new FileEntity();
                    e.setParent(crs.getString(0));
                    e.setName(crs.getString(1));
                    e.setLang(crs.getString(2));
                    e.setFname(crs.getString(3));
                    e.setFsize(crs.getInt(4));
                    e.setTimestamp(crs.getLong(5));
                    e.setLocal_path(crs.getString(6));
                    e.setFav(crs.getInt(7));
                    e.setDes_en(crs.getString(8));
                    e.setDes_cz(crs.getString(9));
                    e.setStatus(crs.getInt(10));
                    to_update.add(e);
                }while(crs.moveToNext());
            }
            
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        
        return to_update;
    }
    
    /**
     * Decides whether a catalogue entry differs from what is stored, using the first file row with
     * the same fname and lang. It returns true when there is no such row, when the row has no
     * local path, when the local file is gone, or when size or timestamp differ. Example: stored
     * fsize 2048 and timestamp 5000 against an entity with fsize 2048 and timestamp 6000 gives
     * true. With both equal and the file present it gives false. On a caught exception the answer
     * stays false.
     */
    public synchronized boolean needsUpdate(FileEntity entity){
        
        SQLiteDatabase db = null;
        boolean needs_update = false;
        
        try{
            db = getReadableDatabase();            
            String query = "SELECT name,parent,lang,fname,fsize,timestamp,local FROM file"
                        + " WHERE fname=?"
                        + " AND lang=?";
        
            Cursor crs = db.rawQuery(query, new String[]{entity.getFname(), entity.getLang()});
                  
            if (crs.moveToFirst()){
                FileEntity f = new FileEntity();
                f.setName(crs.getString(0));
                f.setParent(crs.getString(1));
                f.setLang(crs.getString(2));
                f.setFname(crs.getString(3));
                f.setFsize(crs.getInt(4));
                f.setTimestamp(crs.getLong(5));
                f.setLocal_path(crs.getString(6));
                
                // A null local path means nothing was stored on disk for this row, so only this
                // branch looks at the file itself.
                if(f.getLocal_path() != null){
                    File f_local = new File(f.getLocal_path());
                    if(!f_local.exists() || f.getFsize() != entity.getFsize() || f.getTimestamp() != entity.getTimestamp()){
                        needs_update = true;
                    }
                }else{
                    needs_update = true;
                }
                                
            }else{
                needs_update = true;
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }catch(IllegalStateException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
     return needs_update;
    }
    
     /**
      * Inserts one ftype row with trimmed name and path, so a null name or path throws a
      * NullPointerException before anything is written. insert returns the new row id or -1, and
      * any result below 1 is logged rather than thrown.
      */
     public synchronized void saveFtype(Ftype f){
        SQLiteDatabase db = getWritableDatabase();
        
        ContentValues cv = new ContentValues();
        cv.put("name", f.getName().trim());
        cv.put("timestamp", f.getTimestamp());
        cv.put("numitems", f.getNumitems());
        cv.put("path", f.getPath().trim());
        
        long result = db.insert("ftype", null, cv);
        if(result < 1){
            Log.e(TAG, "failed to insert ftype" + f);
        }
            
        db.close();
    }
    
    /**
     * INSERT OR REPLACE replaces a conflicting row instead of failing. A missing description is
     * stored as "", since bindAllArgsAsStrings takes no null. The transaction is marked
     * successful only when executeInsert returns a row id of 1 or more; otherwise endTransaction
     * rolls it back.
     */
    public synchronized void saveSection(Section section){
        // Any SQLException from the steps below is printed and not passed on to the caller.
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
                
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO section (name,des_cz,des_en,parent) VALUES(?,?,?,?)");
                
            // Name and parent are trimmed before binding, so both must be non-null. The
            // descriptions are bound as given, without trimming.
            statement.bindAllArgsAsStrings(new String[]{
                                                section.getName().trim(),
                                                section.getDes_cz() == null ? "" : section.getDes_cz(),
                                                section.getDes_en() == null ? "" : section.getDes_en(),
                                                section.getParent().trim()
                                            });
            long result = statement.executeInsert();
            if(result < 1){
                Log.e(TAG, "failed to insert section" + section);
            }else{
                db.setTransactionSuccessful();
            }
                
            db.endTransaction();
                
            db.close();
        }catch(SQLException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Stores a chapter with the same steps as saveSection, against the chapter table. It uses
     * INSERT OR REPLACE inside a transaction that commits only when executeInsert returns 1 or
     * more. Missing descriptions become empty strings, and name and parent are trimmed and must be
     * non-null.
     */
    public synchronized void saveChapter(Chapter chapter){
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
                
            SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO chapter (name,des_cz,des_en,parent) VALUES(?,?,?,?)");
                
            statement.bindAllArgsAsStrings(new String[]{
                                                chapter.getName().trim(),
                                                chapter.getDes_cz() == null ? "" : chapter.getDes_cz(),
                                                chapter.getDes_en() == null ? "" : chapter.getDes_en(),
                                                chapter.getParent().trim()
                                            });
            long result = statement.executeInsert();
            if(result < 1){
                Log.e(TAG, "failed to insert section" + chapter);
            }else{
                db.setTransactionSuccessful();
            }
                
            db.endTransaction();
                
            db.close();
        }catch(SQLException e){
            e.printStackTrace();
        }
    }
    
    /**
     * Turns a list into a placeholder string with one ? per item, plus a String array of the same
     * items, returned as elements 0 and 1 of an Object array. Example: ["a.pdf", "b.pdf"] gives
     * "?,?" and {"a.pdf", "b.pdf"}. An empty list gives "" and an empty array, since the loop
     * never runs.
     */
    private Object[] makeSelection(ArrayList<String> arrayList) {
        Object[] retVals = new Object[2];
        String retStr = "";
        String[] retArr = new String[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            retArr[i] = arrayList.get(i);
            // The last item gets no trailing comma, so n items give n question marks separated by
            // n-1 commas.
            if (i == arrayList.size() - 1) {
                retStr += "?";
            } else {
                retStr += "?,";
            }
        }
        
        retVals[0] = retStr;
        retVals[1] = retArr;
        
        return retVals;
    }
    
    /**
     * Builds the same placeholder string as makeSelection for an array; for example, three names
     * give "?,?,?". The array itself serves as the bound arguments.
     */
    private String getSelection(String[] arr){
        String retStr = "";
        
        for(int i = 0; i < arr.length; i++){
            if(i == arr.length -1){
                retStr += "?";
            }else{
                retStr += "?,";
            }
        }
        
        return retStr;
    }
    
    /**
     * Copies each file row whose fname is not in in_xml into file_log, then deletes those rows
     * from file, so files dropped from the latest list stay visible in the history. The copies
     * carry only the eleven listed columns. timestamp_new and status_log get whatever the table
     * gives unset columns, unlike the rows written by saveFileEntity. Errors are printed, and the
     * handle is closed in finally.
     */
    public synchronized void moveFilesNotInXmlToLog(ArrayList<String> in_xml){        
        // args[0] is the placeholder text and args[1] the matching values, so the NOT IN list gets
        // one bound value per name.
        Object[] args = makeSelection(in_xml);
        String selection =(String)args[0];
        String[] params = (String[])args[1];
        SQLiteDatabase db = null;
        
        try{
            db = getWritableDatabase();
            
            Cursor crs = db.query("file", new String[]{"parent","name","lang",
                                                            "fname","fsize","timestamp",
                                                            "local","fav","des_en",
                                                            "des_cz","status"},
                                                            "fname NOT IN(" + selection + ")",
                                                            params, null, null, null);
            
            // Sized from the cursor count, so each copied row's fname fills one slot, in cursor
            // order.
            String[] to_delete = new String[crs.getCount()];
            
            if(crs.moveToFirst()){
                int i = 0;
                do{
                    ContentValues cv = new ContentValues();
                    cv.put("parent", crs.getString(0));
                    cv.put("name", crs.getString(1));
                    cv.put("lang", crs.getString(2));
                    String fname = crs.getString(3);
                    to_delete[i] = fname;
                    cv.put("fname", fname);
                    cv.put("fsize", crs.getInt(4));
                    cv.put("timestamp", crs.getLong(5));
                    cv.put("local", crs.getString(6));
                    cv.put("fav", crs.getInt(7));
                    cv.put("des_en", crs.getString(8));
                    cv.put("des_cz", crs.getString(9));
                    cv.put("status", crs.getInt(10));
                    
                    db.insert("file_log", null, cv);
                    i++;
                }while(crs.moveToNext());
                
                // The delete runs once, after all rows are copied, and only when at least one row
                // matched. It binds the collected fnames to an IN list with one placeholder per
                // name.
                db.delete("file", "fname IN (" + getSelection(to_delete) + ")", to_delete);
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
    }
    
    /**
     * Stores one catalogue file and records the change in file_log. It first looks for a file row
     * with the same name and an older timestamp. If one is found, that row is copied to file_log
     * with status_log 1 and timestamp_new set to the new timestamp, and its fav flag is carried
     * over. Otherwise the entry is logged as new with status_log 0 and fav 0. In both cases a file
     * row is then inserted from the entity. Example: a stored X with timestamp 100 and fav 1,
     * saved with timestamp 200, gives a log row 100 to 200 and a file row with timestamp 200 and
     * fav 1.
     */
    public synchronized void saveFileEntity(FileEntity fe){
        
        // entries of section AD are stored under VFR-AD
        String file_entry_section = fe.getParent();
        // equalsIgnoreCase also maps "ad" or "Ad". A null or empty parent is left as it is.
        if (file_entry_section != null && file_entry_section.length() > 0 && file_entry_section.equalsIgnoreCase("AD")) {
            file_entry_section = "VFR-AD";
        }
        
        SQLiteDatabase db = getWritableDatabase();
        
        String query = "SELECT parent,name,lang,fname,fsize,timestamp,local,fav,des_en,des_cz,status FROM file"
                    + " WHERE name=?"
                    + " AND timestamp < ?";
        
        // Matching is on name, not fname, so a row of that name in any language counts. Only the
        // first row returned is used below.
        Cursor crs = db.rawQuery(query, new String[]{fe.getName(),String.valueOf(fe.getTimestamp())});
       
        ContentValues cv = new ContentValues();
        int fav = 0;
        int status_log = 0;
        
        if (crs.moveToFirst()) {
            // Marks the log row as a replaced entry, as opposed to 0 for a first-time entry in the
            // else branch.
            status_log = 1;
            
            // The log row takes the remapped parent of the new entry, while its other values come
            // from the stored row.
            cv.put("parent", file_entry_section);
            cv.put("name", crs.getString(1));
            cv.put("lang", crs.getString(2));
            cv.put("fname", crs.getString(3));
            cv.put("fsize", crs.getLong(4));
            cv.put("timestamp", crs.getLong(5));
            cv.put("local", crs.getString(6));
            
            long timestamp = crs.getLong(5);
            fav = crs.getInt(7);
            cv.put("des_en", crs.getString(8));
            cv.put("des_cz", crs.getString(9));
            cv.put("fav", fav);
            cv.put("status", fe.getStatus());
            cv.put("timestamp_new", fe.getTimestamp());
            cv.put("status_log", status_log);
            
            if(timestamp < fe.getTimestamp())
                db.insert("file_log", null, cv);
            
            // Cleared so that the values put for the log row don't leak into the file row built
            // after the cursor is closed.
            cv.clear();
        }else{
            // No older row of this name exists, which includes a repeat save with the same or an
            // older timestamp. The entry is therefore logged as new, and fav starts at 0.
            cv.put("parent", file_entry_section);
            cv.put("name", fe.getName().trim());
            cv.put("lang", fe.getLang());
            cv.put("fname", fe.getFname());
            cv.put("fsize", fe.getFsize());
            cv.put("timestamp", fe.getTimestamp());
            cv.put("local", fe.getLocal_path());
            cv.put("fav", fav);
            cv.put("des_en", fe.getDes_en());
            cv.put("des_cz", fe.getDes_cz());
            cv.put("status", fe.getStatus());
            cv.put("status_log", status_log);
            cv.put("timestamp_new", fe.getTimestamp());
            
            db.insert("file_log", null, cv);
            cv.clear();
            Log.d(TAG, "LOGGING NEW RECORD " + fe.toString());
        }
        
        crs.close();
        
        // The file row always uses the entity's values plus the fav worked out above. No row is
        // deleted here, and an insert that writes nothing only shows up in the log.
        cv.put("parent", file_entry_section);
        cv.put("name", fe.getName().trim());
        cv.put("lang", fe.getLang());
        cv.put("fname", fe.getFname());
        cv.put("fsize", fe.getFsize());
        cv.put("timestamp", fe.getTimestamp());
        cv.put("local", fe.getLocal_path());
        cv.put("fav", fav);
        cv.put("des_en", fe.getDes_en());
        cv.put("des_cz", fe.getDes_cz());
        cv.put("status", fe.getStatus());
        // parent_section is written only to file, not to file_log. getUrlPath tries it before
        // parent.
        cv.put("parent_section", fe.getParent_section());
        long result = db.insert("file", null, cv);
        if(result < 1){
            Log.e(TAG, "failed to insert row " + fe.getName() + " " + fe.getParent());
        }
        db.close();
    }
    
    /**
     * Flips the entity's fav between 0 and 1, treating any non-zero value as set. The new value is
     * written to every row with the same fname in both file and file_log. The entity is changed in
     * memory before the write, so it keeps the new value even if the update throws. A null entity
     * is ignored.
     */
    public synchronized void setFav(FileEntity fileEntity){
        
        SQLiteDatabase db = null;
        
        if(fileEntity != null){
            try{
                if(fileEntity.getFav() == 0)
                    fileEntity.setFav(1);
                else
                    fileEntity.setFav(0);
                db = getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("fav", fileEntity.getFav());
                db.update("file", cv, "fname=?", new String[]{String.valueOf(fileEntity.getFname())});
                db.update("file_log", cv, "fname=?", new String[]{String.valueOf(fileEntity.getFname())});
            }catch(SQLiteException e){
                e.printStackTrace();
            }finally{
                if(db != null) db.close();
            }
        }
    }
    
    /**
     * Collects files with fav above 0 into one unnamed chapter, sorted by name. LANG_BOTH applies
     * no language filter. LANG_CZ matches lang values containing "cz", and any other value matches
     * "en". The result is empty on an SQLiteException.
     */
    public synchronized Chapter getFavs(int lang){
        
        Chapter chapter = new Chapter();

        SQLiteDatabase db = null;
        
        String query = "SELECT file.name, file.lang, file.fname, file.fsize, file.timestamp, "
                + "file.local, file.fav, file.des_en,"
                + "file.des_cz, file.status"
                + " FROM file ";
        
        if(lang == LANG_BOTH){
            query +=  "WHERE file.fav > 0 ORDER BY file.name ASC";
        }else{
            String language;
            if(lang == LANG_CZ) 
                language = "cz";
            else
                language = "en";
            
            // LIKE with % on both sides matches the code anywhere in lang, so a lang holding both
            // codes is found by either filter. SQLite's LIKE ignores ASCII case by default.
            query += "WHERE file.fav > 0 AND file.lang LIKE '%" + language + "%' "
            + "ORDER BY file.name ASC";
        }
        
        try{
            db = getReadableDatabase();
            Cursor crs = db.rawQuery(query, null);
        
            if(crs.moveToFirst()){
                do{
                    FileEntity fe = new FileEntity();
                    fe.setName(crs.getString(0));
                    fe.setLang(crs.getString(1));
                    fe.setFname(crs.getString(2));
                    fe.setFsize(crs.getInt(3));
                    fe.setTimestamp(crs.getLong(4));
                    fe.setLocal_path(crs.getString(5));
                    // fav is set to 1 instead of being read from column 6, since the WHERE clause
                    // only lets rows with fav above 0 through.
                    fe.setFav(1);
                    fe.setDes_en(crs.getString(7));
                    fe.setDes_cz(crs.getString(8));
                    fe.setStatus(crs.getInt(9));
                    chapter.getEntities().add(fe);
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        
        return chapter;
    }
    
    /**
     * Builds an ftype, section, chapter and file tree of favourites. Grouping compares each row
     * only with the previous one, so it relies on the ORDER BY putting equal section and chapter
     * names next to each other. The ftype name, timestamp and path come from the first row only.
     * A file whose parent is no chapter has null section and chapter names, which group together.
     */
    public synchronized Ftype getFtypeFavs(int lang){
        
        Ftype ftype = new Ftype();

        SQLiteDatabase db = null;
        
        String query = "SELECT file.name, file.lang, file.fname, file.fsize, file.timestamp, "
                + "file.local, file.fav, section.name, section.des_cz, "
                + "section.des_en, ftype.name, ftype.timestamp, ftype.path ,file.des_en,"
                + "file.des_cz, chapter.name, chapter.des_cz, chapter.des_en, file.status"
                + " FROM file "
                + "LEFT JOIN chapter ON chapter.name = file.parent "
                + "LEFT JOIN section ON section.name = chapter.parent "
                + "LEFT JOIN ftype ON ftype.name = section.parent ";
        
        if(lang == LANG_BOTH){
            query +=  "WHERE file.fav > 0 ORDER BY section.name, chapter.name, file.name ASC";
        }else{
            String language;
            if(lang == LANG_CZ) 
                language = "cz";
            else
                language = "en";
            
            query += "WHERE file.fav > 0 AND file.lang LIKE '%"+ language + "%' "
            + "ORDER BY section.name, file.name ASC";
        }
        
        
        try{
            db = getReadableDatabase();
            Cursor crs = db.rawQuery(query, null);
        
        
            if(crs.moveToFirst()){
                ftype.setName(crs.getString(10));
                ftype.setTimestamp(crs.getLong(11));
                ftype.setPath(crs.getString(12));
                
                String current_section, last_section;
                // With empty strings as the previous names, the first row opens a new section and
                // chapter unless its names are exactly "". TextUtils.equals treats null and "" as
                // different.
                last_section ="";
                // Each position indexes the last section added to ftype, or the last chapter added
                // to that section. -1 means none has been added yet.
                int section_position = -1;
                Section section;
                
                String current_chapter, last_chapter;
                last_chapter = "";
                int chapter_position = -1;
                Chapter chapter;
                
                do{
                    current_section = crs.getString(7);
                    current_chapter = crs.getString(15);
                    
                    FileEntity fe = new FileEntity();
                    fe.setName(crs.getString(0));
                    fe.setLang(crs.getString(1));
                    fe.setFname(crs.getString(2));
                    fe.setFsize(crs.getInt(3));
                    fe.setTimestamp(crs.getLong(4));
                    fe.setLocal_path(crs.getString(5));
                    fe.setFav(crs.getInt(6));
                    fe.setDes_en(crs.getString(13));
                    fe.setDes_cz(crs.getString(14));
                    fe.setStatus(crs.getInt(18));
                    
                    // TextUtils.equals accepts nulls, so files outside any chapter, whose joined
                    // names are null, compare equal to each other.
                    if(TextUtils.equals(current_section, last_section)){
                        section = ftype.getSections().get(section_position);
                        
                        if(TextUtils.equals(current_chapter, last_chapter)){
                            chapter = (Chapter) section.getEntities().get(chapter_position);
                        }
                        else{
                            chapter_position++;
                            chapter = new Chapter(current_chapter,
                                crs.getString(16),
                                crs.getString(17),
                                section.getName());
                            section.getEntities().add(chapter);
                            last_chapter = current_chapter;
                        }
                    }else{
                        // Chapter positions count within one section's entity list, so they
                        // restart for each new section.
                        chapter_position = -1;
                        
                        section_position++;
                        section = new Section();
                        last_section = current_section;
                        section.setParent(ftype.getName());
                        section.setName(crs.getString(7));
                        section.setDes_cz(crs.getString(8));
                        section.setDes_en(crs.getString(9));
                        
                        if(TextUtils.equals(current_chapter, last_chapter)){
                            chapter = (Chapter) section.getEntities().get(chapter_position);
                        }
                        else{
                            chapter_position++;
                            chapter = new Chapter(current_chapter,
                                crs.getString(16),
                                crs.getString(17),
                                section.getName());
                            section.getEntities().add(chapter);
                            last_chapter = current_chapter;
                        }
                        // The section is added to ftype only after its first chapter is attached,
                        // and its index equals section_position.
                        ftype.getSections().add(section);
                    }
                    
                    // Each file goes to the chapter at the current position. If that lookup fails,
                    // the exception is printed and the file is left out of the tree.
                    try{
                        chapter = (Chapter) section.getEntities().get(chapter_position);
                        chapter.getEntities().add(fe);
                    }catch(IndexOutOfBoundsException e){
                        e.printStackTrace();
                    }
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        
        return ftype;
    }
    
    /**
     * Reads file_log instead of file, limited to rows whose timestamp lies within the last
     * interval days.
     */
    public synchronized Ftype getFtypeHistory(String name, int lang, int interval){
        return getFtype(name, lang, "file_log", interval);
    }
    
    /**
     * EMPTY selects the branch of getFtype without a time limit.
     */
    public synchronized Ftype getFtypeCurrent(String name, int lang){
        return getFtype(name, lang, "file", (int) EMPTY);
    }
    
    /**
     * Gathers each file row whose name equals the given name into a chapter of that name, in no
     * fixed order. Each file's parent is set to that name rather than read from the row.
     */
    public synchronized Chapter getDummyChapter(String name, int lang, int fav){
        
        Chapter chapter = new Chapter();
        chapter.setName(name);

        SQLiteDatabase db = null;
        
        String query = "SELECT file.name, file.lang, file.fname, file.fsize, file.timestamp, "
                    + "file.local, file.fav, file.des_en, file.des_cz, file.status FROM "
                    + "file "
                    + "WHERE file.name=?";
        
        try{
            db = getReadableDatabase();
            Cursor crs = db.rawQuery(query, new String[]{String.valueOf(name)});
            
            if(crs.moveToFirst()){
                do{
                    FileEntity fe = new FileEntity();
                    fe.setParent(name);
                    fe.setName(crs.getString(0));
                    fe.setLang(crs.getString(1));
                    fe.setFname(crs.getString(2));
                    fe.setFsize(crs.getInt(3));
                    fe.setTimestamp(crs.getLong(4));
                    fe.setLocal_path(crs.getString(5));
                    fe.setFav(crs.getInt(6));
                    fe.setDes_en(crs.getString(7));
                    fe.setDes_cz(crs.getString(8));
                    fe.setStatus(crs.getInt(9));
                    
                    chapter.getEntities().add(fe);
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        return chapter;
    }
    
    /**
     * Lists log rows whose timestamp_new falls within the last interval days, as files of one
     * chapter named name, newest original timestamp first. The cutoff is now minus interval
     * calendar days, in milliseconds. With interval 7, a row whose timestamp_new is 3 days old is
     * kept and one 10 days old is not. timestamp_new holds the new entry's timestamp set by
     * saveFileEntity, while the sort uses each row's own timestamp.
     */
    public synchronized Chapter getLogChapter(String name, int interval){
        
        Chapter chapter = new Chapter();
        chapter.setName(name);

        SQLiteDatabase db = null;
        
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -interval);
        Date before = calendar.getTime();
        
        String query = "SELECT name, lang, fname, fsize, timestamp, "
        + "local, fav, des_en, des_cz, status"
        + " FROM file_log "
        + "WHERE timestamp_new>" + before.getTime()
        + " ORDER BY timestamp DESC";
        
        try{
            db = getReadableDatabase();
            Cursor crs = db.rawQuery(query, null);
            
            if(crs.moveToFirst()){
                do{
                    FileEntity fe = new FileEntity();
                    fe.setParent(name);
                    fe.setName(crs.getString(0));
                    fe.setLang(crs.getString(1));
                    fe.setFname(crs.getString(2));
                    fe.setFsize(crs.getInt(3));
                    fe.setTimestamp(crs.getLong(4));
                    fe.setLocal_path(crs.getString(5));
                    fe.setFav(crs.getInt(6));
                    fe.setDes_en(crs.getString(7));
                    fe.setDes_cz(crs.getString(8));
                    fe.setStatus(crs.getInt(9));
                    
                    chapter.getEntities().add(fe);
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        return chapter;
    }
    
    /**
     * Lists the contents of one chapter in a single UNION query: its sub-chapters, whose parent is
     * name, and the files whose parent is name. fav is a lower bound on file.fav, so 0 keeps files
     * with fav 0 or more and 1 keeps favourites only. The language and fav filters apply to the
     * file half only. UNION drops rows that are identical in every column.
     */
    public synchronized Chapter getChapter(String name, int lang, int fav){
        
        Chapter chapter = new Chapter();
        
        SQLiteDatabase db = null;
        
        // The first SELECT pads the missing file columns with null and uses timestamp -1, so both
        // halves have the same twelve columns in the same order.
        String query = "SELECT chapter.name as name, null as lang, null as fname, null as fsize, -1 as timestamp,"
            +" null as local, null as fav, null as des_en, null as des_cz,"
            +" chapter.des_cz as chapter_des_cz, chapter.des_en as chapter_des_en, null as status"
            +" FROM chapter"
            +" WHERE chapter.parent = ?"
            +" UNION"
            +" SELECT file.name as name,file.lang as lang, file.fname as fname, file.fsize as fsize, file.timestamp as timestamp,"
            +" file.local as local, file.fav as fav, file.des_en as des_en,file.des_cz as des_cz,"
            +" chapter.des_cz as chapter_des_cz, chapter.des_en as chapter_des_en, file.status as status"
            +" FROM file"
            +" LEFT JOIN chapter ON chapter.name = file.parent ";
        
        if(lang == LANG_BOTH){
            query += "WHERE chapter.name = ? AND file.fav>=" +fav;
        }else{
            String language;
            if(lang == LANG_CZ) 
                language = "cz";
            else
                language = "en";
            
            query += "WHERE chapter.name=? AND file.lang LIKE'%"+ language + "%' "
                    + "AND file.fav>=" +fav + " ORDER BY chapter.name, file.name ASC";
        }
        
        try{
            db = getReadableDatabase();
            // Both ? marks take the same name: the first matches the sub-chapters' parent, the
            // second the files' chapter.
            Cursor crs = db.rawQuery(query, new String[]{String.valueOf(name), String.valueOf(name)});
            // The name is set only when at least one row matches, so an empty chapter comes back
            // unnamed. Its descriptions come from its file rows, since a sub-chapter row carries
            // the sub-chapter's own.
            if(crs.moveToFirst()){
                chapter.setName(name);
                do{
                    long timestamp = crs.getLong(4);
                    
                    // rows of the first SELECT are sub-chapters, marked by timestamp -1
                    if(timestamp == -1){
                        Chapter chapter_in = new Chapter();
                        chapter_in.setName(crs.getString(0));
                        chapter_in.setDes_cz(crs.getString(9));
                        chapter_in.setDes_en(crs.getString(10));
                        chapter_in.setParent(chapter.getName());
                        chapter.getEntities().add(chapter_in);
                    }else{
                        chapter.setDes_cz(crs.getString(9));
                        chapter.setDes_en(crs.getString(10));
                        FileEntity fe = new FileEntity();
                        fe.setParent(name);
                        fe.setName(crs.getString(0));
                        fe.setLang(crs.getString(1));
                        fe.setFname(crs.getString(2));
                        fe.setFsize(crs.getInt(3));
                        fe.setTimestamp(timestamp);
                        fe.setLocal_path(crs.getString(5));
                        fe.setFav(crs.getInt(6));
                        fe.setDes_en(crs.getString(7));
                        fe.setDes_cz(crs.getString(8));
                        fe.setStatus(crs.getInt(11));
                        chapter.getEntities().add(fe);
                    }
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        return chapter;
    }
    
    /**
     * Builds the section and chapter skeleton of one ftype, with no files. The inner joins keep
     * only chapters whose section and ftype exist, so section names are never null here, which the
     * .equals calls below rely on. Rows are sorted by section and chapter name, so each section's
     * rows arrive together and a new section starts whenever the name changes.
     */
    public synchronized Ftype getFtypeLevelChapter(String name, int lang){
        
        Ftype ftype = new Ftype();
        
        SQLiteDatabase db = null;
        
        String query = "SELECT section.name, section.des_cz, section.des_en,"
            + " ftype.name, ftype.timestamp, ftype.path ,"
            + " chapter.name, chapter.des_cz, chapter.des_en"
            + " FROM chapter"
            + " JOIN section ON section.name = chapter.parent"
            + " JOIN ftype ON ftype.name = section.parent ";
            
            query += "WHERE ftype.name=? ORDER BY section.name,chapter.name ASC";
        
        try{
            db = getReadableDatabase();
            Cursor crs = db.rawQuery(query, new String[]{String.valueOf(name)});
            if(crs.moveToFirst()){
                ftype.setName(crs.getString(3));
                ftype.setTimestamp(crs.getLong(4));
                ftype.setPath(crs.getString(5));
                
                String current_section, last_section;
                last_section ="";
                int section_position = -1;
                Section section;
                
                String current_chapter, last_chapter;
                last_chapter = "";
                int chapter_position = -1;
                Chapter chapter;
                
                do{
                    current_section = crs.getString(0);
                    current_chapter = crs.getString(6);
                    
                    // Same section as the previous row: reuse it, and add a chapter only when the
                    // chapter name changes.
                    if(current_section.equals(last_section)){
                        section = ftype.getSections().get(section_position);
                        
                        if(current_chapter.equals(last_chapter)){
                            chapter = (Chapter) section.getEntities().get(chapter_position);
                        }
                        else{
                            chapter_position++;
                            chapter = new Chapter(current_chapter,
                                crs.getString(7),
                                crs.getString(8),
                                section.getName());
                            section.getEntities().add(chapter);
                            last_chapter = current_chapter;
                        }
                    }else{
                        // Chapter positions restart because they index the entity list of the new
                        // section.
                        chapter_position = -1;
                        
                        section_position++;
                        section = new Section();
                        last_section = current_section;
                        section.setParent(ftype.getName());
                        section.setName(crs.getString(0));
                        section.setDes_cz(crs.getString(1));
                        section.setDes_en(crs.getString(2));
                        
                        if(current_chapter.equals(last_chapter)){
                            chapter = (Chapter) section.getEntities().get(chapter_position);
                        }
                        else{
                            chapter_position++;
                            chapter = new Chapter(current_chapter,
                                crs.getString(7),
                                crs.getString(8),
                                section.getName());
                            section.getEntities().add(chapter);
                            last_chapter = current_chapter;
                        }
                        ftype.getSections().add(section);
                    }
                }while(crs.moveToNext());
                
                
                
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        return ftype;
    }
    
    /**
     * Shared body of getFtypeCurrent and getFtypeHistory. It lists the sections of ftype name and,
     * under each section, one Chapter per row of table, which is file or file_log. The table name
     * is joined into the SQL text, while name is bound. GROUP BY name keeps one row per file name,
     * so several languages or log entries of one name appear once.
     */
    private synchronized Ftype getFtype(String name, int lang,String table, int interval){
        
        Ftype ftype = new Ftype();
        
        SQLiteDatabase db = null;
        
        String query = "SELECT " + table + ".name," + table + ".lang, " + table + ".fname, "
            + table + ".fsize, " + table + ".timestamp, "
            + table + ".local, " + table + ".fav, "
            + "section.name, section.des_cz, section.des_en, "
            + "ftype.name, ftype.timestamp, ftype.path ," + table + ".des_en," + table + ".des_cz, "
            + "chapter.name, chapter.des_cz, chapter.des_en, " + table + ".status "
            + "FROM " + table + " "
            + "LEFT JOIN chapter ON chapter.name = " + table + ".parent "
            + "LEFT JOIN section ON section.name = chapter.parent "
            + "LEFT JOIN ftype ON ftype.name = section.parent ";
        
        // interval EMPTY means no time limit
        if(lang == LANG_BOTH){
            if(interval == EMPTY){
                query +=  "WHERE ftype.name=? GROUP BY " + table+ ".name "
                        + "ORDER BY section.name," + table+ ".name ASC";
            }else{
                // The cutoff is now minus interval days, in milliseconds. With interval 30, only
                // rows whose timestamp is later than 30 days ago pass.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                calendar.add(Calendar.DATE, -interval);
                Date before = calendar.getTime();
                query +=  "WHERE ftype.name=? AND "
                        + table + ".timestamp > " + before.getTime()
                        + " GROUP BY " + table + ".name "
                        + "ORDER BY section.name," + table + ".name ASC";
            }
        }else if(interval == EMPTY){
            // Language filter without a time limit. As in the other branches, any lang other than
            // LANG_CZ means "en".
            String language;
            if(lang == LANG_CZ) 
                language = "cz";
            else
                language = "en";
            
            query += "WHERE ftype.name=? AND " + table + ".lang LIKE'%"
            + language + "%' "
            + " GROUP BY " + table + ".name ORDER BY section.name, " + table + ".name ASC";
        }else{
            // Language filter and time limit together. Only this branch also sorts by chapter
            // name.
            String language;
            if(lang == LANG_CZ) 
                language = "cz";
            else
                language = "en";
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -interval);
            Date before = calendar.getTime();
            
            query += "WHERE ftype.name=? AND " + table + ".lang LIKE'%"
            + language + "%' AND " + table 
            + ".timestamp > " + before.getTime() + " "
            + " GROUP BY " + table + ".name "
            + "ORDER BY section.name, chapter.name, " + table + ".name ASC";
        }
        
        try{
            db = getReadableDatabase();
            Cursor crs = db.rawQuery(query, new String[]{String.valueOf(name)});
            
            // The WHERE on ftype.name only passes rows where all three joins matched, so
            // section.name is never null and the .equals below never meets a null. The ftype
            // fields are read from the first row.
            if(crs.moveToFirst()){
                ftype.setName(crs.getString(10));
                ftype.setTimestamp(crs.getLong(11));
                ftype.setPath(crs.getString(12));
                
                String current_section, last_section;
                last_section ="";
                int section_position = -1;
                Section section;
                do{
                    current_section = crs.getString(7);
                    
                    FileEntity fe = new FileEntity();
                    fe.setName(crs.getString(0));
                    fe.setLang(crs.getString(1));
                    fe.setFname(crs.getString(2));
                    fe.setFsize(crs.getInt(3));
                    fe.setTimestamp(crs.getLong(4));
                    fe.setLocal_path(crs.getString(5));
                    fe.setFav(crs.getInt(6));
                    fe.setDes_en(crs.getString(13));
                    fe.setDes_cz(crs.getString(14));
                    fe.setStatus(crs.getInt(18));

                    if(current_section.equals(last_section)){
                        section = ftype.getSections().get(section_position);
                    }else{
                        section_position++;
                        section = new Section();
                        last_section = current_section;
                        section.setParent(ftype.getName());
                        section.setName(crs.getString(7));
                        section.setDes_cz(crs.getString(8));
                        section.setDes_en(crs.getString(9));
                        ftype.getSections().add(section);
                    }

                    // Each file row becomes a Chapter carrying the file's name and descriptions,
                    // with the section name as parent. The other fields read into fe don't reach
                    // the tree.
                    Chapter chapter = new Chapter(fe.getName(),fe.getDes_cz(), fe.getDes_en(), section.getName());
                    section.getEntities().add(chapter);
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        return ftype;
    }
    
    /**
     * Returns the ftype path of the section a file belongs to. It joins through parent_section
     * first and through parent when that finds nothing. It returns "" when neither finds a row or
     * on an SQLiteException. Example: a file whose parent_section names a section under an ftype
     * with path P returns P without running the second query.
     */
    public synchronized String getUrlPath(FileEntity e){
        
        String url_part = "";
        
        SQLiteDatabase db = null;
        
        Cursor crs;
        try{
            db = getReadableDatabase();
            crs = db.rawQuery("select ftype.path FROM file "
                    + "JOIN section ON section.name = file.parent_section "
                    + "JOIN ftype ON ftype.name = section.parent WHERE fname =?", new String[]{String.valueOf(e.getFname())});
            if(crs.moveToFirst()){
                url_part = crs.getString(0);
            }else{
                // The first cursor is closed before crs is reassigned, so only one cursor is open
                // at a time.
                crs.close();
                crs = db.rawQuery("select ftype.path FROM file "
                        + "JOIN section ON section.name = file.parent "
                        + "JOIN ftype ON ftype.name = section.parent WHERE fname =?", new String[]{String.valueOf(e.getFname())});
                if(crs.moveToFirst()){
                url_part = crs.getString(0);
                }
            }
            crs.close();
        }catch(SQLiteException ex){
            ex.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
        return url_part;
    }
    
    /**
     * Writes only the entity's current status to each file row with its fname, leaving local
     * unchanged. The caller sets the status value before calling.
     */
    public synchronized void setAsFailed(FileEntity fe){
        SQLiteDatabase db = null;
        
        try{
            db = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("status", fe.getStatus());
            
            db.update("file", cv, "fname=?", new String[]{String.valueOf(fe.getFname())});
        }catch(SQLiteException ex){
            ex.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
    }
    
    /**
     * Stores the local path and status for each file row with the entity's fname and reports
     * whether at least one row changed. It returns false when no row has that fname or when an
     * SQLiteException is caught.
     */
    public synchronized boolean saveLocalPath(FileEntity fe){
        
        SQLiteDatabase db = null;
        boolean success = false;
                
        try{
            db = getWritableDatabase();
            
            ContentValues cv = new ContentValues();
            cv.put("local", fe.getLocal_path());
            cv.put("status", fe.getStatus());
            
            int result = db.update("file", cv, "fname=?", new String[]{String.valueOf(fe.getFname())});
            
            if(result > 0)
                success = true;
            else
                success = false;
            
        }catch(SQLiteException ex){
            ex.printStackTrace();
            success = false;
        }finally{
            if(db != null) db.close();
        }
        
        return success;
    }
    
    /**
     * Removes log entries whose own timestamp is more than 29 days before now, deleting each
     * entry's local file from disk before its log row. Example: if now is day 40, the cutoff is
     * day 11, so an entry timestamped day 5 goes and one timestamped day 20 stays. Entries without
     * a path, or whose file no longer exists, skip the disk step.
     */
    public synchronized void cleanLog(){
        SQLiteDatabase db = null;

        try{
            db = getWritableDatabase();
            
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DATE, -29);
            Date before = calendar.getTime();
            
            // The cutoff is written into the SQL as a number, in milliseconds since the epoch, to
            // compare with the stored timestamp.
            Cursor crs = db.rawQuery("SELECT fname,local,timestamp FROM file_log WHERE timestamp<" + before.getTime(), null);
            
            if(crs.moveToFirst()){
                do{
                    String path = crs.getString(1);
                    if(path != null){
                        File f = new File(path);
                        if(f.exists()){
                            // The boolean from delete is ignored, so the log row is removed
                            // whether or not the file could be deleted.
                            f.delete();
                        }
                    }
                    long timestamp = crs.getLong(2);
                    
                    // Matching timestamp, fname and local together targets the log row just read,
                    // so log rows of the same file with other timestamps or paths stay. A row never
                    // downloaded has no local path, and matches as "".
                    db.delete("file_log", "timestamp=? AND fname=? AND IFNULL(local,'')=?", new String[]{String.valueOf(timestamp), crs.getString(0), path == null ? "" : path});
                }while(crs.moveToNext());
            }
            crs.close();
        }catch(SQLiteException e){
            e.printStackTrace();
        }finally{
            if(db != null) db.close();
        }
    }
}
