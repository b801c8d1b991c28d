/*
 * Draws a background image that slides against accelerometer tilt to give a parallax effect, and
 * can optionally merge the red channel of a horizontally shifted copy into it. The engine reads
 * sensitivity, anaglyph and quality settings from shared preferences. Any change to those
 * settings, a new surface size or a new backgroundSrc path makes count_image rebuild an oversized,
 * cropped bitmap. drawFrame is rate-limited by min_delay and reposts itself through a Handler
 * while the wallpaper is visible. drawPattern turns the gap between the latest sensor reading and
 * the smoothed position into a damped pixel offset; both are shared with the sensor callbacks.
 */
package ru.pelnenix.iiidlayer;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Date;

public class LiveWallpaper extends WallpaperService  {

	/**
	 * Preferences file read by the engine constructor, which also listens on it for changes.
	 */
	public static final String SHARED_PREFS_NAME="livewallpapersettings";
    /**
     * drawFrame compares this path by reference with current_image_src and rebuilds the bitmap
     * when they differ; null selects the bundled cover drawable.
     */
    public static String backgroundSrc=null;

	@Override
	public void onCreate() {
		super.onCreate();
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public Engine onCreateEngine() {
    	// Each engine registers its own preference listener and owns its own bitmap and sensor
    	// state.
    	return new patternEngine();
    
    }
    // 0 = xoffset
    // 1 = yoffset
    // 2 = width
    // 3 = height
    // 4 = desired min width
    // 5 = desired min height
    public class patternEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, SensorListener  {
    	// settings        
        private int amplitude = 75; // dots hyperpoints * 10 eg amplitude = 75 means 7.5 hyperpoints (1hyperpoint = 1dot)
        private long min_delay = 33; // minimal delay between frame drawings (int mesec)
        // physical parts
    	private float flex = 1.0f;
    	/**
    	 * Subtracted from the inertia magnitude every frame, so inertia within ±0.2 becomes zero.
    	 */
    	private float friction=0.2f;
    	// anaglyph settings
    	private int anaglyph_amplitude = 10;
    	// output settings
    	private boolean full_quality = false;
    	// technical & experimental stuff
        private boolean invert_z = false;
    	/**
    	 * Path of the image last decoded by count_image; null means the cover drawable.
    	 */
    	private String current_image_src;
    	// common values
    	private float [] acc_values = {0,0,0}; // last value of x,y,z accelerometer sensor
    	private float [] move_values ={0,0}; // last value of x,y; using for calculate difference between current xy and last
	    private float [] iner_values ={0,0}; // inertia x and y values
	    /**
	     * Set in onCreate(SurfaceHolder); sensor_enable and sensor_disable need it, so that
	     * callback must run first.
	     */
	    private SensorManager sm = null;
	
	    private final Handler mHandler = new Handler();
	    /**
	     * drawFrame reposts this every min_delay while visible, which forms the animation loop.
	     */
	    private final Runnable mDrawPattern = new Runnable() {
	        public void run() {
	            drawFrame();
	        }
	    };
	    
	    private final Paint mPaint = new Paint();
	    private Date mDate = new Date();
	    /**
	     * mTime is the earliest time the next frame may draw. It grows by min_delay per drawn
	     * frame rather than jumping to the current time, so after a pause several calls in a row
	     * draw until it catches up.
	     */
	    private long mTime = mDate.getTime()+min_delay;
	    
	    private boolean mVisible;
	    private int [] screen = new int[6];
	    /**
	     * Computed once: flex_func(1, 1.0) = 1 - 1/2 = 0.5. Later changes to flex do not update it.
	     */
	    private float flex_fac = flex_func(1,flex);
	    /**
	     * Converts amplitude to the movement scale, e.g. 75 gives 7.5 pixels per unit of sensor
	     * reading.
	     */
	    private float amp = (float) (0.1*amplitude);
	    private SharedPreferences mPreferences; // inbuilded system preferences
	    private Bitmap image_source = BitmapFactory.decodeResource(getResources(), R.drawable.cover); // src of image
	    private boolean is_anaglyph=false; // anaglyph on/off
	    private String to_print=""; // string for explicitly drawing
	    
	    patternEngine() {
	    	super();
	        mPaint.setColor(Color.WHITE);
	        mPaint.setAntiAlias(true);
	        mPaint.setStrokeWidth(2);
	        mPaint.setStrokeCap(Paint.Cap.ROUND);
	        mPaint.setStyle(Paint.Style.STROKE);
	        // Calling the listener with a null key applies the stored settings now. count_image
	        // runs only for values that differ from the field defaults, while screen is still all
	        // zeros.
	        mPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
	        mPreferences.registerOnSharedPreferenceChangeListener(this);
	        onSharedPreferenceChanged(mPreferences, null);
	       
	    }
	    
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    	// apply settings
	    	int amplitude_new;
	    	
	    	// Maps the sensitivity code to a pixel margin. An unknown code falls back to 75, the
	    	// same as "n".
	    	String sens = prefs.getString("livewallpaper_sens", "n");
		    if (sens.equals("vh")) {
		    	amplitude_new=300;
		    }
		    else if (sens.equals("h")) {
		    	amplitude_new=150;
		    }
		    else if (sens.equals("n")) {
		    	amplitude_new=75;
		    }
		    else if (sens.equals("l")) {
		    	amplitude_new=50;
		    }
		    else if (sens.equals("vl")) {
		    	amplitude_new=20;
		    }
		    else {
			    amplitude_new=75;
		    }
		    // Rebuilding only on change avoids decoding the image again; amp must stay in step
		    // with amplitude.
		    if (amplitude_new!=amplitude) {
			    amplitude=amplitude_new;
			    amp = (float) (0.1 * amplitude);
	    	    count_image();
		    }
		  
		    
		    
	        boolean is_anaglyph_new=prefs.getBoolean("livewallpaper_anaglyph",false);
		    // Anaglyph mode changes the target width and the pixel merge, so the bitmap is
		    // rebuilt.
		    if (is_anaglyph_new!=is_anaglyph) {
		    	is_anaglyph = is_anaglyph_new;
	        	count_image();
		    }
			boolean full_quality_new=prefs.getBoolean("livewallpaper_full_quality",false);
	        // Quality changes the sample size and pixel format of a decoded file, so the bitmap is
	        // rebuilt.
	        if (full_quality_new!=full_quality) {
	        	full_quality = full_quality_new;
	        	count_image();
	        }
	    }
	    
	    @Override public void onCreate(SurfaceHolder surfaceHolder) {
	        super.onCreate(surfaceHolder);
	        setTouchEventsEnabled(false);
	        sm = (SensorManager) getSystemService(SENSOR_SERVICE);
	    }
	
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Removes any pending frame so the runnable does not fire after destruction.
	        mHandler.removeCallbacks(mDrawPattern);
	        // A destroyed engine no longer rebuilds its picture on settings changes.
	        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
	    }
	    
	    @Override
	    public void onVisibilityChanged(boolean visible) {
	    	mVisible = visible;
	        if (visible) {
	        	// sensor_enable also resets move_values to the last reading, so the image does not
	        	// jump when shown again.
	        	sensor_enable() ;
	            drawFrame();
	        } else {
	        	sensor_disable();
	            // Ends the loop; drawFrame would not repost anyway because mVisible is now false.
	            mHandler.removeCallbacks(mDrawPattern);
	        }
	    }
	    
	    @Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	        super.onSurfaceChanged(holder, format, width, height);
	        DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            screen[2] = metrics.widthPixels;
            screen[3] = metrics.heightPixels;
	    	WallpaperManager mWM = WallpaperManager.getInstance(getApplicationContext());
	    	// The desired minimum size is the crop target used by count_image.
	    	screen[4] = mWM.getDesiredMinimumWidth();
	    	screen[5] = mWM.getDesiredMinimumHeight();
	    	// For example, a 1080-pixel-wide screen gives a shift of 15 pixels.
	    	anaglyph_amplitude = screen[2]/70; //the aspect ratio of 7 give a good result.
	    	count_image();
	        drawFrame();
	    }
	
	    @Override
	    public void onSurfaceCreated(SurfaceHolder holder) {
	        super.onSurfaceCreated(holder);
	    }
	
	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        mVisible = false;
	        mHandler.removeCallbacks(mDrawPattern);
	    }
	
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset,float xStep, float yStep, int xPixels, int yPixels) {
	    	// Pixel offsets of the scrolled wallpaper, used as the base position in drawPattern.
	    	screen[0] = xPixels;
	    	screen[1] = yPixels;
	    	drawFrame();
	    }
	    
	    // get acceler sensor values
	    public void onSensorChanged(int sensor, float[] values) {
	        // Keeps the array passed in as acc_values; drawPattern reads its x, y and z entries.
	        synchronized (this) {
	            if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
	               acc_values=values;
	            }
	        }
	    } 
	
	    public void onAccuracyChanged(int sensor, int accuracy) {
	    }
	    
	    //enable sensor listen
	    void sensor_enable() {
	        sm.registerListener(this, 
	            SensorManager.SENSOR_ACCELEROMETER,
	            SensorManager.SENSOR_DELAY_GAME);
	        // Copies only x and y, so the first frame's difference is zero.
	        for (int i=0; i<2; i++) {
	        	move_values[i]=acc_values[i];
	        }
	    }
	    //disable sensor listen
	    void sensor_disable() {        
	        sm.unregisterListener(this);
	    }
	    // this function create flex effect (in physics)
	    // if flex=0 function return zero, IMHO not good idea.
	    // if flex increasing function will continuously return smaller and smaller number approaching to max, but not reaches it.
	    // if flex decreasing function will continuously return smaller and smaller number approaching to zero, but not reaches it.
	    float flex_func(float max,float flex) {
	    	// Example: flex_func(1, 1) = 0.5 and flex_func(1, 3) = 0.75.
	    	return max-(max/(flex+max));
	    }
	    	    
	    // proc every time when user change settings, call from constructor also. Crop image. 
	    void count_image() {
	    	image_source=Bitmap.createBitmap(1, 1,Bitmap.Config.ALPHA_8);
	    	if(current_image_src!=null) {
	    		BitmapFactory.Options bfo = new BitmapFactory.Options();
		    	// A sample size of 2 halves each dimension, and RGB_565 uses half the bytes of
		    	// ARGB_8888.
		    	bfo.inSampleSize = (full_quality? 1:2);
		    	bfo.inPreferredConfig=(full_quality? Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
		    	image_source=BitmapFactory.decodeFile(current_image_src,bfo);
		    	// A file that is gone or is no picture decodes to null; the cover shows instead.
		    	if (image_source==null) {
		    		image_source = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
		    	}
	        	
	    	}
	    	else {
	    		image_source = BitmapFactory.decodeResource(getResources(), R.drawable.cover);
	    	}
        	int anaglyph_amp=0;
        	if (is_anaglyph) anaglyph_amp=anaglyph_amplitude;
        	//proportions; {inX,inY,outX,outY}
        	int [] params = new int[4];
        	params[0]=image_source.getWidth();
        	params[1]=image_source.getHeight();
        	// Target size is the virtual wallpaper plus a margin on each side. For example,
        	// 1080x1920 with amplitude 75 and anaglyph shift 15 gives 1260x2070.
        	params[2]=screen[4]+(amplitude+anaglyph_amp)*2;
        	params[3]=screen[5]+amplitude*2;
        	// Guards the two ratio divisions below.
        	if (params[2] !=0 && params[1] != 0 && params[3] != 0) {
	        	float inRatio = (float)params[0]/params[1];
	        	float outRatio= (float)params[2]/params[3];
	        	int move_x =0;
	        	int move_y =0;
	        	float Ratio;
	        	// A source wider than the target is scaled by height and trimmed left and right
	        	// equally. Example: a 1000x1000 source for 1260x2070 gives Ratio ≈ 0.483, a crop
	        	// width of about 608 and move_x = 196; that 608x1000 crop is then scaled to
	        	// 1260x2070.
	        	if (inRatio<outRatio) {
	        		Ratio = (float)params[0]/params[2];
	        		move_y = (int)( (params[1] - (params[3]*Ratio))*0.5f);
	        	}
	        	else {
	        		Ratio = (float)params[1]/params[3];
	        		move_x = (int)( (params[0] - (params[2]*Ratio))*0.5f);
	        	}
	        	image_source = Bitmap.createBitmap( image_source, move_x, move_y, (int)(params[2]*Ratio), (int)(params[3]*Ratio), null,false);
				// The scale is unfiltered and fits the crop exactly to the target size.
				image_source = Bitmap.createScaledBitmap(image_source,params[2],params[3],false);
	        }
        	if (is_anaglyph) {
        		int pixel[] = new int[2]; 
	        	int [] image_params = new int[2];
    			// The output is narrower by twice the shift, so the shifted read below stays
    			// inside each row.
    			image_params[0] = params[2]-anaglyph_amp*2;
    			image_params[1] = params[3];
    	    	int[] pixels_old = new int[params[2]*params[3]];
    	    	int[] pixels_new = new int[image_params[0]];
    			
    	    	// Row-major copy with stride params[2], so row j starts at j*params[2].
    	    	image_source.getPixels(pixels_old, 0, params[2], 0, 0, params[2], params[3]);
    			
                image_source=Bitmap.createBitmap(1, 1,Bitmap.Config.ALPHA_8);
    			for(int j = 0; j<image_params[1];j++) {
    				int rows_before = j*params[2];
        			for(int i=0; i<image_params[0]; i++) {
        				pixel[1] = pixels_old[i+rows_before];
        				// The largest index is (width - 2s - 1) + 2s = width - 1, which is the
        				// last pixel in the row.
        				pixel[0] = pixels_old[i+(anaglyph_amplitude<<1)+rows_before];  
            	   		// Subtracting pixel[0]'s low 16 bits clears them exactly, so adding
            	   		// pixel[1]'s low bits cannot carry into red.
            	   		pixels_new[i] = pixel[0] + (pixel[1]&0xFFFF) - (pixel[0]&0xFFFF); // alpha and red from the shifted pixel, green and blue from the original one
    				}
    				// Writes the merged row back in place; the rightmost 2s columns keep their old
    				// pixels until the crop below removes them.
    				for(int i=0; i<image_params[0]; i++) {
    					pixels_old[i+rows_before] = pixels_new[i];
    				}
    			}
    			
    			// Rebuilt as RGB_565, which drops alpha, then cropped to the trimmed width.
    			image_source = Bitmap.createBitmap (pixels_old, 0, params[2], params[2], params[3], Bitmap.Config.RGB_565);
    			image_source = Bitmap.createBitmap( image_source, 0, 0, image_params[0], image_params[1], null,false);
        	}
	    }
	    
	    //it is main function
	    void drawFrame() {
	    	long curTime = new Date().getTime();
	        //limit max animation speed
	        if (curTime > mTime) {
	        	mTime += min_delay;
	        	// if user changed image as background
		        if(current_image_src!=backgroundSrc) {
		        	current_image_src = backgroundSrc;
		        	count_image();
		        }
	            final SurfaceHolder holder = getSurfaceHolder();
	            Canvas c = null;
	            try {
	                c = holder.lockCanvas();
	                // lockCanvas can return null when the surface is not ready; the frame is
	                // skipped but still rescheduled.
	                if (c != null) {
	                    drawPattern(c);
	                }
	            } finally {
	                // Unlocking in finally releases the surface even if drawing throws.
	                if (c != null) holder.unlockCanvasAndPost(c);
	            }
	        }
	        // A clock set back leaves mTime far ahead; it restarts from now, so frames go on.
	        else if (mTime - curTime > min_delay) {
	        	mTime = curTime;
	        }
	        // A call that comes too soon to draw reschedules too, so the loop that
	        // onVisibilityChanged starts goes on.
	        mHandler.removeCallbacks(mDrawPattern);
	        if (mVisible) {
	            mHandler.postDelayed(mDrawPattern,min_delay);
	        }
	    }
	    
	    //draw image
	    void drawPattern(Canvas c) {
	    	c.save();
	    	int z_c;
	    	// && binds tighter than ||. Because invert_z is never changed here, z_c is always -1.
	    	if (acc_values[2]>=0 && invert_z || !invert_z) {
	    		z_c=-1;
	    	}
	    	else {
	    		z_c=1;
	    	}
	    	
	    	// Gap between the current reading and the smoothed position drawn last frame.
	    	float move_x = acc_values[0]-move_values[0];
	    	float move_y = acc_values[1]-move_values[1];
	        // Inertia is replaced each frame, not accumulated. Example: a gap of 2.0 gives 1.0,
	        // friction leaves 0.8, and move_values advances by 0.8.
	        iner_values[0]=flex_fac*move_x;
	        iner_values[1]=flex_fac*move_y;
	       
	        int i=0;
	        while (i<2) {
	        	if (iner_values[i]>0) {
	        		iner_values[i] = iner_values[i]>friction ? iner_values[i]-friction:0;
	        	}
	        	else {
	        		iner_values[i] = iner_values[i]<(-friction) ? iner_values[i]+friction:0;
	        	}
	        	move_values[i]+=iner_values[i];
	        	i+=1;
	        }
	        
		    // The accumulated position is scaled to pixels, e.g. 0.8 × 7.5 = 6 pixels.
		    move_x=move_values[0]*amp;
		    move_y=move_values[1]*amp;
		    
	        c.drawColor(Color.BLACK);
	        // Subtracting amplitude centres the image over its margin. A reading near 9.8 gives
	        // 9.8 × 7.5 ≈ 73.5 pixels, inside the 75-pixel margin.
	        c.drawBitmap(
	        		image_source,
	        		screen[0]+z_c*move_x-amplitude,  // + walpaper offset x - amplitude
	        		screen[1]-z_c*move_y-amplitude, // + wallpaper offset y - amplitude
	        		null
	        		);
	        if ((to_print != "") && (to_print != null)) {
	        	c.drawText(to_print, 100, 100, mPaint);
	        }
	        // Matches the save at the start of this method.
	        c.restore();
	    }
	}
}
