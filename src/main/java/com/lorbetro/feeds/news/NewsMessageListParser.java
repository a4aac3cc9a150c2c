/*
 * Turns a news XML string into a NewsMessagesList using android.sax listeners. Listeners are
 * registered on a tree of expected elements and fire as the parser reaches each element's end tag.
 * Field texts fill one shared working message, and each closing post tag stores a copy of it. The
 * collected list is attached only when the channel root closes. Xml.parse runs synchronously, so
 * the result is complete when the method returns.
 */
package com.lorbetro.feeds.news;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the News XML string responses from the server into NewsMessagesList objects
 */
class NewsMessageListParser {
	
	/**
	 * android.sax matches names exactly and only as direct children. page_count and post must sit
	 * directly under a document root named channel, and each field must sit directly under post,
	 * including the hyphen in "snippet-intro".
	 */
	private final static String ROOT = "channel";
	private final static String PAGE_COUNT = "page_count";
	private final static String POST = "post";
	
	private final static String ID = "id";
	private final static String URL_POST = "url_post";
	private final static String NAME = "name";
	private final static String LIST_IMAGE = "list_img";
	private final static String FRONT_IMAGE = "front_img";
	private final static String DATE = "date";
	private final static String SNIPPET_INTRO = "snippet-intro";
	
	public NewsMessageListParser() {
	}
	
	public static NewsMessagesList parse(String mXmlHttpResourceString) {
		final NewsMessagesList newsMessagesList = new NewsMessagesList();
		final ArrayList<NewsMessage> messages = new ArrayList<NewsMessage>();
		// One mutable message is reused for every post. Its texts are reset after each post, so a
		// post lacking an element gets none; a post lacking a date keeps the previous post's date.
		// Categories are not read here and stay null.
		final NewsMessage currentMessage = new NewsMessage();
		
		RootElement root = new RootElement(ROOT);
		
		root.getChild(PAGE_COUNT).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	// Non-numeric text throws NumberFormatException inside the parse, and it is
	        	// rewrapped by the catch below.
	        	newsMessagesList.setPageCount(body);	
	        }
	    });
	    
	    Element postDetailsItem = root.getChild(POST); //REGISTER WHEN A POST ELEMENT IS COMPLETED
	    postDetailsItem.setEndElementListener(new EndElementListener(){
	        public void end() {
	        	// The copy is needed because the working object is reset and reused for the next
	        	// post. Resetting replaces field references, so values already stored in the copy
	        	// are unaffected.
	        	messages.add(currentMessage.copy());
	        	currentMessage.setId(null);
	        	currentMessage.setUrlPost(null);
	        	currentMessage.setName(null);
	        	currentMessage.setListImage(null);
	        	currentMessage.setFrontImage(null);
	        	currentMessage.setSnippetIntro(null);
	        }
	    });

	    postDetailsItem.getChild(ID).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	currentMessage.setId(body);
	        }
	    });	    
	    postDetailsItem.getChild(URL_POST).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	currentMessage.setUrlPost(body);
	        }
	    });	    
	    postDetailsItem.getChild(NAME).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	currentMessage.setName(body);
	        }
	    });	    
	    postDetailsItem.getChild(LIST_IMAGE).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	currentMessage.setListImage(body);
	        }
	    });	    
	    postDetailsItem.getChild(FRONT_IMAGE).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	currentMessage.setFrontImage(body);
	        }
	    });	    
	    postDetailsItem.getChild(DATE).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	// A malformed date throws from here and stops the whole parse.
	        	currentMessage.setDate(body);
	        }
	    });	    
	    postDetailsItem.getChild(SNIPPET_INTRO).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	currentMessage.setSnippetIntro(body);
	        }
	    });	    
	    
		root.setEndElementListener(new EndElementListener(){
	        public void end() {
	        	// Runs only when channel ends. If the document root has another name, no listener
	        	// fires and getNewsMessages stays null.
	        	newsMessagesList.setNewsMessages(messages);
	        }
	    });
		
		try {
			// The string is encoded to UTF-8 and declared as UTF-8, so both sides agree. Any
			// failure, including exceptions thrown by the listeners, is rethrown unchecked.
			InputStream is = new ByteArrayInputStream(mXmlHttpResourceString.getBytes("UTF-8"));  
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return newsMessagesList;
	}
}
