/*
 * Holds eleven string fields for one alert. The class declares no constructor, getter or setter,
 * so toString is the only member here that reads them.
 */
package com.android.shuguotalk_lib.alert;

public class AlertMessage {
    private String deviceSn;
    private String customerName;
    private String customerAddress;
    private String customerLat;
    private String customerLng;
    private String customerLegalName;
    private String customerLegalPhone;
    private String policeStationName;
    private String policeStationLat;
    private String policeStationLng;
    private String createTime;

    /**
     * Prints each field as label='value', so an unset field shows as 'null'. Some labels differ
     * from their field names, for example devicesn for deviceSn.
     */
    @Override
    public String toString() {
        return "AlertMessage{" +
                "devicesn='" + deviceSn + '\'' +
                ", customerName='" + customerName + '\'' +
                ", customerAddress='" + customerAddress + '\'' +
                ", customerLat='" + customerLat + '\'' +
                ", customerLng='" + customerLng + '\'' +
                ", customerLegalName='" + customerLegalName + '\'' +
                ", customerLegalPhone='" + customerLegalPhone + '\'' +
                ", policestaionName='" + policeStationName + '\'' +
                ", policestaionLat='" + policeStationLat + '\'' +
                ", policestaionLng='" + policeStationLng + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
