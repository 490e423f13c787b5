/*
 * Shows a scrollable grid of image thumbnails and, on long press, a full-screen swipeable viewer
 * of the source images. Adding an image writes a scaled JPEG thumbnail under the temp directory
 * with a "mini_" prefix. Its source path and thumbnail path go into two parallel lists, so list
 * index and grid position are the same. Each invalidate recomputes the column count from the
 * measured width and copies the thumbnail list into the adapter; the adapter's getView calls back
 * into the catalog to build cells, put in an error image for missing files and cache each
 * position's URI. Taps highlight a cell and call the listener, and a long press opens
 * AfvExpandedImgCatalog unless the listener returns true. Call setTempDir before adding images so
 * thumbnails are written where cells look for them.
 */
package com.fenvario.libs.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.MessageQueue.IdleHandler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.fenvario.libs.AfvSys;
import com.fenvario.libs.AfvUtil;
import com.p.libs.FileSystem;
import com.p.libs.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One GridView fills this layout, and index i of _arrImgs and of _arrImgsMini refer to the same
 * image and the same grid position.
 */
public class AfvImgCatalog extends LinearLayout {

	/**
	 * Background of unselected cells; it shows through the image margins as a border.
	 */
	private final static int NORMAL_COLOR = Color.WHITE;
	private final static int SEL_COLOR = 0xff55b7ff;

	/**
	 * Shared by every catalog; init copies it into each new instance, and the expanded dialog uses
	 * it for every missing file.
	 */
	static Drawable _dwDefaultNotFoundImg = null;
	private Drawable _dwNotFoundImg = null;
	private ImageAdapater _adapter;
	private GridView _gvGridView;
	private final ArrayList<String> _arrImgs = new ArrayList<String>();
	private final ArrayList<String> _arrImgsMini = new ArrayList<String>();
	private final ArrayList<String> _arrImgsToRemove = new ArrayList<String>();
	/**
	 * Maps grid position to the image URI set on that cell; filled by getView and emptied only by
	 * removeAll.
	 */
	private final SparseArray<Uri> _mapCacheFiles = new SparseArray<Uri>();
	/**
	 * Static, so the value applies to every catalog; it is the divisor of the measured width in
	 * onMeasure.
	 */
	private static int _iImgsPerCol = 4;
	/**
	 * Cell size in pixels. Zero, as when the width is smaller than the images-per-column count,
	 * makes invalidateGridView skip all its work.
	 */
	private int _iWImgs = 1;
	private String _strCatalogTempDir = "";
	/**
	 * Thumbnail size as a percentage of the source before the density adjustment in
	 * createThumbnail.
	 */
	private static float _fCompressionRatio = 30;
	/**
	 * JPEG quality from 0 to 100, passed to Bitmap.compress for thumbnails.
	 */
	private static int _iThumbnailQuality = 30;
	/**
	 * View id of the selected cell; 0 means none, and makeGridViewId never returns 0.
	 */
	private int _iLastGridViewSelection = 0;
	private AfvImgCatalogListener _catalogListener = null;
	private AfvExpandedImgCatalogListener _expandedCatalogListener = null;
	/**
	 * Tension 2 makes the selection scale overshoot before settling.
	 */
	private final OvershootInterpolator _interpImgAnim = new OvershootInterpolator(2);

	public AfvImgCatalog(Context context)
	{
		this(context, null);
	}

	public AfvImgCatalog(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Measured first so that getMeasuredWidth is set when the invalidate below reaches
		// invalidateGridView.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int iW = MeasureSpec.getSize(widthMeasureSpec);
		// Cell size in pixels, used both as the thumbnail height and as the column width. For
		// example, 480 / 4 gives 120 px, and invalidateGridView then sets 480 / 120 = 4 columns,
		// which the grid gets by being measured again.
		_iWImgs = iW / _iImgsPerCol;
		invalidate();
		// Second pass, so the column count set during invalidate takes effect in this layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void invalidate()
	{
		// Each invalidate recomputes columns and recopies the thumbnail list into the adapter, so
		// added or removed images only appear after an invalidate.
		invalidateGridView();
		super.invalidate();
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Removes the per-instance folder named by hashCode, where getView writes its error image,
		// then deletes the temporary bitmap files.
		File f = new File(_strCatalogTempDir + File.separator + this.hashCode());
		FileSystem.deleteDirRecursive(f);
		clearTempBitmaps();
		super.finalize();
	}

	/**
	 * Sets the default not-found image for all catalogs, loaded through the main application context of {@link AfvSys}.
	 * @param resid
	 */
	public static void setDefaultNotFoundImg(int resid)
	{
		// Goes through the AfvSys main context, so that context must already be set. Only catalogs
		// created afterwards pick the image up, since init copies it.
		_dwDefaultNotFoundImg = AfvSys.getMainContext().getResources().getDrawable(resid);
	}

	public void setNotFoundImg(int resid)
	{
		// makeErrorImg writes the drawable only if error.jpg does not exist yet, so call this
		// before the first missing file is drawn.
		_dwNotFoundImg = getContext().getResources().getDrawable(resid);
	}

	public void removeAll()
	{
		// Only the lists are cleared; thumbnail files stay on disk and addImagePath reuses them
		// unless asked to recreate.
		_arrImgs.clear();
		_arrImgsMini.clear();
		_mapCacheFiles.clear();
		// Id 0 marks no selected cell.
		setLastSelId(0);
		invalidate();
	}

	public void addImgs(String dir, boolean recreateIfExists)
	{
		// Every listed file whose name matches the JPEG-like pattern is passed to addImagePath,
		// which may decode and scale it on this thread.
		File[] f = FileSystem.listFiles(dir, ".*\\.jp.*g");
		for (File element : f)
		{
			addImagePath(element.getPath(), recreateIfExists);
		}

	}

	/**
	 *
	 * @param path
	 * @param recreateThumbnail if a thumbnail with the same name
	 * of this image already exists it will be overwritten
	 */
	public void addImagePath(String path, boolean recreateThumbnail)
	{
		File f = new File(path);
		// The thumbnail name uses only the source file name, so sources with the same name in
		// different folders map to one thumbnail file.
		File fileMini = new File(_strCatalogTempDir + File.separator + "mini_" + f.getName());
		_arrImgsMini.add(fileMini.getPath());
		_arrImgs.add(path);
		// An existing thumbnail is reused unless recreation is requested; size - 1 is the index of
		// the entry just added.
		if (recreateThumbnail || !fileMini.exists())
		{
			createThumbnail(_arrImgs.size() - 1);
		}

	}

	public void addTempBitmap(Bitmap bmp)
	{
		try
		{
			// Name is the catalog hash followed by the bitmap hash as text, for example "12345"
			// and "678" give "12345678".
			final String strFName = Integer.toString(this.hashCode()) + bmp.hashCode();
			final File f = new File(_strCatalogTempDir + File.separator + "mini_" + strFName);
			final FileOutputStream fos = new FileOutputStream(f);
			// PNG is lossless, so the quality of 100 has no effect on the result.
			bmp.compress(CompressFormat.PNG, 100, fos);
			fos.close();
			// The same file serves as source and thumbnail, so no scaled copy is made, and it is
			// recorded for clearTempBitmaps to delete.
			_arrImgs.add(f.getPath());
			_arrImgsMini.add(f.getPath());
			_arrImgsToRemove.add(f.getPath());
		}
		catch (RuntimeException e)
		{
			AfvSys.addLog(e);
		}
		catch (Exception ex)
		{
			AfvSys.addLog(ex);
		}
	}

	public void clearTempBitmaps()
	{
		// Deletes the files only; their entries remain in _arrImgs and _arrImgsMini.
		for ( int i = 0; i < _arrImgsToRemove.size(); i++ )
		{
			FileSystem.deleteFile(_arrImgsToRemove.get(i));
		}
		_arrImgsToRemove.clear();
	}

	/**
	 * Takes a bare file name and builds the same "mini_" path that addImagePath uses.
	 */
	public void removeThumbnail(String fileName)
	{
		final String strFName = _strCatalogTempDir + File.separator + "mini_" + fileName;
		final File f = new File(strFName);
		if ( f.exists() )
		{
			FileSystem.deleteFile(f.getPath());
		}
	}

	public boolean setTempDir(String tempDir)
	{
		// The result is <tempDir>/<package name>/mini.
		_strCatalogTempDir = tempDir
				+ File.separator
				+ getContext().getApplicationInfo().packageName
				+ File.separator + "mini";
		File f = new File(_strCatalogTempDir);
		// mkdirs returns false when the folder already exists, so the isDirectory check lets an
		// existing folder count as success.
		if ( !f.mkdirs() && !f.isDirectory() ) return false;
		return true;
	}

	public void clearTempDir()
	{
		FileSystem.deleteAllFiles(_strCatalogTempDir);
	}

	/**
	 * @param tempDir the root dir
	 */
	public void clearTempDir(String tempDir)
	{
		// Builds the same path as setTempDir for the given root without changing the current temp
		// directory.
		FileSystem.deleteAllFiles(tempDir + File.separator
				+ getContext().getApplicationInfo().packageName
				+ File.separator + "mini");
	}

	public void setImgCatalogListener(AfvImgCatalogListener listener)
	{
		_catalogListener = listener;
	}

	public void setExpandedCatalogListener(AfvExpandedImgCatalogListener listener)
	{
		_expandedCatalogListener = listener;
	}

	public int getCellHeight()
	{
		return _iWImgs;
	}

	public static void setImagesPerColCount(int count)
	{
		// Counts of zero or below become 1, which keeps the division in onMeasure from being by
		// zero; the change takes effect at the next measure.
		if ( count > 0 )
			_iImgsPerCol = count;
		else
			_iImgsPerCol = 1;
	}

	/**
	 * Define the thumbnail size as a percentage of the original image,
	 * scaled by the display density relative to 1.5
	 * @param compressionRatio
	 * <p>compressionRatio <= 0 falls back to 25.0f</p>
	 * <p><b>default compressionRatio = 30.0f</b></p>
	 */
	public static void setCompressionRatio(float compressionRatio)
	{
		// In createThumbnail the value is multiplied by density / 1.5, so 30 on a density of 2.0
		// gives 40 percent.
		if ( compressionRatio > 0 )
			_fCompressionRatio = compressionRatio;
		else
			_fCompressionRatio = 25.0f;
	}

	/**
	 * Define the image quality (compression)
	 * @param quality values below 25 are raised to 25
	 */
	public static void setThumbnailQuality(int quality)
	{
		if ( quality > 25 )
			_iThumbnailQuality = quality;
		else
			_iThumbnailQuality = 25;
	}

	/**
	 * Called by the adapter for each position it shows. It builds or reuses a cell, runs the
	 * cell-draw listener, applies the selection state and sets the image.
	 */
	private View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled views are always cells from createCell, so child indices 0, 0/0 and 0/1 are
		// fixed.
		LinearLayout ll = (convertView == null) ? createCell() : (LinearLayout) convertView;
		RelativeLayout rl = (RelativeLayout) ll.getChildAt(0);
		ImageView imgv = (ImageView) rl.getChildAt(0);
		RelativeLayout rlOverlay = (RelativeLayout) rl.getChildAt(1);
		// The overlay may be recycled from another position and still hold the view the listener
		// added there.
		callCellDrawListener(position, rlOverlay);

		// Reset first because a recycled cell may have been the selected one.
		ll.setBackgroundColor(NORMAL_COLOR);
		// Height equals the column width, so thumbnail areas are square.
		imgv.getLayoutParams().height = this._iWImgs;
		// The id is derived from the position so onCellClick can find the previously selected cell
		// with findViewById, for example position 3 gives 0x7f050102.
		final int iId = makeGridViewId(position);
		ll.setId(iId);
		if ( iId == getLastSelId() )
		{
			// Restores the highlight and scale when the selected position is drawn again after
			// scrolling.
			setViewSel(ll, null, false);
		}
		else
		{
			// Drops a scale left on a recycled image view that used to be selected.
			imgv.setAnimation(null);
		}

		// A position's file is cached once its cell is first drawn. removeAll clears the cache
		// together with the lists.
		if ( _mapCacheFiles.get(position) != null )
		{
			imgv.setImageURI(_mapCacheFiles.get(position));
		}
		else
		{
			final String strFName = _arrImgsMini.get(position);
			final File f = new File(strFName);
			Uri uri;
			if ( !f.exists() )
			{
				// The error image goes into the per-instance folder named by hashCode, which
				// finalize deletes.
				uri = Uri.fromFile(makeErrorImg(_strCatalogTempDir + File.separator + this.hashCode(), _dwNotFoundImg));
			}
			else
			{
				uri = Uri.fromFile(f);
			}
			imgv.setImageURI(uri);
			_mapCacheFiles.put(position, uri);
		}

		return ll;
	}

	/**
	 * Writes error.jpg into the given folder once and returns that file; an existing file is
	 * reused as it is. With no drawable it draws a 256 px white square with a red border and red
	 * corner-to-corner diagonals and saves it as JPEG. Otherwise it saves the drawable's bitmap as
	 * PNG under the same name.
	 */
	static File makeErrorImg(String catalogTempDir, Drawable notFoundImg)
	{
		final String strFName = catalogTempDir + File.separator + "error.jpg";
		final File errFile = new File(strFName);
		// The parent folder is created so the FileOutputStream below can open the file.
		FileSystem.createDirRecursivety(errFile.getParent());
		if ( notFoundImg == null )
		{
			if ( !errFile.exists() )
			{
				final Bitmap bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
				final Canvas cvs = new Canvas(bmp);
				final Path pathBorder = new Path();
				final Path pathCross = new Path();
				final Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
				// Inset by 2 px so the 3 px stroke stays inside the bitmap edge.
				pathBorder.addRect(2, 2, 254, 254, Direction.CW);
				pathCross.moveTo(0, 0);
				pathCross.lineTo(256, 256);
				pathCross.moveTo(0, 256);
				pathCross.lineTo(256, 0);
				pnt.setStyle(Style.STROKE);
				pnt.setStrokeWidth(3);
				pnt.setColor(Color.RED);
				cvs.drawColor(Color.WHITE);
				cvs.drawPath(pathBorder, pnt);
				cvs.drawPath(pathCross, pnt);
				try
				{
					final FileOutputStream fBmp = new FileOutputStream(errFile);
					bmp.compress(CompressFormat.JPEG, 100, fBmp);
					fBmp.close();
				}
				catch (Exception ex)
				{
					AfvSys.addLog(ex);
				}
			}
		}
		else
		{
			if ( !errFile.exists() )
			{
				// The drawable must be a BitmapDrawable, or this cast throws ClassCastException.
				final BitmapDrawable dwBmp = (BitmapDrawable) notFoundImg;
				final Bitmap bmp = Bitmap.createBitmap(dwBmp.getBitmap());
				try
				{
					final FileOutputStream fBmp = new FileOutputStream(errFile);
					bmp.compress(CompressFormat.PNG, 100, fBmp);
					fBmp.close();
				}
				catch (Exception ex)
				{
					AfvSys.addLog(ex);
				}
			}
		}
		// The file is returned even when writing failed, in which case it may not exist.
		return errFile;
	}

	/**
	 * Hands the listener the overlay's current child, or null when it is empty. A returned view is
	 * added only to an empty overlay. If the overlay already has a child, the return value is
	 * ignored, so the listener must update the passed view in place.
	 */
	private void callCellDrawListener(int position, RelativeLayout rl)
	{
		if ( _catalogListener != null )
		{
			final int iChildCount = rl.getChildCount();
			View childView = (iChildCount > 0) ? rl.getChildAt(0) : null;
			final View cellView = _catalogListener.onImgCatalogCellDraw(position, childView);
			if ( childView == null )
			{
				if ( cellView != null )
				{
					if ( cellView.getLayoutParams() != null )
					{
						rl.addView(cellView, cellView.getLayoutParams());
					}
					else
					{
						rl.addView(cellView);
					}
				}
				else if ( iChildCount > 0 )
				{
					rl.removeAllViews();
				}
			}
		}
	}

	/**
	 * @return <code>true</code> turn off the catalog expanded dialog
	 * <code>false</code> turn on the catalog expanded dialog
	 */
	private boolean callCellClickListener(int position, boolean longClick)
	{
		if ( _catalogListener != null )
		{
			if ( longClick )
			{
				return _catalogListener.onImgCatalogItemLongClick(position);
			}
			_catalogListener.onImgCatalogItemClick(position);
		}
		return false;
	}

	/**
	 * Cell layout is LinearLayout, then RelativeLayout, holding the ImageView at index 0 and the
	 * overlay at index 1; getView and setViewSel rely on these indices.
	 */
	private LinearLayout createCell()
	{
		final LinearLayout ll = new LinearLayout(getContext());
		final RelativeLayout rl = new RelativeLayout(getContext());
		final ImageView imgv = new ImageView(getContext());
		final RelativeLayout rlOverlay = new RelativeLayout(getContext());

		final RelativeLayout.LayoutParams lpImgv =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
		lpImgv.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpImgv.addRule(RelativeLayout.CENTER_VERTICAL);
		// The margins leave the cell background visible around the image, which is how the
		// selection colour shows.
		lpImgv.setMargins(10, 5, 10, 5);

		final RelativeLayout.LayoutParams lpCell =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);

		rl.addView(imgv, lpImgv);
		rl.addView(rlOverlay, lpCell);
		// Clipping is off so the 1.05 scale animation can draw past the cell bounds.
		ll.setClipChildren(false);
		ll.setClipToPadding(false);
		ll.addView(rl,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		return ll;
	}

	private int makeGridViewId(int position)
	{
		// The high bits keep the result non-zero for every position, leaving 0 free to mean no
		// selection; position 0 gives 0x7f0500ff.
		return 0x7f050000 | (255 + position);
	}

	/**
	 * Reads the whole source into memory, decodes it, and scales both sides by the effective
	 * percentage. It writes the result as JPEG to the thumbnail path. Any failure is logged and
	 * leaves no new thumbnail.
	 */
	private void createThumbnail(int index)
	{
		try
		{
			final String strImg = _arrImgs.get(index);
			final String strMini = _arrImgsMini.get(index);

			final float fDensity = AfvUtil.getDisplayDensity();

			// For example, a ratio of 30 on density 3.0 gives 60 percent, and on density 1.5 it
			// stays 30.
			final float fPerc = (_fCompressionRatio) * (fDensity/1.5f);
			final RandomAccessFile raf = new RandomAccessFile(strImg, "r");
			if ( raf != null )
			{
				// The buffer is sized to the whole file, and a single read call fills it.
				final byte[] btBuffer = new byte[(int) raf.length()];
				if ( raf.read(btBuffer) > -1 )
				{
					raf.close();
					final Bitmap bmp = BitmapFactory.decodeByteArray(btBuffer, 0, btBuffer.length);
					if ( bmp != null )
					{
						final int iOldWidth = bmp.getWidth();
						final int iOldHeight = bmp.getHeight();
						// A 2000x1500 image at 40 percent gives 800x600; scale factors are taken
						// from the truncated sizes.
						final int iNewWidth = (int) (iOldWidth * (fPerc / 100));
						final int iNewHeight = (int) (iOldHeight * (fPerc / 100));
						final Matrix matrix = new Matrix();
						matrix.postScale((float) iNewWidth / (float) iOldWidth,
								(float) iNewHeight / (float) iOldHeight);

						// Filtering smooths the downscaled pixels.
						final Bitmap	bmpScaled =
								Bitmap.createBitmap(bmp,
										0, 0, iOldWidth, iOldHeight, matrix, true);

						final File fileBmp = new File(strMini);
						OutputStream fos = null;
						try
						{
							fos = new FileOutputStream(fileBmp);
							if (fos != null)
							{
								bmpScaled.compress(Bitmap.CompressFormat.JPEG, _iThumbnailQuality, fos);
							}
						}
						catch (Exception e)
						{
							AfvSys.addLog(e);
						}
						finally
						{
							if ( fos != null )
							{
								fos.flush();
								fos.close();
							}
						}

						// Both bitmaps are released right after the file is written to free their
						// pixel memory.
						bmpScaled.recycle();
						bmp.recycle();
					}
				}
			}
		}
		catch (RuntimeException e)
		{
			AfvSys.addLog(e);
		} catch (Exception ex) {
			AfvSys.addLog(ex);
		}
	}

	private void init()
	{
		// In the layout editor no grid is built and the filesystem is not touched; only the
		// background is set.
		if (!isInEditMode())
		{
			_adapter = new ImageAdapater(this);
			_gvGridView = new GridView(getContext());
			_gvGridView.setAdapter(_adapter);
			_gvGridView.setVerticalSpacing(5);
			_gvGridView.setHorizontalSpacing(5);
			_gvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					onCellClick(parent, v, position, id, false);
				}
			});
			_gvGridView.setOnItemLongClickListener(new OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
				{
					onCellClick(parent, v, position, id, true);
					// Returning true keeps the long press from also producing a click.
					return true;
				}
			});
			LinearLayout.LayoutParams llp =
					new LinearLayout.LayoutParams(-1, -1);
			addView(_gvGridView, llp);
			// set dir to temp files
			setTempDir(getContext().getApplicationContext().getApplicationInfo().dataDir);
			// Copies the static default as it is now; later setDefaultNotFoundImg calls do not
			// reach this instance.
			_dwNotFoundImg = _dwDefaultNotFoundImg;
			// The catalog then uses <dataDir>/temp, created here, for thumbnails and error images
			// until setTempDir is called again.
			_strCatalogTempDir = getContext().getApplicationInfo().dataDir + File.separator + "temp";
			FileSystem.createDirRecursivety(_strCatalogTempDir);
		}

		setBackgroundColor(0xffeeeeee);
	}

	private void setLastSelId(int id)
	{
		_iLastGridViewSelection = id;
	}

	private int getLastSelId()
	{
		return _iLastGridViewSelection;
	}

	/**
	 * Highlights the touched cell, removes the highlight from the previous one and records the new
	 * id, then dispatches. A long press also vibrates and scrolls to the cell, then opens the
	 * expanded dialog unless the listener returns true.
	 */
	private void onCellClick(AdapterView<?> parent, View v, int position, long id, boolean longClick)
	{
		final LinearLayout llCurr = (LinearLayout) v;
		// findViewById gives null once the old cell has been recycled with another id; setViewSel
		// then only highlights the new cell.
		LinearLayout llLast = (getLastSelId() != 0) ?
				(LinearLayout) _gvGridView.findViewById(getLastSelId()) : null;
				setViewSel(llCurr, llLast, true);
				setLastSelId(v.getId());

				final Context ctx = getContext();
				if ( longClick )
				{
					// Vibrates for 300 ms as feedback for the long press.
					Util.vibrate(300);
					_gvGridView.setSelection(position);
					if ( !callCellClickListener(position, longClick) )
					{
						// The dialog gets the source paths, not the thumbnails, and starts at the
						// touched position.
						final AfvExpandedImgCatalog dlg = new AfvExpandedImgCatalog(ctx, _arrImgs, position, _expandedCatalogListener);
						dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// Refreshes the grid after the dialog closes, then tells the
								// expanded listener.
								invalidate();
								if ( _expandedCatalogListener != null )
								{
									_expandedCatalogListener.onExpandedCatalogClosed();
								}
							}
						});
						dlg.show();
					}
				}
				else
				{
					callCellClickListener(position, longClick);
				}
	}

	/**
	 * Scales the current image to 1.05 and the previous one back to 1 about their centres over 500
	 * ms, with fillAfter keeping the end scale, and swaps the background colours.
	 */
	private void setViewSel(View curr, View last, boolean animate)
	{
		final Animation animCurr = new ScaleAnimation(
				1f, 1.05f,
				1f, 1.05f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
				);
		final Animation animLast = new ScaleAnimation(
				1.05f, 1f,
				1.05f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
				);
		animCurr.setDuration(500);
		animCurr.setFillAfter(true);
		animCurr.setInterpolator(_interpImgAnim);
		animLast.setDuration(500);
		animLast.setFillAfter(true);
		animLast.setInterpolator(_interpImgAnim);

		final LinearLayout		llCurr = (LinearLayout) curr;
		final ImageView			imgvCurr = (ImageView) ((RelativeLayout)
				llCurr.getChildAt(0)).getChildAt(0);

		final LinearLayout		llLast = (LinearLayout) last;
		final ImageView			imgvLast = (llLast != null) ? (ImageView) ((RelativeLayout)
				llLast.getChildAt(0)).getChildAt(0) : null;

				if ( imgvLast != null )
				{
					llLast.setBackgroundColor(NORMAL_COLOR);
					imgvLast.startAnimation(animLast);
				}
				llCurr.setBackgroundColor(SEL_COLOR);
				imgvCurr.startAnimation(animCurr);
	}

	private void invalidateGridView()
	{
		// Runs only after a measure with a positive width and a non-zero cell size.
		if (!isInEditMode() && _gvGridView != null && getMeasuredWidth() > 0 && _iWImgs != 0)
		{
			Log.i(this.getClass().getCanonicalName(), "measureWidth=" + getMeasuredWidth() + ", _iWImgs=" + _iWImgs);
			// Integer division, for example a width of 500 with 120 px cells gives 4 columns.
			_gvGridView.setNumColumns(getMeasuredWidth() / _iWImgs);
			_gvGridView.invalidateViews();
			_gvGridView.invalidate();
			// The adapter count changes only here, when the thumbnail list is copied in.
			_adapter.setImgsArray(_arrImgsMini);
			_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps its own copy of the thumbnail paths for the count, while cell contents come from the
	 * outer getView, which reads _arrImgsMini directly.
	 */
	private static class ImageAdapater extends BaseAdapter
	{
		private AfvImgCatalog _afvImgCatalog = null;
		private final ArrayList<String> _arrImgs = new ArrayList<String>();

		public void setImgsArray(ArrayList<String> imgs)
		{
			_arrImgs.clear();
			_arrImgs.addAll(imgs);
		}

		public ImageAdapater(AfvImgCatalog catalog)
		{
			_afvImgCatalog = catalog;
		}

		@Override
		public int getCount()
		{
			return _arrImgs.size();
		}

		@Override
		public Object getItem(int position)
		{
			return _arrImgs.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Item ids equal positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			return _afvImgCatalog.getView(position, convertView, parent);
		}
	}

	/**
	 * Full-screen translucent dialog showing one image at a time from its own copy of the path
	 * list. Two ImageViews in a ViewSwitcher take turns as the shown and the incoming image.
	 */
	static public class AfvExpandedImgCatalog extends Dialog implements
	ViewSwitcher.ViewFactory,
	OnGestureListener
	{
		/**
		 * Fling speed threshold in pixels per second.
		 */
		private static final int SWIPE_MIN_VELOCITY = 100;
		/**
		 * Fling horizontal distance threshold in pixels.
		 */
		private static final int SWIPE_MIN_DISTANCE = 100;

		final RelativeLayout _rlParent;
		final ViewSwitcher					_vsSwitcher;
		private final ArrayList<String> _arrImgs;
		private final GestureDetector		_gdGestureDetector;
		/**
		 * Index into _arrImgs; it wraps at both ends.
		 */
		private int									_iCurrSel = 0;
		private final ImageView			_imgv1;
		private final ImageView			_imgv2;
		private final LinearInterpolator _liInterpolator = new LinearInterpolator();
		/**
		 * Non-null while the long-press zoom view is stacked over the switcher; onBackPressed
		 * checks it.
		 */
		private WebView											_wvWebView = null;
		private AfvExpandedImgCatalogListener _expandedImgCatalogListener;
		/**
		 * Folders holding error images made for missing files, deleted when the dialog closes
		 * through back; the same folder can appear more than once.
		 */
		final ArrayList<String> _arrTempDir = new ArrayList<String>();

		public AfvExpandedImgCatalog(Context context, ArrayList<String> arrImgs, int sel)
		{
			this(context, arrImgs, sel, null);
		}

		public AfvExpandedImgCatalog(Context context, ArrayList<String> arrImgs, int sel, AfvExpandedImgCatalogListener listener)
		{
			super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			this.getWindow().setFormat(PixelFormat.TRANSPARENT);
			_expandedImgCatalogListener = listener;
			_iCurrSel = sel;
			// Copied so replacing missing paths with error images leaves the caller's list
			// unchanged.
			_arrImgs = new ArrayList<String>(arrImgs);
			_gdGestureDetector = new GestureDetector(this);
			_imgv1 = new ImageView(getContext());
			_imgv2 = new ImageView(getContext());
			_imgv1.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			_imgv2.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			for ( int i = 0; i < _arrImgs.size(); i++ )
			{
				final File f = new File(_arrImgs.get(i));
				if ( !f.exists() )
				{
					// The error image goes into <folder of the missing file>/<dialog hash>.
					final String strTmpDir = FileSystem.getPath(_arrImgs.get(i)) + File.separator + this.hashCode();
					final File errFile = AfvImgCatalog.makeErrorImg(strTmpDir, AfvImgCatalog._dwDefaultNotFoundImg);
					_arrTempDir.add(strTmpDir);
					_arrImgs.set(i, errFile.getPath());
				}
			}
			_vsSwitcher = new ViewSwitcher(getContext());
			// ViewSwitcher.setFactory calls makeView at once for both children, so _arrImgs and
			// _iCurrSel must be ready before this line.
			_vsSwitcher.setFactory(this);
			_vsSwitcher.setLayoutParams(
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT)
					);
			_rlParent = new RelativeLayout(getContext());
			_rlParent.setLayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT)
					);
			_rlParent.setBackgroundColor(0xddffffff);
			_rlParent.addView(_vsSwitcher);
			// The layout animation fades each child in, grows it from zero and slides it into
			// place over 200 ms with a linear rate.
			final ScaleAnimation scaleAnim = new ScaleAnimation(0, 1,  0, 1, 0.5f, 0.5f);
			final AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
			final TranslateAnimation transAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f
					);
			final AnimationSet animSet = new AnimationSet(true);
			animSet.addAnimation(alphaAnim);
			animSet.addAnimation(scaleAnim);
			animSet.addAnimation(transAnim);
			animSet.setInterpolator(_liInterpolator);
			animSet.setDuration(200);
			final LayoutAnimationController lac = new LayoutAnimationController(animSet);
			_rlParent.setLayoutAnimation(lac);
			setContentView(_rlParent);
			// The whole content also fades in over 500 ms.
			startAlphaAnimation(_rlParent, 0, 1, 500);
		}

		/**
		 * Back works in two steps: the first press removes the zoom view, the next fades out and
		 * dismisses the dialog.
		 */
		@Override
		public void onBackPressed()
		{
			if ( _wvWebView != null )
			{
				// Walks from the last child down to the switcher and fades out each view stacked
				// above it.
				for ( int iCount = _rlParent.getChildCount() - 1; _rlParent.getChildAt(iCount) != _vsSwitcher; --iCount )
				{
					final View v = _rlParent.getChildAt(iCount);
					final AlphaAnimation alphaAnim = startAlphaAnimation(v, 1, 0, 300);
					alphaAnim.setFillAfter(true);
					alphaAnim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override public void onAnimationStart(Animation animation){}
						@Override public void onAnimationRepeat(Animation animation) {}
						@Override public void onAnimationEnd(Animation animation)
						{
							// After each fade, removal waits for the queue to be idle so it does
							// not change the view tree inside the animation callback.
							Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler()
							{
								@Override
								public boolean queueIdle()
								{
									// Removes the topmost child, so views go from the top down,
									// one per finished fade.
									_rlParent.removeViewAt(_rlParent.getChildCount() - 1);
									return false;
								}
							});
						}
					});
				}
				// Cleared at once, so the next back press takes the dismiss path even while fades
				// still run.
				_wvWebView = null;
			}
			else
			{
				AlphaAnimation alphaAnim = startAlphaAnimation(_rlParent, 1, 0, 300);
				alphaAnim.setAnimationListener(new Animation.AnimationListener()
				{
					@Override public void onAnimationStart(Animation animation){}
					@Override public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Dismissed after the fade so it stays visible; the map records folders
						// already deleted so each is deleted once.
						dismiss();
						final HashMap<String, String> mapDirs = new HashMap<String, String>();
						for ( int i = 0; i < _arrTempDir.size(); i++ )
						{
							final String strTempDir = _arrTempDir.get(i);
							if ( !mapDirs.containsKey(strTempDir) )
							{
								FileSystem.deleteDirRecursive(strTempDir);
								mapDirs.put(strTempDir, strTempDir);
							}
						}
					}
				});
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			// Feeds the gesture detector so flings and long presses reach the methods below, then
			// keeps default handling.
			_gdGestureDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

		@Override
		public View makeView()
		{
			// Called once per switcher child: with no children yet it fills _imgv1 and runs the
			// draw listener, and the second call fills _imgv2 with the same image without the
			// listener.
			final int iCurr = _vsSwitcher.getChildCount();
			final RelativeLayout rl = new RelativeLayout(getContext());
			rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

			final RelativeLayout.LayoutParams lp =
					new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);

			if ( iCurr == 0 )
			{
				_imgv1.setImageURI(Uri.fromFile(new File(_arrImgs.get(_iCurrSel))));
				_imgv1.setLayoutParams(lp);
				rl.addView(_imgv1, lp);
				callExpandedCatalogImgDrawListener(rl);
				return rl;
			}
			else
			{
				_imgv2.setImageURI(Uri.fromFile(new File(_arrImgs.get(_iCurrSel))));
				_imgv2.setLayoutParams(lp);
				rl.addView(_imgv2, lp);
				return rl;
			}
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		/**
		 * Writes an HTML page showing the current image into the app data folder, overwriting it
		 * each time. It loads the page in a WebView with built-in zoom and stacks that over the
		 * switcher, fading it in.
		 */
		@Override
		public void onLongPress(MotionEvent e)
		{
			// The file URI of the current image becomes the img src of the page.
			final String strImgSrc = Uri.fromFile(new File(_arrImgs.get(_iCurrSel))).toString();
			String strHtml;
			strHtml = "<html><body><div style=\"width:100%; height=100%; vertical-align: middle; display: table-cell;\"><center><img src=\""
					+ strImgSrc + "\" /></center></div></html>";
			final String strFName =  getContext().getApplicationContext().getApplicationInfo().dataDir + File.separator
					+ "afvimgcatalog_enlargedimage.html";
			try
			{
				FileWriter	fw = null;
				try
				{
					fw = new FileWriter(strFName);
					if (fw != null)
					{
						fw.write(strHtml.toCharArray());
					}
				}
				catch (Exception e2)
				{
					AfvSys.addLog(e2);
				}
				finally
				{
					if ( fw != null )
					{
						fw.close();
					}
				}
			}
			catch (Exception ex)
			{
				AfvSys.addLog(ex);
			}
			// The WebView is created even when writing the page failed.
			_wvWebView = new WebView(getContext());
			_wvWebView.getSettings().setBuiltInZoomControls(true);
			_wvWebView.loadUrl(Uri.fromFile(new File(strFName)).toString());
			startAlphaAnimation(_wvWebView, 0, 1, 400);
			_rlParent.addView(_wvWebView, new RelativeLayout.LayoutParams(-1, -1));
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			final float ev1X = e1.getX();
			final float ev2X = e2.getX();
			// Only horizontal movement counts; vertical distance and speed are ignored.
			final float xdistance = Math.abs(ev1X - ev2X);
			final float xvelocity = Math.abs(velocityX);
			if (xvelocity > SWIPE_MIN_VELOCITY && xdistance > SWIPE_MIN_DISTANCE)
			{
				// A right-to-left fling, with the start x larger, calls previousView;
				// left-to-right calls nextView.
				if (ev1X > ev2X)
				{
					this.previousView();
				}
				else
				{
					this.nextView();
				}
				return false;
			}
			return false;
		}

		/**
		 * Applies to later image switches; the first child was already drawn in the constructor.
		 */
		public void setCatalogListener(AfvExpandedImgCatalogListener listener)
		{
			_expandedImgCatalogListener = listener;
		}

		/**
		 * Returns the animation so callers can attach a listener or set fillAfter.
		 */
		private AlphaAnimation startAlphaAnimation(View v, float from, float to, int duration)
		{
			final AlphaAnimation alphaAnim = new AlphaAnimation(from, to);
			alphaAnim.setDuration(duration);
			alphaAnim.setInterpolator(_liInterpolator);
			v.startAnimation(alphaAnim);
			return alphaAnim;
		}

		private void previousView()
		{
			// previousPosition raises the index, so index 4 of 5 wraps to 0; switchImage then
			// loads it into the hidden view.
			this.previousPosition();
			this.switchImage();
			// in from right animation
			final AnimationSet animSet1 = new AnimationSet(true);
			final AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
			final TranslateAnimation transAnim1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animSet1.addAnimation(alphaAnim1);
			animSet1.addAnimation(transAnim1);
			animSet1.setInterpolator(_liInterpolator);
			animSet1.setDuration(500);
			// out left animation
			final AnimationSet animSet2 = new AnimationSet(true);
			final AlphaAnimation alphaAnim2 = new AlphaAnimation(1, 0);
			final TranslateAnimation transAnim2 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animSet2.addAnimation(alphaAnim2);
			animSet2.addAnimation(transAnim2);
			animSet2.setInterpolator(_liInterpolator);
			animSet2.setDuration(500);
			// add the animation to the view
			_vsSwitcher.setInAnimation(animSet1);
			_vsSwitcher.setOutAnimation(animSet2);
			// Deferred until the queue is idle so the switch runs after the current touch event;
			// with two children showPrevious shows the other one, just loaded.
			Looper.myQueue().addIdleHandler(new IdleHandler()
			{
				@Override
				public boolean queueIdle()
				{
					_vsSwitcher.showPrevious();
					return false;
				}
			});
		}

		private void nextView()
		{
			// nextPosition lowers the index, so index 0 of 5 wraps to 4.
			this.nextPosition();
			this.switchImage();
			// in from left animation
			final AnimationSet animSet1 = new AnimationSet(true);
			final AlphaAnimation alphaAnim1 = new AlphaAnimation(0, 1);
			final TranslateAnimation transAnim1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animSet1.addAnimation(alphaAnim1);
			animSet1.addAnimation(transAnim1);
			animSet1.setInterpolator(_liInterpolator);
			animSet1.setDuration(500);
			// out right animation
			final AnimationSet animSet2 = new AnimationSet(true);
			final AlphaAnimation alphaAnim2 = new AlphaAnimation(1, 0);
			final TranslateAnimation transAnim2 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animSet2.addAnimation(alphaAnim2);
			animSet2.addAnimation(transAnim2);
			animSet2.setInterpolator(_liInterpolator);
			animSet2.setDuration(500);
			// add the animation to the view
			_vsSwitcher.setInAnimation(animSet1);
			_vsSwitcher.setOutAnimation(animSet2);
			// With two children showNext displays the view switchImage just loaded.
			Looper.myQueue().addIdleHandler(new IdleHandler()
			{
				@Override
				public boolean queueIdle()
				{
					_vsSwitcher.showNext();
					return false;
				}
			});
		}

		/**
		 * Adds 1 and wraps to 0 when it reaches the list size.
		 */
		private void previousPosition()
		{
			_iCurrSel++;
			if( _iCurrSel == _arrImgs.size() )
			{
				_iCurrSel = 0;
			}
		}

		/**
		 * Subtracts 1 and wraps to the last index below 0.
		 */
		private void nextPosition()
		{
			_iCurrSel--;
			if( _iCurrSel < 0 )
			{
				_iCurrSel = _arrImgs.size() - 1;
			}
		}

		/**
		 * Loads the current image into the hidden ImageView: displayed child 0 holds _imgv1, so
		 * _imgv2 gets it, and the reverse.
		 */
		private void switchImage()
		{
			final int iCurr = _vsSwitcher.getDisplayedChild();
			if ( iCurr == 0 )
			{
				_imgv2.setImageURI(Uri.fromFile(new File(_arrImgs.get(_iCurrSel))));
			}
			else
			{
				_imgv1.setImageURI(Uri.fromFile(new File(_arrImgs.get(_iCurrSel))));
			}
		if ( _expandedImgCatalogListener != null )
		{
			// The parent is the RelativeLayout made by makeView for the view that was just loaded.
			final RelativeLayout rl = (RelativeLayout) (iCurr == 0 ? _imgv2.getParent() : _imgv1.getParent());
			callExpandedCatalogImgDrawListener(rl);
		}
	}

/**
 * Passes the listener the view above the image at index 1, or null. A returned view is added only
 * when that slot is empty; if it is filled, the return value is ignored.
 */
private void callExpandedCatalogImgDrawListener(RelativeLayout rl)
{
	if ( _expandedImgCatalogListener != null )
	{
		final int iChildCount = rl.getChildCount();
		// ViewGroup.getChildAt returns null for an index past the last child.
		final View childView = rl.getChildAt(1);
		final View drawnView = _expandedImgCatalogListener.onExpandedCatalogImgDraw(_iCurrSel, iChildCount > 1 ? childView : null);
		if ( childView == null )
		{
			if ( drawnView != null )
			{
				if ( drawnView.getLayoutParams() != null )
				{
					rl.addView(drawnView, drawnView.getLayoutParams());
				}
				else
				{
					rl.addView(drawnView);
				}
			}
			else if ( iChildCount > 1 )
			{
				rl.removeViewAt(1);
			}
		}
	}
}
}

/**
 * onExpandedCatalogClosed is called by AfvImgCatalog from the dialog's dismiss listener, only for
 * dialogs it opened.
 */
public interface AfvExpandedImgCatalogListener
{
	public void onExpandedCatalogClosed();
	/**
	 * The view argument is the overlay added earlier for this container, or null when none is
	 * present.
	 */
	public View onExpandedCatalogImgDraw(int position, View view);
}

public interface AfvImgCatalogListener
{
	/**
	 * The view returned will be added to the catalog cell
	 * @param position
	 * @param view
	 * @return the view returned will be added to the catalog cell
	 */
	public View onImgCatalogCellDraw(int position, View view);
	/**
	 * Called on a short tap after the cell has been highlighted.
	 */
	public void onImgCatalogItemClick(int position);
	/**
	 *
	 * @param position
	 * @return you must return <code>true</code> to intercept the event and avoid the default expanded catalog action
	 */
	public boolean onImgCatalogItemLongClick(int position);
}
}
