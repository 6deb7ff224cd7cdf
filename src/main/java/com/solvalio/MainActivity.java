/*
 * Shows a QPDFNotesView as the whole screen and, once the view's posted task runs on the UI
 * thread, loads the asset "evi.pdf" into it through the view's loadDocument.
 */
package com.solvalio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.solvalio.notes.QPDFNotesView;

import java.io.IOException;

public class MainActivity extends Activity {

	QPDFNotesView viewer;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
        	// The notes view is a viewer with the annotation tools; it is kept in the viewer field.
        	final QPDFNotesView viewerView = new QPDFNotesView(this);
        	viewer = viewerView;
        	viewerView.setActivity(this);
        	setContentView(viewerView);
        	
        	 // View.post queues the task to run on the UI thread after onCreate returns, so the
        	 // document is loaded later, not during setup.
        	 viewerView.post(new Runnable() {
               @Override
               public void run() {
                 try {
                     viewerView.loadDocument(getAssets().open("evi.pdf"));
                 } catch (IOException e) {
                   // A failure to open the asset is only printed, and nothing is loaded into the
                   // view.
                   e.printStackTrace();
                 }
               }
           });
        	
        }
        catch (Exception ex)
        {
        	// Any exception from building or installing the view is logged with its full stack
        	// trace and not rethrown.
        	Log.e("exception", Log.getStackTraceString(ex) );
        }
	}
}
