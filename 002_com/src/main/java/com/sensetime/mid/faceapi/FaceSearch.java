/*
 * Static wrapper over a native feature database: load or save it at a path, insert or delete
 * features by integer id, clear it, or search it with a feature.
 */
package com.sensetime.mid.faceapi;

import com.sensetime.mid.faceapi.model.FaceSearchResult;

public class FaceSearch {
    public static int load(String strFeatureDBPath){
        return FaceLibrary.midLoadFeatureDB(strFeatureDBPath);
    }

    public static FaceSearchResult search(FaceVerify faceVerify, byte[] feature){
        // search uses the handle of a live FaceVerify. A null or empty feature returns null before
        // any native call.
        if(feature==null||feature.length==0){return null;}
        return FaceLibrary.midSearchFeatureFromDB(faceVerify.handle, feature);
    }

    public static int insert(int id, byte[] feature){
        // -1 is returned locally for a missing feature, before native code is reached.
        if(feature==null||feature.length==0){return -1;}
        return FaceLibrary.midInsertFeatureIntoDB(id, feature);
    }

    public static int delete(int id){
        return FaceLibrary.midDeleteFeatureFromDB(id);
    }

    public static void deleteAll(){
        FaceLibrary.midDeleteFeatureDB();
    }

    public static int save(String strFeatureDBPath){
        return FaceLibrary.midSaveFeatureDB(strFeatureDBPath);
    }
}
