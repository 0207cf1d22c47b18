/*
 * Holds the switches the barcode scanner reads: which formats to decode, vibration and beep
 * feedback, and focus behaviour. Every flag is a final constant except KEY_FRONT_LIGHT, which code
 * can reassign while the app runs.
 */
package com.google.zxing;

public class Config {
    //********************设置区******************
    /**
     * 自定义闪光灯开关
     */
	public static boolean KEY_FRONT_LIGHT=false;
	/**
	 * qr码识别
	 */
	public static final boolean KEY_DECODE_QR=false;
	/**
	 * 震动反馈
	 */
	public static final boolean  KEY_VIBRATE=true;
	/**
	 * 只识别1d条码
	 */
	public static final boolean KEY_DECODE_1D=false;
	/**
	 * 播放提示音
	 */
	public static final boolean KEY_PLAY_BEEP=false;
	/**
	 * 自动对焦
	 */
    public static final boolean AOTO_FOCUS = true;

    /**
     * Data Matrix码识别
     */
    public static final boolean KEY_DECODE_DATA_MATRIX = false;
    
    /**
     * 禁用连续对焦
     */
    public static final boolean KEY_DISABLE_CONTINUOUS_FOCUS = true;
    //********************设置区******************

}
