package com.brivilin.facesdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import com.cv.faceapi.CvFace;
import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Size;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FastFeatureDetector;
import org.opencv.imgproc.Imgproc;
import org.opencv.ml.SVM;

public class mipsFaceTrackLivenessTensorFlowV1 extends mipsVideoFaceTrackBase  {
    static FaceLibrary faceLibrary = null;
    int detectMode = 3;
    int dbSearchState = 0;
    int frameBufferHeight = 0;
    int unknownCount = 0;
    int errorCount = 0;
    final CountDownLatch initLatch = new CountDownLatch(1);

    /**
     * runLivenessCheck returns 1 only for a model score strictly above this value.
     */
    float glassesScoreThreshold = 0.8f;
    private float bestSimilarity = -1.0f;
    private List<FeatureInfoItem>[] featureLists;
    int featureGroupCount = 5;
    private SVM colorSvm = null;
    private SVM greySvm = null;
    private mipsLivedetect liveDetector = null;
    private int inputSize = 128;

    /**
     * Average of the chroma plane of a semi-planar YUV frame inside the face rectangle,
     * scaled to 0..1; -1 on invalid input.
     */
    private double cropChromaAverage(byte[] data, Rect rectFace, int width, int height) {
        // The empty-rectangle test runs before clamping and does not see how the rectangle sits
        // against the frame.
        if ((rectFace.left >= rectFace.right) || (rectFace.top >= rectFace.bottom))
            return -1;
        if (data == null)
            return -1;
        // The clamping writes into the caller's Rect, so the caller sees the clamped bounds
        // afterwards.
        if (rectFace.right > width)
            rectFace.right = width;
        if(rectFace.bottom > height)
            rectFace.bottom = height;
        if(rectFace.left < 0)
            rectFace.left = 0;
        if (rectFace.top < 0)
            rectFace.top = 0;

        // Left and top are rounded down and right and bottom rounded up to even, because one
        // chroma pair in a 4:2:0 semi-planar frame covers a 2x2 luma block. For example, left=3,
        // right=9, top=5, bottom=10 becomes 2..10 by 4..10, which is 8 x 6.
        int left = rectFace.left/2*2;
        int newright = (rectFace.right+1)/2*2;
        int newtop = rectFace.top/2*2;
        int newbottom = (rectFace.bottom+1)/2*2;

        int newWidth = newright - left;
        int newHeight = newbottom - newtop;
        int sizeSrc = width*height*2;
        int sizeDst = newWidth*newHeight*2;
        byte[] cropY = new byte[newWidth*newHeight];
        byte[] cropUV = new byte[newWidth*newHeight/2];

        int y, addrBaseSrc = newtop*width + left, addrBaseDst = 0;
        for (y = 0; y < newHeight; y++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + newWidth > sizeSrc) ||
                    (addrBaseDst > sizeDst) || ((addrBaseDst + newWidth) > sizeDst)) {
                Log.e("mipsFaceTrackLivenessV1", "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + newWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV1", "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return -1;
            }
            System.arraycopy(data, addrBaseSrc, cropY, addrBaseDst, newWidth);
            addrBaseSrc += width;
            addrBaseDst += newWidth;
        }

        // The chroma plane starts after the width*height luma bytes. Each chroma row serves two
        // luma rows and is width bytes of interleaved pairs, so the start row is top/2.
        addrBaseSrc = height*width + rectFace.top/2*width + left;
        addrBaseDst = 0;
        // There are newHeight/2 chroma rows of newWidth bytes each, which fills cropUV exactly
        // because newHeight is even.
        for (y = 0; y < newHeight/2; y++) {
            if ((addrBaseSrc > sizeSrc) || (addrBaseSrc + newWidth > sizeSrc) ||
                    (addrBaseDst > sizeDst) || ((addrBaseDst + newWidth) > sizeDst)) {
                Log.e("mipsFaceTrackLivenessV1", "addrBaseSrc:" + addrBaseSrc + " sizeSrc:" + sizeSrc + " dstWidth:" + newWidth + " addrBaseDst:" + addrBaseDst + " sizeDst:" + sizeDst);
                Log.e("mipsFaceTrackLivenessV1", "rectFace.left:" + rectFace.left + " rectFace.right:" + rectFace.right + " rectFace.top:" + rectFace.top + " rectFace.bottom:" + rectFace.bottom);
                return -1;
            }

            System.arraycopy(data, addrBaseSrc, cropUV, addrBaseDst, newWidth);
            addrBaseSrc += width;
            addrBaseDst += newWidth;
        }

        int sumY = 0;
        int sumUV = 0;
        int countUV = 0;
        for (int i = 0; i < cropY.length; i++) {
            sumY += (cropY[i] | 0xff);
        }

        for (int i = 0; i < cropUV.length; i++) {
            if(cropUV[i] < 10)
                countUV++;
            // The mask reads each byte as unsigned 0..255.
            sumUV += (cropUV[i] & 0xff);
        }

        // This is the mean chroma byte over 255. For example, all bytes at 128 give about 0.502.
        if (cropUV.length > 0)
            return (double) sumUV/(double)(cropUV.length*255);

        return -1;
    }

    /**
     * Saves both bitmaps, matches FAST keypoint descriptors between them and logs the
     * match statistics.
     *
     * @return a fixed score
     */
    private double computeBinocularMatchScore(Bitmap left_eye_bitmap, Bitmap right_eye_bitmap, int detectCount) {
        Mat mat1 = new Mat();
        Mat gray1Mat = new Mat();
        Mat mat2 = new Mat();
        Mat mat22 = new Mat();
        Mat grayMat2 = new Mat();
        // Every call writes both bitmaps to external storage under a name built from detectCount.
        FileUtil.writeBitmapToSDCard(left_eye_bitmap,"fake/2/"+ Integer.toString(detectCount)+"_1");
        FileUtil.writeBitmapToSDCard(right_eye_bitmap,"fake/2/"+ Integer.toString(detectCount)+"_2");
        Utils.bitmapToMat(left_eye_bitmap, mat1);
        Imgproc.cvtColor(mat1, gray1Mat, 7);
        Utils.bitmapToMat(right_eye_bitmap, mat2);
        Imgproc.cvtColor(mat2, grayMat2, 7);
        // The right image is resized to the left image's size before its descriptors are computed.
        Imgproc.resize(grayMat2, mat22, gray1Mat.size());

        // create the fast detector
        FastFeatureDetector orb = FastFeatureDetector.create(10, true, 0);

        MatOfKeyPoint mkpLeft = new MatOfKeyPoint();
        orb.detect(gray1Mat, mkpLeft);

        MatOfKeyPoint mkpRight = new MatOfKeyPoint();
        orb.detect(mat2, mkpRight);

        Mat mdesLeft = new Mat();
        Mat mdesRight = new Mat();

        DescriptorExtractor descriptor = DescriptorExtractor.create(1003);
        descriptor.compute(gray1Mat, mkpLeft, mdesLeft);
        descriptor.compute(mat22, mkpRight, mdesRight);

        MatOfDMatch match = new MatOfDMatch();
        DescriptorMatcher matcher = DescriptorMatcher.create(2);

        matcher.match(mdesLeft, mdesRight, match);

        // The logged ratio is the match count over the larger of the two descriptor element
        // counts.
        Log.d("mipsFaceTrackLivenessV1", "binocular " + mdesLeft.height() * mdesLeft.width() + ": " + mdesRight.height() * mdesRight.width() + ": " + match.height() * match.width() + ": " +
                (float) match.height() * match.width() / ((mdesLeft.height() * mdesLeft.width() > (mdesRight.height() * mdesRight.width()) ? mdesLeft.height() * mdesLeft.width() : mdesRight.height() * mdesRight.width()))
        );

        // The same constant is returned whatever the match result.
        return 0.1f;
    }
    private Mat grayHistogram(Bitmap left_eye_bitmap) {
        Mat mat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mat2gray = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat mHistUv_gray = new Mat();


        Utils.bitmapToMat(left_eye_bitmap, mat22);

        Imgproc.cvtColor(mat22, mHistUv_gray, Imgproc.COLOR_RGB2GRAY);

        // Because the upper bound is exclusive, a value of 255 falls in no bin.
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        // histogram of channel 0 of the RGBA image
        Imgproc.calcHist(Arrays.asList(mat22), channels0, mHistUv_i, mHistUv, histSize, range);

        // Normalizing overwrites the initial contents of ranges_hist. The transpose turns the
        // 256x1 histogram into a 1x256 row, which is the shape hconcat and SVM.predict take.
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        return ranges_hist.t();
    }

    private Mat channel0Histogram(Bitmap left_eye_bitmap) {
        Mat mat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mat2gray = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat mHistUv_gray = new Mat();

        Utils.bitmapToMat(left_eye_bitmap, mat22);
        // The hue histogram comes from the HSV conversion. 8-bit hue only spans 0..179, so the
        // higher bins stay empty.
        Imgproc.cvtColor(mat22, mHistUv_gray, Imgproc.COLOR_RGB2HSV);
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(mHistUv_gray), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        return ranges_hist.t();
    }
    private Mat channel1Histogram(Bitmap left_eye_bitmap) {
        Mat mat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mat2gray = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat mHistUv_gray = new Mat();

        Utils.bitmapToMat(left_eye_bitmap, mat22);
        Imgproc.cvtColor(mat22, mHistUv_gray, Imgproc.COLOR_RGB2HSV);
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);

        // Channel 1 of HSV is saturation.
        MatOfInt channels0 = new MatOfInt(1);
        Imgproc.calcHist(Arrays.asList(mHistUv_gray), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        return ranges_hist.t();
    }
    private Mat sobelHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);

        Mat mat1 = new Mat();
        Mat mat2 = new Mat();
        // The conversion and equalization both modify the caller's Mat.
        mGray.convertTo(mGray, CvType.CV_8U);
        Imgproc.equalizeHist( mGray, mGray );

        Imgproc.Sobel(mGray, mat1, CvType.CV_16S, 1, 0); //x
        Imgproc.Sobel(mGray, mat2, CvType.CV_16S, 0, 1); //y

        mat1.get(0, 0, new short[mat1.rows()*mat1.cols()]);
        mat2.get(0, 0, new short[mat2.rows()*mat2.cols()]);

        Mat mat11 = Mat.zeros(mat1.size(), CvType.CV_16S);
        Mat mat20 = Mat.zeros(mat1.size(), CvType.CV_16S);
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: cols:"+mat1.cols() + " rows:"+mat1.rows()+" type:"+mat1.type()+" ");

        // The absolute difference against a zero matrix gives |gx|, and the same step on the y
        // gradient below gives |gy|.
        Core.absdiff(mat1, mat11, mat20); //x
        Mat mat21 = Mat.zeros(mat2.size(), CvType.CV_16S);
        Core.absdiff(mat2, mat11, mat21); //y

        Mat matSobel = new Mat();
        // The two magnitudes are averaged. For example, |gx|=100 and |gy|=40 give 70.
        Core.addWeighted( mat20, 0.5, mat21, 0.5, 0, matSobel );
        matSobel.convertTo(matSobel, CvType.CV_16U);
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: matSobel cols:"+matSobel.cols() + " rows:"+matSobel.rows()+" type:"+matSobel.type()+" ");

        // The upper bound is exclusive, so averaged gradients of 256 or more land in no bin.
        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(matSobel), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat mMatTmp1 = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+mMatTmp1.cols() + " rows:"+mMatTmp1.rows()+" type:"+mMatTmp1.type()+" ");
        float[] judgePrice = new float[mMatTmp1.rows()*mMatTmp1.cols()];
        mMatTmp1.get(0, 0, judgePrice);
        for(int i=0;i<judgePrice.length;i++)
            Log.i("mipsFaceTrackLivenessV1","isColorPaper: "+ i + ":" + judgePrice[i] );

       return mMatTmp1;
    }

    private Mat dftHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mHistUv = new Mat();
        Mat mHistUv_i = new Mat();

        MatOfFloat van = new MatOfFloat(0f, 256f);
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat vanmat = new Mat();
        Mat mat22 = new Mat();
        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels0 = new MatOfInt(0);

        MatOfFloat mat = new MatOfFloat();
        // equalizeHist needs 8-bit single-channel input. Both this call and the float conversion
        // overwrite the caller's Mat.
        Imgproc.equalizeHist( mGray, mGray );
        mGray.convertTo(mGray, CvType.CV_32F);

        // For a single-channel real input, dft gives a same-sized single-channel packed spectrum.
        Core.dft(mGray, mat);

        Mat vanmat_r = Mat.zeros(mat.size(), CvType.CV_32FC1);
        Mat vanmat_r1 = Mat.zeros(mat.size(), CvType.CV_32FC1);
        // The absolute difference against zeros is the absolute value of each coefficient.
        Core.absdiff(mat, vanmat_r, vanmat_r1);
        MatOfFloat vanmatofFloat = new MatOfFloat();
        Core.log(vanmat_r1, vanmatofFloat);
        MatOfDouble factor = new MatOfDouble(20.00);
        float[] judgePrice = new float[vanmatofFloat.rows()*vanmatofFloat.cols()];
        vanmatofFloat.get(0, 0, judgePrice);
        // The natural log scaled by 20 maps a magnitude of 100 to about 92. Zero magnitudes give
        // large negative logs, and the 8-bit conversion below saturates those to 0 and anything
        // above 255 to 255.
        Mat vanmatfloatVar = vanmatofFloat.mul(factor);
        float[] judgePrice1 = new float[vanmatfloatVar.rows()*vanmatfloatVar.cols()];
        vanmatfloatVar.get(0, 0, judgePrice1);

        vanmatfloatVar.convertTo(vanmatfloatVar, CvType.CV_8U);
        byte[] matbyte= new byte[vanmatfloatVar.rows()*vanmatfloatVar.cols()];
        vanmatfloatVar.get(0, 0, matbyte);

        Imgproc.calcHist(Arrays.asList(vanmatfloatVar), channels0, mHistUv_i, mHistUv, histSize, range);

        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat mMatTmp1 = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+mMatTmp1.cols() + " rows:"+mMatTmp1.rows()+" type:"+mMatTmp1.type()+" ");
        return mMatTmp1;
    }

    private Mat laplacianHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);

        Mat mat1 = new Mat();
        mGray.convertTo(mGray, CvType.CV_8U);
        Imgproc.equalizeHist( mGray, mGray );

        Imgproc.Laplacian(mGray, mat1, CvType.CV_16S);

        Mat mat11 = Mat.zeros(mat1.size(), CvType.CV_16S);
        Mat mat12 = Mat.zeros(mat1.size(), CvType.CV_16S);
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: cols:"+mat1.cols() + " rows:"+mat1.rows()+" type:"+mat1.type()+" ");

        Core.absdiff(mat1, mat11, mat12);
        mat12.convertTo(mat12, CvType.CV_16U);

        Log.i("mipsFaceTrackLivenessV1","isColorPaper: matSobel cols:"+mat12.cols() + " rows:"+mat12.rows()+" type:"+mat12.type()+" ");

        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(mat12), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat mMatTmp1 = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+mMatTmp1.cols() + " rows:"+mMatTmp1.rows()+" type:"+mMatTmp1.type()+" ");

        return mMatTmp1;
    }

    private Mat integralHistogram(Mat mGray) {
        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_i = new Mat();

        Mat mHistUv = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);

        Mat mat1 = new Mat();
        mGray.convertTo(mGray, CvType.CV_8U);
        Imgproc.equalizeHist( mGray, mGray );

        // The integral image is (rows+1) x (cols+1) with a zero first row and column. It is
        // stretched to 0..255 before the histogram.
        Imgproc.integral(mGray, mat1, CvType.CV_32S);

        Core.normalize(mat1, mat1, 0, 255, Core.NORM_MINMAX);
        mat1.convertTo(mat1, CvType.CV_8U);

        MatOfFloat range = new MatOfFloat(0f, 256f);
        MatOfInt histSize = new MatOfInt(256);

        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(mat1), channels0, mHistUv_i, mHistUv, histSize, range);
        Core.normalize(mHistUv, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat mMatTmp1 = ranges_hist.t();
        Log.i("mipsFaceTrackLivenessV1","isColorPaper: mMatTmp1 cols:"+mMatTmp1.cols() + " rows:"+mMatTmp1.rows()+" type:"+mMatTmp1.type()+" ");

        return mMatTmp1;
    }

    /**
     * Resizes the face to the model input size and runs the liveness model.
     *
     * @return 1 if the model score is above the threshold, else 0
     */
    private int runLivenessCheck(Bitmap faceBitmap) {
        int isColorPaperNum = 0;
        if (faceBitmap==null)
            return isColorPaperNum;

        Mat mMat2 = new Mat();
        Mat mat22 = new Mat();
        Utils.bitmapToMat(faceBitmap, mMat2);
        // The face is stretched to an inputSize x inputSize square, ignoring the aspect ratio.
        Imgproc.resize(mMat2, mat22, new Size(inputSize,inputSize));

        Bitmap bitmap = Bitmap.createBitmap(mat22.width(), mat22.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat22, bitmap);

        if (liveDetector != null) {
            liveDetector.getPicturePixel(bitmap);
            float score = liveDetector.predict();
            bestSimilarity = score;
            // The US locale makes the formatted text use '.' as the decimal separator, so
            // parseFloat can read it back. Only bestSimilarity is rounded; the threshold test uses
            // the raw score.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(2);// 设置保留多少位小数
            bestSimilarity = Float.parseFloat(nf.format(bestSimilarity));
            // The comparison is strict: a score exactly equal to the threshold gives 0. The method
            // also gives 0 when liveDetector is null.
            if (score > glassesScoreThreshold)
                isColorPaperNum = 1;
        }
        return isColorPaperNum;
    }

    private double predictPairScore(Bitmap left_eye_bitmap, Bitmap right_eye_bitmap) {
        Mat label = new Mat();
        Mat gray1Mat = new Mat();
        Mat grayMat2 = new Mat();
        Mat mat22 = new Mat();
        Mat mat1 = new Mat();
        Mat mat2 = new Mat();
        Mat trainingData = new Mat();

        int isColorPaperNum = 1;

       // Null input returns 1 without consulting the SVM.
       if ((left_eye_bitmap==null) || (right_eye_bitmap==null))
           return isColorPaperNum;

        Utils.bitmapToMat(left_eye_bitmap, mat1);
        Imgproc.cvtColor(mat1, gray1Mat, Imgproc.COLOR_RGB2GRAY);
        Mat mHistUv_gray1 = dftHistogram(gray1Mat);

        Utils.bitmapToMat(right_eye_bitmap, mat2);
        Imgproc.cvtColor(mat2, grayMat2, Imgproc.COLOR_RGB2GRAY);
        Mat mHistUv_1 = channel0Histogram(right_eye_bitmap);
        // dftHistogram has already equalized gray1Mat in place and turned it into CV_32F.
        // integralHistogram converts it back to 8-bit before use, so these two calls cannot swap
        // order without also changing the conversions.
        Mat mHistUv_i11 = integralHistogram(gray1Mat);

        List<Mat> bgr_planesX = new ArrayList<Mat>();
        bgr_planesX.add(mHistUv_i11);
        bgr_planesX.add(mHistUv_1);
        bgr_planesX.add(mHistUv_gray1);
        // The feature row is the integral histogram of the left image, then the hue histogram of
        // the right image, then the DFT histogram of the left image, 3 x 256 = 768 columns.
        // colorSvm must have been trained on this same column order.
        Core.hconcat(bgr_planesX, trainingData);

        colorSvm.predict(trainingData, label, 0);

        return label.get(0,0)[0];
    }
    private double predictSingleScore(Bitmap left_eye_bitmap) {
        Mat label = new Mat();
        Mat gray1Mat = new Mat();
        Mat mat1 = new Mat();
        Mat trainingData = new Mat();

        int isColorPaperNum = 1;

        if (null==left_eye_bitmap)
            return isColorPaperNum;

        Utils.bitmapToMat(left_eye_bitmap, mat1);
        Utils.bitmapToMat(left_eye_bitmap, mat1);
        Imgproc.cvtColor(mat1, gray1Mat, Imgproc.COLOR_RGB2GRAY);

        Mat mHistUv_gray1 = dftHistogram(gray1Mat);
        Mat mHistUv_grey = grayHistogram(left_eye_bitmap);

        List<Mat> bgr_planesX = new ArrayList<Mat>();
        bgr_planesX.add(mHistUv_gray1);
        bgr_planesX.add(mHistUv_grey);
        // The feature row is the DFT histogram followed by the channel-0 histogram, 2 x 256 = 512
        // columns. colorSvm receives whatever width is built here.
        Core.hconcat(bgr_planesX, trainingData);


        colorSvm.predict(trainingData, label, 0);

        return label.get(0,0)[0];
    }
    private double predictHistogramScore(Bitmap left_eye_bitmap) {
        Mat mat1 = new Mat();
        Mat mHistUv_1 = new Mat();
        Mat mat22 = new Mat();
        Mat mHistUv_gray1 = new Mat();
        MatOfFloat ranges_hist = new MatOfFloat(0f, 256f);
        Mat out = new Mat();

        int isColorPaperNum = 1;

        if (null==left_eye_bitmap)
            return isColorPaperNum;

        Utils.bitmapToMat(left_eye_bitmap, mat1);
        Imgproc.cvtColor(mat1, mat22, Imgproc.COLOR_RGB2HSV);
        MatOfFloat range = new MatOfFloat(0f, 255f);
        MatOfInt histSize = new MatOfInt(256);
        MatOfInt channels0 = new MatOfInt(0);
        Imgproc.calcHist(Arrays.asList(mat22), channels0, mHistUv_gray1, mHistUv_1, histSize, range);

        Core.normalize(mHistUv_1, ranges_hist, 0, 255, Core.NORM_MINMAX);
        Mat mat = ranges_hist.t();
        // The input is one 1x256 hue-histogram row for greySvm.
        greySvm.predict(mat, out, 0);
        return out.get(0,0)[0];
    }

    /**
     * Mean of the positive Sobel responses over the first width*height values of the
     * grayscale image, width and height taken from the face rectangle.
     */
    private double computeFaceSobelMean(Bitmap left_eye_bitmap, CvFace faceInfo) {
        Mat mat1 = new Mat();
        Mat gray1Mat = new Mat();
        Utils.bitmapToMat(left_eye_bitmap, mat1);
        Imgproc.cvtColor(mat1, gray1Mat, 7);

        byte[] dataCrop = new byte[faceInfo.mCvFaceRect.width()*faceInfo.mCvFaceRect.height()];
        gray1Mat.get(0, 0,  dataCrop);

        Mat matSobel = new Mat();
        Imgproc.Sobel(gray1Mat,matSobel,CvType.CV_16U,1,1);
        int width = gray1Mat.cols();
        int height = gray1Mat.rows();

        int width1 = matSobel.cols();
        int height1 = matSobel.rows();

        // These are the first width*height values of the Sobel image in row order, counted from
        // the image origin, not a crop at the face rectangle. The image must hold at least that
        // many pixels.
        int shortNum = faceInfo.mCvFaceRect.width() * faceInfo.mCvFaceRect.height();
        short[] dataCrop1 = new short[shortNum];
        matSobel.get(0, 0, dataCrop1);
        long sum = 0;
        int count = 0;
        for (int i = 0; i < faceInfo.mCvFaceRect.width() * faceInfo.mCvFaceRect.height(); i++) {
            if (dataCrop1[i] > 0) {
                sum += dataCrop1[i];
                count++;
            }
        }
        // When no value is positive, count is 0 and the result is NaN.
        double sobelAverage = (double) sum / count;
        return sobelAverage;
    }

    public static int mipsAt24CheckLic(Context context, String licFileName) {
        // The license is read from under /system, not from app storage. A null read returns -5.
        String path = "/system/"+ FileUtil.getModelPathLiveness();

        String licenseFilePath = path + File.separator + licFileName;
        String licenseData = FileUtil.readFileFromSDCard2(licenseFilePath);
        if (null==licenseData)
            return -5;

        int tryTime = 0;
        int maxTryTime = 2;
        // There are at most two attempts, 10 ms apart. An interrupted sleep is only logged and the
        // retry still happens.
        while (tryTime < maxTryTime) {
            // The static faceLibrary must be set before this call, since it is null at
            // declaration.
            int errCode = faceLibrary.addLicense(licenseData);
            Log.d("SenseId", "addLicense: " + errCode + ", " + FaceLibrary.getErrorNameByCode(errCode) + ", at: " + SystemClock.elapsedRealtime());
            if (errCode >= 0) {
                break;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tryTime++;
                Log.d("mipsFaceTrackLivenessV1", "mipsInit: initLicense failed! tyr again");
                // When the second attempt fails the method returns -1 here, so the check below
                // runs only after a successful break.
                if (tryTime == maxTryTime) {
                    return -1;
                }
            }
        }
        if (tryTime<maxTryTime)
            return 0;
        else
            return -1;
    }
}
