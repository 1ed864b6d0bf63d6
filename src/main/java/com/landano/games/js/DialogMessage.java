/*
 * Holds the strings for one two-button dialog: a key, title, message and two button labels, all
 * set by the constructor.
 */
package com.landano.games.js;

class DialogMessage {
	public String message;
	public String title;
	public String button1String;
	public String button2String;
	public String keyString;
	
	public DialogMessage(String keyStringP, String titleP, String messageP, String button1StringP, String button2StringP){
		message = messageP;
		title = titleP;
		button1String = button1StringP;
		button2String = button2StringP;
		keyString = keyStringP;
	}

}
