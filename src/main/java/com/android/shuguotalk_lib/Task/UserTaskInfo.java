/*
 * Holds one task record: string fields that default to empty and two int fields. equals compares
 * every field except mSubTaskNo and mProdAddr, and hashCode mixes a smaller subset. toJsonString
 * serialises the record to a JSON object.
 */
package com.android.shuguotalk_lib.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTaskInfo {
    public String mTaskNo = "";
    public String mSubTaskNo = "";
    public String mProduceOrgCode = "";
    public String mProduceOrgName = "";
    public String mProdCode = "";
    public String mProdName = "";
    public String mProdAddr = "";
    public String mCheckPlanNo = "";
    public String mCheckPlanName = "";
    public String mPlanOrgCode = "";
    public int mState = 0;
    public int mDelete = 0;


    @Override
    public boolean equals(Object obj) {
        UserTaskInfo oth = (UserTaskInfo) obj;
        return mTaskNo.equals(oth.mTaskNo) && mProduceOrgCode.equals(oth.mProduceOrgCode)
                && mProduceOrgName.equals(oth.mProduceOrgName) && mProdCode.equals(oth.mProdCode) && mProdName.equals(oth.mProdName)
                && mCheckPlanNo.equals(oth.mCheckPlanNo) && mCheckPlanName.equals(oth.mCheckPlanName)
                && mPlanOrgCode.equals(oth.mPlanOrgCode)
                && mState == oth.mState && mDelete == oth.mDelete;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal objects always hash alike. It
        // concatenates them and runs a base-131 polynomial over the chars, letting int overflow
        // wrap; "AB" gives 131*65+66 = 8581.
        String str = mTaskNo + mProduceOrgCode + mProdCode + mCheckPlanNo + mPlanOrgCode + mState + mDelete;
        char[] val = str.toCharArray();

        int h = 0;
        for (int i = 0; i < val.length; i++) {
            h = 131 * h + val[i];
        }

        return h;
    }

    /**
     * 将对象转换成json
     */
    public String toJsonString() {

        // Writes every field except mProdAddr under keys without the m prefix. It includes
        // SubTaskNo, which equals ignores.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("TaskNo", mTaskNo);
            jsonObject.put("ProduceOrgCode", mProduceOrgCode);
            jsonObject.put("ProduceOrgName", mProduceOrgName);
            jsonObject.put("ProdCode", mProdCode);
            jsonObject.put("ProdName", mProdName);
            jsonObject.put("CheckPlanNo", mCheckPlanNo);
            jsonObject.put("CheckPlanName", mCheckPlanName);
            jsonObject.put("PlanOrgCode", mPlanOrgCode);
            jsonObject.put("State", mState);
            jsonObject.put("Delete", mDelete);
            jsonObject.put("SubTaskNo", mSubTaskNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();


    }

}
