/*
 * A knob image that turns drags around its center into frame-step requests. onLayout records the
 * center from the view's global visible rect, and degree() measures raw touch coordinates against
 * it. Touch-down pauses playback and records the finger's angle. Each move turns the change in
 * angle into whole steps of APF degrees, sends them, and redraws the image rotated to the finger's
 * angle.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class Dial extends ImageView {
    
    private static final String Tag = "<< Dial >>";

    private PointF start_   = new PointF( 0, 0);
    private Point  offset_  = new Point( 0, 0);
    private Point  size_    = new Point( 0, 0);
    private Point  center_  = new Point( 0, 0);
    /**
     * Serves both as the reference angle for the next step and as the drawing rotation in onDraw.
     */
    private int    sdeg_    = 0;
    
    private static final int APF = 30; // １フレーム送りするまでの角度
    private static final int MaxStep = 5;
    
    public Dial( final Context context) {
        super( context);
    }
    
    public Dial( final Context context, final AttributeSet attrs) {
        super( context, attrs);
    }
    
    public Dial( final Context context, final AttributeSet attrs, final int defStyle) {
        super( context, attrs, defStyle);
    }
    
    @Override
    protected void onLayout( final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout( changed, l ,t ,r ,b);
        
        final Rect rect = new Rect();
        
        getGlobalVisibleRect( rect);
        
        center_.set( rect.centerX(), rect.centerY());
    }

    @Override
    public boolean onTouchEvent( final MotionEvent event) {
        
        // Returning true for every action keeps the later MOVE events coming to this view.
        // ACTION_CANCEL and other actions are ignored.
        switch ( event.getAction()) {
        case MotionEvent.ACTION_DOWN:   start( event);  break;
        case MotionEvent.ACTION_MOVE:   move( event);   break;
        case MotionEvent.ACTION_UP:     stop( event);   break;
        }
        return true;
    }
    
    @Override
    protected void onDraw( final Canvas canvas) {
    	
        canvas.rotate( sdeg_, getWidth()/2f, getHeight()/2f);
    	super.onDraw( canvas);
    }

    
    /**
     * 座標の中心からの角度
     * @param x
     * @param y
     * @return
     */
    private int degree( final float x, final float y) {
        
        // With y growing downward, angles increase clockwise on screen, and after adding 360 the
        // range is 0..359. For example, a touch directly below the center gives 90.
        int deg = (int)Math.toDegrees( Math.atan2( y - center_.y, x - center_.x));
        if ( deg < 0)
            deg += 360;
        
        return deg;
    }
    
    private void start( final MotionEvent event) {
        
        // 一時停止
        SlowPlay.Signal( SlowPlay.Request.PAUSE);
        sdeg_ = degree( event.getRawX(), event.getRawY());
    }
    
    private void move( final MotionEvent event) {

        final int edeg = degree( event.getRawX(), event.getRawY());
        // Integer division truncates toward zero, so for a change of 100→135 degrees the value is
        // 35/30 = 1. A change under 30 degrees gives 0 and leaves sdeg_ in place, so small moves
        // add up until a full step is reached.
        final int step = (edeg - sdeg_)/APF;

        if ( 0 < Math.abs( step)) {
            
            // Large jumps are dropped, which filters the wrap across 0°. For example, 355→5 gives
            // (5-355)/30 = -11, so no STEP is sent, but the reference is still reset.
            if ( Math.abs(step) < MaxStep) {

                // コマ送りリクエスト
                SlowPlay.Signal( SlowPlay.Request.STEP, step);
            }
            // The reference moves to the current angle, so any remainder below APF is discarded:
            // in 100→135, the extra 5 degrees is lost.
            sdeg_  = edeg;
            invalidate();
        }
    }
    
    private void stop( final MotionEvent event) {
    
    }

	
}
