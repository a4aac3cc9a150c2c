/*
 * Holds one parsed comment as three strings, all null until set; CommentMessageListParser fills
 * one shared instance and stores copy() snapshots of it.
 */
package com.lorbetro.comments;

/**
 * Contains the data of one comment: its text, its author's name and its date
 */
public class CommentMessage {
	
	private String mCommentContent;
	private String mAuthor;
	private String mDate;
	
	public String getCommentContent() {
		return mCommentContent;
	}
	public void setCommentContent(String commentContent) {
		this.mCommentContent = commentContent;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	public void setAuthor(String author) {
		this.mAuthor = author;
	}
	
	public String getDate() {
		return mDate;
	}
	public void setDate(String date) {
		this.mDate = date;
	}
	
	/**
	 * Copies each field into a new object. Strings are immutable, so the copy keeps its values
	 * when the parser goes on to change the original for the next comment.
	 */
	public CommentMessage copy() {
		CommentMessage copy = new CommentMessage();
		copy.mCommentContent = this.mCommentContent;
		copy.mAuthor = this.mAuthor;
		copy.mDate = this.mDate;
		return copy;
	}
}
