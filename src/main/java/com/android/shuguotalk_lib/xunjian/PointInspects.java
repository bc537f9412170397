/*
 * Holds one check item attached to an inspection point and converts its option list between a JSON
 * string and typed item objects. setChecks stores the raw JSON and parses it at once with
 * convertStrToCheckItem, using the current inspectType. So setInspectType has to be called first;
 * otherwise type 0 matches no case and checksList becomes empty. convertCheckItemToStr goes the
 * other way, reducing a list of choose items to a string of the IDs marked checked by default. Two
 * instances are equal when pointId and inspectId match, whatever the other fields hold.
 */
package com.android.shuguotalk_lib.xunjian;

import com.android.logger.MLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 巡检点对应的检查项
 */

public class PointInspects {
    public final static String TAG="PointInspects";
    /**
     * This is the only type value either converter handles; any other type gives an empty string
     * or an empty list.
     */
    public final static int INSPECT_TYPE_CHOOSE=1;

    private long pointId;//点ID
    private String code;//	点编码
    private String name;//	点名称
    private long inspectId;//	检查项ID
    private int inspectType;//	检查项类别，1-选择
    private String inspectName;//	检查项标题
    private String inspectRemark;//	检查项备注
    private int inspectReq;//	是否必检
    private int inspectMulti;	//是否多选
    /**
     * Raw option JSON as passed to setChecks; checksList holds its parsed form and is replaced
     * each time setChecks runs.
     */
    private String checks;	//检查项选项列表,JSON串
    private List<PointInspect_Item> checksList;

    public static String convertCheckItemToStr(int type/*检查类型*/,List<PointInspect_Item> list){
        // Null or empty input returns an empty string before the log call, so nothing is logged
        // for it.
        if(list==null || list.size()<1)return "";

        MLog.i(TAG,"convertCheckItemToStr input:["+type+"],"+list);
        String ret="";
        switch (type){
            case INSPECT_TYPE_CHOOSE:
                // 收集默认选中项的ID，以逗号分隔
                try {
                    List<String> checked=new ArrayList<>();
                    for(PointInspect_Item item:list){
                        // The cast assumes every item is a PointInspect_Choose; any other subtype
                        // throws, the catch below swallows it, and ret keeps its initial empty
                        // string.
                        PointInspect_Choose choose=(PointInspect_Choose)item;
                        if(choose.isItemDefChecked())
                            checked.add(""+choose.getInspectId());
                    }
                    if(checked.size()>0){
                        // List.toString gives bracketed text separated by comma and space; cutting
                        // the first and last characters leaves the IDs, e.g. checked IDs 5 and 9
                        // give "[5, 9]" and then "5, 9".
                        ret=checked.toString();
                        ret=ret.substring(1,ret.length()-1);
                    }else
                        ret="";
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;

        }
        MLog.i(TAG,"convertCheckItemToStr output:"+ret);
        return ret;
    }

    public static List<PointInspect_Item> convertStrToCheckItem(int type/*检查类型*/,String jsonStr){
        List<PointInspect_Item> itemList=new ArrayList<>();

        try{
            // A malformed string throws here or in the loop; the catch below logs it and the
            // method returns the items added before the failure, possibly none.
            JSONArray array=new JSONArray(jsonStr);
            switch (type){
                case INSPECT_TYPE_CHOOSE:
                    for(int i=0;i<array.length();i++){
                        PointInspect_Choose choose=new PointInspect_Choose();
                        JSONObject object=array.getJSONObject(i);
                        // Each element must carry itemId, itemName, itemDefChecked and itemDefOK;
                        // a missing key throws and stops the loop at that element.
                        choose.setInspectId(object.getLong("itemId"));
                        choose.setItemName(object.getString("itemName"));
                        // The flags are ints where only 1 means true; e.g.
                        // {"itemId":7,"itemName":"A","itemDefChecked":1,"itemDefOK":0} gives a
                        // choose item with ID 7, checked by default and not OK by default.
                        choose.setItemDefChecked(1==object.getInt("itemDefChecked"));
                        choose.setItemDefOK(1==object.getInt("itemDefOK"));
                        itemList.add(choose);
                    }
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return itemList;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PointInspects that = (PointInspects) o;
        // Identity is the pair of point and check item; names, type and options are not compared.
        if (pointId != that.pointId)
            return false;
        return inspectId == that.inspectId;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines the two
        // with the usual 31 multiplier, over the same fields equals compares.
        int result = (int) (pointId ^ (pointId >>> 32));
        result = 31 * result + (int) (inspectId ^ (inspectId >>> 32));
        return result;
    }

    public long getPointId() {
        return pointId;
    }

    public void setPointId(long pointId) {
        this.pointId = pointId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getInspectName() {
        return inspectName;
    }

    public void setInspectName(String inspectName) {
        this.inspectName = inspectName;
    }

    public String getInspectRemark() {
        return inspectRemark;
    }

    public void setInspectRemark(String inspectRemark) {
        this.inspectRemark = inspectRemark;
    }

    public int getInspectReq() {
        return inspectReq;
    }

    public void setInspectReq(int inspectReq) {
        this.inspectReq = inspectReq;
    }

    public int getInspectMulti() {
        return inspectMulti;
    }

    public void setInspectMulti(int inspectMulti) {
        this.inspectMulti = inspectMulti;
    }

    public String getChecks() {
        return checks;
    }

    public void setChecks(String checks) {
        this.checks = checks;
        // Parses with the type set at this moment; a later setInspectType does not reparse the
        // list.
        setChecksList(convertStrToCheckItem(inspectType,checks));
    }

    public List<PointInspect_Item> getChecksList() {
        return checksList;
    }

    public void setChecksList(List<PointInspect_Item> checksList) {
        this.checksList = checksList;
    }

    @Override
    public String toString() {
        return "PointInspects{" +
                "pointId=" + pointId +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", inspectId=" + inspectId +
                ", inspectType=" + inspectType +
                ", inspectName='" + inspectName + '\'' +
                ", inspectRemark='" + inspectRemark + '\'' +
                ", inspectReq=" + inspectReq +
                ", inspectMulti=" + inspectMulti +
                ", checks='" + checks + '\'' +
                '}';
    }
}
