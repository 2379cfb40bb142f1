/*
 * Describes one story listing: sender and receiver names, title, categories, description, image
 * address, language, upload date, message and view counts, a minimum supported version string and
 * a list of integer ad positions. It holds data only. Every field is private and reached through a
 * matching getter and setter, with no checks or derived values.
 */
package in.lordaza.blushedd.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Story {
    private String SENDER_NAME;
    private String RECEIVER_NAME;
    private String STORY_NAME;
    private List<String> STORY_CATEGORIES;
    private String DESCRIPTION;
    private String IMAGE_URL;
    private String LANGUAGE;
    /**
     * Holds the Date object passed in, not a copy, so later changes to it show through
     * getUPLOAD_DATE.
     */
    private Date UPLOAD_DATE;
    /**
     * MESSAGE_COUNT and VIEWS are plain ints with no range checks; the setters accept any value,
     * negatives included.
     */
    private int MESSAGE_COUNT;
    private int VIEWS;
    /**
     * Kept as a string, so any comparison against an app version is left to the caller.
     */
    private String MINIMUM_SUPPORTED_VERSION;
    /**
     * Stored by reference; getADS_LOCATION hands back this same list, so a caller's edits change
     * this story.
     */
    private ArrayList<Integer> ADS_LOCATION;

    /**
     * Leaves every reference null, including both lists, and both counts at 0, so callers must
     * handle null categories and ad positions.
     */
    public Story(){

    }

    /**
     * Takes every field in declaration order and assigns each one as given, with no copying of the
     * two lists and no null checks.
     */
    public Story(String SENDER_NAME, String RECEIVER_NAME, String STORY_NAME,
                 List<String> STORY_CATEGORIES, String DESCRIPTION, String IMAGE_URL,
                 String LANGUAGE, Date UPLOAD_DATE, int MESSAGE_COUNT,
                 int VIEWS, String MINIMUM_SUPPORTED_VERSION,ArrayList<Integer> ADS_LOCATION) {

        this.SENDER_NAME = SENDER_NAME;
        this.RECEIVER_NAME = RECEIVER_NAME;
        this.STORY_NAME = STORY_NAME;
        this.STORY_CATEGORIES = STORY_CATEGORIES;
        this.DESCRIPTION = DESCRIPTION;
        this.IMAGE_URL = IMAGE_URL;
        this.LANGUAGE = LANGUAGE;
        this.UPLOAD_DATE = UPLOAD_DATE;
        this.MESSAGE_COUNT = MESSAGE_COUNT;
        this.VIEWS = VIEWS;
        this.MINIMUM_SUPPORTED_VERSION = MINIMUM_SUPPORTED_VERSION;
        this.ADS_LOCATION=ADS_LOCATION;
    }

    public void setMINIMUM_SUPPORTED_VERSION(String MINIMUM_SUPPORTED_VERSION) {
        this.MINIMUM_SUPPORTED_VERSION = MINIMUM_SUPPORTED_VERSION;
    }

    public ArrayList<Integer> getADS_LOCATION() {
        return ADS_LOCATION;
    }

    public void setADS_LOCATION(ArrayList<Integer> ADS_LOCATION) {
        this.ADS_LOCATION = ADS_LOCATION;
    }

    public String getSENDER_NAME() {
        return SENDER_NAME;
    }

    public void setSENDER_NAME(String SENDER_NAME) {
        this.SENDER_NAME = SENDER_NAME;
    }

    public String getRECEIVER_NAME() {
        return RECEIVER_NAME;
    }

    public void setRECEIVER_NAME(String RECEIVER_NAME) {
        this.RECEIVER_NAME = RECEIVER_NAME;
    }

    public String getSTORY_NAME() {
        return STORY_NAME;
    }

    public void setSTORY_NAME(String STORY_NAME) {
        this.STORY_NAME = STORY_NAME;
    }

    public List<String> getSTORY_CATEGORIES() {
        return STORY_CATEGORIES;
    }

    public void setSTORY_CATEGORIES(List<String> STORY_CATEGORIES) {
        this.STORY_CATEGORIES = STORY_CATEGORIES;
    }

    public String getDESCRIPTION() {
        return DESCRIPTION;
    }

    public void setDESCRIPTION(String DESCRIPTION) {
        this.DESCRIPTION = DESCRIPTION;
    }

    public String getIMAGE_URL() {
        return IMAGE_URL;
    }

    public void setIMAGE_URL(String IMAGE_URL) {
        this.IMAGE_URL = IMAGE_URL;
    }

    public String getLANGUAGE() {
        return LANGUAGE;
    }

    public void setLANGUAGE(String LANGUAGE) {
        this.LANGUAGE = LANGUAGE;
    }

    public Date getUPLOAD_DATE() {
        return UPLOAD_DATE;
    }

    public void setUPLOAD_DATE(Date UPLOAD_DATE) {
        this.UPLOAD_DATE = UPLOAD_DATE;
    }

    public int getMESSAGE_COUNT() {
        return MESSAGE_COUNT;
    }

    public void setMESSAGE_COUNT(int MESSAGE_COUNT) {
        this.MESSAGE_COUNT = MESSAGE_COUNT;
    }

    public int getVIEWS() {
        return VIEWS;
    }

    public void setVIEWS(int VIEWS) {
        this.VIEWS = VIEWS;
    }

    public String getMINIMUM_SUPPORTED_VERSION() {
        return MINIMUM_SUPPORTED_VERSION;
    }
}
