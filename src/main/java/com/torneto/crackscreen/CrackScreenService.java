/*
 * A started service that lays a translucent, touch-through overlay window showing a cracked-glass
 * image over whatever is on screen. onStartCommand reads the intent extras into fields and sends a
 * message to ServiceHandler, which runs on a private HandlerThread where every overlay change is
 * made. Message 1 removes any current overlay, then runs one of three modes: immediate, timed, or
 * hidden until a shake. Message 2 reveals an overlay that was added with its image hidden. The
 * static overlayView, guarded by lock, is shared by showCrack, removeOverlay and the layout
 * listener, and onDestroy quits the thread before removing the overlay.
 */
package com.torneto.crackscreen;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;

public class CrackScreenService extends Service implements SensorEventListener {

    /**
     * imageIndex indexes this array in getImageSize and showCrack, so an index outside 0–5 throws
     * ArrayIndexOutOfBoundsException on the handler thread.
     */
    public final static int[] glassImages  = {
            R.drawable.glass0, 
            R.drawable.glass1,
            R.drawable.glass2,
            R.drawable.glass3,
            R.drawable.glass4,
            R.drawable.glass5};

    /**
     * Static, so it is shared by every instance of the service. While it is non-null an overlay
     * has been inflated, and startForegroundNotification skips building its notification.
     */
    private static RelativeLayout overlayView=null;
    /**
     * Thread that added the overlay window. Only that thread calls removeAllViews or
     * updateViewLayout on it, because a view hierarchy may only be changed from the thread that
     * attached it.
     */
    private static Thread overlayThread=null;

    private int initType=2; //0-break now ; 1-home screen, wait for shake ; 2-break after timeAmount seconds
    private int imageIndex;
    /**
     * Seconds before the delayed break. The default of 10 becomes 10000 ms in modeDelayedBreak.
     */
    private int timeAmount;
    private boolean playSound;
    /**
     * When true, the other extras are not read, so the reveal keeps the image and sound choice
     * from the earlier start. onStartCommand resets it after each use.
     */
    private boolean showAndShake=false;

    // handler
    private Looper looper;
    /**
     * Bound to the HandlerThread made in onCreate, so every message runs on that thread rather
     * than the main thread.
     */
    private ServiceHandler handler;
    
    /**
     * What 1 restarts the overlay in mode initType, what 2 reveals a hidden image, and any other
     * value just removes the overlay.
     */
    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case 1:
                    // crack screen
                    removeOverlay();
                    switch (initType)
                    {
                        case 0: modeBreakNow(); break;
                        case 1: modeHomeScreen(); break;
                        case 2: modeDelayedBreak(); break;
                    }

                    break;
                case 2:
                    showBreakImage();
                    break;
                default:
                    removeOverlay();
                    break;
            }
        }
    }

    /**
     * A missing SHOW_and_shake reads as false, so a plain start takes the other extras or their
     * defaults: image 0, 10 seconds, no sound and delayed mode 2.
     */
    private void readExtras(Bundle extras)
    {
        showAndShake = extras.getBoolean("SHOW_and_shake");
        if (!showAndShake)
        {
            imageIndex = extras.getInt("IMAGE_SELECTED", 0);
            timeAmount = extras.getInt("INITTYPE_TIME_AMOUNT", 10);
            playSound = extras.getBoolean("PLAYSOUND", false);
            initType = extras.getInt("INIT_TYPE", 2);
        }
    }
   
    Notification notification = null;
    private SensorManager sensorManager;
    
    /**
     * Set to 1 only by modeHomeScreen. removeOverlay and a detected shake put it back to -1, so
     * one shake reveals the image at most once per start.
     */
    private int state = -1; //-1 nada, 1, inicio espera 
    /**
     * Guards creation and removal of overlayView and breakImage, which the handler thread and
     * onDestroy on the main thread both reach.
     */
    final Object lock = new Object();
   private float lastX;
   private float lastY;
   private float lastZ;
   /**
    * Accelerometer values are in m/s²; a change of more than 9 between two samples counts as a
    * shake.
    */
   private int threshold = 9;
   /**
    * Long.MIN_VALUE means no shake yet. onSensorChanged tests for it first, because
    * currentTimeMillis minus MIN_VALUE overflows to a negative number, and that would block every
    * event.
    */
   private long lastShakeTime = Long.MIN_VALUE;
    
   /**
    * Registers only while sensorManager is null. removeOverlay unregisters and nulls it, so the
    * next home-screen start registers again. The zeroed last values make the first sample a
    * baseline only.
    */
   private void registerSensor()
   {
       if (sensorManager==null)
       {
           sensorManager =
                   (SensorManager) getSystemService(SENSOR_SERVICE);
           sensorManager.registerListener(this,
                   sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                   , SensorManager.SENSOR_DELAY_GAME);
           lastX = 0.0f;
           lastY = 0.0f;
           lastZ = 0.0f;
       }
   }
   
    @Override
    public void onCreate() {
        super.onCreate();
        // The looper must exist before onStartCommand sends its first message, and onCreate always
        // runs before it.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        loadSound();
   }

   /**
    * Adds the overlay with its image hidden and without sound. It then opens EmptyActivity, asking
    * it to show the image and to finish on touch.
    */
   private void modeBreakNow()
   {
       startForegroundNotification();
       goHome();
       startEmptyActivity(true, true);
       showCrackDelayed(false);
   }

   /**
    * After timeAmount seconds the overlay is added with the image visible and the sound played.
    */
   private void modeDelayedBreak()
   {
       startForegroundNotification();
       goHome();
       Runnable hr = new Runnable() {
              public void run() {
                  showCrackDelayed(true);
              }
          };
       // Created inside handleMessage, so this Handler uses the service thread's looper. The timer
       // therefore dies when onDestroy quits that looper.
       new Handler().postDelayed(hr,timeAmount*1000);
   }

   /**
    * The overlay is added hidden. The accelerometer then waits, and a shake calls showBreakImage
    * to reveal it.
    */
   private void modeHomeScreen()
   {
       startForegroundNotification();
       goHome();
       showCrackDelayed(false);
       registerSensor();
       state = 1; //estado esperar shake
   }

    @SuppressWarnings("deprecation")
    private void startForegroundNotification()
    {
        // No notification is built while an overlay exists.
        if (overlayView != null)
           return;

        String chanelCompatId;
        // Before Android O, channel ids are ignored, so the fixed fallback id has no effect there.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
        {
            chanelCompatId = createChannel();
        }
        else
           chanelCompatId = "miscellaneous";

        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this, chanelCompatId);
        notifyBuilder.setSmallIcon(getNotificationIcon());
        notifyBuilder.setContentText(getString(R.string.remove_screen_not));
        notifyBuilder.setContentTitle(getResources().getString(R.string.app_name));

        Intent intent = new Intent(this,LoadingActivity.class);
        intent.setAction("fix_crackscreen");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BREAK_DONE", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on every build. A tap opens LoadingActivity with action fix_crackscreen and
        // BREAK_DONE set.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notifyBuilder.setContentIntent(pIntent);

        notifyBuilder.setAutoCancel(true);

        notification = notifyBuilder.build();
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        // The same id 512 each time, so a repeat call replaces the one foreground notification.
        startForeground(512, notification);
    }

    private void startEmptyActivity(boolean showImage, boolean hideOnClick)
    {
       // NEW_TASK is required when starting an activity from a Service context, which has no task
       // of its own.
       Intent it = new Intent(this, EmptyActivity.class);
       it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       it.putExtra("SHOW_IMAGE", showImage);
       it.putExtra("FINISH_ON_TOUCH", hideOnClick);
       startActivity(it);
    }

    /**
     * Brings the launcher forward so the overlay sits over the home screen. A device without a
     * home activity is simply skipped.
     */
    private void goHome()
    {
       Intent launchHome=new Intent(Intent.ACTION_MAIN);
       launchHome.addCategory(Intent.CATEGORY_HOME);
       launchHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       try
       {
         startActivity(launchHome);
       }
       catch (ActivityNotFoundException ex)
       {
       }
   }

    MediaPlayer player;

    private void loadSound()
   {
       // MediaPlayer.create returns null when the resource cannot be prepared, which is why
       // playBreakSound checks for null and retries.
       player = MediaPlayer.create(this, R.raw.smash);
   }

    /**
     * Lollipop and later get the dedicated notification icon; older versions reuse the launcher
     * icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notification : R.mipmap.ic_launcher;
    }

    private void showBreakImage()
    {
        // Acts only if an overlay exists and its image is still hidden. The change is posted to
        // the service looper, so callers on other threads, such as the sensor callback, never
        // touch the view directly.
        if (breakImage!=null && breakImage.getVisibility()!=View.VISIBLE)
        {
           //run on the service's handler thread
           new Handler(looper).post(new Runnable(){
            public void run() {
               breakImage.setVisibility(View.VISIBLE);
                playBreakSound();
            }
              });
        }
    }

    private void playBreakSound()
    {
       // Does nothing unless the PLAYSOUND extra was true.
       if (playSound)
       {
          if (player==null)
            loadSound();

           AudioManager audioM = (AudioManager)
               getSystemService(Context.AUDIO_SERVICE);

           final int currVolume = audioM.getStreamVolume(AudioManager.STREAM_MUSIC);
           final int maxVolume = audioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (player!=null)
            {
               // Replaced on each call, so completion restores the volume captured by the latest
               // call.
               player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                   @Override
                   public void onCompletion(MediaPlayer mp) {
                       audioM.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
                   }
                   });
            
               // Raises music volume to 75% of its maximum, truncated: a maximum of 15 gives
               // (int)11.25 = 11. If start throws, the old level is restored at once.
               audioM.setStreamVolume(AudioManager.STREAM_MUSIC,
                     (int)(maxVolume * 0.75f), 0);
               try
               {
                  if (player!=null)
                    player.start();
               }
               catch (Exception ex)
               {
                  audioM.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
               }
            }
        }

    }

    private ImageView breakImage=null;
    /**
     * Reads the platform status_bar_height dimension. If that resource is missing, it uses 24 dp
     * from M on or 25 dp before, scaled by density and rounded up: 25 × 1.75 = 43.75 gives 44 px.
     */
    public static int statusBarHeight(Resources res) {
        int result = 0;
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        } else {
            // Size not found
            int sourceId = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? 24:25;
            float dpRatio = res.getDisplayMetrics().density;
            result = (int)(Math.ceil(sourceId * dpRatio));
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static Point displaySize(WindowManager wm)
    {
       Display display = wm.getDefaultDisplay();
       Point size = new Point();
       display.getSize(size);
       return size;
    }

    @SuppressWarnings("deprecation")
    public static Point getNavigationBarSize(WindowManager wm) {
        Point navigationBarSize=new Point();

        Point appUsableSize = displaySize(wm);
        Point realScreenSize = getRealDisplaySize(wm);

        // navigation bar on the right
        if (appUsableSize.x < realScreenSize.x) {
            navigationBarSize=new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }
        else
          // navigation bar at the bottom
          if (appUsableSize.y < realScreenSize.y) {
            navigationBarSize=new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }

        return navigationBarSize;
    }

    @SuppressWarnings("deprecation")
    public static Point getRealDisplaySize(WindowManager wm) {
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(size);
        else
          if (sdk >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
            size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        return size;
    }

    private Point getImageSize()
    {
       // inJustDecodeBounds reads only the dimensions without allocating pixels. If decoding
       // fails, outWidth and outHeight are -1, which showCrack treats as unknown.
       BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
       onlyBoundsOptions.inJustDecodeBounds = true;
       BitmapFactory.decodeResource(getResources(), glassImages[imageIndex],onlyBoundsOptions);

       return new Point(onlyBoundsOptions.outWidth, onlyBoundsOptions.outHeight);
    }

    @SuppressLint("Recycle")
    private void showCrack(final boolean showSound)
    {
       // From O on, apps must use TYPE_APPLICATION_OVERLAY, and the older system overlay types are
       // refused there.
       int layoutType = android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O ?
                               WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY:
                               WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

       WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

       int statusBarHeight = statusBarHeight(getResources());
       Point navigationBarSize = getNavigationBarSize(wm);
       final Point imageSize = getImageSize();
       final Point screenSize = getRealDisplaySize(wm);
       // Stays (-1, -1), equal to MATCH_PARENT, when any image or screen size is unknown.
       Point overlaySize = new Point(-1, -1);


       //device with navigation bar on the screen (right or bottom)
       boolean bottomNavigationBar = false;
       boolean rightNavigationBar = false;
       // A bar (120, 1080) has y ≥ x and is treated as a right bar; (1080, 120) is a bottom bar.
       if (navigationBarSize.y>0 || navigationBarSize.x>0)
       {
          if (navigationBarSize.y >= navigationBarSize.x)
              rightNavigationBar = true;
          else
              bottomNavigationBar = true;
       }

       boolean changeCrackBackground=false;

       if (imageSize.x>0 && imageSize.y>0
               && screenSize.x>0 && screenSize.y>0)
       {
         boolean isWideScreen = screenSize.x > screenSize.y;
         float imageRatio = ((float)imageSize.x)/((float)imageSize.y);
         float screenRatio = ((float)screenSize.x)/((float)screenSize.y);

         // Landscape 2280×1080 (ratio 2.11) with a 1080×1920 image (0.5625): the screen ratio is
         // larger, so the overlay becomes a square of side max(2280, 1080 × 1920 / 1080 = 1920) =
         // 2280. The image is rotated 270°. A wider image instead fits the screen height.
         if (isWideScreen)
         {
            //if image is too narrow
            if (screenRatio>=imageRatio) //tablet y imagen muy fina: ajustar anchura
            {
               //fit image width screen
               overlaySize.x = overlaySize.y = Math.max(screenSize.x,
                       (int)(screenSize.y*((float)imageSize.y/(float)imageSize.x)));
               //the image is shown rotated by 270 degrees
               changeCrackBackground = true;
            }
            else
            {
               //ajustar al alto
               overlaySize.y = screenSize.y;
               overlaySize.x = (int)(overlaySize.y*imageRatio);
            }
         }
         else //movil, fit width screen
         {
           // Portrait 1080×2280 (0.474) with a 1080×1920 image (0.5625): the screen ratio is
           // smaller, so the height is 2280 and the width (int)(2280 × 0.5625) = 1282. This
           // overflows the screen sideways. A narrower image fits the width instead.
           if (screenRatio>=imageRatio)
           {
              overlaySize.x = screenSize.x;
              overlaySize.y = (int)(overlaySize.x*((float)imageSize.y/(float)imageSize.x));
           }
           else
           {
              //ajustar al alto
              overlaySize.y = screenSize.y;
              overlaySize.x = (int)(overlaySize.y*imageRatio);
           }
         }
       }

        //overlay window params, sized to the scaled image
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, //width
                        WindowManager.LayoutParams.MATCH_PARENT, //height
                        layoutType,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE //ignore touch on overlay
                                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);


       // Adds twice the status-bar height on the bar's side, so a 63 px status bar widens a
       // right-bar overlay by 126 px.
       lp.width = overlaySize.x + (rightNavigationBar ? statusBarHeight*2 : 0);
       lp.height = overlaySize.y + (bottomNavigationBar ? statusBarHeight*2 : 0);
        // BEHIND makes the window follow the orientation of whatever activity is beneath it.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_BEHIND;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
         lp.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;

        synchronized (lock)
        {

            // First call for this overlay: inflate it, set the image and rotation, then attach the
            // window.
            if (overlayView == null) {

                LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                overlayView = (RelativeLayout) li.inflate(R.layout.activity_break_screen, null);
                breakImage = overlayView.findViewById(R.id.iv_break);
                // A hidden image waits for showBreakImage; a visible one plays its sound now.
                if (!showSound)
                    breakImage.setVisibility(View.INVISIBLE);
                else
                    playBreakSound();

                breakImage.setImageResource(glassImages[imageIndex]);
                if (changeCrackBackground)
                   breakImage.setRotation(270f);
                else
                   breakImage.setRotation(0f);


                try {
                    // If the window manager refuses the window, the half-built overlay is cleared
                    // and a toast is shown instead.
                    wm.addView(overlayView, lp);
                } catch (WindowManager.BadTokenException ex) {
                    removeOverlay();

                    // The toast is always shown from the main looper, posted there when the caller
                    // is the service thread.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Toast.makeText(this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CrackScreenService.this, getString(R.string.service_error), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    return;
                }

                overlayThread = Thread.currentThread();
            } else {

                // An overlay already exists, for example after a rotation, so only its rotation
                // and window size are refreshed.
                if (breakImage==null)
                {
                  breakImage = overlayView.findViewById(R.id.iv_break);
                }

                if (breakImage!=null)
                 if (changeCrackBackground)
                {
                    breakImage.setRotation(270f);
                }
                else
                    breakImage.setRotation(0f);



                // Skipped when called from another thread than the one that attached the window.
                if (overlayThread == Thread.currentThread())
                    wm.updateViewLayout(overlayView, lp);
            }

            // After layout, shifts the image back by the window's screen offset plus half its
            // overflow. An overlay 120 px taller than the screen moves up 60 px more than the
            // offset. The listener removes itself after one pass.
            if (bottomNavigationBar || rightNavigationBar)
            {
                final int dy = overlaySize.y - screenSize.y;
                final int dx = overlaySize.x - screenSize.x;
                final boolean bottomBar = bottomNavigationBar;
                overlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        // The overlay may have been removed before this layout pass ran.
                        if (overlayView == null)
                            return;

                        //apply margin to center the image
                        if (breakImage == null)
                            breakImage = overlayView.findViewById(R.id.iv_break);

                        int[] location = new int[2];
                        overlayView.getLocationOnScreen(location);

                        if (bottomBar)
                        {
                            // A window already at the top edge needs no shift.
                            if (location[1]!=0)
                            {
                               RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) breakImage.getLayoutParams();
                               p.topMargin = -location[1]-dy/2;
                               p.leftMargin = 0;
                               breakImage.setLayoutParams(p);
                            }
                        }
                        else
                        {
                            if (location[0]!=0)
                            {
                                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) breakImage.getLayoutParams();
                                p.leftMargin = -location[0]-dx/2;
                                p.topMargin = 0;
                                breakImage.setLayoutParams(p);
                            }
                        }
                        // removeGlobalOnLayoutListener is the name of the same call before Jelly
                        // Bean.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            overlayView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            overlayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                    }
                });
            }

        }
    }

    /**
     * Moves showCrack onto the service thread, so callers on the main thread, such as
     * onConfigurationChanged, never build the window there.
     */
    private void showCrackDelayed(final boolean showSound)
   {
      //run on the service's handler thread
       new Handler(looper).post(new Runnable(){
          public void run() {
             showCrack(showSound);
          }
       });
   }
   
    /**
     * Shake listening stops first so no reveal can follow. Window removal errors are ignored, and
     * both view fields are cleared so the next showCrack inflates a new overlay.
     */
    private void removeOverlay()
    {
        state = -1;
        if (sensorManager!=null)
        {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }

        synchronized (lock)
        {
            if(overlayView != null) {
                // removeAllViews runs only on the thread that attached the window. From onDestroy
                // on the main thread it is skipped, and removeView alone detaches the window.
                if (overlayThread!=null)
                  if (overlayThread == Thread.currentThread())
                    overlayView.removeAllViews();

                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                try
                {
                    wm.removeView(overlayView);
                }
                catch (Exception ex)
                {
                    
                }
                overlayView = null;
                breakImage = null;
            }
        }

    }
      
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // START_STICKY restarts deliver a null intent, so the fields keep their current values and
        // message 1 reruns the last or default mode.
        if (intent!=null)
        {
            Bundle extras = intent.getExtras();
            if (extras!=null)
            {
              readExtras(extras);
            }
        }
        
        // A reveal request sends only message 2, leaving the current overlay and its settings in
        // place.
        if (showAndShake)
        {
           showAndShake = false;
           //show the hidden crack image
           handler.sendEmptyMessage(2);
        }
        else
           handler.sendEmptyMessage(1);

        return START_STICKY;
    }

    /**
     * Creating a channel whose id already exists does not make a second one, so calling this on
     * every start is harmless. High importance lets the notification make noise and peek onto the
     * screen.
     */
    private String createChannel() {

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "Broken Screen";
        int importance = NotificationManager.IMPORTANCE_HIGH;

        final String channelId = "brokenscreen_channel";

        NotificationChannel mChannel = new NotificationChannel(
                channelId, name, importance);

        notificationManager.createNotificationChannel(mChannel);

        return mChannel.getId();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation = newConfig.orientation;
        //recalculate image.. showCrack
        if (newOrientation == Configuration.ORIENTATION_LANDSCAPE ||
                newOrientation == Configuration.ORIENTATION_PORTRAIT) {

            showCrackDelayed(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending work, such as a delayed crack, and ends the service thread.
        looper.quit();
        // The looper has already quit, so no queued message can re-add the overlay after this
        // removal.
        removeOverlay();
        if (player!=null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if(state==-1) //not listening
            return;

        if (lastShakeTime>Long.MIN_VALUE)
          if (System.currentTimeMillis()-lastShakeTime<(3*500))
            return;

        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // All-zero last values mean no baseline, so the sample is only stored. From (0, 9.8, 0) to
        // (6, 2, 5) the change is √(36 + 60.84 + 25) ≈ 11.04, above 9, which counts as a shake.
        if ((lastX!=0.0f || lastY!=0.0f || lastZ!=0.0f) &&
                Math.sqrt(Math.pow((x - lastX), 2) +
                        Math.pow((y - lastY), 2) + Math.pow((z - lastZ), 2)) > threshold) {
            if (state==1)
            {
               showBreakImage();
                state = -1;
            }

            // Zeroing the baseline makes the sample after the cooldown start a fresh comparison.
            lastX = 0.0f;
            lastY = 0.0f;
            lastZ = 0.0f;
            lastShakeTime = System.currentTimeMillis();
        }
        else
        {
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }
}
