/*
 * A Retrofit interface in which every call receives its full URL as an argument. getCUrl fetches a
 * document with GET, and login posts its arguments as URL-encoded form fields. Both return the
 * response body as a String through an RxJava Observable, which sends nothing until it is
 * subscribed to.
 */
package com.cyrilia.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    @GET
    Observable<String> getCUrl(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String username, @Field("password") String password,
                             @Field("device_id") String deviceId, @Field("reseller_id") int resellerId,
                             @Field("reseller_level") int resellerLevel);
}
