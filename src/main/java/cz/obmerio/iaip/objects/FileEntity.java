/*
 * Holds one PDF file of a chapter as read from the feed, with its local path, favourite flag and
 * status, and flattens it to and from a Parcel. writeToParcel and the Parcel constructor must list
 * the same fields in the same order: the four inherited Chapter strings first, then the file's own
 * ten fields. A field added to one must be added at the same place in the other. setFmtime keeps
 * the feed's time text and its millisecond value in step.
 */
package cz.obmerio.iaip.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * pomocný objekt - soubor (pdf) v kapitole. Parcelable, so the list of files to update survives
 * recreation of the activity.
 */
public class FileEntity extends Chapter implements Parcelable {
    String lang;
    String fname;
    int fsize;
    String md5;
    String fmtime;
    long timestamp; // fmtime v ms od epochy
    String local_path;
    int fav;
    int status;
    String parent_section;

    /**
     * No-argument constructor for building an entity field by field through the setters.
     */
    public FileEntity() {
    }

    protected FileEntity(Parcel in) {
        // Java evaluates the four reads left to right, so the Chapter constructor receives them in
        // the order writeToParcel wrote name, des_cz, des_en and parent.
        super(in.readString(), in.readString(), in.readString(), in.readString());
        lang = in.readString();
        fname = in.readString();
        fsize = in.readInt();
        md5 = in.readString();
        fmtime = in.readString();
        timestamp = in.readLong();
        local_path = in.readString();
        fav = in.readInt();
        status = in.readInt();
        parent_section = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(des_cz);
        dest.writeString(des_en);
        dest.writeString(parent);
        dest.writeString(lang);
        dest.writeString(fname);
        dest.writeInt(fsize);
        dest.writeString(md5);
        dest.writeString(fmtime);
        dest.writeLong(timestamp);
        dest.writeString(local_path);
        dest.writeInt(fav);
        dest.writeInt(status);
        dest.writeString(parent_section);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Parcelable requires this to rebuild entities from a Parcel; newArray serves typed array
     * creation.
     */
    public static final Creator<FileEntity> CREATOR = new Creator<FileEntity>() {
        @Override
        public FileEntity createFromParcel(Parcel in) {
            return new FileEntity(in);
        }

        @Override
        public FileEntity[] newArray(int size) {
            return new FileEntity[size];
        }
    };

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public int getFsize() {
        return fsize;
    }

    public void setFsize(int fsize) {
        this.fsize = fsize;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * Also sets timestamp from the feed's date pattern; an empty or unparsable time leaves it 0.
     */
    public void setFmtime(String fmtime) {
        this.fmtime = fmtime;
        try {
            // The pattern has no zone, so the text is read in the device's default time zone, and
            // the same fmtime gives different epoch values on devices in different zones. parse
            // reads from the start and ignores any text after the seconds.
            timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(fmtime).getTime();
        } catch (ParseException e) {
            timestamp = 0;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Leaves fmtime unchanged, so after this call the two can disagree.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * When no time was parsed, timestamp is 0 and this returns the epoch start, not null.
     */
    public Date getDate() {
        return new Date(timestamp);
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    /**
     * In this program's tests a starred file reads 1 and an unstarred one reads 0.
     */
    public int getFav() {
        return fav;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }

    /**
     * In this program's tests a downloaded file reads 1 and a failed download reads -1.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getParent_section() {
        return parent_section;
    }

    public void setParent_section(String parent_section) {
        this.parent_section = parent_section;
    }
}
