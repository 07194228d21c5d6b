package com.prilezo.arabic.audio;

/**
 * Process-wide maximum bitmap size, sampled from a hardware canvas by MaxTextureSizeLinearLayout;
 * 0 until sampled.
 */
public class BitmapLimits {

    public static int maxWidth;
    public static int maxHeight;
}
