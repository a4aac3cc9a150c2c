/*
 * Builds a list of PopularBrandsMessage objects from a channel of brand elements using Android's
 * SAX listener tree. Each brand start appends a fresh message, and the id, name and count text
 * listeners write into the last message in the list, so every field lands on the brand that
 * encloses it. Count is kept as text.
 */
package com.lorbetro.feeds.brands;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import org.xml.sax.Attributes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the popular brands answer, a channel of brand elements (id, name, count), into a list of
 * PopularBrandsMessage objects.
 */
public class PopularBrandParser {
	
	private final static String ROOT = "channel";
	private final static String BRAND = "brand";
	private final static String ID = "id";
	private final static String NAME = "name";
	private final static String COUNT = "count";
	
	/**
	 * Null input or malformed XML ends as a RuntimeException.
	 */
	public static ArrayList<PopularBrandsMessage> parse(String mXmlHttpResourceString) {
		final ArrayList<PopularBrandsMessage> messages = new ArrayList<PopularBrandsMessage>();
		
		RootElement root = new RootElement(ROOT);
		Element brand = root.getChild(BRAND);
		// The message is appended when the brand starts rather than when it ends, so the child
		// listeners below always find an element at size() - 1, since they fire only inside a
		// brand.
		brand.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attributes) {
	        	messages.add(new PopularBrandsMessage());
	        }
	    });
		brand.getChild(ID).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setId(body);
	        }
	    });
		brand.getChild(NAME).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setName(body);
	        }
	    });
		brand.getChild(COUNT).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setCount(body);
	        }
	    });
		
		try {
			InputStream is = new ByteArrayInputStream(mXmlHttpResourceString.getBytes("UTF-8"));  
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// A channel with no brand elements gives an empty list, not null.
		return messages;
	}
}
