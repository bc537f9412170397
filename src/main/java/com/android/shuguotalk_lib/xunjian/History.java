/*
 * Holds one inspection record: the plan batch, plan and point it belongs to, its time window,
 * where and when the check happened, the NFC tag read, the inspection result and its upload
 * status. Instances are plain mutable beans filled through setters, as FAKEDATA.createHistories
 * does. Identity rests only on history_id, history_planBatchNo, plan_id and point_id, so two
 * records with the same ids but different times, results or coordinates compare equal and hash
 * alike, which matters when records are kept in sets or used as map keys.
 */
package com.android.shuguotalk_lib.xunjian;

public class History {
    /**
     * Fields with no access modifier are package-private, so other classes in this package can
     * read and write them directly without the setters.
     */
    long history_planBatchNo;
    long history_id;
    long plan_id;
    long history_upload_time;
    long history_startTime;
    long history_endTime;
    /**
     * history_time, history_upload_time and the coordinates stay 0 until set, and the String
     * fields stay null.
     */
    long history_time;
    long point_id;
    private String nfcId;
    private String nfcName;
    String address;
    String plan_name;
    String point_name;
    double latitude;
    double longitude;
    private String uploadResult;
    private long inspectId;
    private int inspectType;
    private String inspectResult;
    private String inspectResultShowStr;
    /**
     * Workers are held as one comma-joined string, for example "1,2,3,4" in the sample data,
     * rather than as a list.
     */
    String history_workers;

    public History() {
    }

    public long getHistory_planBatchNo() {
        return history_planBatchNo;
    }

    public void setHistory_planBatchNo(long history_planBatchNo) {
        this.history_planBatchNo = history_planBatchNo;
    }

    public long getHistory_id() {
        return history_id;
    }

    public void setHistory_id(long history_id) {
        this.history_id = history_id;
    }

    public long getPlan_id() {
        return plan_id;
    }

    public void setPlan_id(long plan_id) {
        this.plan_id = plan_id;
    }

    public long getHistory_upload_time() {
        return history_upload_time;
    }

    public void setHistory_upload_time(long history_upload_time) {
        this.history_upload_time = history_upload_time;
    }

    public long getHistory_startTime() {
        return history_startTime;
    }

    public void setHistory_startTime(long history_startTime) {
        this.history_startTime = history_startTime;
    }

    public long getHistory_endTime() {
        return history_endTime;
    }

    public void setHistory_endTime(long history_endTime) {
        this.history_endTime = history_endTime;
    }

    public long getHistory_time() {
        return history_time;
    }

    public void setHistory_time(long history_time) {
        this.history_time = history_time;
    }

    public String getHistory_workers() {
        return history_workers;
    }

    public void setHistory_workers(String history_workers) {
        this.history_workers = history_workers;
    }

    public long getPoint_id() {
        return point_id;
    }

    public void setPoint_id(long point_id) {
        this.point_id = point_id;
    }

    public String getNfcId() {
        return nfcId;
    }

    public void setNfcId(String nfcId) {
        this.nfcId = nfcId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public void setPlan_name(String plan_name) {
        this.plan_name = plan_name;
    }

    public String getPoint_name() {
        return point_name;
    }

    public void setPoint_name(String point_name) {
        this.point_name = point_name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }


    public long getInspectId() {
        return inspectId;
    }

    public void setInspectId(long inspectId) {
        this.inspectId = inspectId;
    }

    public int getInspectType() {
        return inspectType;
    }

    public void setInspectType(int inspectType) {
        this.inspectType = inspectType;
    }

    public String getInspectResult() {
        return inspectResult;
    }

    public void setInspectResult(String inspectResult) {
        this.inspectResult = inspectResult;
    }


    public String getUploadResult() {
        return uploadResult;
    }

    public void setUploadResult(String uploadResult) {
        this.uploadResult = uploadResult;
    }

    public String getNfcName() {
        return nfcName;
    }

    public void setNfcName(String nfcName) {
        this.nfcName = nfcName;
    }

    public String getInspectResultShowStr() {
        return inspectResultShowStr;
    }

    public void setInspectResultShowStr(String inspectResultShowStr) {
        this.inspectResultShowStr = inspectResultShowStr;
    }

    /**
     * Prints every field and quotes the string fields; the upload result appears under the label
     * upload_result.
     */
    @Override
    public String toString() {
        return "History{" +
                "history_id=" + history_id +
                ", history_planBatchNo=" + history_planBatchNo +
                ", plan_id=" + plan_id +
                ", history_upload_time=" + history_upload_time +
                ", history_startTime=" + history_startTime +
                ", history_endTime=" + history_endTime +
                ", history_time=" + history_time +
                ", upload_result=" + uploadResult +
                ", history_workers='" + history_workers + '\'' +
                ", point_id=" + point_id +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address='" + address + '\'' +
                ", plan_name='" + plan_name + '\'' +
                ", point_name='" + point_name + '\'' +
                ", nfcId='" + nfcId + '\'' +
                ", nfcName='" + nfcName + '\'' +
                ", inspectId=" + inspectId +
                ", inspectType=" + inspectType +
                ", inspectResult='" + inspectResult + '\'' +
                ", inspectResultShowStr='" + inspectResultShowStr + '\'' +
                '}';
    }

    /**
     * Requires an exact class match, so a subclass instance never equals a History; time, worker,
     * location and result fields play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        History history = (History) o;

        if (history_id != history.history_id) return false;
        if (history_planBatchNo != history.history_planBatchNo) return false;
        if (plan_id != history.plan_id) return false;
        return point_id == history.point_id;

    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its high and low halves, then combined with
        // multiplier 31 over the same four fields that equals compares, so equal records get equal
        // hashes. For example, history_id 5 with all other ids 0 gives 5*31*31*31 = 148955.
        int result = (int) (history_id ^ (history_id >>> 32));
        result = 31 * result + (int) (history_planBatchNo ^ (history_planBatchNo >>> 32));
        result = 31 * result + (int) (plan_id ^ (plan_id >>> 32));
        result = 31 * result + (int) (point_id ^ (point_id >>> 32));
        return result;
    }
}
