/*
 * A container that coordinates four child panels found by id after inflation: seeker, flicker,
 * speed and action. dial, speedToggle and speed each close one of the dial or the speed panel
 * before opening the other, so these methods never leave both open. toggle shows the seeker and
 * action panels when the seeker, action and speed panels all report inactive, and otherwise hides
 * all four.
 */
package net.pritavo.slowplay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class OpePanel extends LinearLayout {
    
    private static final String Tag = "<< OpePanel >>";
    
    private SeekerPanel     seeker_     = null;
    private Flicker         flicker_    = null;
    private SpeedPanel      speed_      = null;
    private ActionPanel     action_     = null;
    
    public OpePanel( final Context context) {
        super( context);
    }
    public OpePanel( final Context context, final AttributeSet attrs) {
        super( context, attrs);
    }
    public OpePanel( final Context context, final AttributeSet attrs, final int defStyle) {
        super( context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Every id must resolve, or the methods below throw NullPointerException on the null
        // panel.
        seeker_ =   (SeekerPanel)       findViewById( R.id.seekerpanel);
        flicker_ =  (Flicker)           findViewById( R.id.flicker);
        speed_ =    (SpeedPanel)        findViewById( R.id.speedpanel);
        action_ =   (ActionPanel)       findViewById( R.id.actionpanel);
    }
    
    public void dial() {
        // スピード調整を閉じる
        speed_.active( false);
        flicker_.toggle();
    }
    
    public void speedToggle() {
        // ダイアルを閉じる
        flicker_.active( false);
        speed_.toggle();
    }

    public void speed() {
        // ダイアルを閉じる
        flicker_.active( false);
        speed_.active( true);
    }
    
    public void active() {
        
        seeker_.active( true);
        action_.active( true);
    }
    public void deactive() {
        
        seeker_.active( false);
        action_.active( false);
        speed_.active( false);
        flicker_.active( false);
    }
    public void toggle() {
        
        // The flicker dial is not checked here, so a visible dial alone still counts as inactive
        // and leads to active().
        if ( !seeker_.active() && !action_.active() && !speed_.active())
            active();
        else
            deactive();
    }

}
