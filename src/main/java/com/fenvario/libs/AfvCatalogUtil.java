/*
 * Builds and caches thumbnail images for image files through one shared instance. getThumbnailPath
 * derives and memoizes where a source's thumbnail lives, and createThumbnail writes it there
 * unless that file already exists. Writing goes through either the AfvThumbnail route or an
 * in-memory scale-and-draw route. Height comes from the display size and width keeps the source's
 * aspect ratio. Failures are logged through AfvSys, not thrown, and setTempDir affects only paths
 * not yet cached.
 */
package com.fenvario.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.p.libs.FileSystem;
import com.p.libs.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class AfvCatalogUtil {
	/**
	 * Selects the AfvThumbnail route in createThumbnail; it can only be switched on, never back
	 * off.
	 */
	private boolean _enableNewThumbnailProcessMethod = false;
	
	/**
	 * When null, thumbnails go beside the source file in a thumbnails subfolder.
	 */
	private String _strTempDir;
	
	private static volatile AfvCatalogUtil _singletonInstance;
	
	/**
	 * Maps a source path to its thumbnail path; entries are never removed, so each path is
	 * computed once per instance.
	 */
	private final HashMap<String, String> _mapCacheThumbnailPath = new HashMap<String, String>();
	
	AfvCatalogUtil(){
		
	}
	
	public static synchronized AfvCatalogUtil getInstance(){
		if (_singletonInstance == null) {
			_singletonInstance = new AfvCatalogUtil();
        }
        return _singletonInstance;
	}
	
	/**
	 * A tenth of the longer screen side, e.g. 1920x1080 gives 192 pixels.
	 */
	protected int getThunbnailHeight(){
		return Math.max(Util.getDisplayWidth(), Util.getDisplayHeight())/10;
	}
	
	protected Bitmap.CompressFormat getThumbnailCompressFormat(){
		return Bitmap.CompressFormat.PNG;
	}
	
	protected int getThumbnailCompressQuality(){
		return 100;
	}
	
	protected boolean isUsingCreatingThumbnailEx(){
		return _enableNewThumbnailProcessMethod;
	}
	
	private Bitmap scaleBitmap(Bitmap bm, int width, int height) {
		return Bitmap.createScaledBitmap(bm, width, height, true);
	}
	

	public void setTempDir(String strTempDir){
		_strTempDir = strTempDir;
		
	}
	
	public String getTempDir(){
		return _strTempDir;
		

	}
	
	public void setNewThumbnailProcessMethod(){
		_enableNewThumbnailProcessMethod = true;
		
	}
	
	
	public String getThumbnailPath(String strPath){
		// The name is fixed at first lookup: length and lastModified are read then, so later
		// changes to the source keep the cached name; a missing source gives 0 for both, e.g.
		// a.jpg00.png.
		if(_mapCacheThumbnailPath.get(strPath) == null){
			File fileNameOrigin = new File(strPath);	
			File thumbnailDirectory = new File(
					((getTempDir() == null) ? fileNameOrigin.getParent() : getTempDir())+ File.separator + "thumbnails"
					);
			
			// O nome da miniatura inclui tamanho e data de alteracao do arquivo origem.
			File thumbnailFileName = new File(
					thumbnailDirectory.getPath() + File.separator +
					fileNameOrigin.getName() + fileNameOrigin.length() + fileNameOrigin.lastModified() + 
						((getThumbnailCompressFormat() == Bitmap.CompressFormat.PNG) ? ".png" : ".jpg")
			);
			
			File dirs = new File(thumbnailFileName.getParent());
			// mkdirs returns false when the folder already exists, so isDirectory separates that
			// case from a real failure; the path is cached even when creation fails.
			if (!dirs.mkdirs() && !dirs.isDirectory()) {
				AfvSys.addLog(new Exception("Erro ao criar diretorio das miniaturas!"));
			}
			
			_mapCacheThumbnailPath.put(strPath, thumbnailFileName.getPath());
		}
		return _mapCacheThumbnailPath.get(strPath);
	}
	
	public void deleteThumbnail(String strPath){
		String strThumbPath = getThumbnailPath(strPath);
		FileSystem.deleteFile(strThumbPath);
	}
	
	public void createThumbnail(String strPath){
		File thumbnailFileName = new File(getThumbnailPath(strPath));
		// An existing file counts as finished, so a thumbnail is not rebuilt while its file is
		// present.
		if(thumbnailFileName.exists())
			return;
	
        
		try { 
			File fileNameOrigin = new File(strPath);
			
			if(fileNameOrigin == null || !fileNameOrigin.exists())
				return;
			
			/*
			 * Metodo alternativo de criacao de miniaturas.
			 */
			if(isUsingCreatingThumbnailEx()){
				try {
					int iMaxH = getThunbnailHeight();
					BitmapFactory.Options bmpSize = AfvScaleBitmap.decodeInfoFromFile(fileNameOrigin.getAbsolutePath());
					if (bmpSize != null) {
						// Width keeps the source ratio from outWidth and outHeight, e.g. 4000x3000
						// with height 192 gives 256x192.
						AfvThumbnail.createAndSaveThumbnail(
																		fileNameOrigin.getAbsolutePath(), 
																		thumbnailFileName.getAbsolutePath(), 
																		(int) (bmpSize.outWidth * ((float)iMaxH / bmpSize.outHeight)),
																		iMaxH, 
																		Bitmap.CompressFormat.PNG 
																); 
					}
				} catch (RuntimeException ex){
					AfvSys.addLog(ex);
				} catch (Exception e){
					AfvSys.addLog(e);
				}
			}
			else {
				Bitmap bmTmp = null;
				Bitmap src = null, thumb = null;
				int iMaxH = getThunbnailHeight();
			
				try {
					// decodeFile returns null for a file it cannot decode, which skips scaling and
					// writing.
					bmTmp = BitmapFactory.decodeFile(strPath);
				
					if (bmTmp != null)
					{
						src = scaleBitmap(
								bmTmp, 
								(int) (bmTmp.getWidth() * ((float)iMaxH / bmTmp.getHeight())), 
								iMaxH
								);
					}
	
					if (src != null) {
						thumb = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas c = new Canvas(thumb);
						// Opaque white sits under the scaled image, so transparent areas become
						// white in the saved PNG.
						c.drawColor(0xFFFFFFFF);
						c.drawBitmap(src, 0, 0, null);
						
						if(thumb != null) {
			 		        FileOutputStream fos = null;
			 		        boolean bSaved = false;
			 		        try {
			 		        		fos = new FileOutputStream(thumbnailFileName);
			 		            if (fos != null) {
			 		                bSaved = thumb.compress(Bitmap.CompressFormat.PNG, 100, fos);
			 		            }
			 		        }catch (Exception e) {
			 		            AfvSys.addLog(e);
			 		        }finally {
			 		            if (fos != null) {
			 		                fos.flush();
			 		                fos.close();
			 		            }
			 		            // A failed write leaves no file that would pass for a finished thumbnail.
			 		            if (!bSaved) {
			 		                thumbnailFileName.delete();
			 		            }
			 		        }
					} 
				}
			} catch(Exception e) {
				AfvSys.addLog(e);
			} finally {
				// Each bitmap is recycled whether writing succeeded or failed, freeing its pixel
				// memory at once.
				if (src != null){
					src.recycle();
					src = null;
					
				}
				
				if (bmTmp != null){
					bmTmp.recycle();
					bmTmp = null;
				}
				if (thumb != null){
					thumb.recycle();
					thumb = null;
			}
		}
			
			
			}
			
			
		
		} catch (RuntimeException ex){
			AfvSys.addLog(ex);
		} catch (Exception ex) {
        	AfvSys.addLog(ex);
        }

	}
}
