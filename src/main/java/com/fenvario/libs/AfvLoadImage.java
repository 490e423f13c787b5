/*
 * Loads an image file from a path into an ImageView through Glide, using one lazily created shared
 * instance. The shorter overloads pass -1 for the error drawable and the size, and -1 leaves that
 * option unset. The cache signature is built from the file name and modification time, so a file
 * replaced at the same path gets a new key and is loaded again.
 */
package com.fenvario.libs;

import android.content.Context;
import android.widget.ImageView;

import com.fenvario.libs.stringutils.StringUtils;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;

public class AfvLoadImage {

	public final static int IMAGE_NOT_FOUND = -1;
	/**
	 * Same -1 as IMAGE_NOT_FOUND; a size is applied only when both width and height differ from
	 * it.
	 */
	public final static int IMAGE_TAM_ORIGINAL = -1;
	
	public static AfvLoadImage INSTANCE;
	
	private AfvLoadImage() {
		super();
	}
	
	public void load(Context context, ImageView imageView, String pathImage) {
		load(context, imageView, pathImage, IMAGE_NOT_FOUND);
	}
	
	public void load(Context context, ImageView imageView, String pathImage, int idResImageNotFound) {
		load(context, imageView, pathImage, idResImageNotFound, IMAGE_TAM_ORIGINAL, IMAGE_TAM_ORIGINAL);
	}
	
	public void load(Context context, ImageView imageView, String pathImage, int idResImageNotFound, int width, int height) {
		// A null context or view, or a null or empty path, returns without touching the view.
		if(context == null || imageView == null || StringUtils.isEmpty(pathImage))
			return;
		
		File imageFile = new File(pathImage);
		DrawableRequestBuilder<File> drawableRequestBuilder = 
			Glide
			.with(context)
			.load(imageFile);
		if(drawableRequestBuilder == null)
			return;
		
		if(idResImageNotFound != IMAGE_NOT_FOUND)
			drawableRequestBuilder.error(idResImageNotFound);
		
		if(width != IMAGE_TAM_ORIGINAL && height != IMAGE_TAM_ORIGINAL)
			drawableRequestBuilder.override(width, height);
		
		drawableRequestBuilder.signature(new MediaStoreSignature(imageFile.getName(), imageFile.lastModified(), -1));
		
		drawableRequestBuilder.into(imageView);
	}
	
	public static AfvLoadImage getInstance() {
		// Created on the first call and kept in the public INSTANCE field.
		if(INSTANCE == null)
			INSTANCE = new AfvLoadImage();
		return INSTANCE;
	}
}
