/*
 * Runs a top-N similarity search over a feature list using the native handle of a StFaceVerify,
 * either one the caller shares or one built here from a model path. mFaceHandle copies that
 * verify's handle, and only a verify created here is released with this object.
 */
package com.sensetime.faceapi;

/**
 * 搜索人脸特征的操作
 */
public class StFaceSearch extends StFaceHandleBase {
    private StFaceVerify mStFaceVerify = null;
    /**
     * True only when the model-path constructor built the verify, marking it as owned by this
     * object.
     */
    private boolean mNeedRelease = false;

    /**
     * StFaceSearch构造函数
     *
     * @param stFaceVerify 封装好的特征库操作类，适用于FaceVerify和StFaceSearch公用一个句柄
     * @throws StFaceException
     */
    public StFaceSearch(StFaceVerify stFaceVerify) throws StFaceException {
        if (stFaceVerify == null)
            throw new StFaceException(-1);

        mStFaceVerify = stFaceVerify;
        mFaceHandle = mStFaceVerify.mFaceHandle;
    }

    /**
     * StFaceSearch构造函数
     *
     * @param modelPath 特征库模型文件路径
     * @throws StFaceException
     */
    public StFaceSearch(String modelPath) throws StFaceException {
        mStFaceVerify = new StFaceVerify(modelPath);
        mFaceHandle = mStFaceVerify.mFaceHandle;
        mNeedRelease = true;
    }

    /**
     * 从特征数组中找到与比对特征最相似的前limit个
     *
     * @param vectors          要搜索的所有特征数组
     * @param compare_vector   要在vectors中比对得到最大相似值的特征数组
     * @param limit            最多返回的结果数
     * @param indexs:相似度前limit名的索引
     * @param scores:相似度前limit名的结果
     * @return 返回匹配个数
     * @throws StFaceException 异常
     */
    public int searchFaceFromList(StFaceFeature[] vectors,
                                  StFaceFeature compare_vector,
                                  int limit,
                                  int[] indexs, float[] scores) throws StFaceException {

        int[] pCount = new int[1];
        // The native search returns its code directly, so storing it in mResultCode lets the
        // shared checkResultCode throw; the caller-sized indexs and scores arrays receive the
        // matches, and pCount receives how many.
        mResultCode[0] = StFaceLibrary.stFaceSearchFaceFromList(mStFaceVerify.mFaceHandle, vectors, compare_vector, limit, indexs, scores, pCount);
        checkResultCode();
        return pCount[0];
    }

    @Override
    protected void releaseHandle() {
        // A shared verify is left alone, so the caller's object keeps a usable handle.
        if (mNeedRelease && mStFaceVerify != null) {
            mStFaceVerify.release();
            mStFaceVerify = null;
        }
    }
}
