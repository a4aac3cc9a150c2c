package com.lorbetro.feeds.snaps;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorbetro.feeds.general.Brand;
import com.lorbetro.feeds.general.Image;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * SnapsMessage.java
 * Purpose: Basic data class for a Tokyo Fashion - Snaps message.
 */

public class SnapsMessage implements Serializable, Parcelable {
    
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 6920416216955393849L;

    /** Members **/
    private String mId;
    private String mUrlPost;
    private Date mDate;
    private String mName;
    private String mImage;
    private String mImageTwo;
    private String mImageBig;
    private String mAlt;
    private ArrayList<Image> mImages;
    private ArrayList<Brand> mBrands;
    private String mLocation;

    private int mActiveLinks; // The number of active links in the message
    
    /**
     * Feed dates look like "2014-03-05 18:30:00 +0900", where Z reads the numeric zone offset.
     * Locale.UK keeps month and day names in English whatever the device locale, so display
     * strings written here can be parsed back.
     */
    private static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.UK);
    /**
     * Only the day survives this format: "Wed 05 Mar 2014" has no time of day or zone offset.
     */
    private static SimpleDateFormat FORMATTER_DISPLAY = new SimpleDateFormat("EEE dd MMM yyyy", Locale.UK);


    /**
     * Constructor
     */
    public SnapsMessage(){
        // The lists start empty rather than null so writeToParcel can call toArray on them. Active
        // links default to 1.
        mImages = new ArrayList<Image>();
        mBrands = new ArrayList<Brand>();
        mActiveLinks = 1;
    }

    /**
     * Parcel constructor
     * @param in - Parcel.
     */
    @SuppressWarnings("deprecation")
    private SnapsMessage(Parcel in) {
        
        /** Init **/
        mImages = new ArrayList<Image>();
        mBrands = new ArrayList<Brand>();
        mActiveLinks = 1;

        /** read to should follow the same order as writeToParcel **/
        mId = in.readString();
        mUrlPost = in.readString();
        // The date arrives in display format, so setDate parses it through its fallback. After a
        // parcel round trip the date is midnight of that day in the default time zone. A null date
        // stays null.
        setDate(in.readString());
        mName = in.readString();
        mImage = in.readString();
        mImageTwo = in.readString();
        mImageBig = in.readString();
        mAlt = in.readString();
        mLocation = in.readString();
        mActiveLinks = in.readInt();

        /** Images **/
        Parcelable imagesParcel[] = in.readParcelableArray(Image.class.getClassLoader());
        // A missing array leaves the list empty. Each element is cast, so the array must hold only
        // Image instances.
        if(imagesParcel != null) {
            for (Parcelable p : imagesParcel) {
                mImages.add((Image) p);
            }
        }

        /** Brands **/
        Parcelable brandParcels[] = in.readParcelableArray(Brand.class.getClassLoader());
        // A missing array leaves the list empty. Elements must be Brand instances.
        if(brandParcels != null) {
            for (Parcelable p : brandParcels) {
                mBrands.add((Brand) p);
            }
        }
    }
    
    /**
     * getter: mId
     * @return the value of mId
     */
    public String getId() {
        return mId;
    }

    /**
     * setter: mId
     * @param id
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * getter: mUrlPost
     * @return the value of mUrlPost
     */
    public String getUrlPost() {
        return mUrlPost;
    }

    /**
     * setter: mUrlPost
     * @param urlPost
     */
    public void setUrlPost(String urlPost) {
        this.mUrlPost = urlPost;
    }

    /**
     * getter: mDate
     * @return the value of mDate
     */
    public String getDate() {
        // Formatting a null date throws. The exception is swallowed and null is returned, and
        // writeToParcel then writes that null.
        String formatted = null;
        try{
            formatted = FORMATTER_DISPLAY.format(mDate);
        }catch(Exception e){
        }
        return formatted;
    }

    /**
     * setter: mDate
     * @param date
     */
    public void setDate(String date) {
        // getDate() yields null for a missing date, which comes back here when unparcelling
        if (date == null) {
            return;
        }
        Date parsed;
        try {
            // Trimming lets feed text with surrounding whitespace still parse.
            parsed = FORMATTER.parse(date.trim());
            this.mDate = parsed;
        } catch (ParseException e1) {
            // we might of passed the date in the display format...
            try {
                parsed = FORMATTER_DISPLAY.parse(date.trim());
                this.mDate = parsed;
            } catch (ParseException e2) {
                // When neither format matches, mDate keeps its previous value.
                e2.printStackTrace();
                // TODO: log non-parsable date format model
            }
        }
    }

    /**
     * getter: mName
     * @return the value of mName
     */
    public String getName() {
        return mName;
    }

    /**
     * setter: mName
     * @param name
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * getter: mImage
     * @return the value of mImage
     */
    public String getImage() {
        return mImage;
    }

    /**
     * setter: mImage
     * @param image
     */
    public void setImage(String image) {
        this.mImage = image;
    }

    /**
     * getter: mImageTwo
     * @return the value of mImageTwo
     */
    public String getImageTwo() {
        return mImageTwo;
    }

    /**
     * setter: mImageTwo
     * @param imageTwo
     */
    public void setImageTwo(String imageTwo) {
        this.mImageTwo = imageTwo;
    }

    /**
     * getter: mImageBig
     * @return the value of mImageBig
     */
    public String getImageBig() {
        return mImageBig;
    }

    /**
     * setter: mImageBig
     * @param imageBig
     */
    public void setImageBig(String imageBig) {
        this.mImageBig = imageBig;
    }

    /**
     * getter: mAlt
     * @return the value of mAlt
     */
    public String getAlt() {
        return mAlt;
    }

    /**
     * setter: mAlt
     * @param alt
     */
    public void setAlt(String alt) {
        this.mAlt = alt;
    }

    /**
     * setter: mImages
     * @param images
     */
    public void setImages(ArrayList<Image> images) {
        this.mImages = images;
    }

    /**
     * getter: mImages
     * @return images;
     */
    public ArrayList<Image> getImages() {
        return this.mImages;
    }

    /**
     * setter: mBrands
     * @param brands
     */
    public void setBrands(ArrayList<Brand> brands) {
        this.mBrands = brands;
    }

    /**
     * getter: mBrands
     * @return brands;
     */
    public ArrayList<Brand> getBrands() {
        return this.mBrands;
    }

    /**
     * getter: location
     * @return mLocation
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * setter: location
     * @param location
     */
    public void setLocation(String location) {
        this.mLocation = location;
    }

    /**
     * getter: mActiveLinks
     * @return number of active imagelinks
     */
    public int getActiveLinks() {
        return mActiveLinks;
    }

    /**
     * setter: mActiveLinks
     */
    public void setActiveLinks(int active) {
        this.mActiveLinks = active;
    }

    /**
     * SnapsMessage.copy();
     * Simple copy operation that will return a copy of SnapsMessage.
     * @return Snaps Message object
     */
    public SnapsMessage copy(){

        // Only references are copied. The copy shares the same image list, brand list and Date
        // object, so changes made through either one show in both.
        SnapsMessage s = new SnapsMessage();

        s.mId = this.mId;
        s.mUrlPost = this.mUrlPost;
        s.mDate = this.mDate;
        s.mName = this.mName;
        s.mImage = this.mImage;
        s.mImageTwo = this.mImageTwo;
        s.mImageBig = this.mImageBig;
        s.mAlt = this.mAlt;
        s.mImages = this.mImages;
        s.mBrands = this.mBrands;
        s.mLocation = this.mLocation;

        s.mActiveLinks = this.mActiveLinks;

        return s;

    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the read order in the Parcel constructor. Reordering or adding a
        // field on one side only corrupts every later read.
        dest.writeString(mId);
        dest.writeString(mUrlPost);
        dest.writeString(getDate());
        dest.writeString(mName);
        dest.writeString(mImage);
        dest.writeString(mImageTwo);
        dest.writeString(mImageBig);
        dest.writeString(mAlt);
        dest.writeString(mLocation);
        dest.writeInt(mActiveLinks);
        dest.writeParcelableArray(mImages.toArray(new Image[mImages.size()]), 0);
        dest.writeParcelableArray(mBrands.toArray(new Brand[mBrands.size()]), 0);
    }
        
    /**
     * Android looks up this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public SnapsMessage createFromParcel(Parcel in) {
            return new SnapsMessage(in);
        }

        @Override
        public SnapsMessage[] newArray(int size) {
            return new SnapsMessage[size];
        }
    };
}
