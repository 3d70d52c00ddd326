package com.example.sief.activity.logic;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 图片回调接口
 * 
 */
public interface ImgCallBack {
	/** 将生成的图片回调显示 **/
	void resultImgCall(ImageView imgView, Bitmap bitmap);
}
