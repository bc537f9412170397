/*
 * Declares the Retrofit endpoints as RxJava Flowables. Most operations POST a single form field
 * named json to the same services/params path, so that string carries the operation;
 * RequestProcessInterceptord searches the body for BusinessIDConstant.LOGIN. Response<T> results
 * suit HttpUtils.http.
 */
package jxd.eim.https;

import com.garrafen.mobile.core.bo.MobileApp;
import com.garrafen.mobile.core.bo.MobileUser;

import io.reactivex.Flowable;

import java.util.List;

import jxd.eim.bean.PubPlatBean;
import jxd.eim.bean.RosterBean;
import jxd.eim.bean.UserInfoBean;
import jxd.eim.dto.Response;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface Api {
    /**
     * The same path serves checkVersion, getFriendData, getMyPS, getPSDetail, login and
     * returnBoolean. Only the declared result type differs, and Retrofit uses that type to pick
     * how the converter parses the reply.
     */
    @FormUrlEncoded
    @POST("services/params")
    Flowable<Response<MobileApp>> checkVersion(@Field("json") String str);

    @GET("sync/getAllUser")
    @HEAD
    Flowable<Response<List<UserInfoBean>>> getAllUser();

    @FormUrlEncoded
    @POST("services/params")
    Flowable<Response<RosterBean>> getFriendData(@Field("json") String str);

    @FormUrlEncoded
    @POST("services/params")
    Flowable<Response<List<PubPlatBean>>> getMyPS(@Field("json") String str);

    @FormUrlEncoded
    @POST("services/params")
    Flowable<Response<PubPlatBean>> getPSDetail(@Field("json") String str);

    /**
     * Returns the raw body instead of Response<T>, so it fits HttpUtils.httpFile; the seven values
     * go out as separate form fields.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Flowable<ResponseBody> getToken(@Field("client_id") String str, @Field("client_secret") String str2, @Field("grant_type") String str3, @Field("scope") String str4, @Field("username") String str5, @Field("password") String str6, @Field("version") String str7);

    @FormUrlEncoded
    @POST("services/params")
    Flowable<Response<MobileUser>> login(@Field("json") String str);

    @FormUrlEncoded
    @POST("services/params")
    Flowable<Response<Boolean>> returnBoolean(@Field("json") String str);

    /**
     * Sends three text parts and one file part as a multipart body.
     */
    @Multipart
    @POST("upLoad/upload")
    Flowable<Response<Boolean>> upImage(@Part("id") RequestBody requestBody, @Part("type") RequestBody requestBody2, @Part("companyId") RequestBody requestBody3, @Part MultipartBody.Part part);
}
