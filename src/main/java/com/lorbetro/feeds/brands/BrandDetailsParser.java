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
 * Parses a brand page or a search answer into a BrandDetailsMessage. Both are a channel with an
 * optional brand_name and up to two sections, category_street_snaps and category_other, each a
 * list of post elements (id, image, post_title, post_excerpt). A section missing from the answer
 * stays null.
 */
public class BrandDetailsParser {
	
	private final static String ROOT = "channel";
	private final static String BRAND_NAME = "brand_name";
	private final static String CATEGORY_STREET_SNAPS = "category_street_snaps";
	private final static String CATEGORY_OTHER = "category_other";
	private final static String POST = "post";
	private final static String ID = "id";
	private final static String IMAGE = "image";
	private final static String POST_TITLE = "post_title";
	private final static String POST_EXCERPT = "post_excerpt";
	
	/**
	 * idOrSearch is the brand id or search text the answer was asked for; the answer itself holds
	 * all that is read. Null input or malformed XML ends as a RuntimeException.
	 */
	public static BrandDetailsMessage parse(String mXmlHttpResourceString, String idOrSearch) {
		final BrandDetailsMessage brandDetailsMessage = new BrandDetailsMessage();
		final CategoryStreetSnapsMessage categoryStreetSnapsMessage = new CategoryStreetSnapsMessage();
		final CategoryOtherMessage categoryOtherMessage = new CategoryOtherMessage();
		
		RootElement root = new RootElement(ROOT);
		root.getChild(BRAND_NAME).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	brandDetailsMessage.setBrandName(body);
	        }
	    });
		
		Element streetSnaps = root.getChild(CATEGORY_STREET_SNAPS);
		streetSnaps.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attributes) {
	        	brandDetailsMessage.setCategoryStreetSnapsMessage(categoryStreetSnapsMessage);
	        }
	    });
		registerPosts(streetSnaps, categoryStreetSnapsMessage.getBrandDetailsPostMessages());
		
		Element other = root.getChild(CATEGORY_OTHER);
		other.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attributes) {
	        	brandDetailsMessage.setCategoryOtherMessage(categoryOtherMessage);
	        }
	    });
		registerPosts(other, categoryOtherMessage.getBrandDetailsPostMessages());
		
		try {
			InputStream is = new ByteArrayInputStream(mXmlHttpResourceString.getBytes("UTF-8"));  
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return brandDetailsMessage;
	}
	
	private static void registerPosts(Element category, final ArrayList<BrandDetailsPostMessage> messages) {
		Element post = category.getChild(POST);
		post.setStartElementListener(new StartElementListener(){
	        public void start(Attributes attributes) {
	        	messages.add(new BrandDetailsPostMessage());
	        }
	    });
		post.getChild(ID).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setId(body);
	        }
	    });
		post.getChild(IMAGE).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setImage(body);
	        }
	    });
		post.getChild(POST_TITLE).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setPostTitle(body);
	        }
	    });
		post.getChild(POST_EXCERPT).setEndTextElementListener(new EndTextElementListener(){
	        public void end(String body) {
	        	messages.get(messages.size() - 1).setPostExcerpt(body);
	        }
	    });
	}
}
