package com.fenvario.libs;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;

/**
 * Static helpers: all decoding goes through AfvScaleBitmap and all writing goes through saveBmp.
 */
public class AfvThumbnail {
	
	/**
	 * Cria um novo bitmap de acordo com as especificações passadas aos parâmetros.  
	 * @param path Path a ser usado.
	 * @param reqWidth Largura desejada do bitmap.
	 * @param reqHeight Altura desejada
	 * @return Bitmap resultante ou null caso seja impossível ler a imagem.
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

		return AfvScaleBitmap.decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
	}
	
	
	/**
	 * Cria um novo bitmap de acordo com as especificações passadas aos parâmetros. 
	 *   
	 * @param path Path a ser usado.
	 * @param thumbnailWidth Largura desejada do bitmap.
	 * @param thumbnailHeight Altura desejada
	 * @return Bitmap resultante ou null caso seja impossível ler a imagem.   
	 */
	public static Bitmap createThumbnail(String  path, int thumbnailWidth, int thumbnailHeight){
		
		return 	AfvScaleBitmap.decodeSampledBitmapFromFile(path, thumbnailWidth, thumbnailHeight);	
		
	}
	
	
	/**
	 * Cria um novo bitmap de acordo com as especificações passadas aos parâmetros.
	 *  
	 * @param path Path a ser usado.
	 * @param factor Fator de redução da imagem
	 * @return  Bitmap resultante ou null caso seja impossível ler a imagem.
	 */
	public static Bitmap createThumbnail(String  path, float factor){

		Bitmap bitmap = null;

		try {
			BitmapFactory.Options options = AfvScaleBitmap.decodeInfoFromFile(path);
			// Target size is the source size times factor, truncated toward zero. 4000x3000 at
			// 0.25 gives 1000x750, and 15 px at 0.1 gives 1.
			bitmap = 	decodeSampledBitmap(path,
										(int )(options.outWidth * factor),
										(int )(options.outHeight * factor));
			
		

		} catch (Exception e) {
			// Any failure, including an unreadable source, is logged and null is returned.
			AfvSys.addLog(e);
		}
			
			return bitmap;  
			 
 
	 }
	
	/**
	 * Cria um novo bitmap de acordo com as especificações passadas aos parâmetros.
	 * @param path Path a ser usado.
	 * @param imgDstPath Path de destino.
	 * @param factor Fator de redução da imagem
	 * @return true em caso de sucesso e false em caso de falha.
	 */
	public static boolean createAndSaveThumbnail(String  path, String imgDstPath, float factor){

		boolean bOk = false; 

		try {
			BitmapFactory.Options options = AfvScaleBitmap.decodeInfoFromFile(path);
			
			bOk = createAndSaveThumbnail(path,
										 imgDstPath, 
										(int )(options.outWidth * factor),
										(int )(options.outHeight * factor));
			
		

		} catch (Exception e) {
			AfvSys.addLog(e);
		}

		return bOk;
 
	 }
	
	/**
	 * Cria um novo bitmap de acordo com as especificações passadas aos parâmetros. 
	 *   
	 * @param path Path a ser usado.
	 * @param imgDstPath Path de destino.
	 * @param thumbnailWidth Largura desejada do bitmap.
	 * @param thumbnailHeight Altura desejada
	 * @return true em caso de sucesso e false em caso de falha.   
	 */
	public static boolean createAndSaveThumbnail(String  path, String imgDstPath, int thumbnailWidth, int thumbnailHeight){

		// Not wrapped in try, unlike the other overloads, so failures reading the source reach the
		// caller. Only the mime type "image/png" selects PNG; every other type is saved as JPEG.
		BitmapFactory.Options options = AfvScaleBitmap.decodeInfoFromFile(path);
		return createAndSaveThumbnail(path,
				   				 imgDstPath, 
				   				 thumbnailWidth,
				   				 thumbnailHeight,
				   				 (options.outMimeType.equalsIgnoreCase("image/png")) ? CompressFormat.PNG : CompressFormat.JPEG);
							
		
	}
	
	/**
	 * Cria um novo bitmap de acordo com as especificações passadas aos parâmetros.
	 * @param path Path a ser usado.
	 * @param imgDstPath Path de destino.
	 * @param thumbnailWidth Largura desejada do bitmap.
	 * @param thumbnailHeight Altura desejada
	 * @return true em caso de sucesso e false em caso de falha.
	 */
	public static boolean createAndSaveThumbnail(String  path, String imgDstPath, int thumbnailWidth, int thumbnailHeight, CompressFormat bitmapCompressFormat){
		
		boolean bOk = false;
		Bitmap bitmap = null;

		try {
			
			bitmap = 	decodeSampledBitmap(path, thumbnailWidth, thumbnailHeight);
			// The decoded bitmap is always recycled after saving, and a null bitmap yields false.
			bOk = saveBmp(bitmap, imgDstPath, bitmapCompressFormat, true);
			 
		} catch (Exception e) {
			AfvSys.addLog(e);
		} 
		
		
		return bOk;
	}
	
	/**
	 * Salva um bitmap no path destino no formato JPEG.
	 *  
	 * @param bmp Bitmap a ser salvo.
	 * @param destination PAth de destino.
	 * @return true/false em caso de sucesso/falha em criar o bitmap.
	 */
	public static boolean saveBmpInJPG(Bitmap bmp, String destination){
		
		return saveBmp(bmp, destination, CompressFormat.JPEG, true);
	
	}
	
	/**
	 * Salva um bitmap no path destino no formato PNG.
	 * @param bmp Bitmap a ser salvo.
	 * @param destination PAth de destino.
	 * @return true/false em caso de sucesso/falha em criar o bitmap.
	 */
	public static boolean saveBmpInPNG(Bitmap bmp, String destination){
		
		return saveBmp(bmp, destination, CompressFormat.PNG, true);
	
	}
	
	/**
	 * Salva um bitmap no path destino no formato JPEG.
	 * @param bmp Bitmap a ser salvo.
	 * @param destination PAth de destino.
	 * @return true/false em caso de sucesso/falha em criar o bitmap.
	 */
	public static boolean saveBmpInJPG(Bitmap bmp, String destination, boolean recycleBitmap){
		return saveBmp(bmp, destination, CompressFormat.JPEG, recycleBitmap);
	
	}	

	/**
	 * Salva um bitmap no path destino no formato PNG.
	 * @param bmp Bitmap a ser salvo.
	 * @param destination PAth de destino.
	 * @param recycleBitmap Flag para destruir ou não o bitmap depois de salvar
	 * @return true/false em caso de sucesso/falha em criar o bitmap.
	 */
	public static boolean saveBmpInPNG(Bitmap bmp, String destination, boolean recycleBitmap){
		return saveBmp(bmp, destination, CompressFormat.PNG, recycleBitmap);
	
	}
 
	/**
	 * Salva um bitmap como arquivo. 
	 * @param bmp Bitmap a ser salvo.
	 * @param destination Path de destino.
	 * @param bitmapCompressFormat Formato de destino.
	 * @param recycleBitmap Flag para destruir ou não o bitmap depois de salvar
	 * @return true/false em caso de sucesso/falha em criar o bitmap.
	 */
	private static boolean saveBmp(Bitmap bmp, String destination, CompressFormat  bitmapCompressFormat, boolean recycleBitmap){

		boolean bOk = false;

		// A null bitmap returns false without creating the destination file.
		if (bmp != null){
			FileOutputStream out = null;

			try {

				// Checked before the stream is opened, so a null format leaves no empty file
				// behind.
				if (bitmapCompressFormat == null){
					throw new Exception("Tipo não identificado.");
				}	

				out = new FileOutputStream(destination);
				
				// Quality 100 applies to JPEG. The result is the success flag returned by
				// compress.
				bOk = (out != null) ? 
					  bmp.compress(bitmapCompressFormat, 100, out) : false;
				
				// Recycling is skipped when compress throws, so on failure the bitmap stays usable
				// by the caller.
				if(recycleBitmap){
					
					if(bmp != null && !bmp.isRecycled()){
						
						bmp.recycle();
						
					}
					
				}
				 

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Flush or close errors are only printed and do not change the returned flag.
				try {
					if(out != null){
						out.flush();
						out.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

		return bOk;
		
	}

}
