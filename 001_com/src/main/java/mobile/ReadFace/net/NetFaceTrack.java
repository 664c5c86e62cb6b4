/*
 * Wraps a Retrofit client for a remote face-analysis HTTP API. It keeps one lazily created shared
 * instance that holds the API id and secret. Each public request method builds either positional
 * multipart parts or a form-part map for one APIService endpoint, then dispatches the call.
 * setRetrofit must run before any request method, because it creates the service that getService
 * returns. A null listener makes the call block and return the response text; a non-null listener
 * enqueues the call, the method returns null at once, and the result arrives through the listener.
 */
package mobile.ReadFace.net;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import mobile.ReadFace.YMUtil;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Holds one shared client whose credentials are read from its fields each time a request is built,
 * so a credential change affects only requests built after it.
 */
public class NetFaceTrack {
    public static final String MEDIA_TYPE_TEXT = "text/plain";
    public static final String MEDIA_TYPE_JSON = "application/json;charset=utf-8";
    public static final String MEDIA_TYPE_IMAGE = "image/*";
    public static final String MEDIA_TYPE_FORM = "multipart/form-data";
    private static final MediaType MEDIA_OBJECT_STREAM = MediaType.parse("application/octet-stream");
    public static final String ASYNC = "async";
    /**
     * Volatile so the unlocked null checks in both getInstance overloads read the latest published
     * reference before falling back to the synchronized block.
     */
    volatile static NetFaceTrack instance;

    /**
     * Stays null until setRetrofit runs, and is replaced on each later setRetrofit call.
     */
    public APIService service;
    private Retrofit retrofit;

    /**
     * The id and secret go out as the first two text parts, or map entries, of nearly every
     * request; faceGetAuthorize does not send them.
     */
    private String api_id;
    private String api_secret;

    /**
     * Writes through the static instance field, so the new credentials land on the shared object
     * that the getInstance overloads return.
     */
    public void setApiSecret(String api_id, String api_secret) {
        this.instance.api_id = api_id;
        this.instance.api_secret = api_secret;
    }

    private NetFaceTrack() {
    }

    /**
     * Credentials are applied only when this call creates the instance; if an instance already
     * exists, both arguments are ignored and setApiSecret is the way to change them.
     */
    public static NetFaceTrack getInstance(String api_id, String api_secret) {
        if (instance == null) {
            synchronized (NetFaceTrack.class) {
                if (instance == null) {
                    instance = new NetFaceTrack();
                    instance.api_id = api_id;
                    instance.api_secret = api_secret;
                }
            }
        }
        return instance;
    }

    /**
     * Creates the instance with null credentials when none exists yet; otherwise returns the
     * existing one unchanged.
     */
    public static NetFaceTrack getInstance() {
        if (instance == null) {
            synchronized (NetFaceTrack.class) {
                if (instance == null) {
                    instance = new NetFaceTrack();
                }
            }
        }
        return instance;
    }

    /**
     * Each call builds a fresh client with 5000 ms write, read and connect timeouts and replaces
     * both retrofit and service, so calling it again switches the base URL for all later requests.
     * Retrofit rejects a base URL with path segments that does not end in "/".
     */
    public void setRetrofit(String baseUrl) {
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        okHttpBuilder.writeTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
        // Adds the interceptor that sets the Accept header on every request this client sends.
        okHttpBuilder.addInterceptor(REWRITE_CACHE_CONTROL_INTERCEPTOR);
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpBuilder.build())
                .build();
        service = retrofit.create(APIService.class);
    }

    /**
     * Sends four text parts with no media type and no file, in the order id, secret, user id,
     * present id.
     */
    public String faceLoseCreate(String user_id, String presentId, ApiListener listener) {
        Call<ResponseBody> call = getService().loserCreate(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, user_id),
                RequestBody.create(null, presentId));
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    public String faceGetAuthorize(ApiListener listener) {
        // Sends a single fixed argument and no API credentials, unlike the other request methods.
        Call<ResponseBody> call = getService().face_get_authorized("contact@mail.example");
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Uploads the file as application/octet-stream under the form part "log", using the file's own
     * name as the filename, followed by the credentials and error type as text parts.
     */
    public String upload_error_loc(File image, String error_type, ApiListener listener) {
        RequestBody requestFile = RequestBody.create(MEDIA_OBJECT_STREAM, image);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("log", image.getName(), requestFile);
        Call<ResponseBody> call = getService().upload_error_log(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, error_type),
                filePart);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    public String faceOneDetaction(File image, String call_method, String user_id, ApiListener listener) {
        RequestBody requestFile = RequestBody.create(MediaType.parse(MEDIA_TYPE_IMAGE), image);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("pic", image.getName(), requestFile);
        Call<ResponseBody> call = getService().faceDetection_one_detection(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, "0.56"),
                RequestBody.create(null, "0.9"),
                RequestBody.create(null, call_method),
                RequestBody.create(null, user_id),
                filePart);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Each file becomes its own "pics[]" part in array order, so the server receives them as a
     * list; an empty array sends the text parts with no files.
     */
    public String facesDetection(File[] image, String call_method, String user_id, ApiListener listener) {
        MultipartBody.Part[] filePart = new MultipartBody.Part[image.length];
        for (int i = 0; i < image.length; i++) {
            RequestBody requestFile = RequestBody.create(MediaType.parse(MEDIA_TYPE_FORM), image[i]);
            filePart[i] = MultipartBody.Part.createFormData("pics[]", image[i].getName(), requestFile);
        }

        // Same argument layout as faceOneDetaction, but with a different first fixed numeric
        // string and the multi-image endpoint.
        Call<ResponseBody> call = getService().faceDetection_multi_detection(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, "0.68"),
                RequestBody.create(null, "0.9"),
                RequestBody.create(null, call_method),
                RequestBody.create(null, user_id),
                filePart);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Differs from faceOneDetaction in slot order: api_type comes third, before the two fixed
     * numeric strings, and user_id is last.
     */
    public String faceOneDetaction1(File image, String api_type, String user_id, ApiListener listener) {
        RequestBody requestFile = RequestBody.create(MediaType.parse(MEDIA_TYPE_IMAGE), image);
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("pic", image.getName(), requestFile);
        Call<ResponseBody> call = getService().faceDetection_one_detection1(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, api_type),
                RequestBody.create(null, "0.68"),
                RequestBody.create(null, "0.9"),
                RequestBody.create(null, user_id),
                filePart);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Builds the "pics[]" parts as facesDetection does; user_loc fills the last text slot, after
     * api_type and the two fixed strings.
     */
    public String facesDetection1(File[] image, String api_type, String user_loc, ApiListener listener) {
        MultipartBody.Part[] filePart = new MultipartBody.Part[image.length];
        for (int i = 0; i < image.length; i++) {
            RequestBody requestFile = RequestBody.create(MediaType.parse(MEDIA_TYPE_FORM), image[i]);
            filePart[i] = MultipartBody.Part.createFormData("pics[]", image[i].getName(), requestFile);
        }

        Call<ResponseBody> call = getService().faceDetection_multi_detection1(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, api_type),
                RequestBody.create(null, "0.6"),
                RequestBody.create(null, "0.9"),
                RequestBody.create(null, user_loc),
                filePart);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Blocks the calling thread until the request completes. A 200 status returns the body text;
     * any other status returns a synthetic string, for example a 500 with message "Internal Server
     * Error" becomes "code = 500  Internal Server Error" with two spaces. A network or read
     * failure returns null, so callers can tell failure from a non-200 status by null versus the
     * "code = " prefix.
     */
    private String sync(Call<ResponseBody> call) {

        String resultString = null;
        try {
            retrofit2.Response<ResponseBody> response = call.execute();
            if (response.code() == 200) {
                // string() reads the whole body into memory and closes it, so the body can be read
                // only once.
                resultString = response.body().string();
            } else {
                resultString = "code = " + response.code() + "  " + response.message();
            }

        } catch (IOException e) {
            // Null signals that no usable response arrived, for example a timeout after the 5000
            // ms limits set in setRetrofit.
            resultString = null;
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Non-200 statuses still reach onCompleted, with the same "code = N  message" text as sync.
     * onError fires when no response arrived. If reading the body throws, the exception is
     * printed and onError gets it in the same "cause:message" form.
     */
    private void async(Call<ResponseBody> call, final ApiListener listener) {
        // The public request methods call this only with a non-null listener, so this guard logs
        // and returns without sending the request only if a new caller skips that check.
        if (listener == null) {
            YMUtil.i("listener not be null");
            return;
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    if (response.code() == 200) {
                        listener.onCompleted(response.body().string());
                    } else {
                        listener.onCompleted("code = " + response.code() + "  " + response.message());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // When the exception has no cause the text starts with "null", for example
                    // "null:timeout".
                    listener.onError(e.getCause() + ":" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                // Gets the same "cause:message" text as a body-read failure, so the listener
                // cannot tell the two cases apart by format.
                listener.onError(t.getCause() + ":" + t.getMessage());
            }
        });
    }

    /**
     * Returns null before setRetrofit has run, so any request method called earlier fails when it
     * dereferences the service.
     */
    private APIService getService() {
        return service;
    }


    /**
     * Returns a new map on each call, so endpoint-specific keys added by one request never leak
     * into another; the keys become the form part names. A later put with the same key replaces
     * the earlier value.
     */
    private Map<String, RequestBody> getNomalMap() {
        Map<String, RequestBody> normalMap = new HashMap<>();
        normalMap.put("api_id", RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT), api_id));
        normalMap.put("api_secret", RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT), api_secret));
        return normalMap;
    }


    /**
     * Wraps any string value as a text/plain part despite the parameter name; every map-based
     * request uses it for its endpoint fields.
     */
    private RequestBody sealBody(String api_id) {
        return RequestBody.create(MediaType.parse(MEDIA_TYPE_TEXT), api_id);
    }

    /**
     * OkHttpClient 拦截器增加资源头
     */
    private static final Interceptor REWRITE_CACHE_CONTROL_INTERCEPTOR = new Interceptor() {
        // Runs for every request on the client built in setRetrofit, before the request is sent.
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // header() replaces any Accept value already on the request instead of adding a second
            // one.
            Request.Builder builder = originalRequest.newBuilder()
                    .header("Accept", "application/json");

            Request request = builder.build();
            // Passes the rebuilt request on down the chain; the response returns unchanged.
            return chain.proceed(request);
        }
    };


    /**
     * ===========================================       脸相关     =====================================
     */

    public String faceDetaction(File image, String return_attr, ApiListener listener) {
        // Sends the image under the part name "file", unlike the "pic" and "pics[]" names used by
        // the detection methods above.
        RequestBody requestFile = RequestBody.create(MediaType.parse(MEDIA_TYPE_IMAGE), image);

        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", image.getName(), requestFile);

        // return_attr goes in the third slot and a fixed "true" in the fourth, ahead of the file
        // part.
        Call<ResponseBody> call = getService().faceDetection(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, return_attr),
                RequestBody.create(null, "true"),
                filePart);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }

    }

    /**
     * Sends seven text parts and no file; the five caller values keep their argument order after
     * the credentials.
     */
    public String deviceLive(String rotation, String span, String angle, String frame, String re_attr, ApiListener listener) {
        Call<ResponseBody> call = getService().deviceLive(
                RequestBody.create(null, api_id),
                RequestBody.create(null, api_secret),
                RequestBody.create(null, rotation),
                RequestBody.create(null, span),
                RequestBody.create(null, angle),
                RequestBody.create(null, frame),
                RequestBody.create(null, re_attr));
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    //以脸对脸的思路，通过输入两张人脸得到相似度
    public String faceVerificationFace(String face_id1, String presetId, ApiListener listener) {
        // Compares two faces by sending face_id and face_id2.
        Map<String, RequestBody> map = getNomalMap();
        map.put("face_id", sealBody(face_id1));
        map.put("face_id2", sealBody(presetId));
        Call<ResponseBody> call = getService().faceVerification(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    //以脸对人的思路，通过输入人脸和一个预设人的id得到的相似度
    public String faceVerificationPerson(String face_id1, String people_id, ApiListener listener) {
        // Uses the same endpoint as faceVerificationFace but sends person_id instead of face_id2,
        // so the key present in the map selects face-to-person matching.
        Map<String, RequestBody> map = getNomalMap();
        map.put("face_id", sealBody(face_id1));
        map.put("person_id", sealBody(people_id));
        Call<ResponseBody> call = getService().faceVerification(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    //通过人脸特征来识别。在组中查找有无相匹配的人
    public String faceIdentification(String face_id, String presetId, ApiListener listener) {
        // Sends the group id under "group_id"; the parameter name presetId does not change the
        // key.
        Map<String, RequestBody> map = getNomalMap();
        map.put("face_id", sealBody(face_id));
        map.put("group_id", sealBody(presetId));
        Call<ResponseBody> call = getService().faceIdentification(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    //==================================  人 相关 ================================

    public String peopleCreate(String face_id, String people_name, ApiListener listener) {
        // A person is created from an existing face_id plus a display name sent under "name".
        Map<String, RequestBody> map = getNomalMap();
        map.put("face_id", sealBody(face_id));
        map.put("name", sealBody(people_name));
        Call<ResponseBody> call = getService().peopleCreate(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Sends only the credentials and person_id.
     */
    public String peopleDelete(String people_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(people_id));
        Call<ResponseBody> call = getService().peopleDelete(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Sends the same two keys as peopleRemoveFace; only the endpoint differs.
     */
    public String peopleAddFace(String people_id, String face_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(people_id));
        map.put("face_id", sealBody(face_id));
        Call<ResponseBody> call = getService().peopleAddFace(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Sends the same single key as peopleDelete, but to the peopleEmpty endpoint.
     */
    public String peopleEmpty(String people_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(people_id));
        Call<ResponseBody> call = getService().peopleEmpty(map);

        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }

    }

    /**
     * The face_id must belong to the given person_id on the server side for the removal to refer
     * to it.
     */
    public String peopleRemoveFace(String people_id, String face_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(people_id));
        map.put("face_id", sealBody(face_id));
        Call<ResponseBody> call = getService().peopleRemoveFace(map);

        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }

    }

    //=================================== 人脸组相关 ====================================

    public String groupsCreate(String people_id, String group_name, ApiListener listener) {
        // Creates a group seeded with one person and named by the "name" key, mirroring the layout
        // of peopleCreate.
        Map<String, RequestBody> map = getNomalMap();
        map.put("person_id", sealBody(people_id));
        map.put("name", sealBody(group_name));
        Call<ResponseBody> call = getService().groupsCreate(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }


    /**
     * Sends only the credentials and group_id.
     */
    public String groupsDelete(String group_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("group_id", sealBody(group_id));
        Call<ResponseBody> call = getService().groupsDelete(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Sends the same pair of keys as groupsRemovePerson to the add endpoint.
     */
    public String groupsAddPerson(String groups_id, String person_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("group_id", sealBody(groups_id));
        map.put("person_id", sealBody(person_id));
        Call<ResponseBody> call = getService().groupsAddPerson(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }

    }

    /**
     * Sends the same single key as groupsDelete, but to the groupsEmpty endpoint.
     */
    public String groupsEmpty(String group_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("group_id", sealBody(group_id));
        Call<ResponseBody> call = getService().groupsEmpty(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

    /**
     * Sends group_id and person_id, read from people_id, to the remove endpoint.
     */
    public String groupsRemovePerson(String group_id, String people_id, ApiListener listener) {
        Map<String, RequestBody> map = getNomalMap();
        map.put("group_id", sealBody(group_id));
        map.put("person_id", sealBody(people_id));
        Call<ResponseBody> call = getService().groupsRemovePerson(map);
        if (listener == null) {
            return sync(call);
        } else {
            async(call, listener);
            return null;
        }
    }

}
