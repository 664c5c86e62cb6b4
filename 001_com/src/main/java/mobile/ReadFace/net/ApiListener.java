/*
 * Callback contract: one method receives result text, the other an error message.
 */
package mobile.ReadFace.net;

public interface ApiListener {

    void onCompleted(String resultInfo);

    void onError(String e);
}
