package org.opencv.features2d;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

/** Stand-in for OpenCV 3's DescriptorExtractor (gone from the 4.x Java API): the ORB types
 *  (3, and 1003 with the opponent-colour offset 1000) are served by OpenCV 4's ORB. */
public class DescriptorExtractor {
    private static final int OPPONENT_OFFSET = 1000;
    private static final int ORB_TYPE = 3;

    private final Feature2D extractor;

    private DescriptorExtractor(Feature2D extractor) {
        this.extractor = extractor;
    }

    public static DescriptorExtractor create(int extractorType) {
        if (extractorType % OPPONENT_OFFSET != ORB_TYPE) {
            throw new IllegalArgumentException("no extractor of type " + extractorType);
        }
        return new DescriptorExtractor(ORB.create());
    }

    public void compute(Mat image, MatOfKeyPoint keypoints, Mat descriptors) {
        extractor.compute(image, keypoints, descriptors);
    }
}
