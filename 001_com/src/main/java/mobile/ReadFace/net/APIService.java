/*
 * Declares the face service's HTTP endpoints as a Retrofit interface: each method maps to a path
 * and builds a multipart POST or a query GET, and callers get the raw ResponseBody to parse and
 * close themselves. Paths come from NetApiConfig constants or literals and resolve against the
 * Retrofit base URL. Call methods send only when executed or enqueued, while the Observable twins
 * send on subscribe and need an RxJava call adapter on the Retrofit instance. Every method with
 * named @Part fields sends api_id and api_secret; the PartMap methods take part names from the map
 * keys, so the caller decides which fields each request carries.
 */
package mobile.ReadFace.net;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface APIService {
    /**
     * Text fields are RequestBody parts named by the annotation; image is an unnamed
     * MultipartBody.Part, so its field name and file name come from how the caller builds it.
     */
    @Multipart
    @POST("upload_error_log")
    Call<ResponseBody> upload_error_log(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("device_uuid") RequestBody device_uuid,
            @Part MultipartBody.Part image);

    @Multipart
    @POST("losers")
    Call<ResponseBody> loserCreate(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("latest_id") RequestBody latest_id,
            @Part("phone") RequestBody phone);


    /**
     * The email is appended as a query parameter, which Retrofit URL-encodes.
     */
    @GET(NetApiConfig.Face_get_authorized)
    Call<ResponseBody> face_get_authorized(
            @Query("email") String email);

    /**
     * Same request as face_get_authorized, delivered as an Observable.
     */
    @GET(NetApiConfig.Face_get_authorized)
    Observable<ResponseBody> face_get_authorized_new(
            @Query("email") String email);


    /**
     * deviceLive and deviceLive_new send identical seven-field forms to devices; only the return
     * type differs.
     */
    @Multipart
    @POST("devices")
    Call<ResponseBody> deviceLive(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("device_uuid") RequestBody device_uuid,
            @Part("device_ip") RequestBody device_ip,
            @Part("device_mac") RequestBody device_mac,
            @Part("device_tag") RequestBody device_tag,
            @Part("apk_version") RequestBody apk_version
            );

    @Multipart
    @POST("devices")
    Observable<ResponseBody> deviceLive_new(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("device_uuid") RequestBody device_uuid,
            @Part("device_ip") RequestBody device_ip,
            @Part("device_mac") RequestBody device_mac,
            @Part("device_tag") RequestBody device_tag,
            @Part("apk_version") RequestBody apk_version
    );

    /**
     * Single-image upload to latests; the multi variant below sends the same text fields with
     * several images.
     */
    @Multipart
    @POST(NetApiConfig.Face_latests)
    Call<ResponseBody> faceDetection_one_detection(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("threshold") RequestBody threshold,
            @Part("conf_threshold") RequestBody conf_threshold,
            @Part("device_uuid") RequestBody device_uuid,
            @Part("stand_time") RequestBody stand_time,
            @Part MultipartBody.Part file);

    /**
     * Each element of file_list becomes its own part, so several images go in one request.
     */
    @Multipart
    @POST(NetApiConfig.Face_latests)
    Call<ResponseBody> faceDetection_multi_detection(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("threshold") RequestBody threshold,
            @Part("conf_threshold") RequestBody conf_threshold,
            @Part("device_uuid") RequestBody device_uuid,
            @Part("stand_time") RequestBody stand_time,
            @Part MultipartBody.Part[] file_list);


    /**
     * The path concatenates to latests/hand_create at compile time; these requests carry phone and
     * hand_create_threshold instead of threshold and stand_time.
     */
    @Multipart
    @POST(NetApiConfig.Face_latests + "/hand_create")
    Call<ResponseBody> faceDetection_one_detection1(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("phone") RequestBody phone,
            @Part("hand_create_threshold") RequestBody hand_create_threshold,
            @Part("conf_threshold") RequestBody conf_threshold,
            @Part("device_uuid") RequestBody device_uuid,
            @Part MultipartBody.Part file);


    @Multipart
    @POST(NetApiConfig.Face_latests + "/hand_create")
    Call<ResponseBody> faceDetection_multi_detection1(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("phone") RequestBody phone,
            @Part("hand_create_threshold") RequestBody hand_create_threshold,
            @Part("conf_threshold") RequestBody conf_threshold,
            @Part("device_uuid") RequestBody device_uuid,
            @Part MultipartBody.Part[] file_list);


    /**
     * face_rects and is_capture travel as text parts, so any structured value must be serialised
     * into the RequestBody by the caller.
     */
    @Multipart
    @POST(NetApiConfig.Face_Detection)
    Call<ResponseBody> faceDetection(
            @Part("api_id") RequestBody api_id,
            @Part("api_secret") RequestBody api_secret,
            @Part("face_rects") RequestBody face_rects,
            @Part("is_capture") RequestBody is_capture,
            @Part MultipartBody.Part file);

    /**
     * 1:1比对
     */
    @Multipart
    @POST(NetApiConfig.Face_Verification)
    Call<ResponseBody> faceVerification(
            @PartMap Map<String, RequestBody> data);

    /**
     * 1:N搜索
     */
    @Multipart
    @POST(NetApiConfig.Face_Identification)
    Call<ResponseBody> faceIdentification(
            @PartMap Map<String, RequestBody> data);


    /**
     * 添加人员
     */
    @Multipart
    @POST(NetApiConfig.People_Create)
    Call<ResponseBody> peopleCreate(
            @PartMap Map<String, RequestBody> data);

    /**
     * 删除人员
     */
    @Multipart
    @POST(NetApiConfig.People_Delete)
    Call<ResponseBody> peopleDelete(
            @PartMap Map<String, RequestBody> data);

    /**
     * 添加人脸
     */
    @Multipart
    @POST(NetApiConfig.People_Add_Face)
    Call<ResponseBody> peopleAddFace(
            @PartMap Map<String, RequestBody> data);

    /**
     * 清空人员
     */
    @Multipart
    @POST(NetApiConfig.People_Empty)
    Call<ResponseBody> peopleEmpty(
            @PartMap Map<String, RequestBody> data);

    /**
     * 删除人脸
     */
    @Multipart
    @POST(NetApiConfig.People_Remove_Face)
    Call<ResponseBody> peopleRemoveFace(
            @PartMap Map<String, RequestBody> data);

    /**
     * 创建群组
     */
    @Multipart
    @POST(NetApiConfig.Groups_Create)
    Call<ResponseBody> groupsCreate(
            @PartMap Map<String, RequestBody> data);

    /**
     * 删除群组
     */
    @Multipart
    @POST(NetApiConfig.Groups_Delete)
    Call<ResponseBody> groupsDelete(
            @PartMap Map<String, RequestBody> data);

    /**
     * 群组成员添加
     */
    @Multipart
    @POST(NetApiConfig.Groups_Add_Person)
    Call<ResponseBody> groupsAddPerson(
            @PartMap Map<String, RequestBody> data);

    /**
     * 清空群组
     */
    @Multipart
    @POST(NetApiConfig.Groups_Empty)
    Call<ResponseBody> groupsEmpty(
            @PartMap Map<String, RequestBody> data);

    /**
     * 群组人员删除
     */
    @Multipart
    @POST(NetApiConfig.Groups_Remove_Person)
    Call<ResponseBody> groupsRemovePerson(
            @PartMap Map<String, RequestBody> data);


}
