package com.brivilin.facesdk;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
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

/**
 * Liveness checks on face images: a detector score plus SVM classifiers over histogram features
 * built with OpenCV.
 */
public class mipsFaceTrackLivenessTensorFlowV2 extends mipsVideoFaceTrackBase{
	int channelCount = 3;
	int bufferWidth = 0;
	int bufferHeight = 0;

	int detectRound = 0;
	int errorCount2 = 0;
	final CountDownLatch initLatch = new CountDownLatch(1);
	final CountDownLatch readyLatch = new CountDownLatch(1);

	/**
	 * A score must be strictly above this threshold to count as live.
	 */
	float liveSimilarity = 0.8f;
	private float lastLivenessScore = 0;

	int bufferSize = 2048;

	SVM faceSvm = null;
	SVM histogramSvm = null;
	mipsLivedetect liveDetector = null;
	/**
	 * Side length in pixels of the square image given to liveDetector.
	 */
	int inputSize = 128;

	// 计算指定人脸区域UV平面的平均值（归一化到0~1）
	// imgYuv 图片内容，格式为YUV
	// rectFace 大图中的某一个指定人脸区域，超出图片的部分会被裁剪
	// imgWidth 大图宽度
	// imgHeight 大图高度
	private double measureFaceRegionBrightness(byte[] imgYuv, Rect rectFace, int imgWidth, int imgHeight)
	{
		if(rectFace.left>=rectFace.right || rectFace.top>=rectFace.bottom)
		{
			// -1 marks every failure; valid results lie in 0..1.
			return -1;//抓拍到的图片错误
		}
		if(imgYuv == null)
		{
			return -1;//抓拍到的图片错误
		}
		int blackLevel = 10;//低于此值的都认为是黑点
		int blackCount = 0;
		// The clamping writes back into the caller's Rect, so the caller sees the clipped bounds
		// afterwards.
		if(rectFace.right>imgWidth)
			rectFace.right = imgWidth;
		if(rectFace.bottom>imgHeight)
			rectFace.bottom = imgHeight;
		if(rectFace.left<0)
			rectFace.left = 0;
		if(rectFace.top<0)
			rectFace.top = 0;

		//边界对齐到偶数
		int left = rectFace.left/2*2;
		// Chroma is stored at half resolution in interleaved pairs, so left is rounded down and
		// right up to an even column; e.g. left 5, right 10 gives 4 and 10, a width of 6.
		int right = (rectFace.right+1)/2*2;
		int top = rectFace.top/2*2;
		int bottom = (rectFace.bottom+1)/2*2;
		int dstWidth = right-left;
		int dstHeight = bottom-top;
		int sizeSrc =imgWidth*imgHeight*2;
		int sizeDst =dstWidth*dstHeight*2;

		byte[] dstGrayInfo =new byte[(dstWidth)*(dstHeight)];
		byte[] dstUVInfo =new byte[(dstWidth)*(dstHeight)/2];

		int addrBaseSrc = 0;
		int addrBaseDst = 0;
		addrBaseSrc = top*imgWidth+left;
		addrBaseDst = 0;
		for(int h=0;h<dstHeight;h++)
		{
			// Stops before arraycopy would run past either buffer, returning -1 instead of
			// throwing.
			if(addrBaseSrc>sizeSrc
					|| (addrBaseSrc+dstWidth)>sizeSrc
					|| addrBaseDst>sizeDst
					|| (addrBaseDst+dstWidth)>sizeDst)
			{
				Log.e("mipsFaceTrackLivenessV2", "addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+sizeSrc+" dstWidth:"+dstWidth+" addrBaseDst:"+addrBaseDst+" sizeDst:"+sizeDst);
				Log.e("mipsFaceTrackLivenessV2", "rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);
				return -1;	//图像不正确
			}
			System.arraycopy(imgYuv, addrBaseSrc, dstGrayInfo, addrBaseDst, dstWidth);
			addrBaseSrc += imgWidth;
			addrBaseDst += dstWidth;
		}
		// The interleaved chroma plane starts after imgWidth*imgHeight luma bytes, and each of its
		// rows covers two luma rows; e.g. 640x480 with top 100, left 50 starts at 307200 + 50*640
		// + 50 = 339250.
		addrBaseSrc = imgWidth*imgHeight + (top/2*imgWidth + left);
		addrBaseDst = 0;
		//UV平面，行数减半
		for(int h=0;h<dstHeight/2;h++)
		{
			if(addrBaseSrc>sizeSrc
					|| (addrBaseSrc+dstWidth)>sizeSrc
					|| addrBaseDst>sizeDst
					|| (addrBaseDst+dstWidth)>sizeDst )
			{
				Log.e("mipsFaceTrackLivenessV2", "addrBaseSrc:"+addrBaseSrc+" sizeSrc:"+sizeSrc+" dstWidth:"+dstWidth+" addrBaseDst:"+addrBaseDst+" sizeDst:"+sizeDst);
				Log.e("mipsFaceTrackLivenessV2", "rectFace.left:"+rectFace.left+" rectFace.right:"+rectFace.right+" rectFace.top:"+rectFace.top+" rectFace.bottom:"+rectFace.bottom);
				return -1;	//图像不正确
			}
			System.arraycopy(imgYuv, addrBaseSrc, dstUVInfo, addrBaseDst, dstWidth);
			addrBaseSrc += imgWidth;
			addrBaseDst += dstWidth;
		}

		int graySum = 0;
		int uvSum = 0;
		//开始计算两个值
		for(int i=0;i<dstGrayInfo.length;i++)
		{
			graySum += ((dstGrayInfo[i])|0x00FF);
		}
		for(int i=0;i<dstUVInfo.length;i++)
		{
			if(dstUVInfo[i]<blackLevel)//黑点
			{
				blackCount++;
			}
			uvSum += ((dstUVInfo[i])&0x00FF);
		}
		if(dstUVInfo.length > 0)
		{
			// Mean of all U and V bytes scaled to 0..1; e.g. 600 bytes summing to 76500 give 76500
			// / (600*255) = 0.5.
			return (double) uvSum / (dstUVInfo.length*255);
		}
		return -1;
	}

	//保存双目图片并匹配特征点，仅输出匹配日志
	private double saveAndMatchBinocularFeatures(Bitmap bitmap1,Bitmap bitmap2, int count){
		Mat mat1 = new Mat();
		Mat matFaceGrey = new Mat();
		Mat mat2 = new Mat();
		Mat img1 = new Mat();
		Mat mat3 = new Mat();

		// Both frames go under fake/2 with the same count prefix and the suffixes _1 and _2.
		FileUtil.writeBitmapToSDCard(bitmap1,"fake/2/"+ Integer.toString(count) + "_1");
		FileUtil.writeBitmapToSDCard(bitmap2, "fake/2/"+ Integer.toString(count) + "_2");
		Utils.bitmapToMat(bitmap1, mat1);
		Imgproc.cvtColor(mat1, matFaceGrey, Imgproc.COLOR_RGB2GRAY);
		Utils.bitmapToMat(bitmap2, mat2);
		Imgproc.cvtColor(mat2, mat3, Imgproc.COLOR_RGB2GRAY);
		Imgproc.resize(mat3, img1, matFaceGrey.size());
		FastFeatureDetector mFeatureDetector = FastFeatureDetector.create(10,true ,FastFeatureDetector.TYPE_5_8);
		MatOfKeyPoint bkeypoints1 = new MatOfKeyPoint();
		mFeatureDetector.detect(matFaceGrey, bkeypoints1);
		MatOfKeyPoint bkeypoints2 = new MatOfKeyPoint();
		mFeatureDetector.detect(mat2, bkeypoints2);
		
		Mat bdescriptors1 = new Mat();
	  	Mat bdescriptors2 = new Mat();
	    DescriptorExtractor ex= DescriptorExtractor.create(1003);
	    ex.compute(matFaceGrey, bkeypoints1, bdescriptors1);
	    ex.compute(img1, bkeypoints2, bdescriptors2);
		MatOfDMatch bmatches = new MatOfDMatch();
		DescriptorMatcher matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE);
		matcher.match(bdescriptors1, bdescriptors2, bmatches);
		// Ratio of match entries to the larger descriptor Mat's element count; e.g. 100 and 80
		// elements with 80 matches give 0.8.
		float fScale =  (float)(bmatches.height()*bmatches.width())/((bdescriptors1.height()*bdescriptors1.width()>bdescriptors2.height()*bdescriptors2.width())?bdescriptors1.height()*bdescriptors1.width():bdescriptors2.height()*bdescriptors2.width());
		Log.d("mipsFaceTrackLivenessV2","binocular "+bdescriptors1.height()*bdescriptors1.width()+": "+bdescriptors2.height()*bdescriptors2.width()+": "+bmatches.height()*bmatches.width()+": "+fScale);
		// Callers always get 0.1 whatever the match count; the effects are the two saved images
		// and the log line.
		return 0.1f; //固定返回值
	}

	/// <summary>
	/// 获得图像第0通道直方图
	/// </summary>
	/// <param name="bitmap">图像来源</param>
	/// <returns></returns>
	private Mat grayHistogram(Bitmap bitmap)
	{
		int histSize = 256;// 256
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		Mat g_gray = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat outMat = new Mat();

		Utils.bitmapToMat(bitmap, mat);
		Imgproc.cvtColor(mat, g_gray, Imgproc.COLOR_RGB2GRAY);     //将彩色图转为灰度图


		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		// calcHist treats the upper bound 255 as exclusive, so samples equal to 255 are not
		// counted.
		Imgproc.calcHist(Arrays.asList(mat), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		// calcHist returns a 256x1 column; transposing gives the 1x256 row that hconcat joins into
		// one feature row.
		hist = histwrite.t();
		return hist;
	}

	/// <summary>
	/// 获得图像色调直方图
	/// </summary>
	/// <param name="bitmap">图像来源</param>
	/// <returns></returns>
	private Mat hueHistogram(Bitmap bitmap)
	{
		int histSize = 256;// 256
		Mat hsv_base = new Mat();
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat H = new Mat();
		Mat S = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat dst = new Mat();
		Utils.bitmapToMat(bitmap, mat);

		//转换到HSV空间
		Imgproc.cvtColor(mat, hsv_base, Imgproc.COLOR_RGB2HSV);
		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);
		// In 8-bit HSV OpenCV stores hue as 0..179, so bins above 179 stay empty.
		Imgproc.calcHist(Arrays.asList(hsv_base), mChannels, mask, hist, histSizeMat, histRange);
		//归一化

		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		hist = histwrite.t();
		return hist;
	}

	//获得图像饱和度直方图
	private Mat saturationHistogram(Bitmap bitmap)
	{
		int histSize = 256;// 256
		Mat hsv_base = new Mat();
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat H = new Mat();
		Mat S = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat dst = new Mat();
		Utils.bitmapToMat(bitmap, mat);

		//转换到HSV空间
		Imgproc.cvtColor(mat, hsv_base, Imgproc.COLOR_RGB2HSV);
		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(1);
		Imgproc.calcHist(Arrays.asList(hsv_base), mChannels, mask, hist, histSizeMat, histRange);
		//归一化

		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		hist = histwrite.t();
		return hist;
	}

	/// <summary>
	/// 计算sobel梯度幅度值直方图
	/// </summary>
	/// <param name="imgMat">图像来源</param>
	/// <returns></returns>
	private Mat sobelGradientHistogram(Mat imgMat)
	{
		int histSize = 256;// 256
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat gray = new Mat();

		Mat grad = new Mat();
		Mat grad_x = new Mat();
		Mat grad_y = new Mat();

		// Input is converted and equalized in place, so the caller's Mat is changed.
		imgMat.convertTo(imgMat, CvType.CV_8U);
		Imgproc.equalizeHist(imgMat, imgMat);
		Imgproc.Sobel(imgMat, grad_x, CvType.CV_16S, 1, 0);
		Imgproc.Sobel(imgMat, grad_y, CvType.CV_16S, 0, 1);
		short[] pixel = new short[grad_x.rows()*grad_x.cols()];
		grad_x.get(0, 0, pixel);
		pixel = new short[grad_y.rows()*grad_y.cols()];
		grad_y.get(0, 0, pixel);
		Mat zeroress;
		zeroress = Mat.zeros(grad_x.size(), CvType.CV_16S);
		Mat absGradX = Mat.zeros(grad_x.size(), CvType.CV_16S);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: cols:"+ grad_x.cols()+" rows:"+ grad_x.rows()+" type:"+ grad_x.type()+" ");
		// absdiff against a zero Mat gives the absolute value of each signed derivative.
		Core.absdiff(grad_x, zeroress, absGradX);

		Mat absGradY = Mat.zeros(grad_y.size(), CvType.CV_16S);
		Core.absdiff(grad_y, zeroress, absGradY);

		// Magnitude is the mean of |gx| and |gy|; e.g. gx -300 and gy 100 give 200. Values of 256
		// or more fall outside the histogram range and are not counted.
		Core.addWeighted(absGradX, 0.5, absGradY, 0.5, 0, grad);
		grad.convertTo(grad, CvType.CV_16U);

		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matSobel cols:"+ grad.cols()+" rows:"+ grad.rows()+" type:"+ grad.type()+" ");

		final MatOfFloat histRange = new MatOfFloat(0f, 256f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		Imgproc.calcHist(Arrays.asList(grad), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat mMatTmp1 = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ mMatTmp1.cols()+" rows:"+ mMatTmp1.rows()+" type:"+ mMatTmp1.type()+" ");

		float[] pixel2 = new float[mMatTmp1.rows()*mMatTmp1.cols()];
		mMatTmp1.get(0,0, pixel2);
		for(int i=0; i<pixel2.length; i++)
		{
			// Logs every one of the 256 bins on each call.
			Log.i("mipsFaceTrackLivenessV2", "isColorPaper: "+ i +":"+pixel2[i]);
		}
		return mMatTmp1;
	}

	/// <summary>
	/// 二维离散傅里叶直方图
	/// </summary>
	/// <param name="imgGray">图像来源</param>
	/// <returns></returns>
	private Mat dftSpectrumHistogram(Mat imgGray)
	{
		int histSize = 256;// 256
		Mat hist2 = new Mat();
		Mat hist = new Mat();
		final Mat mask = new Mat();
		MatOfFloat ranges2 = new MatOfFloat(0f, 256f);
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		Mat combined_hist = new Mat();
		Mat imgSobelDftSpect = new Mat();
		final MatOfFloat ranges = new MatOfFloat(0f, 256f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		MatOfFloat mMatTmp3 = new MatOfFloat();

		Imgproc.equalizeHist(imgGray, imgGray);

		// The caller's Mat is changed in place: equalized here and left as CV_32F.
		imgGray.convertTo(imgGray, CvType.CV_32F);
		Core.dft(imgGray, mMatTmp3);
		Mat zeroress = Mat.zeros(mMatTmp3.size(), CvType.CV_32F);
		Mat absSpectrum = Mat.zeros(mMatTmp3.size(), CvType.CV_32F);
		Core.absdiff(mMatTmp3, zeroress, absSpectrum);
		MatOfFloat img2 = new MatOfFloat();
		// Core.log is the natural log, so after scaling by 20 a magnitude of 100 maps to about 92;
		// magnitudes below 1 go negative and, like log(0), become 0 on the 8-bit conversion, which
		// also caps large values at 255.
		Core.log(absSpectrum, img2);
		final MatOfDouble scale = new MatOfDouble(20.0);
		img2.get(0, 0, new float[img2.rows()*img2.cols()]);
		Mat imgScaled = img2.mul(scale);
		imgScaled.get(0, 0, new float[imgScaled.rows()*imgScaled.cols()]);
		imgScaled.convertTo(imgScaled, CvType.CV_8U);
		imgScaled.get(0, 0, new byte[imgScaled.rows()*imgScaled.cols()]);

		Imgproc.calcHist(Arrays.asList(imgScaled), mChannels, mask, hist, histSizeMat, ranges);

		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat mMatTmp1 = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ mMatTmp1.cols()+" rows:"+ mMatTmp1.rows()+" type:"+ mMatTmp1.type()+" ");

		return mMatTmp1;
	}

	/// <summary>
	/// 计算laplacian 的梯度幅度值直方图
	/// </summary>
	/// <param name="imgMat">图像来源</param>
	/// <returns></returns>
	private Mat laplacianHistogram(Mat imgMat)
	{
		int histSize = 256;// 256
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat combined_hist = new Mat();
		Mat mate = new Mat();

		// Input is converted and equalized in place, so the caller's Mat is changed.
		imgMat.convertTo(imgMat, CvType.CV_8U);
		Imgproc.equalizeHist(imgMat, imgMat);

		//laplacian
		
		Imgproc.Laplacian(imgMat, mate, CvType.CV_16S);
		Mat zeroress = Mat.zeros(mate.size(), CvType.CV_16S);
		Mat absLaplacian = Mat.zeros(mate.size(), CvType.CV_16S);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: cols:"+ mate.cols()+" rows:"+ mate.rows()+" type:"+ mate.type()+" ");
		Core.absdiff(mate, zeroress, absLaplacian);

		// Absolute Laplacian values of 256 or more fall outside the histogram range below and are
		// not counted.
		absLaplacian.convertTo(absLaplacian, CvType.CV_16U);

		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matSobel cols:"+ absLaplacian.cols()+" rows:"+ absLaplacian.rows()+" type:"+ absLaplacian.type()+" ");

		final MatOfFloat histRange = new MatOfFloat(0f, 256f);
		final MatOfInt histSizeMat = new MatOfInt(histSize);
		final MatOfInt mChannels = new MatOfInt(0);

		Imgproc.calcHist(Arrays.asList(absLaplacian), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat mMatTmp1 = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ mMatTmp1.cols()+" rows:"+ mMatTmp1.rows()+" type:"+ mMatTmp1.type()+" ");

		return mMatTmp1;
	}

	/// <summary>
	/// 积分图像素直方图
	/// </summary>
	/// <param name="imgMat">图像来源</param>
	/// <returns></returns>
	private Mat integralImageHistogram(Mat imgMat)
	{
		int histSize = 256;// 256
		Mat hist = new Mat();
		Mat hist2 = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, histSize);
		final MatOfFloat ranges = new MatOfFloat(0f, histSize);
		Mat imgSobelDftSpect = new Mat();
		Mat mMatTmp3 = new Mat();
		// Converting and equalizing in place also changes the caller's Mat.
		imgMat.convertTo(imgMat, CvType.CV_8U);

		Imgproc.equalizeHist(imgMat, imgMat);

		// The integral image has one more row and column than the input, the first of each all
		// zero; for 128x128 the largest sum, 128*128*255 = 4177920, fits in CV_32S.
		Imgproc.integral(imgMat, mMatTmp3, CvType.CV_32S);
		// Min-max scaling brings the sums into 0..255 so they fit the 8-bit histogram range.
		Core.normalize(mMatTmp3, mMatTmp3, 0, 255.0, Core.NORM_MINMAX);
		mMatTmp3.convertTo(mMatTmp3, CvType.CV_8U);

		Imgproc.calcHist(Arrays.asList(mMatTmp3), new MatOfInt(0), mask, hist, new MatOfInt(histSize), new MatOfFloat(0f, 256f));

		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat mMatTmp1 = histwrite.t();
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: mMatTmp1 cols:"+ mMatTmp1.cols()+" rows:"+ mMatTmp1.rows()+" type:"+ mMatTmp1.type()+" ");

		return mMatTmp1;
	}
	private int detectLiveness(Bitmap bitmap)
	{
		if(bitmap == null)
		{
			// A missing bitmap counts as not live; the result also stays 0 when no liveDetector is
			// set.
			return 0;
		}
		Mat mat = new Mat();
		Mat mat1 = new Mat();
		Utils.bitmapToMat(bitmap, mat);
		// The detector always gets a square of inputSize pixels, whatever the size of the face
		// crop.
		Imgproc.resize(mat, mat1, new Size(inputSize, inputSize));
		Bitmap bitmap2 = Bitmap.createBitmap(mat1.width(), mat1.height(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(mat1, bitmap2);

		float liveness_score =0;
		int result_liveness = 0;
		if (liveDetector != null) {
			liveDetector.getPicturePixel(bitmap2);
			liveness_score = liveDetector.predict();
			lastLivenessScore = liveness_score;
			// Formatting with the US locale keeps '.' as the decimal separator so parseFloat can
			// read it back; e.g. 0.8567 is stored as 0.86.
			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			nf.setMaximumFractionDigits(2);
			lastLivenessScore=Float.parseFloat(nf.format(lastLivenessScore));
			// The decision uses the unrounded score and is strict: exactly 0.8 is not live, while
			// 0.8049 is, even though it is stored as 0.8.
			if (  liveness_score> liveSimilarity)
				result_liveness = 1;
		}
		return result_liveness;
	}
	private double classifyFramePair(Bitmap bitmap1,Bitmap bitmap2)
	{
		Mat results = new Mat();
		Mat mat3 = new Mat();
		Mat mat4 = new Mat();
		Mat img1 = new Mat();
		Mat mat1 = new Mat();
		Mat mat2 = new Mat();
		Mat mat_mix = new Mat();
		// A missing frame returns 1 without running the model.
		if(null == bitmap1 || null == bitmap2)
			return 1;
		Utils.bitmapToMat(bitmap1, mat1);
		Imgproc.cvtColor(mat1, mat3, Imgproc.COLOR_RGB2GRAY);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matFaceGrey cols:"+ mat3.cols()+" rows:"+ mat3.rows()+" type:"+ mat3.type()+" ");

		// dftSpectrumHistogram equalizes mat3 in place and leaves it as float, so
		// integralImageHistogram below works on the equalized image; swapping these calls changes
		// the features.
		Mat dftSpectrumHistogramMatModel = dftSpectrumHistogram(mat3);
		Utils.bitmapToMat(bitmap2, mat2);
		Imgproc.cvtColor(mat2, mat4, Imgproc.COLOR_RGB2GRAY);
		Mat grayMat4 = hueHistogram(bitmap2);
		Mat grayMat5 = integralImageHistogram(mat3);
		// Feature row order is integral, hue, then spectrum, 3 x 256 = 768 columns; it must match
		// the layout the SVM was trained with.
		List<Mat> mats = new ArrayList<>();
		mats.add(grayMat5);
		mats.add(grayMat4);
		mats.add(dftSpectrumHistogramMatModel);
		Core.hconcat(mats, mat_mix);
		float ret=faceSvm.predict(mat_mix, results, 0);
		Log.i("mipsFaceTrackLivenessV2", "liveness:isColorPaper: results:size:" + results.size() + " width:" + results.width() + " cols:" + results.cols() + " rows:" + results.rows() + " rows:" + results.rows() + " data:" + results.get(0, 0)[0] +" ret:"+ret);
		// The returned value is the SVM prediction for the single feature row.
		return results.get(0, 0)[0];
	}

	//从人脸的直方图
	private double classifyFaceHistograms(Bitmap bitmap1)
	{
		Mat results = new Mat();
		Mat mat4 = new Mat();
		Mat mat3 = new Mat();
		Mat mat_mix = new Mat();
		if(null == bitmap1)
			return 1;

		Utils.bitmapToMat(bitmap1, mat3);
		Utils.bitmapToMat(bitmap1, mat3);
		Imgproc.cvtColor(mat3, mat4, Imgproc.COLOR_RGB2GRAY);
		Log.i("mipsFaceTrackLivenessV2", "isColorPaper: matFaceGrey cols:"+ mat4.cols()+" rows:"+ mat4.rows()+" type:"+ mat4.type()+" ");

		Mat dftSpectrumHistogramMatModel = dftSpectrumHistogram(mat4); //DFT谱直方图
		Mat grayHistogramModel = grayHistogram(bitmap1);
		// Spectrum then grey histogram, 2 x 256 = 512 columns; order and length must match the
		// trained model.
		List<Mat> mats = new ArrayList<>();
		mats.add(dftSpectrumHistogramMatModel);
		mats.add(grayHistogramModel);
		Core.hconcat(mats, mat_mix);
		float ret=faceSvm.predict(mat_mix, results, 0);
		Log.i("mipsFaceTrackLivenessV2", "liveness:isColorPaper: results:size:" + results.size() + " width:" + results.width() + " cols:" + results.cols() + " rows:" + results.rows() + " rows:" + results.rows() + " data:" + results.get(0, 0)[0] +" ret:"+ret);
		return results.get(0, 0)[0];
	}


	private double classifyHueHistogram(Bitmap bitmap)
	{
		Mat mat = new Mat();
		Mat hist = new Mat();
		Mat hsv_base = new Mat();
		final Mat mask = new Mat();
		MatOfFloat histwrite = new MatOfFloat(0f, 256f);
		Mat results = new Mat();

		if(null == bitmap)
			return 1;

		Utils.bitmapToMat(bitmap, mat);
		Imgproc.cvtColor(mat, hsv_base, Imgproc.COLOR_RGB2HSV);
		final MatOfFloat histRange = new MatOfFloat(0f, 255f);
		final MatOfInt histSizeMat = new MatOfInt(256);
		final MatOfInt mChannels = new MatOfInt(0);
		// Same hue histogram layout as hueHistogram: a single 1x256 row fed to histogramSvm.
		Imgproc.calcHist(Arrays.asList(hsv_base), mChannels, mask, hist, histSizeMat, histRange);
		//归一化
		Core.normalize(hist, histwrite, 0, 255, Core.NORM_MINMAX);
		Mat hist_base = histwrite.t();

		histogramSvm.predict(hist_base, results, 0);
		return results.get(0, 0)[0];
	}
}
