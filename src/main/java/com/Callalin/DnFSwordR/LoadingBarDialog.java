/*
 * Shows a full-screen, untitled dialog with a transparent window background whose loading layout
 * displays the text given to the constructor. The text is kept only until onCreate, which inflates
 * the layout and puts the text into the loadingString view.
 */
package com.Callalin.DnFSwordR;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

class LoadingBarDialog extends Dialog 
{
	private String m_text;
	private ProgressBar loadingBar; 
	private TextView loadingString = null;	
	
    public LoadingBarDialog(Context context, String str) {
        super(context);
        m_text = str;
    } 

    @Override
    protected void onCreate(Bundle savedInstanceState) {     
    	 // Must run before setContentView, because Android rejects window features requested after
    	 // content has been added.
    	 requestWindowFeature(Window.FEATURE_NO_TITLE);
         getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
         setContentView(R.layout.loadingbar);
         
         // Set after the content view so the window fills the screen instead of wrapping the
         // layout.
         getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
         getWindow().setFlags(
                 WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);

          
         loadingBar = (ProgressBar)findViewById(R.id.ProgressBar02);
       
         loadingString = (TextView)findViewById(R.id.loadingString);
         loadingString.setText(m_text);
    }
    	
    public void setProgress(int value)
    {
    }
}
