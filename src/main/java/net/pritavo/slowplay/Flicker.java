/*
 * A touch layer that turns gestures into playback requests: a tap, a double tap, a long press,
 * vertical and horizontal flings, and a pinch each send a SlowPlay request. The gesture detectors
 * and the Pref instance are created on attach and dropped on detach. After each layout the view
 * picks the left or right Dial according to the ldial preference, and active and toggle show or
 * hide that dial. The effective flag is cleared by touch, layout and detach, and is set to true
 * only through the public setter.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

public class Flicker extends LinearLayout {
    
    private static final String Tag = "<< Flicker >>";
    
    private Pref                pref_       = null;
    private GestureDetector     gesture_    = null;
    private ScaleGestureDetector pinch_      = null;
    private Dial                dial_       = null;
    private Rect                rect_       = new Rect();
    private boolean             effective_  = false;
    /**
     * The minimum travel, in raw pixels along the dominant axis, for a fling to count.
     */
    private int                 minFling_   = 48;
    
    private OnScale             onScale_    = new OnScale();
    private OnGesture           onGesture   = new OnGesture();
    
    public Flicker( final Context context) {
        super( context);
    }
    public Flicker( final Context context, final AttributeSet attrs) {
        super( context, attrs);
    }
    public Flicker( final Context context, final AttributeSet attrs, final int defStyle) {
        super( context, attrs, defStyle);
    }
    
    /**
     * 有効状態
     * @return boolean = true:有効
     */
    public boolean effective() { return effective_; }
    /**
     * 有効フラグ設定
     * @param value
     */
    public void    effective( final boolean value) { effective_ = value; }
    
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        pref_ = Pref.getInstance( getContext());
        
        // Both detectors are fed every event in onTouchEvent and exist only between attach and
        // detach.
        gesture_ = new GestureDetector( getContext(), onGesture);
        pinch_ = new ScaleGestureDetector( getContext(), onScale_);
    }
    @Override
    protected void onDetachedFromWindow() {
        
        // 有効フラグクリア
        effective( false);
        pinch_ = null;
        gesture_ = null;
        
        Pref.releaseInstance();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout( final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout( changed, l, t, r, b);
        
        rect_.set( l, t, r, b);
        
        // The dial is looked up after every layout, so a change to ldial takes effect on the next
        // layout pass. If the id is not a descendant, dial_ is null and active and toggle do
        // nothing.
        dial_ = (Dial)findViewById( pref_.ldial() ? R.id.leftdial : R.id.rightdial);
        
        // 有効フラグクリア
        effective( false);
    }
    
    @Override
    public boolean onTouchEvent( final MotionEvent event) {
        
        if ( effective()) {
            // 有効フラグクリア
            effective( false);
        }
        
        // Both detectors see the same event. Returning true keeps the whole gesture stream coming
        // to this view.
        gesture_.onTouchEvent( event);
        pinch_.onTouchEvent( event);
        
        return true;
    }
    
    /*-----------------------------------------------------------------------*/
    // ダイアル設定
    /*-----------------------------------------------------------------------*/
    
    private boolean active() {
        
        return dial_ != null && dial_.getVisibility() == VISIBLE;
    }
    
    /**
     * 有効設定
     * @param active
     */
    public void active( final boolean active) {
        
        if ( dial_ != null) {
            
            // INVISIBLE keeps the dial's layout space, unlike the GONE used by ActionPanel.
            dial_.setVisibility( active ? VISIBLE : INVISIBLE);
        }
    }
    
    /**
     * 状態切替
     */
    public void toggle() {
        // With no dial found, active() reports false and active(true) does nothing, so the toggle
        // has no effect.
        active( !active());
    }
    
    /*-----------------------------------------------------------------------*/
    
    private class OnScale extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        public boolean onScale( ScaleGestureDetector detector) {
            
            // Halves the deviation from 1, so a raw 1.2 becomes 1.1 and a raw 0.8 becomes 0.9,
            // which are sent as 1100 and 900 thousandths.
            float factor = 1f + (detector.getScaleFactor() - 1f)/2f;
            
            SlowPlay.Signal( 
                SlowPlay.Request.SIZE,
                (int)(1000f*factor)
            );

        	// The superclass returns false, which tells the detector the event was not handled, so
        	// the scale factor keeps building from the last handled event rather than the previous
        	// one.
        	return super.onScale( detector);
        }
    }
    
    private class OnGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed( final MotionEvent e) {
            
            // A single tap is confirmed only after the double-tap timeout, so a double tap sends
            // STOP without also sending PLAY.
            SlowPlay.Signal( SlowPlay.Request.PLAY);
            return true;
        }
        @Override
        public boolean onDoubleTap( final MotionEvent e) {
            
            SlowPlay.Signal( SlowPlay.Request.STOP);
            return true;
        }
        
        @Override
        public boolean onFling( 
            MotionEvent start, MotionEvent end, float velocityX, float velocityY
        ) {
            // 始点と終点の差
            final PointF diff_xy = new PointF( start.getRawX() - end.getRawX(), start.getRawY() - end.getRawY());
            
            // The larger axis decides the request, and a tie counts as horizontal.
            if ( Math.abs( diff_xy.x) < Math.abs( diff_xy.y)) {

                if ( minFling_ <= Math.abs( diff_xy.y)) {
                    
                    SlowPlay.Signal( 
                        0f < diff_xy.y ? SlowPlay.Request.SP_UP : SlowPlay.Request.SP_DOWN
                    );
                }
            }
            else {
                
                if ( minFling_ <= Math.abs( diff_xy.x)) {
                    
                    // For example, a fling from x 500 to x 400 gives diff 100, which is at least
                    // 48, so DIAL is sent. A rightward fling sends SOURCE.
                    SlowPlay.Signal( 
                        0f < diff_xy.x ? SlowPlay.Request.DIAL : SlowPlay.Request.SOURCE
                    );
                }
            }
            return true;
        }
        @Override
        public void onLongPress( final MotionEvent e) {
            super.onLongPress( e);
            
            SlowPlay.Signal( SlowPlay.Request.MUTE);
        }
    }

}
