/*
 * Static helpers that make one platform call inside a try block and swallow any Exception,
 * returning an empty string or doing nothing.
 */
package com.pellazo.sdk;

import android.view.animation.Animation;
import android.widget.ListView;

import org.w3c.dom.Node;

public class BMAWrapper {
	
	static String getTextContent(Node node) {	
		try {			
			return node.getTextContent();
		} catch (Exception e) {
			return "";
		}
	}
	
	static void scrollTo(ListView _listView, int _position)
	{	
		// scroll to specified position
		
		try {
    		// Scrolls two rows past the requested position.
    		_listView.smoothScrollToPosition(_position + 2);
    	} catch (Exception e) {
    		return;
    	}		
	}
	
	static void cancel(Animation anim)
	{	
		// cancel animation
		
		try {
			anim.cancel();
		} catch (Exception e) {
			return;
		}		
	}
}
