/*
 * Turns an XML string into one PostDetailsMessage using Android's SAX element listeners. When a
 * child of channel/post reaches its end tag, its text goes to the matching setter. Missing
 * elements therefore leave their fields null, and repeated ones keep the last value.
 */
package com.lorbetro.feeds.general;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PostDetailsParser{

	private static final String ROOT 			= "channel";
	private static final String POST			= "post";
	private static final String ID				= "id";
	private static final String URL_POST		= "url_post";
	private static final String NAME			= "name";
	private static final String DATE 			= "date";
	private static final String POST_CONTENT 	= "post_content";

	public static PostDetailsMessage parse(String mXmlHttpResourceString){
		final PostDetailsMessage postDetailsMessage = new PostDetailsMessage();
		// Only elements nested as channel > post > field are matched; anything else in the
		// document is ignored.
		RootElement root = new RootElement(ROOT);
		Element post_details = root.getChild(POST);

		post_details.getChild(ID)				.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				postDetailsMessage.setId(body);
			}
		});
		post_details.getChild(URL_POST)			.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				postDetailsMessage.setUrlPost(body);
			}
		});
		post_details.getChild(NAME)				.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				postDetailsMessage.setName(body);
			}
		});
		post_details.getChild(DATE)				.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				postDetailsMessage.setDate(body);
			}
		});
		post_details.getChild(POST_CONTENT)		.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				postDetailsMessage.setPostContent(body);
			}
		});

		try {
			// The string is encoded as UTF-8 bytes so that the byte stream matches the encoding
			// declared to the parser.
			InputStream is = new ByteArrayInputStream(mXmlHttpResourceString.getBytes("UTF-8"));
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// Any failure, such as malformed XML, is rethrown unchecked, so callers never receive
			// a partly filled message.
			throw new RuntimeException(e);
		}

		return postDetailsMessage;
	}
}
