/*
 * A strip of six image buttons, each of which sends one SlowPlay request when clicked.
 * onFinishInflate finds the buttons and attaches their listeners. onAttachedToWindow takes the
 * shared Pref and DB instances and applies the starting visibility, and onDetachedFromWindow
 * releases both. Because visibility depends on Pref, active(boolean) does nothing until the panel
 * has been attached once. playImage and muteImage swap a button icon and return their argument
 * unchanged.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ActionPanel extends LinearLayout {
    
    private static final String Tag = "<< ActionPanel >>";
    
    // 設定情報
    private Pref    pref_   = null;
    // データベース
    private DB      db_     = null;
    
    // ムービー再生コントロールパネル
    private ImageButton play_       = null; // プレイ
    private ImageButton stop_       = null; // ストップ
    private ImageButton speed_      = null; // スピード調整
    private ImageButton frame_      = null; // 1 フレーム再生
    private ImageButton source_     = null; // ソース選択
    private ImageButton mute_       = null; // ミュート
    
    public ActionPanel( final Context context) {
        super( context);
    }
    public ActionPanel( final Context context, final AttributeSet attrs) {
        super( context, attrs);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Each getInstance here is paired with a releaseInstance in onDetachedFromWindow, and DB
        // counts references, so the database stays open while any holder is attached.
        pref_   = Pref.getInstance( getContext());
        db_     = DB.getInstance( getContext());
        
        // The starting visibility comes from the action preference, filtered again by the rule in
        // active(boolean).
        active( pref_.action());
    }
    @Override
    protected void onDetachedFromWindow() {
        DB.releaseInstance();
        Pref.releaseInstance();
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Every id must resolve among the inflated children: a null result makes the matching
        // setOnClickListener call below throw NullPointerException.
        play_   = (ImageButton)findViewById( R.id.play);
        stop_   = (ImageButton)findViewById( R.id.stop);
        speed_  = (ImageButton)findViewById( R.id.speed);
        frame_  = (ImageButton)findViewById( R.id.frame);
        source_ = (ImageButton)findViewById( R.id.source);
        mute_   = (ImageButton)findViewById( R.id.mute);
        
        play_.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v) {
                
                SlowPlay.Signal( SlowPlay.Request.PLAY);
            }
        });
        stop_.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v) {
                
                SlowPlay.Signal( SlowPlay.Request.STOP);
            }
        });
        speed_.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v) {
                
                SlowPlay.Signal( SlowPlay.Request.SPBUTTON);
            }
        });
        frame_.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v) {
                
                // The single-frame button sends DIAL, the same request that a leftward fling in
                // Flicker sends.
                SlowPlay.Signal( SlowPlay.Request.DIAL);
            }
        });
        source_.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v) {
                
                SlowPlay.Signal( SlowPlay.Request.SOURCE);
            }
        });
        mute_.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( final View v) {
                
                SlowPlay.Signal( SlowPlay.Request.MUTE);
            }
        });
    }
    
    /*------------------------------------*/
    // Layout 設定
    /*------------------------------------*/
    
    /**
     * 表示状態
     * @return boolean
     */
    public boolean active() {
        
        // Only VISIBLE counts as active, so both INVISIBLE and GONE report false.
        return getVisibility() == View.VISIBLE;
    }
    /**
     * Active 設定
     * @param active
     */
    public void active( final boolean active) {
        
        // pref_ is assigned only on attach, so calls made before the first attach are ignored.
        if ( pref_ != null) {
            // The panel is shown only when it is asked to be active and either action() is set or
            // flick() is off. For example, active=true, action()=false and flick()=true gives true
            // && (false || false), so the panel is GONE and its layout space is freed.
            setVisibility( active && (pref_.action() || !pref_.flick()) ?
                VISIBLE : GONE
            );
        }
    }
    
    /*------------------------------------*/
    // Button 設定
    /*------------------------------------*/
    
    /**
     * Play/Pause ボタンの状態設定
     * @param play
     */
    public boolean playImage( final boolean play) {
        
        if ( play_ != null) {
            play_.setImageResource( 
                play ? R.drawable.ic_media_play : R.drawable.ic_media_pause
            );
        }
        // The argument is returned unchanged so callers can set the icon and use the flag in one
        // expression.
        return play;
    }
    /**
     * Mute ボタンの状態設定
     * @param mute
     */
    public boolean muteImage( final boolean mute) {
        
        if ( mute_ != null) {
            mute_.setImageResource( 
                mute ? R.drawable.ic_lock_silent_mode_off : R.drawable.ic_lock_silent_mode
            );
        }
        return mute;
    }
}
