/*
 * An Activity that shows the guide layout and returns the state of its checkbox as the result. The
 * result starts as RESULT_OK. Each checkbox click sets RESULT_CANCELED when the box is checked and
 * RESULT_OK when it is not, and guideCancel finishes with the last result set.
 */
package net.pritavo.slowplay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import net.pritavo.libs.ErrorReport;

/*
 * 操作ガイドを表示します。
 */
public class Guidance extends Activity {
    
    private static final String Tag = "<< Guidance >>";
    
    public Guidance() {
        
        ErrorReport.setup( BuildConfig.DEBUG);
        ErrorReport.d( Tag, "\n\n/*------------------------------------*/");
        ErrorReport.d( Tag, "  SlowPlay.Guide Start !!" );
        ErrorReport.d( Tag, "/*------------------------------------*/\n\n");
    }
    @Override
    public void onCreate( final Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        
        setContentView( R.layout.guide);
        setResult( RESULT_OK);
    }
    
    public void guideOnClick( final View view) {
        
        // The view passed in must be a CheckBox, or the cast throws.
        setResult( ((CheckBox)view).isChecked() ? RESULT_CANCELED : RESULT_OK);
    }
    public void guideCancel( final View view) {
        
        finish();
    }
}
