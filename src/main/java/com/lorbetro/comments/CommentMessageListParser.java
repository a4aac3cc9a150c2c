/*
 * Turns a comments XML answer into a CommentsMessagesList using Android's SAX listener tree. Text
 * listeners on comment_content, author and date write into one shared CommentMessage. The end of
 * each comment appends a copy of it to a list, and the end of the channel hands that list to the
 * result. The whole tree must be built before Xml.parse runs, since the listeners fire only during
 * parsing.
 */
package com.lorbetro.comments;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parses the comments XML string responses from the server into CommentsMessagesList objects
 */
public class CommentMessageListParser {
	
	private final static String ROOT = "channel";
	private final static String COMMENT = "comment";
	
	private final static String COMMENT_CONTENT = "comment_content";
	private final static String AUTHOR = "author";
	private final static String DATE = "date";
	
	/**
	 * Builds a CommentsMessagesList from one channel document; null input or malformed XML end as
	 * a RuntimeException.
	 */
	public static CommentsMessagesList parse(String mXmlHttpResourceString) {
		final CommentsMessagesList commentsMessagesList = new CommentsMessagesList();
		final ArrayList<CommentMessage> messages = new ArrayList<CommentMessage>();
		final CommentMessage currentMessage = new CommentMessage();
		
		RootElement root = new RootElement(ROOT);
		
		Element commentItem = root.getChild(COMMENT);
		commentItem.setEndElementListener(new EndElementListener(){
			public void end() {
				// The copy is needed: adding currentMessage itself would put the same object in
				// the list N times, and every entry would show the last comment's fields.
				messages.add(currentMessage.copy());
			}
		});
		
		commentItem.getChild(COMMENT_CONTENT).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setCommentContent(body);
			}
		});
		commentItem.getChild(AUTHOR).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setAuthor(body);
			}
		});
		commentItem.getChild(DATE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setDate(body);
			}
		});
		
		root.setEndElementListener(new EndElementListener(){
			public void end() {
				commentsMessagesList.setCommentMessages(messages);
			}
		});
		
		try {
			// The string is encoded as UTF-8 and parsed as UTF-8, so non-ASCII text survives the
			// round trip.
			InputStream is = new ByteArrayInputStream(mXmlHttpResourceString.getBytes("UTF-8"));
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return commentsMessagesList;
	}
}
