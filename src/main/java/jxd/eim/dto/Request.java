package jxd.eim.dto;

import com.garrafen.mobile.core.bo.MobileClient;

import java.util.List;

/**
 * Body of a services/params call, sent as the form field "json": the business id, its
 * positional parameters and the client that sends it.
 */
public class Request {
    private String businessID;
    private List<String> params;
    /**
     * Set here and with no setter, so getClient never returns null and callers fill in the client
     * it returns.
     */
    private MobileClient client = new MobileClient();

    public void setBusinessID(String businessID) {
        this.businessID = businessID;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }

    public MobileClient getClient() {
        return client;
    }
}
