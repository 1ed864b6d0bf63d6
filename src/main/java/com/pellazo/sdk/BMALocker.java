/*
 * Blocks the host app with a full-screen message and one button that opens BMA.BMA_LOCKER_URL with
 * ACTION_VIEW. BMAFs starts it when no ad arrives and BMA.BMA_APP_LOCKER is set, and it marks
 * itself displayed on creation. The Back key sends the whole task to the background instead of
 * closing this activity, so the user cannot step back into the host app.
 */
package com.pellazo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class BMALocker extends Activity {
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		BMA.BMA_LOCKER_DISPLAYED = true;

		context = getBaseContext();
		
		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		ll.setGravity(Gravity.CENTER);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(context);
		tv.setText(BMA.BMA_LOCKER_MESSAGE);
		tv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		ll.addView(tv);

		Button btn = new Button(context);
		btn.setText(BMA.BMA_LOCKER_BUTTON);
		// TableRow.LayoutParams extends LinearLayout's params, so it works here; only its 8-pixel
		// top margin is set.
		TableRow.LayoutParams lp = new TableRow.LayoutParams();
		lp.topMargin = 8;
		btn.setLayoutParams(lp);
		btn.setOnClickListener(openUrlListener);
		ll.addView(btn);
		
		
	    setContentView(ll);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back moves the task away and reports the key as unhandled; other keys get the default
	    // handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	moveTaskToBack(true);
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }

	    return false;
	}
	
	private View.OnClickListener openUrlListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			BMA.debug("Opening locker url");
		
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_VIEW);
			i.setData(Uri.parse(BMA.BMA_LOCKER_URL));
			// Failures, such as no app able to open the URL, are only logged.
			try {
				context.startActivity(i);
			} catch (Exception e) {
				BMA.debug("Cannot open locker url");
			}
		}
	};
}
