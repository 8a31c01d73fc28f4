/*
 * Implements a two-handle swipe control inside an inflated layout: one image is dragged rightward
 * and the other leftward, each measured from the X where its gesture began. onTouch moves the
 * touched image by changing its layout margins and raises a one-shot flag when the finger crosses
 * the screen's horizontal midpoint. The flag pairs isCallAttended/isReceived and
 * isCallRejected/isRejected are shared across gestures and are not reset in this class. A listener
 * must be set before any move or release, because onTouch calls it directly.
 */
package com.example.noman.doctorsides.Listners;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.noman.doctorsides.R;

public class ImageTouchSlider extends RelativeLayout  implements View.OnTouchListener {
    private ImageView mImage ;
    private ImageView mImage2 ;
    private int mScreenWidthInPixel;
    private float mDensity;
    private int mScreenWidthInDp;
    /**
     * Edge padding in dp; onTouch converts it to pixels by multiplying by mDensity.
     */
    private int mPaddingInDp = 15;
    private  int mPaddingInPixel;
    private  int mLengthOfSlider;

    private OnImageSliderChangedListener mOnImageSliderChangedListener;
    private Context mContext;

    public ImageTouchSlider(Context context) {
        super(context);
        mContext = context;
        createView();
    }

    public ImageTouchSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        createView();
    }

    public ImageTouchSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        createView();
    }

    /**
     * Inflates the layout into this view, registers this as the touch listener of both images, and
     * records screen width in pixels and dp. For example, 1080 px at density 3 gives 360 dp and a
     * slider length of 360 - 30 = 330 dp.
     */
    public void createView() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.image_touch_slider, this, true);
        mImage = (ImageView) findViewById(R.id.slider_image);
        mImage.setOnTouchListener(this);
        mImage2= (ImageView) findViewById(R.id.slider_image2);
        mImage2.setOnTouchListener(this);

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        mDensity = getResources().getDisplayMetrics().density;

        mScreenWidthInPixel = outMetrics.widthPixels;
        mScreenWidthInDp = (int) (mScreenWidthInPixel / mDensity);
        mLengthOfSlider = mScreenWidthInDp - (2 * mPaddingInDp);

    }
    /**
     * Only ever increases, so after the first event the anchor is reset only on ACTION_DOWN.
     */
    int counter =0;

    int xPosition=0;

    int xPosition2=0;
    int counterAttend = 0;
    /**
     * Each flag pair is a latch: the first flag is raised once at the midpoint, then on the next
     * move it moves into the second flag, which blocks raising it again.
     */
    boolean isCallAttended = false;
    boolean isReceived=false;
    boolean isCallRejected = false;
    boolean isRejected = false;
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The cast requires the images to sit directly in a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        int viewWidth = view.getWidth();
        float xPos = motionEvent.getRawX();
        // The first touch event of each gesture sets the anchor, so every gesture measures
        // from its own starting X.
        if(counter==0 || motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            xPosition=(int)xPos;
            xPosition2=  xPosition;
            counter++;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                // A release exactly at the midpoint matches neither this branch nor the next. With
                // a 1080 px screen, a release at 400 lands here.
                if (xPos < mScreenWidthInPixel / 2) {
                    mOnImageSliderChangedListener.onChanged(isCallAttended,isCallRejected);
                    if (view == mImage) {
                        layoutParams.setMargins(0, 0,  xPosition, 0);
                        mImage.setLayoutParams(layoutParams);
                    }
                }
                if (xPos > mScreenWidthInPixel / 2)
                {
                    Log.i("xPos55",xPos+"    "+xPosition2 +"   "+mScreenWidthInPixel);
                    mOnImageSliderChangedListener.onChanged(isCallAttended,isCallRejected);
                    if (view == mImage2) {
                        // The left margin becomes the anchor minus the release X. For example,
                        // anchor 900 and release 950 give -50.
                        layoutParams.setMargins(xPosition2-(int)xPos, 0,  0, 0);
                        mImage2.setLayoutParams(layoutParams);
                    }
                }

                break;

            case MotionEvent.ACTION_OUTSIDE:
                break;

            case MotionEvent.ACTION_MOVE:
                Log.i("xPos22",xPos+"    "+viewWidth+"   "+mScreenWidthInPixel +"     "+xPosition);
                // The first image follows only rightward drags from its anchor.
                if(view == mImage && xPos >= xPosition) {
                    // Keeps the image inside the padded screen. With 1080 px, density 3 and a 150
                    // px view, X must lie between 45 and 885.
                    if (xPos<  mScreenWidthInPixel  - viewWidth- ( mPaddingInDp * mDensity )
                            &&  xPos > mPaddingInDp * mDensity) {
                        Log.i("xPos33",xPos+"    "+viewWidth+"   "+mScreenWidthInPixel +"     "+xPosition);
                        // The listener gets the flags before this step updates them, so a newly
                        // raised flag is reported on the following move.
                        mOnImageSliderChangedListener.onChanged(isCallAttended,isCallRejected);
                        if (isCallAttended)
                        {
                                isCallAttended =false;
                                isReceived = true;
                        }

                        // Centres the image under the finger.
                        layoutParams.leftMargin = (int) xPos - viewWidth / 2;
                        mImage.setLayoutParams(layoutParams);

                        // counterAttend is positive after this increment, so the check below
                        // depends on the flags and the X position.
                        counterAttend++;
                        if (xPos >= mScreenWidthInPixel / 2 && !isCallAttended && !isReceived && counterAttend>0 ) {
                            //Call is attended by doctor
                            isCallAttended = true;
                        }

                    }
                }
                // When xPos equals the anchor, only the block for the touched image runs.
                if(view == mImage2 && xPos<=xPosition) {
                    Log.i("xPos44",xPos+"    "+viewWidth+"   "+mScreenWidthInPixel +"     "+xPosition);
                    mOnImageSliderChangedListener.onChanged(isCallAttended,isCallRejected);
                    if (isCallRejected)
                    {
                        isCallRejected =false;
                        isRejected = true;
                    }

                    // The right margin grows as the finger moves left. For example, anchor 900 and
                    // X 600 give 300.
                    layoutParams.rightMargin = xPosition - (int) xPos;
                    mImage2.setLayoutParams(layoutParams);

                    if (xPos<=mScreenWidthInPixel / 2 && !isCallRejected && !isRejected) {
                        //Call is rejected by doctor
                        isCallRejected = true;

                    }

                }
                break;
        }
        // Consuming every event keeps the later move and up events of the gesture coming to this
        // listener.
        return true;
    }

    public void setOnImageSliderChangedListener(OnImageSliderChangedListener onImageSliderChangedListener)
    {
        mOnImageSliderChangedListener = onImageSliderChangedListener;
    }
    /**
     * Receives the current attended and rejected flags on each qualifying move and on release.
     */
    public interface OnImageSliderChangedListener {

        public void onChanged(boolean isCallAttended, boolean isCallRejected);
    }
}
