package com.fenvario.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files at a reduced size: a bounds-only pass, then a decode sampled by a power of two.
 */
public class AfvScaleBitmap {

	/**
	 * Lê apenas as dimensões e o tipo da imagem.
	 * @param path Caminho da imagem.
	 * @return Opções com outWidth, outHeight e outMimeType, ou null se não for possível ler o arquivo.
	 */
	public static BitmapFactory.Options decodeInfoFromFile(String path) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		
		return options.outWidth > 0 && options.outHeight > 0 ? options : null;
	}

	/**
	 * Lê a imagem com a menor amostragem que ainda a deixa do tamanho pedido ou maior.
	 * @return Bitmap resultante ou null caso seja impossível ler a imagem.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		
		BitmapFactory.Options options = decodeInfoFromFile(path);
		if(options == null)
			return null;
		
		int sampleSize = 1;
		while(reqWidth > 0 && reqHeight > 0 
				&& options.outWidth / (sampleSize * 2) >= reqWidth 
				&& options.outHeight / (sampleSize * 2) >= reqHeight)
			sampleSize *= 2;
		
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(path, options);
	}
}
