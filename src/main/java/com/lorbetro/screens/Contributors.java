/*
 * Shows the contributors text and a button that starts an email to an address from a string
 * resource, passing null for the remaining sendEmail arguments.
 */
package com.lorbetro.screens;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

public class Contributors extends BaseActivity {
	// for loading strings only
	private Resources mResources;	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contributors);
        
		// get resources
		mResources = this.getResources();
		
		TextView contributorsText1 = (TextView) findViewById(R.id.contributorsText1);
		// Html.fromHtml turns the markup in the resource into styled text, so tags appear as
		// formatting rather than literally.
		contributorsText1.setText(Html.fromHtml(mResources.getString(R.string.contributors_text1)));

        Button contributorsEmail1 = (Button) findViewById(R.id.contributorsEmail1);
        contributorsEmail1.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Send email
        		CommonActions.sendEmail(Contributors.this, mResources.getString(R.string.link_url_tokyo_fashion_on_email), null, null, null);
    		}
       });
    }
    
}
