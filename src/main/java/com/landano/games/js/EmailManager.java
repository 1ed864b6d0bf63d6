/*
 * Builds an HTML recommendation email and passes it to the system chooser of apps that can handle
 * a send intent. openRecommendEmail assembles the subject and body, and
 * sendEmailWithSubjectAndBody wraps them in that intent. Both rely on MyApp.theContext, so
 * MyApp.init must have run before either is called.
 */
package com.landano.games.js;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

public class EmailManager {
	
	public static void openRecommendEmail() {
		String subject = "Super game!";
		// The body is built as HTML markup so that it can be converted to styled text with working
		// links before it is sent.
		String message = "<html>";
		
		message = message + "<br/>Super game to download:";
		message = message + "<br/><br/><a href='https://play.google.com/store/apps/details?id=com.landano.games.js'>Jump & Splash for Android</a> ";
		message = message + "<br/><br/>If you have an iPhone/iPad: <a href='http://itunes.apple.com/app/idYOUR_APP_STORE_ID' >Jump & Splash for iPhone/iPad</a>";

		message = message + "<br/><br/>Other apps by the same developer:";
		message = message + "<br/>+ <a href='https://play.google.com/store/apps/developer?id=Example%20Studio'>Android apps</a>";
		message = message + "<br/>+ <a href='https://itunes.apple.com/artist/id000000000'>iPhone/iPad apps</a>";
		message = message + "<br/>+ <a href='http://itunes.apple.com/fr/artist/examplestudio/id000000000?mt=12'>apps for Mac computers</a>";
		message = message + "<br/>+ <a href='http://www.windowsphone.com/en-us/search?q=examplestudio'>Windows Phone apps</a>";
		message = message + "</html>";
		
		sendEmailWithSubjectAndBody(subject, message);

	}
	
	private static void sendEmailWithSubjectAndBody(String subject, String body) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The text/html type limits the chooser to apps that declare they accept this kind of
		// content.
		emailIntent.setType("text/html");
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the markup into styled text, so the receiving app gets clickable
		// links rather than raw tags.
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		try {
			// If no installed app can handle the send intent, the ActivityNotFoundException is
			// caught and a short toast is shown instead of letting it escape.
			MyApp.theContext.startActivity(Intent.createChooser(emailIntent, "Email:"));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(MyApp.theContext, "No email app installed.", Toast.LENGTH_SHORT).show();
		}
	}

}
