/*
 * Draws a camera preview overlay with a horizontal zoom slider and a tap-to-focus box that carries
 * a vertical exposure slider, and turns touch gestures into zoom, focus and exposure calls on the
 * superclass. onCameraReady reads the zoom and exposure limits from CameraParams and sets the
 * slider geometry, which the touch and draw code then share through fields. onTouchEvent sends
 * down, move and up events to the helpers below, which update the shared state and request a
 * redraw. The exposure thumb's hit box is computed while drawing and tested on the next
 * ACTION_DOWN. hideHandler clears the overlay a few seconds after a gesture ends.
 */
package com.solvifen.peldetia.video.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torbelio.record.R;
import com.solvifen.media.util.MediaUtils;
import com.solvifen.common.media.camera.params.CameraParams;
import com.solvifen.util.DisplayUtils;
import com.solvifen.util.LogUtils;
import com.solvifen.util2.ColorConstants;
import app.stats.agent.Analytics;

import java.util.List;

public class CameraViewGLSurfaceView extends CameraGLSurfaceView{
    /**
     * Thumb x minus finger x at ACTION_DOWN; adding it to later finger positions keeps the thumb
     * from jumping under the finger.
     */
    private float dragOffsetX; // 拖动Slider时手指与滑块的偏移量
    private boolean isDragging; // 是否正在拖动
    /**
     * Position of the latest ACTION_DOWN; it becomes the focus box centre and is the first
     * argument passed to ActionMoveListener.
     */
    private float touchX; // 手指触摸点的位置
    private float touchY;
    /**
     * Zoom level in camera units, kept between minZoom and maxZoom, with minZoom set to 0 in
     * onCameraReady.
     */
    private float zoomValue; // current zoom value
    /**
     * Zoom chosen during a pinch. It is copied into zoomValue only when the gesture ends, so each
     * pinch starts from the last committed value.
     */
    private float pendingZoom;

    private float minZoom;
    private float maxZoom;
    private float zoomRange;

    /**
     * Hit box of the zoom thumb: the icon bounds grown by 6dp on each side. drawZoomButton sets it
     * and onTouchDown tests it.
     */
    private float zoomLeft;
    private float zoomTop;
    private float zoomRight;
    private float zoomBottom;
    /**
     * Set by a tap and cleared by a pinch or a zoom drag; onDraw draws the focus box only while it
     * is true.
     */
    private boolean focusVisible;
    private float focusX;
    private float focusY;
    private Paint focusPaint;

    private Paint exposureLinePaint; 
    private Paint exposureBitmapPaint; // exposure icon paint
    private float dragOffsetY; // exposure drag offset
    private boolean isExposureDragging;
    /**
     * Top and bottom ends of the exposure track, at focusY minus and plus exposureRadius.
     */
    private float exposureMinY;
    private float exposureMaxY; 
    /**
     * Position in CameraParams.getExposureValues(), not an exposure value. It is fractional while
     * dragging and truncated when looked up.
     */
    private float exposureIndex;
    private float minExposureIndex;
    private float maxExposureIndex;
    private float exposureIndexRange;
    /**
     * Centre y of the exposure icon. drawFocusAndExposure derives it from exposureIndex, and
     * onExposureDrag overwrites it from the finger.
     */
    private float exposureThumbY;
    /**
     * Hit box of the exposure icon, grown by 6dp; onExposureTouch tests it to decide whether a
     * drag adjusts exposure.
     */
    private float exposureThumbLeft;
    private float exposureThumbTop;
    private float exposureThumbRight;
    private float exposureThumbBottom;
    
    private Paint sliderPaint;
    private Paint textPaint;

    private Paint tipPaint; // tip

    private Bitmap zoomBitmap;
    private Paint zoomLinePaint; 
    private Paint zoomBitmapPaint; // icon paint

    private Bitmap exposureBitmap;

    private GestureDetector gestureDetector;

    private String modelName;
    private boolean hasModel;

    /**
     * Gap, 3dp, kept between the focus box and the view edges and around the exposure icon's track
     * segments.
     */
    private int edgeMargin;

    // gap
    private int zoomGap;

    /**
     * Zoom thumb centre x. drawZoomButton recomputes it from zoomValue and onZoomDrag sets it from
     * the finger.
     */
    private float zoomThumbX = 0;
    private float zoomBarWidth;

    private float sliderLeft;
    private float sliderBottomMargin;
    private float sliderRight;

    /**
     * Half the exposure track length, so the track spans 2 × 48dp centred on the focus point.
     */
    private float exposureRadius;
    private float exposureTrackLength;
    private float exposureBitmapX;

    /**
     * Zoom and exposure index read in onCameraReady, restored by onResetState; a tap also returns
     * exposure to initialExposureIndex.
     */
    private float initialZoom;
    private float initialExposureIndex;

    /**
     * Receives the ACTION_DOWN x and the release x when a one-finger gesture ends without starting
     * on the zoom thumb.
     */
    public interface ActionMoveListener {
        void onActionMove(float pointX, float moveDistance);
    }

    private ActionMoveListener actionMoveListener;

    private RectF focusRect;
    private View.OnTouchListener emptyTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };
    /**
     * Down x used to decide whether a finger moved; only horizontal travel of 10px or more counts.
     */
    int lastTouchX = 0;

    /**
     * Built without a Looper, so it runs on the thread that created the view. MSG_CANCEL (1) sets
     * isOverlayHidden, and the next draw wipes the overlay.
     */
    private Handler hideHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    isOverlayHidden = true;
                    postInvalidate();
                    break;
            }
        };
    };

    private boolean isOverlayHidden = true; // clears the focus and exposure overlay when true
    /**
     * Set once horizontal travel reaches 10px; a release then does not count as a tap.
     */
    private boolean hasMoved = false;
    private int touchPointerCount = 0;
    /**
     * Stays true from a second finger down until the next ACTION_DOWN, so the release of a pinch
     * neither focuses nor calls the move listener.
     */
    private boolean wasMultiTouch = false;

    private PointF touchPoint = new PointF(); // touch point position
    private float startSpacing = 0; // distance between two fingers at pointer down
    private static final int MSG_CANCEL = 1;
    private static final int MSG_SHOW_TIPS = 2;

    public CameraViewGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Maps zoomValue to a thumb position and draws the track in two segments with a gap around the
     * icon. With minZoom 0 the progress is zoomValue / maxZoom: zoom 45 of 90 on a 1080px view
     * with sliderLeft 84 gives thumbX = 84 + 0.5 × 912 = 540.
     */
    private void drawZoomButton(Canvas canvas) {
        float totalRange = maxZoom - minZoom;
        float currentProgress = zoomValue / totalRange;

        zoomThumbX = sliderLeft + currentProgress * (getWidth() - sliderLeft * 2);
        // Stored for onZoomDrag, which divides by it to turn a thumb x back into a zoom value.
        zoomBarWidth = getWidth() - sliderLeft * 2;
        float barY = getHeight() - sliderBottomMargin;

        // The left segment stops zoomGap short of the icon and the right one starts 2dp past it.
        float leftBarEndX = zoomThumbX - zoomBitmap.getWidth() / 2f - zoomGap;
        float rightBarStartX = zoomThumbX + zoomBitmap.getWidth() / 2f + DisplayUtils.dpToPx(2);
        float rightBarEndX = getWidth() - sliderLeft;
        float bottomBarY = getHeight() - sliderBottomMargin;

        float bitmapLeft = zoomThumbX - (zoomBitmap.getWidth() / 2f);
        float bitmapTop = barY - zoomBitmap.getHeight() / 2f;

        zoomLeft = bitmapLeft - DisplayUtils.dpToPx(6);
        zoomTop = bitmapTop - DisplayUtils.dpToPx(6);
        zoomRight = bitmapLeft + zoomBitmap.getWidth() + DisplayUtils.dpToPx(6);
        zoomBottom = bitmapTop + zoomBitmap.getHeight() + DisplayUtils.dpToPx(6);

        // When the icon reaches the start of the track, the left segment shrinks to zero length;
        // the check below does the same for the right segment at the far end.
        if (bitmapLeft  <=  zoomGap + sliderLeft) {
            leftBarEndX = sliderLeft;
        }

        if (bitmapLeft + zoomBitmap.getWidth() + zoomGap >= rightBarEndX) {
            rightBarStartX = rightBarEndX;
        }

        canvas.drawLine(sliderLeft, barY, leftBarEndX, barY, zoomLinePaint);
        canvas.drawLine(rightBarStartX, barY, rightBarEndX, bottomBarY, zoomLinePaint);
        canvas.drawBitmap(zoomBitmap, bitmapLeft, bitmapTop,zoomBitmapPaint);
    }
    
    /**
     * Runs only while the drag began on the zoom thumb (isDragging) and the camera is open. It
     * clamps the thumb to [sliderLeft, sliderRight] and applies the inverse of drawZoomButton's
     * mapping.
     */
    private void onZoomDrag(MotionEvent event){
        {
            if (isDragging && isCameraOpened()){
                zoomThumbX = event.getX() + dragOffsetX;
                if (zoomThumbX < sliderLeft) {
                    zoomThumbX = sliderLeft;
                }
                if (zoomThumbX > sliderRight) {
                    zoomThumbX = sliderRight;
                }

                // Example: thumbX 540, sliderLeft 84, bar width 912, range 90 gives 456 × 90 / 912
                // + 0 = 45. setZoom gets the truncated int.
                zoomValue = ((zoomThumbX - sliderLeft) * zoomRange / zoomBarWidth) + minZoom;
                setZoom((int) zoomValue);
                postInvalidate();
            }
        }
    }

    /**
     * Additive pinch: every 20px of change in finger spacing adds or removes one zoom step on top
     * of zoomValue. The result goes into pendingZoom and is committed when a pointer lifts.
     */
    private void onPinchAdjust(MotionEvent event) {
        if (touchPointerCount == 2 && isCameraOpened()){
            float dis = MediaUtils.getPointerSpacing(event);
            // Example: spacing grows from 200px to 600px, giving +20 zoom steps over a zoomValue
            // of 30, so 50 is applied.
            pendingZoom = (dis - startSpacing) / 20f;
            pendingZoom += zoomValue;
            // Clamped to the fixed range 0–90, independent of maxZoom.
            if(pendingZoom >= 90){
                pendingZoom = 90;
            } else if(pendingZoom <= 0){
                pendingZoom = 0;
            }

            setZoom((int) pendingZoom);
            postInvalidate();

            LogUtils.error("TAGJS", "one: " + startSpacing+ ", two: " + (dis - startSpacing) + ", end: " + dis);
        }
    }

    /**
     * Multiplicative pinch: scales zoomValue by the ratio of current to starting finger spacing
     * and clamps it to [minZoom, maxZoom]. Spacings of 10px or less are ignored. It sets
     * isDragging, which hides the focus box.
     */
    private void onPinchZoom(MotionEvent event) {
        if(touchPointerCount == 2 && isCameraOpened()){
            float pinchDistance = MediaUtils.getPointerSpacing(event);
            if(pinchDistance > 10f){
                // Example: startSpacing 200, spacing 300 gives ratio 1.5, so zoom 20 becomes 30.
                float newZoom = pinchDistance / startSpacing;
                zoomValue *= newZoom;
                if (zoomValue >= maxZoom) {
                    zoomValue = maxZoom;
                } else if (zoomValue <= minZoom) {
                    zoomValue = minZoom;
                }
                setZoom((int)zoomValue);
                isDragging = true;
                postInvalidate();
            }
        }
    }

    /**
     * Builds the paints and decodes the icons once. Every paint starts from initPaint's white,
     * anti-aliased fill; the focus paint switches to a rounded stroke.
     */
    private void init() {
        zoomLinePaint = new Paint();
        initPaint(zoomLinePaint);
        zoomBitmapPaint = new Paint();
        initPaint(zoomBitmapPaint);
        zoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_icon_zoom);

        focusPaint = new Paint();
        initPaint(focusPaint);
        focusPaint.setStyle(Paint.Style.STROKE);
        focusPaint.setStrokeCap(Paint.Cap.ROUND);
        focusRect = new RectF();

        exposureLinePaint = new Paint();
        initPaint(exposureLinePaint);
        exposureBitmapPaint = new Paint();
        initPaint(exposureBitmapPaint);
        exposureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.video_btn_exposure);

        sliderPaint = new Paint();
        initPaint(sliderPaint);
        sliderPaint.setColor(ColorConstants.BLACK_TRANSLUCENT);
        textPaint = new Paint();
        initPaint(textPaint);
        textPaint.setTextSize(DisplayUtils.spToPx(12));

        tipPaint = new Paint();
        initPaint(tipPaint);
        tipPaint.setColor(getResources().getColor(R.color.record_video_tips_bg));
        tipPaint.setTextSize(DisplayUtils.spToPx(12));
    }

    /**
     * Puts back the zoom and exposure index captured in onCameraReady and hides the overlay.
     */
    @Override
    protected void onResetState() {
        super.onResetState();
        isOverlayHidden = true;
        zoomValue = initialZoom; //zoom restore
        exposureIndex = initialExposureIndex; //exposure restore
        postInvalidate(); // redraw with the restored values
    }

    /**
     * Must run before touch or draw use the limits. It captures the initial values for
     * onResetState and lays out the zoom slider.
     */
    @Override
    public void onCameraReady() {
        zoomGap = DisplayUtils.dpToPxInt(3);
        minZoom = 0.0F;
        // minZoom is fixed at 0, so zoomRange equals the camera's max zoom.
        maxZoom = CameraParams.getMaxZoom();
        initialZoom = zoomValue = CameraParams.getZoom();
        zoomRange = maxZoom - minZoom;
    
        // This condition reduces to displayRotation 0 or 2. For other rotations the slider fields
        // keep their earlier values, 0 on first use.
        if(displayRotation != 1 && displayRotation != 3
                && ( displayRotation == 0 || displayRotation == 2)){
            sliderLeft = DisplayUtils.dpToPx(28);
            sliderRight = getWidth() - sliderLeft;
            sliderBottomMargin = DisplayUtils.dpToPx(15);
        }

        exposureRadius = DisplayUtils.dpToPx(48); //half length of the exposure slider
        edgeMargin = DisplayUtils.dpToPxInt(3);

        // Finds the current exposure in the supported list and stores its position. With no match,
        // exposureIndex keeps its old value; with duplicates, the last match wins.
        List<Integer> exposureSteps = CameraParams.getExposureValues();
        if(exposureSteps != null && exposureSteps.size() > 0){
            minExposureIndex = 0.0F;
            maxExposureIndex = exposureSteps.size() - 1;
            for(int i=0; i<exposureSteps.size(); i++){
                if(exposureSteps.get(i).equals(CameraParams.getExposure())){
                    exposureIndex = i;
                    initialExposureIndex = i;
                }
            }
            exposureIndexRange = maxExposureIndex - minExposureIndex;
        }
    }
    
    /**
     * The focus box is drawn only when a tap showed it and no zoom drag or pinch is active. The
     * CLEAR pass then wipes the whole canvas, including the box, while isOverlayHidden is true.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(!isDragging && focusVisible){
            drawFocusAndExposure(canvas);
        }
        
        if(isOverlayHidden) {
            Paint paint = new Paint();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() keeps the pointer index in its upper bits. That is why ACTION_POINTER_2_DOWN
        // (second pointer down), ACTION_POINTER_UP and ACTION_POINTER_2_UP (first and second
        // pointer up) are listed beside the other constants.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = (int) event.getX();
                onTouchDown(event);
                hasMoved = false;
                wasMultiTouch = false;
                // A one-finger gesture commits pendingZoom at release, so seeding it with
                // zoomValue leaves the zoom unchanged unless a pinch moved it.
                pendingZoom = zoomValue;
                onExposureTouch(event);
                break;
            // A second finger hides the focus box and records the starting spacing that both pinch
            // helpers measure against. It also drops the pending hide message.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_2_DOWN:
                focusVisible = false;
                touchPointerCount = 2;
                wasMultiTouch = true;
                startSpacing = MediaUtils.getPointerSpacing(event);
                hideHandler.removeMessages(MSG_CANCEL);
                break;
            // A release within 10px horizontally of the down point, with no pinch and no exposure
            // drag, counts as a tap. It focuses at
            // the touch, shows the box, resets exposure to its initial index and the camera
            // exposure to 0, and hides the overlay after 3 s.
            case MotionEvent.ACTION_UP:
                if (!hasMoved && !wasMultiTouch && !isExposureDragging) {
                    Analytics.onEvent(context, "camera_focus");
                    focusOnTouch(event);
                    focusVisible = true;
                    exposureIndex = initialExposureIndex;
                    setExposure(0);
                    wasMultiTouch = false;
                    isOverlayHidden = false;
                    hasModel = false;
                    hideHandler.removeMessages(MSG_CANCEL);
                    postInvalidate();
                    hideHandler.sendEmptyMessageDelayed(MSG_CANCEL, 3000);
                }
                // Falls through: the last finger up also ends the gesture.
            // Commits the pinch result so the next pinch starts from it. The move listener gets
            // the down x and the current x only for a one-finger gesture that did not start on the
            // zoom thumb.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                zoomValue = pendingZoom;
                // A drag that began on the zoom thumb, or a pinch, leaves the focus box hidden.
                if (isDragging) {
                    focusVisible = false;
                } 

                // isDragging is read here before it is reset two lines below; changing that order
                // would call the listener for zoom drags too.
                if (actionMoveListener !=null && !isDragging && !wasMultiTouch){
                    actionMoveListener.onActionMove(touchX, event.getX());
                }
               
                isDragging = false;
                touchPointerCount = 0;

                // Every gesture end restarts a 3 s timer that hides the overlay.
                hideHandler.removeMessages(MSG_CANCEL);
                hideHandler.sendEmptyMessageDelayed(MSG_CANCEL, 3000);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal travel is counted as movement here.
                if(Math.abs(event.getX() - lastTouchX) >= 10){
                    hasMoved = true;
                } 
                // Both helpers check their own conditions: pinch needs two pointers, and exposure
                // needs a down that landed on the exposure thumb.
                onPinchAdjust(event);
                onExposureDrag(event);
        }
        return true;
    }

    public void setActionMove(ActionMoveListener actionMoveLister) {
        this.actionMoveListener = actionMoveLister;
    }

    /**
     * Stores the name and shows the overlay for 2 s. Setting both drag flags suppresses the focus
     * box until the next ACTION_DOWN recomputes them.
     */
    public void setModel(String name) {
        modelName = name;
        hasModel = true;
        isOverlayHidden = false;
        isExposureDragging = isDragging = true;
        hideHandler.removeMessages(MSG_CANCEL);
        hideHandler.sendEmptyMessageDelayed(MSG_CANCEL, 2000);
        postInvalidate();
    }

    /**
     * Common base for every paint: white fill, anti-aliasing, 4px stroke.
     */
    private void initPaint(Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.white));
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
    }

    /*focus and exposure*/
    private void drawFocusAndExposure(Canvas canvas) {
        // Positions the focus box at the touch, keeps it on screen, and hangs the exposure slider
        // beside it. The results are stored in fields that onExposureTouch and onExposureDrag
        // read.
        int radius = DisplayUtils.dpToPxInt(32); // radius of the focus box
        float left = 0;
        float right = 0;
        float top = 0;
        float bottom = 0;
        float distance = 0;
        // While the exposure thumb is dragged, the box stays put instead of following the finger.
        if(!isExposureDragging){
            this.focusX = this.touchX;
            this.focusY = this.touchY;
        }

        left = focusX - radius;
        right = focusX + radius;
        top = focusY - radius;
        bottom = focusY + radius;
        
        // Left overflow moves the centre to radius + edgeMargin. Example: radius 96, margin 9
        // gives focusX 105 and left 9.
        if (left < 0){
            distance = focusX - left + edgeMargin;
            focusX = distance;
            left = distance - radius;
            right = distance + radius;
        }

        // Right overflow moves the centre left by radius + edgeMargin. Example: focusX 1050 on a
        // 1080px view with radius 96 and margin 9 gives 945, so right = 1041.
        if (right > getWidth()){
            distance = focusX - (right - focusX) - edgeMargin;
            focusX = distance;
            left = distance - radius;
            right = distance + radius;
        }

        // Same rules vertically. The new centre is written back to focusY, so later draws during
        // an exposure drag reuse it.
        if (top < 0){
            distance = focusY - top + edgeMargin;
            focusY = distance;
            top = distance - radius;
            bottom = distance + radius;
        }
        
        if (bottom > getHeight()){
            distance = focusY - (bottom - focusY) - edgeMargin;
            focusY = distance;
            top = distance - radius;
            bottom = distance + radius;
        }
        
        focusRect.left = left;
        focusRect.top = top;
        focusRect.right = right;
        focusRect.bottom = bottom;
        
        Bitmap focusBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.focus_square);
        canvas.drawBitmap(focusBitmap, (left + right) / 2 - focusBitmap.getWidth() / 2f, (top + bottom)/2 - focusBitmap.getHeight()/2f, focusPaint);

        exposureTrackLength = exposureRadius * 2;
        // The exposure icon sits 5dp right of the box, or 5dp left of it if it would cross the
        // right edge.
        exposureBitmapX = right + DisplayUtils.dpToPx(5);
        if(exposureBitmapX + exposureBitmap.getWidth() > getWidth()){
            exposureBitmapX = left - DisplayUtils.dpToPx(5) - exposureBitmap.getWidth();
        }
        // Maps index 0 to the top of the track and the last index to the bottom. Example: 13 steps
        // (max 12), index 6, exposureRadius 144 gives 6/12 × 288 + focusY − 144 = focusY.
        exposureThumbY = (exposureIndex / (maxExposureIndex - minExposureIndex)) * 2 * exposureRadius + (focusY - exposureRadius);
        float bitmapY = exposureThumbY - exposureBitmap.getHeight()/2;
        
        // Stored for onExposureTouch's hit test on the next ACTION_DOWN.
        exposureThumbLeft = exposureBitmapX - DisplayUtils.dpToPx(6);
        exposureThumbTop = bitmapY - DisplayUtils.dpToPx(6);
        exposureThumbRight = exposureBitmapX + exposureBitmap.getWidth() + DisplayUtils.dpToPx(6);
        exposureThumbBottom = bitmapY + exposureBitmap.getHeight() + DisplayUtils.dpToPx(6);
    
        float iconX = exposureBitmapX + exposureBitmap.getWidth() / 2f - DisplayUtils.dpToPx(1);
        float iconTopY = bitmapY - edgeMargin;
        exposureMinY = focusY - exposureRadius;
        float iconBottomY = bitmapY + exposureBitmap.getHeight() + DisplayUtils.dpToPx(2);
        exposureMaxY = focusY + exposureRadius;
        
        // The upper track segment runs from just above the icon to the track top; near either end
        // a segment collapses to zero length.
        if (bitmapY  <=  edgeMargin + exposureMinY) {
            iconTopY = exposureMinY;
        }

        if ( bitmapY + exposureBitmap.getHeight() + edgeMargin  >=  exposureMaxY) {
            iconBottomY = exposureMaxY;
        }

        canvas.drawLine(iconX, iconTopY, iconX, exposureMinY, exposureLinePaint);
        canvas.drawLine(iconX, iconBottomY, iconX, exposureMaxY, exposureLinePaint);
        canvas.drawBitmap(exposureBitmap, exposureBitmapX, bitmapY, exposureBitmapPaint);
    }
    
    /**
     * Tests the zoom hit box and records the finger's offset from the thumb for onZoomDrag.
     */
    private void onTouchDown(MotionEvent event) {
        isDragging = isInside(event, zoomLeft, zoomRight, zoomTop, zoomBottom);
        touchPointerCount = 1;
        touchPoint.set(event.getX(), event.getY());
        // Taken from the thumb position set by the last draw or drag.
        dragOffsetX = zoomThumbX - event.getX();
    }

    /**
     * Records the touch as the next focus point and checks whether it landed on the exposure thumb
     * drawn last time.
     */
    private void onExposureTouch(MotionEvent event){
        touchX = event.getX();
        touchY = event.getY();

        isExposureDragging = isInside(event, exposureThumbLeft, exposureThumbRight, exposureThumbTop, exposureThumbBottom);
        LogUtils.error("TAGLLL", "isExposureThumbOnDragging: " + isExposureDragging);
        // Kept for onExposureDrag so the icon moves with the finger instead of snapping to it.
        dragOffsetY = exposureThumbY - event.getY();
    }

    /**
     * Clamps the thumb to the track and converts its y into a list index. The exposure value
     * stored at that index, not the index, goes to setExposure.
     */
    private void onExposureDrag(MotionEvent event){
        if (isExposureDragging){
            exposureThumbY = event.getY() + dragOffsetY;
            if (exposureThumbY < exposureMinY) {
                exposureThumbY = exposureMinY;
            }

            if (exposureThumbY > exposureMaxY) {
                exposureThumbY = exposureMaxY;
            }

            // Example: track 288px, range 12, thumb 144px below the top gives index 6.
            exposureIndex = (exposureThumbY - exposureMinY) * exposureIndexRange / exposureTrackLength + minExposureIndex;
            int exposureValue;
            List<Integer> exposureList = CameraParams.getExposureValues();
            // Guards the list lookup; the float index is truncated to pick the entry.
            if (exposureList != null && exposureList.size() > exposureIndex) {
                exposureValue = exposureList.get((int) exposureIndex);
                setExposure(exposureValue);
            }
            postInvalidate();
        }
    }

    /**
     * Edges count as inside: every bound is compared inclusively.
     */
    private synchronized boolean isInside(MotionEvent event, float left, float right, float top, float bottom) {
        float x = event.getX();
        float y = event.getY();

        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        } else {
            return false;
        }
    }
}
