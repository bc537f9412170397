/*
 * Holds one location fix with its type, times and address, and converts coordinates between
 * systems. transform computes an offset point from polynomial and sine terms scaled by the
 * ellipsoid constants; converToGps84 approximately reverses that offset for network-type points,
 * and convertGPS2BaiduGPS turns GPS-type points into Baidu coordinates with the Baidu map SDK
 * converter. Both converters change the given object in place, so callers clone it first when the
 * original must be kept.
 */
package com.android.shuguotalk_lib.location;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.Serializable;

/**
 * 坐标值
 *
 */
public class SGLocation implements Serializable,Cloneable
{
	private static final long serialVersionUID = 4392700052027377221L;
	  private String address;
	  private double altitude;
	  private double latitude;
	  private double longitude;
	  private LocationType resultType;
	  /**
	   * Fix time in milliseconds; the location service compares it with System.currentTimeMillis.
	   */
	  private long timeL;
	
	  //以下两个常量为国测局制定标准的常量
	  public static final double a = 6378245.0D;
	  /**
	   * Eccentricity squared of the ellipsoid with semi-major axis a; transform repeats both
	   * values as literals, so changing these fields does not change its result.
	   */
	  public static final double ee = 0.00669342162296594323D;
	  /**
	   * Text form of the time, set separately from timeL; nothing here keeps the two in step.
	   */
	  private String time;
	  private double weight;

  
	  /**
	   * 将坐标系设置为gps84
	   * @param location 想要设置纠偏的坐标值
	   */
	  public static void converToGps84(SGLocation location)
	  {
	    // Only network-type points change. The inverse is approximated in one step: if transform
	    // maps p to p plus an offset, p minus that offset is taken as the source, that is 2p −
	    // transform(p).
	    if ((location != null) && (SGLocation.LocationType.TYPE_NET.equals(location.getResultType())))
	    {
	      double[] arr = transform(location.getLatitude(), location.getLongitude());
	      location.setLongitude(2.0D * location.getLongitude() - arr[1]);
	      location.setLatitude(2.0D * location.getLatitude() - arr[0]);
	    }
	  }
	
	  
	  /**
	   * 将gps84坐标转换为百度坐标系
	   * @param location 需要纠偏的坐标值
	   */
	  public static void convertGPS2BaiduGPS(SGLocation location)
	  {
	    if ((location != null) && (SGLocation.LocationType.TYPE_GPS.equals(location.getResultType())))
	    {
	      // A zero latitude or longitude is left as it is, so an empty fix is not turned into a
	      // nonzero Baidu point.
	      if ((location.getLatitude() == 0.0D) || (location.getLongitude() == 0.0D))
	        return;
	      CoordinateConverter converter = new CoordinateConverter();
	      converter.from(CoordinateConverter.CoordType.GPS);
	      converter.coord(new LatLng(location.getLatitude(), location.getLongitude()));
	      LatLng latLng = converter.convert();
	      location.setLatitude(latLng.latitude);
	      location.setLongitude(latLng.longitude);
	    }
	  }

	  /**
	   * 坐标系之间映射转换
	   * @param lat 纬度
	   * @param lon 经度
	   * @return 相应的坐标系经纬度
	   */
	  public static final double[] transform(double lat, double lon)
	  {
	    // The offset is computed in a frame centred on 105°E, 35°N, then scaled from these unit
	    // values into degrees using the local radii of the ellipsoid.
	    double dLat = transformLat(lon - 105.0D, lat - 35.0D);
	    double dLon = transformLon(lon - 105.0D, lat - 35.0D);
	    double radLat = lat / 180.0D * 3.141592653589793D;
	    double magic = Math.sin(radLat);
	    magic = 1.0D - 0.00669342162296594323D * magic * magic;
	    double sqrtMagic = Math.sqrt(magic);

	    // 6335552.717… equals a × (1 − ee), so the divisor is the meridian radius a(1 − ee) / (1 −
	    // ee·sin²lat)^1.5 times π / 180.
	    dLat = dLat * 180.0D / (6335552.717000426D / (magic * sqrtMagic) * 3.141592653589793D);

	    // a / √magic is the prime-vertical radius; times cos(lat) it gives the radius of the
	    // parallel, so the same offset spans more degrees of longitude toward the poles.
	    dLon = dLon * 180.0D / (6378245.0D / sqrtMagic * Math.cos(radLat) * 3.141592653589793D);

	    return new double[] { lat + dLat, lon + dLon };
	  }
	  
	  public static double transformLat(double x, double y)
	  {
	    double d = -100.0D + 2.0D * x + 3.0D * y + 0.2D * y * y + 0.1D * x * y + 0.2D * Math.sqrt(Math.abs(x));
	    d = d + 2.0D * (20.0D * Math.sin(6.0D * x * 3.141592653589793D) + 20.0D * Math.sin(2.0D * x * 3.141592653589793D)) / 3.0D + 2.0D * (20.0D * Math.sin(y * 3.141592653589793D) + 40.0D * Math.sin(y / 3.0D * 3.141592653589793D)) / 3.0D + 2.0D * (160.0D * Math.sin(y / 12.0D * 3.141592653589793D) + 320.0D * Math.sin(y * 3.141592653589793D / 30.0D)) / 3.0D;
	    return d;
	  }
	
	  public static double transformLon(double x, double y)
	  {
	    double d = 300.0D + x + 2.0D * y + 0.1D * x * x + 0.1D * x * y + 0.1D * Math.sqrt(Math.abs(x));
	    d = d + 2.0D * (20.0D * Math.sin(6.0D * x * 3.141592653589793D) + 20.0D * Math.sin(2.0D * x * 3.141592653589793D)) / 3.0D + 2.0D * (20.0D * Math.sin(x * 3.141592653589793D) + 40.0D * Math.sin(x / 3.0D * 3.141592653589793D)) / 3.0D + 2.0D * (150.0D * Math.sin(x / 12.0D * 3.141592653589793D) + 300.0D * Math.sin(x / 30.0D * 3.141592653589793D)) / 3.0D;
	    return d;
	  }
  
  /**
   * Shallow copy through Object.clone; returns null if cloning fails.
   */
  @Override
  public SGLocation clone(){
    try
    {
      SGLocation result = (SGLocation)super.clone();
      result.setResultType(this.resultType);
     return result;
    } catch (Exception e)
    {
      return null;
    }
  }
  
  public String getAddress()
  {
    return this.address;
  }

  public double getAltitude()
  {
    return this.altitude;
  }

  public double getLatitude()
  {
    return this.latitude;
  }

  public double getLongitude()
  {
    return this.longitude;
  }

  public SGLocation.LocationType getResultType()
  {
    return this.resultType;
  }

  public String getTime()
  {
    return this.time;
  }

  public long getTimeL()
  {
    return this.timeL;
  }

  public double getWeight()
  {
    return this.weight;
  }

  public void setAddress(String address)
  {
    this.address = address;
  }

  public void setAltitude(double altitude)
  {
    this.altitude = altitude;
  }

  public void setLatitude(double latitude)
  {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude)
  {
    this.longitude = longitude;
  }

  public void setResultType(SGLocation.LocationType resultType)
  {
    this.resultType = resultType;
  }

  public void setTime(String time)
  {
    this.time = time;
  }

  public void setTimeL(long timeL)
  {
    this.timeL = timeL;
  }

  public void setWeight(double weight)
  {
    this.weight = weight;
  }
  
  /**
   * resultType must be set, since its value string is read.
   */
  public String toString()
  {
    return "SGLocation{latitude=" + this.latitude + ", longitude=" + this.longitude + ", altitude=" + this.altitude + ", time='" + this.time + '\'' + ", timeL='" + this.timeL + '\'' + ", address='" + this.address + '\'' + ", resultType=" + this.resultType.value + '}';
  }
  
  public static enum LocationType
  {
	  //网络位置和gps位置
    TYPE_NET("net"), TYPE_GPS("gps");

    /**
     * Sent as the "type" field when the location service reports a point.
     */
    public String value;

    private LocationType(String value)
    {
      this.value = value;
    }
  }
}
