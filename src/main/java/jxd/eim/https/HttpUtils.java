/*
 * Builds one process-wide set of Retrofit clients and runs RxJava request pipelines for callers.
 * The constructor of the single enum constant creates four Api instances that differ in base URL,
 * interceptors, converter and timeouts. http unwraps Response<T> envelopes and httpFile passes raw
 * bodies. Both run network work on IO threads, map errors through ExceptionEngine and deliver
 * results on the Android main thread.
 */
package jxd.eim.https;

import android.util.Log;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import jxd.eim.dto.Response;
import jxd.eim.https.convert.MyGsonConverterFactory;
import jxd.eim.https.error.ExceptionEngine;
import jxd.eim.utils.BaseConfig;
import jxd.eim.utils.GsonUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscription;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * With a single enum constant, the clients are built once, when the class is first initialised.
 */
public enum HttpUtils {
    HttpUtils;

    public Api api;
    /**
     * Read in the constructor: api takes both values for its connect, write and read timeouts, and
     * uploadApi takes only the unit.
     */
    public int DEFAULT_TIMEOUT_TIME = 15;
    public TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;
    public Api noTokenApi;
    public Api tokenApi;
    public Api uploadApi;

    private HttpUtils() {
        // The clients below share these interceptor instances: tokenInterceptor is used by api and
        // uploadApi, and requestProcessInterceptor by api and noTokenApi.
        TokenInterceptord tokenInterceptor = new TokenInterceptord();
        RequestProcessInterceptord requestProcessInterceptor = new RequestProcessInterceptord();
        this.api = new Retrofit.Builder().baseUrl(BaseConfig.WebUrl).client(new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(tokenInterceptor).addInterceptor(requestProcessInterceptor).connectTimeout((long) this.DEFAULT_TIMEOUT_TIME, this.DEFAULT_TIME_UNIT).writeTimeout((long) this.DEFAULT_TIMEOUT_TIME, this.DEFAULT_TIME_UNIT).readTimeout((long) this.DEFAULT_TIMEOUT_TIME, this.DEFAULT_TIME_UNIT).build()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(MyGsonConverterFactory.create()).build().create(Api.class);
        // uploadApi does not pass through RequestProcessInterceptord. It uses 29 s timeouts, no
        // retry on connection failure and the stock Gson converter.
        this.uploadApi = new Retrofit.Builder().baseUrl(BaseConfig.WebUrl).client(new OkHttpClient.Builder().retryOnConnectionFailure(false).addInterceptor(tokenInterceptor).connectTimeout(29, this.DEFAULT_TIME_UNIT).writeTimeout(29, this.DEFAULT_TIME_UNIT).readTimeout(29, this.DEFAULT_TIME_UNIT).build()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build().create(Api.class);
        // noTokenApi has request processing but no token interceptor, and it sets only a connect
        // timeout, leaving OkHttp defaults for read and write.
        this.noTokenApi = new Retrofit.Builder().baseUrl(BaseConfig.WebUrl).client(new OkHttpClient.Builder().retryOnConnectionFailure(true).addInterceptor(requestProcessInterceptor).connectTimeout(15, TimeUnit.SECONDS).build()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(MyGsonConverterFactory.create()).build().create(Api.class);
        // tokenApi is the only client on BaseConfig.TokenWebUrl and the only one without
        // interceptors.
        this.tokenApi = new Retrofit.Builder().baseUrl(BaseConfig.TokenWebUrl).client(new OkHttpClient.Builder().retryOnConnectionFailure(true).connectTimeout(15, TimeUnit.SECONDS).build()).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build().create(Api.class);
    }

    /**
     * isSuccess throws ApiException for a failed call. Null data becomes a bare Object, because RxJava map may not
     * emit null.
     */
    private <T> T apply(Response<T> response) {
        // Logs the whole envelope, data included, at debug level before it is checked.
        Log.d("op", "--------------------->result" + GsonUtil.getInstance().toJson(response));
        response.isSuccess();
        if (response.getData() == null) {
            response.setData((T) new Object());
        }
        return response.getData();
    }

    /**
     * Requests Long.MAX_VALUE items, which Reactive Streams treats as unbounded demand, so
     * back-pressure never holds the source back.
     */
    static void requestUnboundedFirst(Subscription s) throws Exception {
        s.request(Long.MAX_VALUE);
    }

    static void requestUnboundedSecond(Subscription s) throws Exception {
        s.request(Long.MAX_VALUE);
    }

    private ResponseBody toFile(ResponseBody response) {
        return response;
    }

    ResponseBody toFileBody(ResponseBody response) {
        return toFile(response);
    }

    Object applyResponse(Response response) {
        return apply(response);
    }

    /**
     * The IO scheduler runs the request. throttleFirst passes the first item and drops any others
     * that arrive within the next second. Callbacks run on the main thread. The fourth subscribe
     * argument receives the Subscription, and nothing is emitted until items are requested.
     */
    public <T> Disposable http(Flowable<Response<T>> flowable, Consumer<T> onNext, Consumer<Throwable> onError, Action onComplete) {
        return flowable.map(new ResponseMapperFunction(this)).onErrorResumeNext(new Function<Throwable, Publisher<? extends T>>() {
            @Override
            public Publisher<? extends T> apply(@NonNull Throwable throwable) throws Exception {
                // Every failure, including one thrown while mapping, reaches onError as the
                // exception built by ExceptionEngine rather than the raw Throwable.
                return Flowable.error(ExceptionEngine.handleException(throwable));
            }
        }).subscribeOn(Schedulers.io()).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(onNext, onError, onComplete, new Lambda2Consumer());
    }

    /**
     * Runs the same pipeline as http for raw bodies: it maps through ResponseBodyMapperFunction
     * and uses Lambda4Consumer as the subscription handler.
     */
    public <T> Disposable httpFile(Flowable<ResponseBody> flowable, Consumer<ResponseBody> onNext, Consumer<Throwable> onError, Action onComplete) {
        return flowable.map(new ResponseBodyMapperFunction(this)).onErrorResumeNext(new Function<Throwable, Publisher<? extends ResponseBody>>() {
            @Override
            public Publisher<? extends ResponseBody> apply(@NonNull Throwable throwable) throws Exception {
                return Flowable.error(ExceptionEngine.handleException(throwable));
            }
        }).subscribeOn(Schedulers.io()).throttleFirst(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io()).subscribe(onNext, onError, onComplete, new Lambda4Consumer());
    }

    public void setConnectTimeOut(int timeoutTime, TimeUnit unit) {
        this.DEFAULT_TIMEOUT_TIME = timeoutTime;
        this.DEFAULT_TIME_UNIT = unit;
    }
}
