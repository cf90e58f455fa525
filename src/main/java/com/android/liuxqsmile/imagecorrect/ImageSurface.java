/*
 * Shows a subsampled image fitted and centred in the surface, with a draggable four-corner outline
 * over it, and turns the outlined area of the full-resolution file into an upright rectangular
 * image. Corners live in two frames: mKeyPointsImage in loaded-bitmap pixels and mKeyPoints in
 * view pixels, linked by mImageTranMat (rotate, then scale, then move). Loading needs the view
 * size, so surfaceChanged stores it before calling loadImage. If fewer than four image corners are
 * known, a background task finds the document edges. Preview warps the outlined area on a
 * background task, saves a JPEG and passes its path to the parent activity. Repaints call
 * DrawThread.run directly, which locks the surface and calls onDraw.
 */
package com.android.liuxqsmile.imagecorrect;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageSurface extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Receives the saved file path when a transform finishes, so setParent must be called before
	 * actionPreview.
	 */
	EditActivity mParent=null;

	private SurfaceHolder mSurfaceHolder=null;
	/**
	 * Taken from the measured size in surfaceCreated, then from the real surface size in
	 * surfaceChanged. loadImage does nothing while the width is below 100.
	 */
	private int mViewHeight=0, mViewWidth=0;
	/**
	 * The first pair is the file's full size, read by a bounds-only decode. The Load pair is the
	 * size of the subsampled bitmap. transformRectange uses their ratio to scale corners back up
	 * to file pixels.
	 */
	private int mImageHeight=0, mImageWidth=0, mLoadImageHeight=0, mLoadImageWidth=0;

	/**
	 * Started once when the surface exists. After that its run method is also called directly on
	 * the caller's thread to draw one frame.
	 */
	public DrawThread mDrawThread=null;

	// Bitmap of Image
	private Bitmap mBitmapImage=null;
	// Paint for draw shape
	private Paint mPaintDraw=new Paint();

	/**
	 * Combined image-to-view transform. fCalculateImageMatrix rebuilds it from the three parts
	 * below.
	 */
	private Matrix mImageTranMat=new Matrix();
	private Matrix mImageTranMatRotate=new Matrix();
	private Matrix mImageTranMatScale=new Matrix();
	private Matrix mImageTranMatMove=new Matrix();
	/**
	 * In degrees. The rotate actions step it by 90 and wrap it back into the range -180 to 180.
	 */
	private float mRotateAngle=0;
	/**
	 * Shown while detection or transform runs in the background. It is dismissed before any new
	 * one is shown, so at most one is open.
	 */
	public ProgressDialog progressDialog=null;

	/**
	 * Stored even when loading is put off, so surfaceChanged and actionReset can reload it. The
	 * region decoder and saveBitmap also read it.
	 */
	private String mImagePath="";
	/**
	 * Only the rectange state builds an outline. A finished transform sets it to none, so
	 * generateShape leaves the path empty from then on.
	 */
	private ShapeState mShapeState = ShapeState.rectange;
	private Path mShapePath=new Path();
	/**
	 * Radius in view pixels of the circles drawn at corners and edge midpoints.
	 */
	private int mHandlerRadius=25;
	//Points of View
	private List<Point> mKeyPoints=new ArrayList<Point>();
	//Mid Points of View
	private List<Point> mMidPoints=new ArrayList<Point>();
	//Points of Image
	public List<Point> mKeyPointsImage=new ArrayList<Point>();

	/**
	 * -1 means no handle is held, 0 to 3 is a corner of mKeyPoints, and 4 to 7 is mMidPoints entry
	 * (index minus 4).
	 */
	private int nSnapPointIdx=-1;
	/**
	 * A pointer id, not an index. Indices shift when other fingers go down or up, so moves look
	 * the finger up again by this id.
	 */
	private int nDragPointerId=0;
	private boolean isZoomedIn=false;
	/**
	 * Last view position of the dragging finger. Each move is measured from it and then stored
	 * over it.
	 */
	private float keyX=0, keyY=0;

	/**
	 * The outline is drawn as a 4-pixel blue anti-aliased stroke. The draw thread is only created
	 * here; it is not started until the surface exists.
	 */
	public ImageSurface(Context context) {
		super(context);
		this.mSurfaceHolder=getHolder();
		this.mSurfaceHolder.addCallback(this);
		this.mDrawThread=new DrawThread(mSurfaceHolder, context, new Handler());
		mPaintDraw.setColor(Color.BLUE);
		mPaintDraw.setAntiAlias(true);
		mPaintDraw.setStrokeWidth(4);
		mPaintDraw.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Any finger going down reselects the handle and the reference position. Moves of that finger
	 * are applied as deltas from its last position. Any finger lifting, or a cancel, ends the drag.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt){
		// For down and up events this is the index of the finger that changed. For moves it is
		// always 0, so the move branch finds the finger by its stored id instead.
		int pointID=evt.getActionIndex();
		switch (evt.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_DOWN:
				this.keyX=evt.getX(pointID);
				this.keyY=evt.getY(pointID);
				this.nDragPointerId=evt.getPointerId(pointID);
				// Returns -1 when no handle is close enough, and the moves that follow are then
				// ignored.
				this.nSnapPointIdx=snapHandler(new Point((int)this.keyX, (int)this.keyY));
				break;
			case MotionEvent.ACTION_MOVE:
				if (this.nSnapPointIdx>=0){
					pointID=evt.findPointerIndex(this.nDragPointerId);
					// Example: the finger was at (200,300) and is now at (212,296), so the drag
					// receives (12,-4).
					dragHandler(evt.getX(pointID)-this.keyX,evt.getY(pointID)-this.keyY);
					this.keyX=evt.getX(pointID);
					this.keyY=evt.getY(pointID);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				this.nSnapPointIdx=-1;
				break;
		}
		return true;
	}

	public void setParent(EditActivity para){
		this.mParent=para;
	}

	/**
	 * A corner moves by half the finger delta: a 20-pixel drag moves it 10 pixels, and the sum is
	 * cut to whole pixels toward zero. A midpoint index hands the drag to calcKeyPointsOnDragMid.
	 * The midpoints and path are then rebuilt and one frame is drawn on the calling thread.
	 */
	private void dragHandler(float deltaX, float deltaY){
		if (this.nSnapPointIdx<4){
			Point temp=this.mKeyPoints.get(nSnapPointIdx);
			temp=new Point((int)(temp.x+deltaX/2), (int)(temp.y+deltaY/2));
			this.mKeyPoints.set(nSnapPointIdx, temp);
		}else{
			calcKeyPointsOnDragMid(deltaX, deltaY);
		}
		this.generateShape();
		if (this.mDrawThread!=null){
			this.mDrawThread.run();
		}
	}
	
	/**
	 * Moves both ends of the dragged edge along their neighbouring edges, so the edge slides while
	 * the opposite edge stays put. fmove is the finger delta on the main axis divided by the gap
	 * between this edge's midpoint and the opposite edge's midpoint. Each end then moves by fmove
	 * times the vector from its far neighbour. Example: midpoint (100,300), opposite midpoint
	 * (100,100), drag deltaY 20 gives fmove 0.1. An end at (50,300) whose far neighbour is
	 * (50,100) moves to (50,320).
	 */
	private void calcKeyPointsOnDragMid(float deltaX, float deltaY){
		if (this.nSnapPointIdx>=4){
			int nLeftPoints=0, nLeftPrePoints=0, nRightPoints=0, nRightNxtPoints=0, nMidBackIdx=0;
			int nMidIdx=this.nSnapPointIdx-4;
			Point first=new Point(),second=new Point(),third=new Point(),fourth=new Point(),mid,mid0;
			mid=this.mMidPoints.get(nMidIdx);
			// mMidPoints[0] lies between corners 3 and 0, and mMidPoints[i] lies between corners
			// i-1 and i. Each branch picks the two ends of the dragged edge, the far corner next
			// to each end, and the midpoint of the opposite edge (index plus 2, mod 4).
			if (nMidIdx==0){
				nLeftPoints=3;
				nLeftPrePoints=2;
				nRightPoints=0;
				nRightNxtPoints=1;
				nMidBackIdx=nMidIdx + 2;
			}else if (nMidIdx==1){
				nLeftPoints=0;
				nLeftPrePoints=3;
				nRightPoints=1;
				nRightNxtPoints=2;
				nMidBackIdx=nMidIdx + 2;
			}else if (nMidIdx==2){
				nLeftPoints=1;
				nLeftPrePoints=0;
				nRightPoints=2;
				nRightNxtPoints=3;
				nMidBackIdx=0;
			}else if (nMidIdx==3){
				nLeftPoints=2;
				nLeftPrePoints=1;
				nRightPoints=3;
				nRightNxtPoints=0;
				nMidBackIdx=1;
			}
			mid0=this.mMidPoints.get(nMidBackIdx);
			// The corners are copied into new Points before either end is changed, so the second
			// end's update reads values from before the drag.
			first.x=this.mKeyPoints.get(nLeftPoints).x;
			first.y=this.mKeyPoints.get(nLeftPoints).y;
			third.x=this.mKeyPoints.get(nRightPoints).x;
			third.y=this.mKeyPoints.get(nRightPoints).y;
			second.x=this.mKeyPoints.get(nLeftPrePoints).x;
			second.y=this.mKeyPoints.get(nLeftPrePoints).y;
			fourth.x=this.mKeyPoints.get(nRightNxtPoints).x;
			fourth.y=this.mKeyPoints.get(nRightNxtPoints).y;
			float fmove=0;

			// Dividing along the axis where the two midpoints are farther apart keeps the divisor
			// as large as possible.
			if ( Math. abs(mid.x-mid0.x)>Math.abs(mid.y-mid0.y) ){
				fmove= deltaX / (mid.x-mid0.x);
			}else{
				fmove= deltaY / (mid.y-mid0.y);				
			}
			int x=Math.round(first.x+(first.x-second.x)*fmove);
			int y=Math.round(first.y+(first.y-second.y)*fmove);
			first=new Point(x,y);
			this.mKeyPoints.set(nLeftPoints, first);
			x=Math.round(third.x+(third.x-fourth.x)*fmove);
			y=Math.round(third.y+(third.y-fourth.y)*fmove);
			third=new Point(x,y);
			this.mKeyPoints.set(nRightPoints, third);
		}
	}

	/**
	 * Returns the nearest handle within a quarter of the view width, for example under 125 pixels
	 * on a 500-pixel view. Corners are checked first. A midpoint replaces a corner only if it is
	 * strictly closer. Both loops use the size of mKeyPoints, so mMidPoints must be filled
	 * (generateShape does this) whenever corners exist. With no corners it returns -1.
	 */
	private int snapHandler(Point pointTouch){
		int iSnapIdx=-1;
		Point temp;
		int nHandler=this.mKeyPoints.size();
		double distSnap;
		double pdist=mViewWidth/4;
		for (int loopi = 0; loopi < nHandler; loopi++) {
			temp=this.mKeyPoints.get(loopi);
			distSnap=fPointDistance(temp, pointTouch);
			if (distSnap<pdist){
				pdist=distSnap;
				iSnapIdx=loopi;
			}
		}
		for (int loopi = 0; loopi < nHandler; loopi++) {
			temp=this.mMidPoints.get(loopi);
			distSnap=fPointDistance(temp, pointTouch);
			if (distSnap<pdist){
				pdist=distSnap;
				iSnapIdx=loopi+4;
			}
		}
		return iSnapIdx;
	}

	public double fPointDistance(Point pt1, Point pt2){
	    return Math.hypot(pt1.x-pt2.x, pt1.y-pt2.y);
	}

	/**
	 * Creates the draw thread again if it was cleared, and starts it only if it has never run. A
	 * thread cannot be started twice.
	 */
	public void checkDrawThread(){
		if(this.mDrawThread==null){
			this.mDrawThread=new DrawThread(this.mSurfaceHolder, this.getContext(), new Handler());
		}
		if (this.mDrawThread.getState()==Thread.State.NEW){
			this.mDrawThread.start();
		}
	}

	/**
	 * Paints a black background, then the bitmap through mImageTranMat, then the outline. It draws
	 * nothing before a bitmap is loaded, or when lockCanvas returned null.
	 */
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (canvas!=null && mBitmapImage!=null){
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(mBitmapImage, mImageTranMat, null);
			canvas.drawPath(mShapePath, mPaintDraw);
		}
	}

	/**
	 * Returns true once a bitmap is decoded. When corners must be detected, it returns before
	 * detection finishes. It returns false without decoding while the view is narrower than 100
	 * pixels, which lets an early call made before layout be repeated from surfaceChanged.
	 */
	public boolean loadImage(String strFilePath){
		boolean fisOK=false;
		this.mImagePath=strFilePath;
		if (this.mViewWidth<100){
			return fisOK;
		}
		File file = new File(strFilePath);
		RectangeDetector rectange_detector=new RectangeDetector();
		if (file.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, so the sample size can be chosen
			// without allocating the full image.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(strFilePath, options);
			//Set Image Height and Width
			this.mImageHeight=options.outHeight;
			this.mImageWidth=options.outWidth;
			Bitmap.Config conf = Bitmap.Config.RGB_565;
			options.inSampleSize=fCalculateInSampleSize(options, this.mViewWidth, this.mViewHeight);
			options.inJustDecodeBounds=false;
			options.inPreferredConfig = conf;
			// RGB_565 halves the memory of ARGB_8888. The bitmap is mutable, and the pixels read
			// from it later drop alpha.
			options.inMutable=true;
			mBitmapImage=BitmapFactory.decodeFile(strFilePath, options);
			if (mBitmapImage==null){
				Toast.makeText(getContext(), "Cannot load Image!", Toast.LENGTH_LONG).show();
				return fisOK;
			}
			//get Image Height and Width
			this.mLoadImageHeight=mBitmapImage.getHeight();
			this.mLoadImageWidth=mBitmapImage.getWidth();
			// Every load starts unrotated, and the view transform is rebuilt for the new bitmap
			// before any corners are mapped through it.
			this.mImageTranMatRotate.reset();
			this.mRotateAngle=0;
			fCalculateImageMatrix();
			// Four stored corners, given through setKeyPointImage or found earlier, are reused.
			// Any other count starts detection, which fills the list on a worker thread.
			if (this.mKeyPointsImage.size()!=4){
				if (this.progressDialog!=null){
					this.progressDialog.dismiss();
				}
				this.progressDialog=ProgressDialog.show(this.getContext(),"","Processing",true);
				rectange_detector.Detect();
			}else{
				generateKeyPointsView(this.mKeyPointsImage);
				generateShape();
			}
			this.invalidate();
			fisOK=true;
		}else{
			Toast.makeText(getContext(), "Cannot load Image!", Toast.LENGTH_LONG).show();
		}
		return fisOK;
	}

	/**
	 * Called from both tasks' onPostExecute, which runs on the UI thread.
	 */
	protected void closeDialog(){
		if (this.progressDialog!=null){
			this.progressDialog.dismiss();
		}
	}

	/**
	 * Caps the larger requested side at 1200 and returns the smaller rounded ratio of image to
	 * request. Example: a 4000x3000 image with a 500x500 request gives height ratio round(6.0)=6
	 * and width ratio round(8.0)=8, so 6 is used. An image that fits inside the request gives 1.
	 */
	public int fCalculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		 // Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (reqWidth>reqHeight){
			if (reqWidth>1200){
				reqWidth=1200;
			}
		}else{
			if (reqHeight>1200){
				reqHeight=1200;
			}
		}
	    if (height > reqHeight || width > reqWidth) {
	        // Calculate ratios of height and width to requested height and width
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        // Choose the smallest ratio as inSampleSize value, this will guarantee
	        // a final image with both dimensions larger than or equal to the
	        // requested height and width.
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	    }
	    return inSampleSize;
	}

	/**
	 * Overwrites each ARGB pixel in place with red plus green plus blue, a brightness from 0 to
	 * 765 with alpha dropped. The array is row-major with nPixelWidth pixels per row.
	 */
	public void toGrayscalePixels(int[] arrayPixel, int nPixelWidth, int nPixelHeight) {
		for (int i = 0; i < nPixelWidth; i++) {
			for (int j = 0; j < nPixelHeight; j++) {
				int pixel = arrayPixel[j*nPixelWidth+i];
				arrayPixel[j*nPixelWidth+i] = Color.red(pixel) + Color.green(pixel) + Color.blue(pixel);
			}
		}
	}

	// Searches the four edge lines of the document as the lines with the largest
	// brightness difference between both sides, then intersects them.
	private void detectRectange2(){
		// Returns at once if corners already exist, so a reset or reload keeps earlier results.
		// After it passes the width check, it appends exactly four corners: top-left, top-right,
		// bottom-right, bottom-left.
		if (this.mKeyPointsImage.size()==4){
			return;
		}
		
		int nPixelWidth=mBitmapImage.getWidth();
		int nPixelHeight=mBitmapImage.getHeight();
		if (nPixelWidth<10){
			return;
		}

		int pixels[] = new int[nPixelWidth * nPixelHeight];
		mBitmapImage.getPixels(pixels, 0, nPixelWidth, 0, 0, nPixelWidth, nPixelHeight);
		this.toGrayscalePixels(pixels, nPixelWidth, nPixelHeight);

		// Coordinates are centred on the image middle, with y growing downward. Horizontal edges
		// are lines y = slope*x + shift, sampled only over the middle half of the width. Example
		// for a 500x400 bitmap: x runs from -125 to 125 in steps of 6, and slopes cover -0.8 to
		// 0.8 in steps of 0.016.
		int XNsection=40;
		int startx=-nPixelWidth/4;
		int endx=nPixelWidth/4;
		int XStep=Math.max(1, (endx-startx)/XNsection);
		int ShiftNsection=40;
		int SlopeN=100;
		float SlopeMax;
		float SlopeMin;
		float SlopeStep;
		float currentDiff=0.0f;
		int startz=0, endz=0, stepz=0;
		float max_sum=0;

		// Each sample compares a band of nPonLine pixels above the line with one below: 400/100+1
		// = 5 rows for a 400-pixel-high bitmap.
		int NPonLineCoef=100;
		int NShiftSkipCoef=6;
		float maxup=0, maxdown=0, maxleft=0, maxright=0;
		int nPonLine=0;
		float shiftup=0, shiftdown=0;
		float shiftleft=0, shiftright=0;
		int nPointDis=0;
		nPonLine=nPixelHeight/NPonLineCoef+1;

		SlopeMax=(float)(nPixelHeight)/(float)(nPixelWidth);
		SlopeMin=-SlopeMax;
		SlopeStep=(SlopeMax-SlopeMin)/SlopeN;
		// For the bottom edge, shifts run from a sixth to half the height below the centre. For
		// 400 rows that is 66 up to 200 in steps of 3. The band near the centre is skipped, so a
		// line through the middle of the page is not chosen.
		startz=nPixelHeight/NShiftSkipCoef;
		endz=nPixelHeight/2;
		stepz=Math.max(1, (endz-startz)/ShiftNsection);
		for ( int loopzz=startz; loopzz<endz; loopzz=loopzz+stepz){
			for ( float slope=SlopeMin; slope<SlopeMax; slope=slope+SlopeStep ){
				currentDiff=0.0f;
				for ( int loopi=startx; loopi<endx; loopi=loopi+XStep ){
					nPointDis=(int)(loopi*slope+loopzz);
					// A sample counts only if both bands stay inside the rows, so lines near the
					// border add nothing.
					if (((nPointDis+nPixelHeight/2+nPonLine)<nPixelHeight)&((nPointDis+nPixelHeight/2-nPonLine)>0)){
						for (int loopj=(nPointDis+nPixelHeight/2-nPonLine);loopj<(nPointDis+nPixelHeight/2);loopj++){
							currentDiff=currentDiff+pixels[loopj*nPixelWidth+loopi+nPixelWidth/2];
						}
						for (int loopj=(nPointDis+nPixelHeight/2);loopj<(nPointDis+nPixelHeight/2+nPonLine);loopj++){
							currentDiff=currentDiff-pixels[loopj*nPixelWidth+loopi+nPixelWidth/2];
						}
					}
				}
				// The absolute value lets a dark-to-light step and a light-to-dark step both count
				// as edges.
				currentDiff=Math.abs(currentDiff);
				if (currentDiff>max_sum){
					max_sum=currentDiff;
					maxdown=slope;
					shiftdown=loopzz;
				}
			}
		}
		
		// The same search mirrored above the centre finds the top edge. max_sum is reset so the
		// bottom edge's score does not carry over.
		startz=-nPixelHeight/2;
		endz=-nPixelHeight/NShiftSkipCoef;
		stepz=Math.max(1, (endz-startz)/ShiftNsection);
		max_sum=0;
		for ( int loopzz=startz; loopzz<endz; loopzz=loopzz+stepz){
			for ( float slope=SlopeMin; slope<SlopeMax; slope=slope+SlopeStep ){
				currentDiff=0.0f;
				for ( int loopi=startx; loopi<endx; loopi=loopi+XStep ){
					nPointDis=(int)(loopi*slope+loopzz);
					if (((nPointDis+nPixelHeight/2+nPonLine)<nPixelHeight)&((nPointDis+nPixelHeight/2-nPonLine)>0)){
						for (int loopj=(nPointDis+nPixelHeight/2-nPonLine);loopj<(nPointDis+nPixelHeight/2);loopj++){
							currentDiff=currentDiff+pixels[loopj*nPixelWidth+loopi+nPixelWidth/2];
						}
						for (int loopj=(nPointDis+nPixelHeight/2);loopj<(nPointDis+nPixelHeight/2+nPonLine);loopj++){
							currentDiff=currentDiff-pixels[loopj*nPixelWidth+loopi+nPixelWidth/2];
						}
					}
				}
				currentDiff=Math.abs(currentDiff);
				if (currentDiff>max_sum){
					max_sum=currentDiff;
					maxup=slope;
					shiftup=loopzz;
				}
			}
		}
		
		// Vertical edges are lines x = slope*y + shift, sampled over the middle half of the
		// height. The slope bound and band width swap to width over height and width/100+1.
		startx=-nPixelHeight/4;
		endx=nPixelHeight/4;
		XStep=Math.max(1, (endx-startx)/XNsection);
		SlopeMax=(float)(nPixelWidth)/(float)(nPixelHeight);
		SlopeMin=-SlopeMax;
		SlopeStep=(SlopeMax-SlopeMin)/SlopeN;
		nPonLine=nPixelWidth/NPonLineCoef+1;
		// Positive shifts find the right edge here, and the loop after this one searches negative
		// shifts for the left edge.
		startz=nPixelWidth/NShiftSkipCoef;
		endz=nPixelWidth/2;
		stepz=Math.max(1, (endz-startz)/ShiftNsection);
		max_sum=0;
		for ( int loopzz=startz; loopzz<endz; loopzz=loopzz+stepz){
			for ( float slope=SlopeMin; slope<SlopeMax; slope=slope+SlopeStep ){
				currentDiff=0.0f;
				for ( int loopi=startx; loopi<endx; loopi=loopi+XStep ){
					nPointDis=(int)(loopi*slope+loopzz);
					if (((nPointDis+nPixelWidth/2+nPonLine)<nPixelWidth)&((nPointDis+nPixelWidth/2-nPonLine)>0)){
						for (int loopj=(nPointDis+nPixelWidth/2-nPonLine);loopj<(nPointDis+nPixelWidth/2);loopj++){
							currentDiff=currentDiff+pixels[(loopi+nPixelHeight/2)*nPixelWidth+loopj];
						}
						for (int loopj=(nPointDis+nPixelWidth/2);loopj<(nPointDis+nPixelWidth/2+nPonLine);loopj++){
							currentDiff=currentDiff-pixels[(loopi+nPixelHeight/2)*nPixelWidth+loopj];
						}
					}
				}
				currentDiff=Math.abs(currentDiff);
				if (currentDiff>max_sum){
					max_sum=currentDiff;
					maxright=slope;
					shiftright=loopzz;
				}
			}
		}
		
		startz=-nPixelWidth/2;
		endz=-nPixelWidth/NShiftSkipCoef;
		stepz=Math.max(1, (endz-startz)/ShiftNsection);
		max_sum=0;
		for ( int loopzz=startz; loopzz<endz; loopzz=loopzz+stepz){
			for ( float slope=SlopeMin; slope<SlopeMax; slope=slope+SlopeStep ){
				currentDiff=0.0f;
				for ( int loopi=startx; loopi<endx; loopi=loopi+XStep ){
					nPointDis=(int)(loopi*slope+loopzz);
					if (((nPointDis+nPixelWidth/2+nPonLine)<nPixelWidth)&((nPointDis+nPixelWidth/2-nPonLine)>0)){
						for (int loopj=(nPointDis+nPixelWidth/2-nPonLine);loopj<(nPointDis+nPixelWidth/2);loopj++){
							currentDiff=currentDiff+pixels[(loopi+nPixelHeight/2)*nPixelWidth+loopj];
						}
						for (int loopj=(nPointDis+nPixelWidth/2);loopj<(nPointDis+nPixelWidth/2+nPonLine);loopj++){
							currentDiff=currentDiff-pixels[(loopi+nPixelHeight/2)*nPixelWidth+loopj];
						}
					}
				}
				currentDiff=Math.abs(currentDiff);
				if (currentDiff>max_sum){
					max_sum=currentDiff;
					maxleft=slope;
					shiftleft=loopzz;
				}
			}
		}
		
		float coefx=(float)mViewWidth/(float)nPixelWidth;
		float coefy=(float)mViewHeight/(float)nPixelHeight;
		float coefxy=Math.min(coefx, coefy);
		
		// intersections of the horizontal lines (y=slope*x+shift) with the vertical lines (x=slope*y+shift)
		int x=0;
		// Substituting x = c*y + d into y = a*x + b gives y = (a*d + b)/(1 - a*c), with a and b
		// from the horizontal line and c and d from the vertical one. Adding half the size moves
		// the point back to pixel coordinates.
		int y=0;
		y=(int)((maxup*shiftleft+shiftup)/(1-maxup*maxleft));
		x=(int)(maxleft*y+shiftleft);
		x=x+nPixelWidth/2;
		y=y+nPixelHeight/2;
		this.mKeyPointsImage.add(new Point(x,y));

		y=(int)((maxup*shiftright+shiftup)/(1-maxup*maxright));
		x=(int)(maxright*y+shiftright);
		x=x+nPixelWidth/2;
		y=y+nPixelHeight/2;
		this.mKeyPointsImage.add(new Point(x,y));

		y=(int)((maxdown*shiftright+shiftdown)/(1-maxdown*maxright));
		x=(int)(maxright*y+shiftright);
		x=x+nPixelWidth/2;
		y=y+nPixelHeight/2;
		this.mKeyPointsImage.add(new Point(x,y));

		y=(int)((maxdown*shiftleft+shiftdown)/(1-maxdown*maxleft));
		x=(int)(maxleft*y+shiftleft);
		x=x+nPixelWidth/2;
		y=y+nPixelHeight/2;
		this.mKeyPointsImage.add(new Point(x,y));
	}

	/**
	 * Warps the quadrilateral of mKeyPoints into an upright rectangle read from the
	 * full-resolution file, strip by strip. It then replaces mBitmapImage with the result, or with
	 * null when the file cannot be opened. Runs on the worker thread of TransformRectTask.
	 */
	private void transformRectange(){
		// A maps a fixed reference frame onto the source quadrilateral and B onto the target
		// rectangle. C = B*inverse(A) sends source to target, and its inverse Cinv sends each
		// output pixel back to the source, so every output pixel is filled.
		float[] MMatrixA=new float [16];
		float[] MMatrixB=new float [16];
		float[] MMatrixC=new float [16];
		float[] MMatrixCinv=new float [16];
		float[] MMatrixTemp=new float [16];
		float rx, ry, rxy;
		// Corners in the subsampled bitmap are scaled by the larger of the two ratios to reach
		// file pixels.
		rx=(float)this.mImageWidth/(float)this.mLoadImageWidth;
		ry=(float)this.mImageHeight/(float)this.mLoadImageHeight;
		rxy=Math.max(rx, ry);
		// The recovered list holds fresh Points, so scaling them in place leaves mKeyPoints
		// unchanged.
		List<Point> pKeyPointImage=recoverKeyPointsImage();
		for(int i = 0; i<4; i++) {
			pKeyPointImage.get(i).x=(int)(pKeyPointImage.get(i).x*rxy);
			pKeyPointImage.get(i).y=(int)(pKeyPointImage.get(i).y*rxy);
		}

		List<Point> pRectPoint=new ArrayList<Point>();
		Point tempPoint=new Point();
		// The output size comes from the top edge (corner 0 to 1) and the left edge (corner 0 to
		// 3).
		int nRectWidth=(int)fPointDistance(pKeyPointImage.get(1), pKeyPointImage.get(0));
		int nRectHeight=(int)fPointDistance(pKeyPointImage.get(3), pKeyPointImage.get(0));
		// The budget is free heap bytes divided by 9, clamped between 1920*1080 and 3840*2160
		// pixels. Example: a 4000x3000 rectangle against the upper limit gives rate 0.691 and
		// coefficient 0.831, so the output is 3325x2494. A rectangle under budget keeps its size
		// and coefficient 1.
		Runtime rt = Runtime.getRuntime();		
        long nAvailableMemory =
                (rt.maxMemory() - rt.totalMemory()) + rt.freeMemory();
        double nMaxPixel=nAvailableMemory/3.0f/3.0f;
        if (nMaxPixel>3840*2160){
        	nMaxPixel=3840*2160;
        }else if (nMaxPixel<1920*1080){
        	nMaxPixel=1920*1080;
        }

        double nNewPixelRate=nMaxPixel/(nRectWidth*nRectHeight);
        double nNewPixelCoef=1;
        if (nNewPixelRate<1){
        	nNewPixelCoef=Math.sqrt(nNewPixelRate);
        	nRectWidth=(int)(nRectWidth*nNewPixelCoef);
        	nRectHeight=(int)(nRectHeight*nNewPixelCoef);
        }
        
		// The target rectangle keeps corner 0's position, scaled by the same coefficient, and runs
		// right and down by the output size.
		pRectPoint.add(new Point((int)(pKeyPointImage.get(0).x*nNewPixelCoef),(int)(pKeyPointImage.get(0).y*nNewPixelCoef)));
		tempPoint.set((int)(pKeyPointImage.get(0).x*nNewPixelCoef)+nRectWidth, 
				(int)(pKeyPointImage.get(0).y*nNewPixelCoef));
		pRectPoint.add(tempPoint);

		Point tempPoint1=new Point();
		tempPoint1.set((int)(pKeyPointImage.get(0).x*nNewPixelCoef)+nRectWidth, 
				(int)(pKeyPointImage.get(0).y*nNewPixelCoef)+nRectHeight);
		pRectPoint.add(tempPoint1);
		Point tempPoint2=new Point();
		tempPoint2.set((int)(pKeyPointImage.get(0).x*nNewPixelCoef), 
				(int)(pKeyPointImage.get(0).y*nNewPixelCoef)+nRectHeight);
		pRectPoint.add(tempPoint2);
		transformRectMatrix(MMatrixA, pKeyPointImage);
		transformRectMatrix(MMatrixB, pRectPoint);
	    MyMatrix.myInvertM(MMatrixTemp, MMatrixA);
	    MyMatrix.myMultiplyMM(MMatrixC, MMatrixB, MMatrixTemp);
	    MyMatrix.myInvertM(MMatrixCinv, MMatrixC);
	    int nNewRectWidth=pRectPoint.get(2).x-pRectPoint.get(0).x;
	    int nNewRectHeight=pRectPoint.get(2).y-pRectPoint.get(0).y;

	    // Output rows are handled in 8 strips so that each decodeRegion call only reads the part
	    // of the file a strip needs. The height is cut to a multiple of 8, so up to 7 rows are
	    // dropped.
	    int nSection=8;
	    int nLineSection=nNewRectHeight/nSection;
	    nNewRectHeight=nLineSection*nSection;
	    Point pNewTopLeft=new Point(), pNewBotRight=new Point(), pNewRegionTopLeft=new Point();
	    Rect rectRegionBoundary;
	    BitmapRegionDecoder bitmapImagePartDecoder=null;
		Bitmap bitmapImagePart=null;
		try {
			bitmapImagePartDecoder = BitmapRegionDecoder.newInstance(this.mImagePath, false);
		} catch (IOException e1) {
			e1.printStackTrace();
			this.mBitmapImage=null;
			return;
		}
		// Rows in strips that are skipped stay 0, which shows as black in RGB_565.
		int[] subNewBitmapPixels = new int[nNewRectWidth * nNewRectHeight];
	    int rFlag=0;
	    float weight_cc=0, weight_oldpixel=0;
	    float[] leftOldPoint = new float[2];
	    float[] rightOldPoint = new float[2];
		Bitmap.Config conf = Bitmap.Config.RGB_565;
		Point pNewRegionBotRight=new Point();
	    pNewTopLeft.x=pRectPoint.get(0).x;
	    pNewTopLeft.y=pRectPoint.get(0).y;
	    pNewBotRight.x=pNewTopLeft.x+nNewRectWidth;
	    pNewBotRight.y=pNewTopLeft.y+nLineSection;
		for (int loopi=0;loopi<nSection;loopi++){
			// row in the new image
			int nLineTotal=loopi*nLineSection;
			// The strip's four output corners are mapped back to the file. Their bounding box is
			// the region that gets decoded.
			List<Point> regionOldVertex=new ArrayList<Point>(4);
			regionOldVertex.add(fTransPointRectange(MMatrixCinv, pNewTopLeft));
			Point pNew_1=new Point(pNewBotRight.x, pNewTopLeft.y);
			regionOldVertex.add(fTransPointRectange(MMatrixCinv, pNew_1));
			regionOldVertex.add(fTransPointRectange(MMatrixCinv, pNewBotRight));
			Point pNew_3=new Point(pNewTopLeft.x, pNewBotRight.y);
			regionOldVertex.add(fTransPointRectange(MMatrixCinv, pNew_3));
			rectRegionBoundary=fPointsBoundary(regionOldVertex);
			if ((rectRegionBoundary.top<0)&(rectRegionBoundary.bottom<0)){
				// region lies above the image
			}else if((rectRegionBoundary.top>this.mImageHeight)&(rectRegionBoundary.bottom>this.mImageHeight)){
				// region lies below the image
			}else{
				bitmapImagePart = bitmapImagePartDecoder.decodeRegion(rectRegionBoundary, null);
				int nImageRegionWidth=bitmapImagePart.getWidth();
				int nImageRegionHeight=bitmapImagePart.getHeight();
				int[] pixelInImageRegion = new int[nImageRegionWidth * nImageRegionHeight];
				bitmapImagePart.getPixels(pixelInImageRegion, 0, nImageRegionWidth, 0, 0, nImageRegionWidth, nImageRegionHeight);
				pNewRegionTopLeft.x=pNewTopLeft.x;
				pNewRegionTopLeft.y=0;
				pNewRegionBotRight.x=pNewBotRight.x;
				pNewRegionBotRight.y=0;
				int rectOldImageLeft=rectRegionBoundary.left;
				int rectOldImageTop=rectRegionBoundary.top;
				int xLeft=rectRegionBoundary.width()-2;
				int yLeft=rectRegionBoundary.height()-2;

				// Along each output row, only the two end pixels go through the full perspective
				// map. The pixels between them step in equal source increments.
				for(int loopj=0;loopj<nLineSection;loopj++){
					pNewRegionTopLeft.y=pNewTopLeft.y+loopj;
					pNewRegionBotRight.y=pNewTopLeft.y+loopj;
					fTransPointRectangeFloat(leftOldPoint, MMatrixCinv, pNewRegionTopLeft);
					fTransPointRectangeFloat(rightOldPoint, MMatrixCinv, pNewRegionBotRight);
					float leftOldPixelH=(rightOldPoint[0]-leftOldPoint[0])/nNewRectWidth;
					float leftOldPixelV=(rightOldPoint[1]-leftOldPoint[1])/nNewRectWidth;
					// Offsets are taken relative to the decoded region and floored at 0. One step
					// is then taken off, because the loop adds a step before the first pixel.
					float leftOldPixelDis=leftOldPoint[0]-rectOldImageLeft;
					if (leftOldPixelDis<0)
						leftOldPixelDis=0;
					leftOldPixelDis=leftOldPixelDis-leftOldPixelH;
					float topOldPixelDis=leftOldPoint[1]-rectOldImageTop;
					if (topOldPixelDis<0)
						topOldPixelDis=0;
					topOldPixelDis=topOldPixelDis-leftOldPixelV;
					for (int loopi1=0;loopi1<nNewRectWidth;loopi1++){	
						// new pixel i,j relate to old pixel according to fixed calculated ratio
						// blend the two horizontally adjacent pixels of the corresponding old pixel
						leftOldPixelDis=leftOldPixelDis+leftOldPixelH;
						topOldPixelDis=topOldPixelDis+leftOldPixelV;
						// Capping at region width and height minus 2 keeps both the pixel and its
						// right neighbour inside the decoded array.
						if (leftOldPixelDis>xLeft){
							leftOldPixelDis=xLeft;
						}
						if (topOldPixelDis>yLeft){
							topOldPixelDis=yLeft;
						}
						int nPixelLeft=(int)leftOldPixelDis+(int)topOldPixelDis*nImageRegionWidth;
						int nPixelRight=nPixelLeft+1;
						// Linear blend between the two neighbouring pixels: a source x of 10.3
						// gives 0.7 to pixel 10 and 0.3 to pixel 11.
						weight_oldpixel=((int)leftOldPixelDis+1)-leftOldPixelDis;
						weight_cc=1-weight_oldpixel;
						int pixel1=pixelInImageRegion[nPixelLeft];
						int pixel2=pixelInImageRegion[nPixelRight];
						int red = (int) ((Color.red(pixel1) * weight_oldpixel) 
								+ (Color.red(pixel2) * weight_cc));
						int green = (int) ((Color.green(pixel1) * weight_oldpixel) 
								+ (Color.green(pixel2) * weight_cc));
						int blue = (int) ((Color.blue(pixel1) * weight_oldpixel) 
								+ (Color.blue(pixel2) * weight_cc));
						rFlag=nLineTotal*nNewRectWidth+loopi1;
						subNewBitmapPixels[rFlag]=Color.rgb(red, green, blue);
				    }
				    // nLineTotal counts the global output row, so each strip writes below the one
				    // before.
				    nLineTotal++;
			    }
			}
			pNewTopLeft.y=pNewTopLeft.y+nLineSection;
			pNewBotRight.y=pNewTopLeft.y+nLineSection;
		}
		bitmapImagePartDecoder.recycle();
		
		// The warped pixels are built unrotated and then turned by the current view rotation, so
		// the saved image has the same orientation as the screen.
		this.mBitmapImage = Bitmap.createBitmap(
				nNewRectWidth, 
				nNewRectHeight, 
				conf);
		this.mBitmapImage.setPixels(subNewBitmapPixels, 0, 
				nNewRectWidth, 0, 0, 
				nNewRectWidth, nNewRectHeight);
		
		this.mBitmapImage=Bitmap.createBitmap(this.mBitmapImage,
				0,
				0,
				nNewRectWidth, 
				nNewRectHeight,
				mImageTranMatRotate, true);
	}

	/**
	 * Returns the saved path, or an empty string after a toast. It first writes "_actpic.JPG" in
	 * place of the source extension, so the path must contain a '.'. If that write fails, it
	 * writes the original file name into an ActPic folder under the public Pictures directory.
	 * mBitmapImage is cleared after a successful save.
	 */
	private String saveBitmap(){
		if (this.mBitmapImage==null){
			Toast.makeText(this.getContext(), "Cannot create image!", Toast.LENGTH_LONG).show();
			return "";
		}
		String fileName=this.mImagePath;
		File photo, directory;
		FileOutputStream fos;
		boolean IsReady=true;
		String strDir = fileName.substring(0, fileName.lastIndexOf("."));
		String path=strDir+"_actpic.JPG";
		photo=new File(path);      
		try {
			IsReady=true;
			fos = new FileOutputStream(photo);
			try {   
				IsReady=this.mBitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				if (IsReady)
					this.mBitmapImage=null;
			} catch (IOException e) {
				IsReady=false;
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			IsReady=false;
			e.printStackTrace();
		}
		if (IsReady==false){
			directory = new File(
					Environment
					.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), 
							"ActPic");
			if (! directory.exists()){
				if (! directory.mkdirs()){
					Log.d("ActPic", "failed to create directory");
					return "";
				}
			}
			String filename = fileName.substring(fileName.lastIndexOf(File.separator)+1);
			path=directory.getPath()+File.separator+filename;
			photo=new File(path);      
			try {			
				IsReady=true;
				fos = new FileOutputStream(photo);	
				try {   
					IsReady=this.mBitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
					this.mBitmapImage=null;
				} catch (IOException e) {
					IsReady=false;
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				IsReady=false;
				e.printStackTrace();
			} 
		}
		if (IsReady==false){
			Toast.makeText(this.getContext(), "Cannot create image!", Toast.LENGTH_LONG).show();
			return "";
		}		
		return path;
	}

	/**
	 * Axis-aligned bounding box of exactly the first four points, starting from points 0 and 2.
	 */
	private Rect fPointsBoundary(List<Point> pointsVertex){
		Rect rectCover=new Rect();
		Point pNewTopLeft=new Point(pointsVertex.get(0)), pNewBotRight=new Point(pointsVertex.get(2));
		for (int i=0;i<4;i++){
			pNewTopLeft.x=Math.min(pNewTopLeft.x, pointsVertex.get(i).x);
			pNewTopLeft.y=Math.min(pNewTopLeft.y, pointsVertex.get(i).y);
			pNewBotRight.x=Math.max(pNewBotRight.x, pointsVertex.get(i).x);
			pNewBotRight.y=Math.max(pNewBotRight.y, pointsVertex.get(i).y);
		}
		rectCover.top=pNewTopLeft.y;
		rectCover.left=pNewTopLeft.x;
		rectCover.bottom=pNewBotRight.y;
		rectCover.right=pNewBotRight.x;
		return rectCover;
	}

	/**
	 * Multiplies (x, y, 1, 1) by the matrix and divides x and y by the third component to return
	 * from homogeneous form. The result is cut to whole pixels. The Float variant below keeps the
	 * fractions for sampling.
	 */
	private Point fTransPointRectange(float[] MMatrix, Point pointOld){
		Point newPoint=new Point();
		float[] Vpoint1=new float[4];
		Vpoint1[0]=pointOld.x;
		Vpoint1[1]=pointOld.y;
		Vpoint1[2]=1;
		Vpoint1[3]=1;
		float[] Vpoint1N=new float[4];
		MyMatrix.myMultiplyMV(Vpoint1N, MMatrix, Vpoint1);
		newPoint.x=(int)(Vpoint1N[0]/Vpoint1N[2]);
		newPoint.y=(int)(Vpoint1N[1]/Vpoint1N[2]);
		return newPoint;
	}

	private void fTransPointRectangeFloat(float[] newPoint, float[] MMatrix, Point pointOld){
		float[] Vpoint1=new float[4];
		Vpoint1[0]=pointOld.x;
		Vpoint1[1]=pointOld.y;
		Vpoint1[2]=1;
		Vpoint1[3]=1;
		float[] Vpoint1N=new float[4];
		MyMatrix.myMultiplyMV(Vpoint1N, MMatrix, Vpoint1);
		newPoint[0]=Vpoint1N[0]/Vpoint1N[2];
		newPoint[1]=Vpoint1N[1]/Vpoint1N[2];
	}
	
	/**
	 * Puts the first three points in homogeneous form into a 4x4 matrix with an identity fourth
	 * row and column. It solves for the weights that combine them into point 3, then scales each
	 * point's entries by its weight. Two matrices built this way share the same reference frame,
	 * which makes B*inverse(A) a perspective map from one quadrilateral to the other.
	 */
	private void transformRectMatrix(float[] transformA, List<Point> pRectPoint){
		float[] MMatrixTemp=new float [16];
		float[] VMatrixX4={pRectPoint.get(3).x,pRectPoint.get(3).y,1,1};
		float[] VMatrixT={0,0,0,0};
		transformA[0] = pRectPoint.get(0).x;
		transformA[1] = pRectPoint.get(0).y;
		transformA[2] = 1;
		transformA[3] = 0;
		transformA[4] = pRectPoint.get(1).x;
		transformA[5] = pRectPoint.get(1).y;
		transformA[6] = 1;
		transformA[7] = 0;
		transformA[8] = pRectPoint.get(2).x;
		transformA[9] = pRectPoint.get(2).y;
		transformA[10] = 1;
		transformA[11] = 0;
		transformA[12] = 0;
		transformA[13] = 0;
		transformA[14] = 0;
		transformA[15] = 1;
	    MyMatrix.myInvertM(MMatrixTemp, transformA);
	    MyMatrix.myMultiplyMV(VMatrixT, MMatrixTemp, VMatrixX4);
	    transformA[0]=transformA[0]*VMatrixT[0];
	    transformA[1]=transformA[1]*VMatrixT[0];
	    transformA[2]=transformA[2]*VMatrixT[0];
	    transformA[3]=0;
	    transformA[4]=transformA[4]*VMatrixT[1];
	    transformA[5]=transformA[5]*VMatrixT[1];
	    transformA[6]=transformA[6]*VMatrixT[1];
	    transformA[7]=0;
	    transformA[8]=transformA[8]*VMatrixT[2];
	    transformA[9]=transformA[9]*VMatrixT[2];
	    transformA[10]=transformA[10]*VMatrixT[2];
	    transformA[11]=0;
	    transformA[12]=0;
	    transformA[13]=0;
	    transformA[14]=0;
	    transformA[15]=1;
	}
	
	/**
	 * Needs four corners. The outline starts at corner 3 and runs through corners 0 to 3, which
	 * closes the shape. A circle is then added at each corner and each edge midpoint. States other
	 * than rectange leave the path empty.
	 */
	private void generateShape(){
		if(this.mKeyPoints.size()<4){
			return;
		}
		this.generateMidPoints();
		this.mShapePath.reset();
		switch (this.mShapeState) {
		case rectange:
			int nKeyPoints=0;
			this.mShapePath.moveTo(this.mKeyPoints.get(3).x, this.mKeyPoints.get(3).y);
			for (nKeyPoints=0;nKeyPoints<4;nKeyPoints++){
				this.mShapePath.lineTo(this.mKeyPoints.get(nKeyPoints).x, this.mKeyPoints.get(nKeyPoints).y);
			}
			for (nKeyPoints=0;nKeyPoints<4;nKeyPoints++){
				this.mShapePath.addCircle(this.mKeyPoints.get(nKeyPoints).x, this.mKeyPoints.get(nKeyPoints).y, this.mHandlerRadius, Path.Direction.CCW);
				this.mShapePath.addCircle(this.mMidPoints.get(nKeyPoints).x, this.mMidPoints.get(nKeyPoints).y, this.mHandlerRadius, Path.Direction.CCW);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Midpoints use integer halves. Entry 0 is the edge from corner 3 to 0, and entry i is the
	 * edge from corner i-1 to i; calcKeyPointsOnDragMid relies on this order.
	 */
	private void generateMidPoints(){
		int midX=0, midY=0;
		this.mMidPoints.clear();
		midX=(this.mKeyPoints.get(3).x + this.mKeyPoints.get(0).x)/2;
		midY=(this.mKeyPoints.get(3).y + this.mKeyPoints.get(0).y)/2;
		this.mMidPoints.add(new Point(midX, midY));
		for (int loopi=0;loopi<3;loopi++){
			midX=(this.mKeyPoints.get(loopi).x + this.mKeyPoints.get(loopi+1).x)/2;
			midY=(this.mKeyPoints.get(loopi).y + this.mKeyPoints.get(loopi+1).y)/2;
			this.mMidPoints.add(new Point(midX, midY));
		}
	}

	/**
	 * Truncates to whole pixels. Null or fewer than four points leave mKeyPoints unchanged.
	 */
	private void generateKeyPointsView(List<Point> keyPointsImage){
		float[] pointsImage=new float[8];
		float[] pointsView=new float[8];
		if (keyPointsImage==null || keyPointsImage.size()<4){
			return;
		}
		for (int loopi=0;loopi<4;loopi++){
			pointsImage[2*loopi]=keyPointsImage.get(loopi).x;
			pointsImage[2*loopi+1]=keyPointsImage.get(loopi).y;
		}
		// The list is cleared only after the input is checked, so bad input keeps the old handles.
		this.mKeyPoints.clear();
		this.mImageTranMat.mapPoints(pointsView, pointsImage);
		for (int loopi=0;loopi<4;loopi++){
			this.mKeyPoints.add(new Point((int)pointsView[2*loopi], (int)pointsView[2*loopi+1]));
		}
	}
	
	/**
	 * Maps view corners back through the inverse of mImageTranMat into unrotated bitmap pixels, as
	 * a new list. Returns null when fewer than four corners exist.
	 */
	private List<Point> recoverKeyPointsImage(){
		float[] pointsImage=new float[8];
		float[] pointsView=new float[8];
		List<Point> keyPointsImageTemp=new ArrayList<Point>();
		if (this.mKeyPoints.size()<4){
			keyPointsImageTemp=null;
		}else{
			for (int loopi=0;loopi<4;loopi++){
				pointsView[2*loopi]=this.mKeyPoints.get(loopi).x;
				pointsView[2*loopi+1]=this.mKeyPoints.get(loopi).y;
			}
			Matrix matrix1=new Matrix();
			this.mImageTranMat.invert(matrix1);
			matrix1.mapPoints(pointsImage, pointsView);
			for (int loopi=0;loopi<4;loopi++){
				keyPointsImageTemp.add(new Point((int)pointsImage[2*loopi], (int)pointsImage[2*loopi+1]));
			}
		}
		return keyPointsImageTemp;
	}
	
	/**
	 * Single-corner form of recoverKeyPointsImage. nKeyNb must be a valid corner index.
	 */
	private Point recoverOneKeyPointsImage(int nKeyNb){
		float[] pointsImage=new float[2];
		float[] pointsView=new float[2];
		pointsView[0]=this.mKeyPoints.get(nKeyNb).x;
		pointsView[1]=this.mKeyPoints.get(nKeyNb).y;
		Matrix matrix1=new Matrix();
		this.mImageTranMat.invert(matrix1);
		matrix1.mapPoints(pointsImage, pointsView);
		return new Point((int)pointsImage[0], (int)pointsImage[1]);
	}

	/**
	 * Drags only change mKeyPoints, so reloading puts the handles back at the stored
	 * mKeyPointsImage corners instead of running detection again.
	 */
	public void actionReset(){
		this.mShapeState = ShapeState.rectange;
		this.mKeyPoints.clear();
		this.mShapePath.reset();
		this.loadImage(this.mImagePath);
		if (this.mDrawThread!=null){
			this.mDrawThread.run();
		}
	}

	/**
	 * Returns null when no outline is shown, for example during detection or after a transform.
	 * Otherwise it clears the outline, starts the background transform and returns an empty string
	 * at once. The real file path goes to the parent when the task completes.
	 */
	public String actionPreview(){
		String filename="";
		if(this.mShapePath.isEmpty()){
			return null;
		}
		this.mShapePath.reset();
		
		switch (this.mShapeState) {
		case rectange:
			if (progressDialog!=null){
				progressDialog.dismiss();
			}
			progressDialog=ProgressDialog.show(this.getContext(),"","Processing",true);
			RectangeTransformer rectange_transformer=new RectangeTransformer();
			rectange_transformer.Transform();
			this.invalidate();
			break;
		default:
			break;
		}
		return filename;
	}

	/**
	 * Corners are saved in image pixels before the rotation changes, then mapped through the new
	 * matrix, so the handles turn with the image. Example: -90 gives -180, and a further turn
	 * gives -270, which wraps to 90.
	 */
	public void actionRotateLeft(){
		List<Point> pKeyPointImage=recoverKeyPointsImage();
		this.mRotateAngle=this.mRotateAngle-90;
		if (this.mRotateAngle<-180){
			this.mRotateAngle=this.mRotateAngle+360;
		}
		mImageTranMatRotate.setRotate(this.mRotateAngle);
		fCalculateImageMatrix();
		this.generateKeyPointsView(pKeyPointImage);
		this.generateShape();
		this.mDrawThread.run();
	}
	
	public void actionRotateRight(){
		List<Point> pKeyPointImage=recoverKeyPointsImage();
		this.mRotateAngle=this.mRotateAngle+90;
		if (this.mRotateAngle>180){
			this.mRotateAngle=this.mRotateAngle-360;
		}
		mImageTranMatRotate.setRotate(this.mRotateAngle);
		fCalculateImageMatrix();
		this.generateKeyPointsView(pKeyPointImage);
		this.generateShape();
		this.mDrawThread.run();
	}

	
	/**
	 * Scale must be found before move, because the move uses the rotated and scaled size. The
	 * parts are then joined in the order rotate, scale, move.
	 */
	private void fCalculateImageMatrix(){
		this.mImageTranMat.reset();
		fCalculateImageScaleMatrix();
		fCalculateImageMoveMatrix();
		mImageTranMat.postConcat(mImageTranMatRotate);
		mImageTranMat.postConcat(mImageTranMatScale);
		mImageTranMat.postConcat(mImageTranMatMove);
	}
	
	/**
	 * Rotation turns about the origin, so the far corner (w,h) can map to negative values.
	 * Example: 90 degrees sends it to (-h*s, w*s). Halving the gap between the view size and that
	 * mapped point centres the image either way. A 600x400 bitmap in a 500x500 view at scale 0.833
	 * moves by (0, 83.3).
	 */
	private void fCalculateImageMoveMatrix(){
		float move_distx, move_disty;
		float[] rectVertex=new float[2];
		float[] rRectVertex=new float[2];
		rectVertex[0]=this.mLoadImageWidth;
		rectVertex[1]=this.mLoadImageHeight;
		Matrix mat4sketch=new Matrix();
		mat4sketch.postConcat(mImageTranMatRotate);
		mat4sketch.postConcat(mImageTranMatScale);
		mat4sketch.mapPoints(rRectVertex, rectVertex);
		move_distx=(this.mViewWidth-rRectVertex[0])/2;
		move_disty=(this.mViewHeight-rRectVertex[1])/2;
		this.mImageTranMatMove.setTranslate(move_distx,move_disty);
	}

	/**
	 * Fits the rotated image inside the view with equal scaling on both axes. The absolute values
	 * handle corners that rotation made negative. Without a bitmap, the previous scale is kept.
	 */
	private void fCalculateImageScaleMatrix(){
		float sx, sy;
		if (this.mBitmapImage==null){
			return;
		}
		float[] rectVertex=new float[2];
		float[] rRectVertex=new float[2];
		rectVertex[0]=this.mLoadImageWidth;
		rectVertex[1]=this.mLoadImageHeight;
		this.mImageTranMatRotate.mapPoints(rRectVertex, rectVertex);
		this.mImageTranMatScale.reset();
		sx=this.mViewWidth/Math.abs(rRectVertex[0]);
		sy=this.mViewHeight/Math.abs(rRectVertex[1]);
		sx=Math.min(sx, sy);
		this.mImageTranMatScale.setScale(sx, sx);
	}

	/**
	 * X and Y are returned as two lists in corner order. Index i of each list belongs to the same
	 * corner.
	 */
	public ArrayList<Integer> getKeyPointImageX(){
		ArrayList<Integer> x=new ArrayList<Integer>();
		for (int i = 0; i <this.mKeyPointsImage.size(); i++) {
			x.add(this.mKeyPointsImage.get(i).x);
		}
		return x;
	}

	public ArrayList<Integer> getKeyPointImageY(){
		ArrayList<Integer> y=new ArrayList<Integer>();
		for (int i = 0; i <this.mKeyPointsImage.size(); i++) {
			y.add(this.mKeyPointsImage.get(i).y);
		}
		return y;
	}


	/**
	 * Keeps the given list rather than a copy, and detection adds to it. With four points, the
	 * next loadImage uses them and skips detection.
	 */
	public void setKeyPointImage(List<Point> p){
		this.mKeyPointsImage=p;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredHSpec, 
		desiredWSpec;
		desiredHSpec=View.MeasureSpec.makeMeasureSpec(500,View.MeasureSpec.EXACTLY);
		desiredWSpec=View.MeasureSpec.makeMeasureSpec(500,View.MeasureSpec.EXACTLY);
		setMeasuredDimension(desiredWSpec,desiredHSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder){
		// The measured size lets a loadImage call made before surfaceChanged get past its width
		// check.
		this.mViewWidth=getMeasuredWidth();
		this.mViewHeight=getMeasuredHeight();
		if(this.mDrawThread==null){
			this.mDrawThread=new DrawThread(mSurfaceHolder, this.getContext(), new Handler());
		}
		if (this.mDrawThread.getState()==Thread.State.NEW){
			this.mDrawThread.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		this.mViewWidth=width;
		this.mViewHeight=height;
		// Reloading here rebuilds the fit and centring for the new surface size. One frame is then
		// drawn: by the thread when it starts for the first time, then again by the direct run
		// call.
		boolean isLoad=this.loadImage(this.mImagePath);
		if (isLoad){
			if (this.mDrawThread.getState()==Thread.State.NEW){
				this.mDrawThread.start();
			}
			this.mDrawThread.run();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder){
		if (this.progressDialog!=null){
			this.progressDialog.dismiss();
		}
	}
	
	/**
	 * doInBackground warps the image off the UI thread. onPostExecute runs on the UI thread, where
	 * it closes the dialog, saves the result and gives the path, possibly empty, to the parent.
	 */
	class TransformRectTask extends AsyncTask<Void, Void, Void> {
	    
		public TransformRectTask() {
	    }
	    
		@Override
	    protected void onPreExecute() {
			
	    }
	    
		@Override
		protected Void doInBackground(Void... values) {
			transformRectange();
			return null;
		}
	    
		@Override
	    protected void onPostExecute(Void result) {
			closeDialog();
			String filename=saveBitmap();
			// With the state set to none, later generateShape calls build no outline.
			mShapeState = ShapeState.none;
			mParent.startViewerActivity(filename);
	    }
	}
	
	/**
	 * Each call makes a new task, since an AsyncTask can run only once.
	 */
	public class RectangeTransformer{
		public void Transform(){
			TransformRectTask task = new TransformRectTask();
			task.execute(null, null, null);
		}
	}
	
	/**
	 * Runs detection, the mapping of corners into the view and the building of the outline on the
	 * worker thread. On the UI thread it then closes the dialog and draws one frame.
	 */
	class DetectRectTask extends AsyncTask<Void, Void, Void> {
	    
		public DetectRectTask() {
	    }
	    
		@Override
	    protected void onPreExecute() {
			
	    }
	    
		@Override
		protected Void doInBackground(Void... values) {
			detectRectange2();
			generateKeyPointsView(mKeyPointsImage);
			generateShape();
			return null;
		}
	    
	    @Override
	    protected void onPostExecute(Void result) {
	    	closeDialog();
	    	if (mDrawThread!=null){
				if (mDrawThread.getState()==Thread.State.NEW){
					mDrawThread.start();
				}
				mDrawThread.run();
	    	}
	    }
	}

	public class RectangeDetector{
		public void Detect(){
			DetectRectTask detect_task = new DetectRectTask();
			detect_task.execute(null, null, null);
		}
	}
	
	/**
	 * Draws one frame per run, whether run as the thread body or called directly. The context and
	 * handler arguments are not kept.
	 */
	class DrawThread extends Thread{
		private SurfaceHolder mHolder;
		public DrawThread(SurfaceHolder holder, Context context, Handler handler){
			this.mHolder=holder;
		}
		@SuppressLint("WrongCall")
		@Override 
		public void run(){
			Canvas c;
			c = this.mHolder.lockCanvas(null);
			// Locking on the holder stops two callers from running onDraw on the surface at once.
			synchronized (this.mHolder){
				onDraw(c);
			}
			try{
				this.mHolder.unlockCanvasAndPost(c);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
