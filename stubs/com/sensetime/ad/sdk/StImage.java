package com.sensetime.ad.sdk;

// Stand-in for the missing vendor image holder: pixel bytes with their width and height.
public class StImage {

    private byte[] imageData;
    private int width;
    private int height;

    public byte[] getImageData() {
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
