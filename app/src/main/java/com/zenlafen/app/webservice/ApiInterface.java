/*
 * Declares the backend endpoints as Retrofit POST calls. Every method takes the whole request as
 * one string, sent as a form field or multipart part named "data". Each returns the reply body as
 * a raw String for the caller to decode, and WebUtilsServices fills the request string with
 * AppUtil.ParseData2Send output. Paths have no leading slash, so they resolve under the path of
 * ApiClient.BASE_URL.
 */
package com.zenlafen.app.webservice;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiInterface {

    /**
     * WebUtilsServices posts its "login", "register", "verify", "resend" and "logout" types
     * through callLoginAPI, callRegisterAPI, callVerifyOtpAPI, callResendOtpAPI and callLogoutAPI;
     * nothing in WebUtilsServices uses the other methods.
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<String> callLoginAPI(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/register")
    Call<String> callRegisterAPI(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/register_otp_verify")
    Call<String> callVerifyOtpAPI(@Field("data") String str);

    /**
     * Posts to user/verify_otp, a different path from the user/register_otp_verify used by
     * callVerifyOtpAPI, so the two cannot be swapped.
     */
    @FormUrlEncoded
    @POST("user/verify_otp")
    Call<String> callVerifyResetOtp(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/resend_otp")
    Call<String> callResendOtpAPI(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/forgot_password")
    Call<String> callForgotPasswordAPI(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/reset_password")
    Call<String> callResetPasswordApi(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/profile")
    Call<String> profileApi(@Field("data") String str);

    /**
     * Multipart: the data string becomes a part named "data" beside a file part the caller builds,
     * and that part's own headers carry its field name and file name.
     */
    @Multipart
    @POST("user/image")
    Call<String> updateImage(@Part("data") String str, @Part MultipartBody.Part part);


    @FormUrlEncoded
    @POST("booking/user_booking_action")
    Call<String> cancelOrder(@Field("data") String str);

    @FormUrlEncoded
    @POST("booking/booking_details")
    Call<String> bookingDetails(@Field("data") String str);


    @FormUrlEncoded
    @POST("booking/booking_history")
    Call<String> bookingHistory(@Field("data") String str);


    @FormUrlEncoded
    @POST("holiday_packages/package_booking_listing")
    Call<String> packageBookingListing(@Field("data") String str);



    /**
     * cancelBooking posts to holiday_packages/cancel_package, while cancelOrder posts to
     * booking/user_booking_action; choose by path, not by method name.
     */
    @FormUrlEncoded
    @POST("holiday_packages/cancel_package")
    Call<String> cancelBooking(@Field("data") String str);



    /**
     * mannualKeysList and mannualBookingList hit two different paths, user_manual_bookings and
     * user_manual_booking_history.
     */
    @FormUrlEncoded
    @POST("booking/user_manual_bookings")
    Call<String> mannualKeysList(@Field("data") String str);

    @FormUrlEncoded
    @POST("booking/user_manual_booking_history")
    Call<String> mannualBookingList(@Field("data") String str);


    @FormUrlEncoded
    @POST("hotels/favourite_hotels")
    Call<String> favouriteHotels(@Field("data") String str);

    @FormUrlEncoded
    @POST("message/detail_messages")
    Call<String> getAllMessage(@Field("data") String str);

    @FormUrlEncoded
    @POST("message/message_listing")
    Call<String> myMessageListing(@Field("data") String str);

    @FormUrlEncoded
    @POST("message/send_messages")
    Call<String> sendMessage(@Field("data") String str);


    @FormUrlEncoded
    @POST("user/wallet_history")
    Call<String> walletHistory(@Field("data") String str);

    /**
     * getWallet posts to user/add_show_wallet, and walletHistory uses a separate path,
     * user/wallet_history.
     */
    @FormUrlEncoded
    @POST("user/add_show_wallet")
    Call<String> getWallet(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/notifications")
    Call<String> getNotifications(@Field("data") String str);

    @FormUrlEncoded
    @POST("coupon/hotel_coupon_listing")
    Call<String> couponList(@Field("data") String str);

    @FormUrlEncoded
    @POST("payment/stripe")
    Call<String> stripePay(@Field("data") String str);

    @FormUrlEncoded
    @POST("user/logout")
    Call<String> callLogoutAPI(@Field("data") String str);

    @FormUrlEncoded
    @POST("coupon/verify_coupon")
    Call<String> verifyCoupon(@Field("data") String str);


    @FormUrlEncoded
    @POST("user/validate_register")
    Call<String> validateEmailMobile(@Field("data") String str);


    @FormUrlEncoded
    @POST("hotels/listing")
    Call<String> hotelsList(@Field("data") String str);

    @FormUrlEncoded
    @POST("hotels/hotel_details")
    Call<String> hotelDetails(@Field("data") String str);

    @FormUrlEncoded
    @POST("hotels/add_remove_favourite")
    Call<String> favUnFavHotel(@Field("data") String str);

    @FormUrlEncoded
    @POST("hotels/confirm_book_hotel")
    Call<String> confirmBooking(@Field("data") String str);

    /**
     * This path uses a hyphen, user-guide, unlike the underscores elsewhere; the string must match
     * the server exactly.
     */
    @FormUrlEncoded
    @POST("user/user-guide")
    Call<String> userGuide(@Field("data") String str);



    @FormUrlEncoded
    @POST("key/get_booked_room_keys")
    Call<String> getBookedRoomKeys(@Field("data") String str);

    @FormUrlEncoded
    @POST("review/review_feedback")
    Call<String> reviewFeedback(@Field("data") String str);


    @FormUrlEncoded
    @POST("holiday_packages/user_holiday_packages")
    Call<String> getHolidayPackageList(@Field("data") String str);

    @FormUrlEncoded
    @POST("holiday_packages/package_booking_details")
    Call<String> packageBookingDetails(@Field("data") String str);

    @FormUrlEncoded
    @POST("holiday_packages/holiday_package_details")
    Call<String> packageDetails(@Field("data") String str);

    @FormUrlEncoded
    @POST("holiday_packages/package_subscribe")
    Call<String> packageSubscribe(@Field("data") String str);

    /**
     * Same multipart shape as updateImage: a "data" part plus one file part built by the caller.
     */
    @Multipart
    @POST("hotels/partial_book_hotel")
    Call<String> partialHotelBook(@Part("data") String str, @Part MultipartBody.Part part);

}
