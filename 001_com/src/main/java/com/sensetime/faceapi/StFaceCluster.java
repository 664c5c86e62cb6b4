package com.sensetime.faceapi;

/**
 * SDK人脸聚类
 */
public class StFaceCluster extends StFaceHandleBase {

    /**
     * StFaceCluster构造方法
     * @param modelPath 模型文件路径
     * @throws StFaceException 异常
     */
    public StFaceCluster(String modelPath) throws StFaceException {
        mFaceHandle = StFaceLibrary.stFaceCreateClustering(modelPath, mResultCode);
        checkResultCode();
    }

    /**
     * 人脸聚类接口
     * @param vectors 特征矢量数组
     * @param clusterIds 返回聚类ID
     * @exception StFaceException 异常
     */
    public void cluster(StFaceFeature[] vectors, int[] clusterIds) throws StFaceException {
        // This native call returns its status directly instead of through mResultCode, so it uses
        // checkResultCode(int). clusterIds is filled in place and must be supplied by the caller.
        checkResultCode(StFaceLibrary.stFaceClustering(mFaceHandle, vectors, clusterIds));
    }

    @Override
    protected void releaseHandle() {
        StFaceLibrary.stFaceDestroyClustering(mFaceHandle);
    }
}
