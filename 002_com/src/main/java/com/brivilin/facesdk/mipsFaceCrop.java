/*
 * Pairs a ReadFace object with a face index in two package-visible fields set by the constructor.
 */
package com.brivilin.facesdk;

import com.intellif.sx.ReadFace;

public class mipsFaceCrop {
    ReadFace readFace;
    int faceIndex;

    public mipsFaceCrop(ReadFace readFace, int faceIndex)
    {
        this.readFace = readFace;
        this.faceIndex = faceIndex;
    }

}
