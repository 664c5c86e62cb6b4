/*
 * Holds a face feature kept in native memory and referenced by mNativeFeature, which the Java code
 * here only ever sets to 0; any other value comes from the native calls that receive this object.
 * Bytes become a feature through stFaceDeserializeFeature and turn back into bytes through
 * getByteFeature, and Java serialization reuses those same bytes. recycle frees the native side
 * once, with finalize calling it as a fallback.
 */
package com.sensetime.faceapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 人脸特征矢量
 */
public class StFaceFeature implements Serializable{

    private static final long serialVersionUID = -2078585135917614523L;
    /**
     * A value of 0 means there is no native feature, and recycle then skips the native release.
     */
    private long mNativeFeature = 0;
    private boolean mRecycled = false;
    /**
     * 默认构造方法
     */
    public StFaceFeature() {
        mNativeFeature = 0;
    }
    /**
     * StFaceFeature构造方法,用于反序列化人脸特征
     * @param feature 特征数组
     */
    public StFaceFeature(byte[] feature) {
        // A null array leaves an empty feature with mNativeFeature at 0.
        if (feature == null)
            return;
        StFaceLibrary.stFaceDeserializeFeature(feature, this);
    }

    /**
     * Unlike the constructor, this returns null rather than an empty feature when the input is
     * null.
     */
    public static StFaceFeature createStFaceFeature(byte[] feature) {
        StFaceFeature vec = new StFaceFeature();
        if (feature == null)
            return null;
        StFaceLibrary.stFaceDeserializeFeature(feature, vec);
        return vec;
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        recycle();
    }

    /**
     * 获取本地人脸特征矢量
     * @return 本地人脸特征
     */
    public long getNativeFeature() {
        return mNativeFeature;
    }
    /**
     * 获取当前对象的序列化字节数据
     * @return 字节数组
     * @throws StFaceException 异常
     */
    public byte[] getByteFeature() throws StFaceException  {
        int[] code = new int[1];
        byte[] byteFeature = StFaceLibrary.stFaceSerializeFeature(this, code);
        if (code[0] != 0)
            throw new StFaceException(code[0]);
        return byteFeature;
    }
    /**
     * Writes the native serialized bytes with no length prefix; if serialization fails, the stack
     * trace is printed and nothing is written.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        byte[] feature = null;
        try {
            feature = getByteFeature();
        } catch (StFaceException e) {
            e.printStackTrace();
        }
        if (feature != null)
            s.write(feature);
    }

    /**
     * Reads every remaining byte until read returns -1, treating the raw bytes from writeObject as
     * the whole payload. An empty payload, as after a failed write, leaves mNativeFeature at 0.
     */
    private void readObject(ObjectInputStream s) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int b = s.read();
        while(b > -1) {
            outputStream.write(b);
            b = s.read();
        }

        outputStream.flush();

        if(outputStream.size() != 0)
            StFaceLibrary.stFaceDeserializeFeature(outputStream.toByteArray(), this);
    }

    /**
     * 回收FaceVector中占用的Native层资源，因为Native层资源的回收依赖于VM，如果不确定VM的垃圾回收时机，
     * 当不再需要某Vector是，可手动调用recycle方法释放本地内存
     */
    public void recycle() {
        // Because of mRecycled, every call after the first does nothing, including the one from
        // finalize.
        if (mRecycled)
            return;

        mRecycled = true;
        if(mNativeFeature != 0) {
            StFaceLibrary.stFaceReleaseFeatures(this);
            mNativeFeature = 0;
        }
    }
    /**
     * 是否已经被回收
     * @return 是否已经被回收
     */
    public boolean isRecycled() {
        return mRecycled;
    }
}
