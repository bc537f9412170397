/*
 * Holds one micro-app as Gson maps it from the server by field name. Being Serializable, it can be
 * passed whole as an Intent extra. pubType decides how the app opens, and the flags and times hold
 * the user's use of it.
 */
package jxd.eim.bean;

import java.io.Serializable;

/**
 * A micro-app the server assigns to the user (J_PUB_0002); Gson-mapped, and passed as an Intent
 * extra.
 */
public class PubPlatBean implements Serializable {

    /** How the app opens: a Cordova bundle, a web page, or a native plug-in/screen. */
    public enum PubType {
        HYBRIDAPP, WEBAPP, NATIVEAPP
    }

    /**
     * Gson matches enum constants by name, so an unknown homePage or pubType string becomes null
     * instead of raising an error.
     */
    public enum HOMEPAGE {
        APPLET
    }

    /**
     * The spelling pubID is the JSON key Gson matches, so renaming the field changes the mapping.
     */
    private String pubID;
    private String name;
    private String path;
    private String assistInfo;
    private String categoryId;
    private String categoryName;
    /**
     * createTime, updateTime and modifyTime stay unparsed strings, unlike lastUseTime.
     */
    private String createTime;
    /**
     * The file size is kept as the string the server sends, with no unit conversion here.
     */
    private String filesize;
    private String introduce;
    /**
     * A long defaulting to 0 when the JSON has no value for it.
     */
    private long lastUseTime;
    private String updateTime;
    private String modifyTime;
    /**
     * Every field must stay Serializable for the Intent extra to work; String, long, boolean and
     * both enums are.
     */
    private PubType pubType;
    private HOMEPAGE homePage;
    /**
     * All four flags read false when the JSON leaves them out.
     */
    private boolean remind;
    private boolean defaultApp;
    private boolean checked;
    private boolean top;

    public String getPubID() {
        return pubID;
    }

    public void setPubID(String pubID) {
        this.pubID = pubID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAssistInfo() {
        return assistInfo;
    }

    public void setAssistInfo(String assistInfo) {
        this.assistInfo = assistInfo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public PubType getPubType() {
        return pubType;
    }

    public void setPubType(PubType pubType) {
        this.pubType = pubType;
    }

    public HOMEPAGE getHomePage() {
        return homePage;
    }

    public void setHomePage(HOMEPAGE homePage) {
        this.homePage = homePage;
    }

    public boolean isRemind() {
        return remind;
    }

    public void setRemind(boolean remind) {
        this.remind = remind;
    }

    public boolean isDefaultApp() {
        return defaultApp;
    }

    public void setDefaultApp(boolean defaultApp) {
        this.defaultApp = defaultApp;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }
}
