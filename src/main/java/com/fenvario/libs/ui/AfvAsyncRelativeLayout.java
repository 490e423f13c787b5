package com.fenvario.libs.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvario.libs.AfvThumbnail;

import java.io.File;

/**
 * Esta classe serve como base para listas. Normalmete você pode conseguir usar o componete 
 * como uma vew normal, mas é recomendado referenciar o objeto relativeLayout chamdo do
 *  evento onAsyncRelativeLayoutLoadDataFinished.
 * 
 */
public class AfvAsyncRelativeLayout extends RelativeLayout {
	/**
	 * Per load, onAsyncRelativeLayoutLoadingData and the two bitmap callbacks run on a background
	 * thread, and onAsyncRelativeLayoutLoadDataFinished runs on the UI thread.
	 */
	public static interface AsyncRelativeLayoutListener {
		void onAsyncRelativeLayoutLoadingData(final int position);
		void onAsyncRelativeLayoutLoadDataFinished(int position, RelativeLayout relativeLayout);
		String onAsyncRelativeLayoutLoadingBitmap(int position);

		/**
		 * @return Caminho para uma imagem default
		 */
		String onAsyncRelativeLayoutLoadingBitmapNotFound();
	}

	private RelativeLayout relativeLayout = null;
	private ImageView img = null;

	/**
	 * Point x and y carry the thumbnail width and height in pixels; bmp is the bitmap this load
	 * decoded, so a cancelled load still decoding cannot hand its bitmap to the next one.
	 */
	private static final class LoadTaskParams extends Point{
		public final int position;
		public Bitmap bmp = null;
		
		public LoadTaskParams(int position, int x, int y) {
			super(x, y);
			this.position = position;
		}
	}
	
	/**
	 * Each step checks isCancelled, so a view that load() has restarted stops early and does not
	 * apply stale results.
	 */
	private static final class LoadTask extends AsyncTask<LoadTaskParams, LoadTaskParams, LoadTaskParams> {
		private final AfvAsyncRelativeLayout view;
		
		public LoadTask(AfvAsyncRelativeLayout view) {
			this.view = view;
		}
		
		@Override
		protected LoadTaskParams doInBackground(LoadTaskParams... params) {
			if(!isCancelled()){
				view.onDataLoading(params[0].position);
				if(!isCancelled()){
					// Publishing progress moves the data-finished callback to the UI thread while
					// the bitmap keeps loading here.
					publishProgress(params);
					if(!isCancelled())
						view.onBitmapLoading(params[0]);
				}
			}
			return params[0];
		}
		
		@Override
		protected void onProgressUpdate(LoadTaskParams... values) {
			if(!isCancelled())
				view.onDataLoadFinished(values[0].position);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(LoadTaskParams result) {
			if(!isCancelled())
				view.onBitmapLoadFinished(result);
			super.onPostExecute(result);
		}
	}
	
	private LoadTask loadTask = null;
	private AsyncRelativeLayoutListener listener = null;
	private boolean loadInParallel = false;
	
	/** Constructor deve ficar publico. */
	public AfvAsyncRelativeLayout(Context context) {
		super(context);
		// The image is added first so the content layout is drawn over it.
		addImageView();
		addRelativeLayout();

	}
	
	/**
	 * Define se a leitura dos bitmaps devem ser feitos de forma paralela ou sinicrona.
	 * 
	 * @param loadInParallel
	 */
	public void setLoadInParallel(boolean loadInParallel){
		this.loadInParallel = loadInParallel;
	}
	
	/**
	 * Recupera os dados
	 * @param position Posição do item a ser carregado
	 * @param width Largura em pixes da imagem
	 * @param height Altura em pixels da imagem
	 * @param listener Escutador de eventos de carragemento
	 */
	public void load(int position, int width, int height, AsyncRelativeLayoutListener listener){
		// Only one load is live per view. The previous task is cancelled and the image cleared so
		// a reused row never shows an older bitmap.
		if(loadTask != null && !loadTask.isCancelled()){
			loadTask.cancel(true);
		}
		
		resetImageView();
		
		LoadTaskParams params = new LoadTaskParams(position, width, height);
		
		this.listener = listener;
		
		loadTask = new LoadTask(this);
		
		// If the executor call throws, a new task is run with the plain execute() instead, as the
		// first one already counts as running.
		try{
			executeTask(loadTask, params);
		} catch(Exception e){
			e.printStackTrace();
			loadTask = new LoadTask(this);
			loadTask.execute(params);
		}
	}
	 
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	private void executeTask(LoadTask loadTask, LoadTaskParams params) throws Exception{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// The serial executor loads rows one at a time; the parallel option uses the shared
			// thread pool.
			loadTask.executeOnExecutor(this.loadInParallel ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR, params);
		} else {
			loadTask.execute(params);
		}
	}
	
	/**
	 * Cancela o thread de atualização de imagem quando o controle desaparecer
	 */
	public void release(){
		if(loadTask != null){
			if(!loadTask.isCancelled()) loadTask.cancel(true);
			resetImageView();
		}
	}
	
	//Aux
	private void resetImageView(){
		recycleBitmapInImageView();
		img.setImageBitmap(null);
	}
	
	private void recycleBitmapInImageView(){
		Drawable drawable = img.getDrawable();
		if(drawable != null && drawable instanceof BitmapDrawable){
			BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
			Bitmap bmp = bmpDrawable.getBitmap();
			// The displayed bitmap is recycled before being replaced, so it must not be shared
			// with other views.
			if(bmp != null && !bmp.isRecycled()){
				bmp.recycle();
				bmp = null;
			}
		}
		drawable = null;
	}
	void onDataLoading(final int position) {
		if(listener != null){
			listener.onAsyncRelativeLayoutLoadingData(position);
		}
	}
	

	void onDataLoadFinished(int position) {
		if(listener != null){
			listener.onAsyncRelativeLayoutLoadDataFinished(position, relativeLayout);
		}
	}

	void onBitmapLoading(LoadTaskParams params) {
		// Reset first so that, with no listener or a null path, the image is cleared instead of
		// showing the previous result.
		params.bmp = null;
		if(listener != null){
			String bmpPath = listener.onAsyncRelativeLayoutLoadingBitmap(params.position);
			// A null path means no image. A path to a missing file falls back to the listener's
			// default image path.
			if(bmpPath != null){
				params.bmp = AfvThumbnail.createThumbnail((new File(bmpPath).exists()) ? bmpPath : listener.onAsyncRelativeLayoutLoadingBitmapNotFound(), params.x, params.y);
			}
		}
	}

	void onBitmapLoadFinished(LoadTaskParams params) {
		recycleBitmapInImageView();
		img.setImageBitmap(params.bmp);
	}

	//AUX
	private void createImageView(){
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		img = new ImageView(getContext());
		img.setLayoutParams(layoutParams);
	}
	private void createRelativeLayout(){
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		relativeLayout = new RelativeLayout(getContext());
		relativeLayout.setLayoutParams(layoutParams);
	}
	private void addImageView(){
		createImageView();
		this.addView(img);
	}
	private void addRelativeLayout(){
		createRelativeLayout();
		this.addView(relativeLayout);
	}
}
