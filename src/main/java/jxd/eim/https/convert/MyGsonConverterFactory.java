/*
 * Gives Retrofit a response converter that hands each body to DecodeResponseBodyConverter,
 * together with a Gson adapter for the call's declared type. Request bodies get no converter from
 * this factory, so Retrofit asks its other factories for them.
 */
package jxd.eim.https.convert;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Gson converter factory whose response converter decrypts the body first
 * (DecodeResponseBodyConverter).
 */
public final class MyGsonConverterFactory extends Converter.Factory {
    private final Gson gson;

    private MyGsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static MyGsonConverterFactory create() {
        return new MyGsonConverterFactory(new Gson());
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // TypeToken.get keeps generic arguments, so a Response<List<String>> call gets an adapter
        // for the whole parameterized type.
        return new DecodeResponseBodyConverter<>(gson.getAdapter(TypeToken.get(type)));
    }
}
