/*
 * Holds the list of comment messages parsed from a feed; the getter hands back the stored list
 * itself.
 */
package com.lorbetro.comments;

import java.util.ArrayList;

public class CommentsMessagesList {
	
	private ArrayList<CommentMessage> mCommentMessageArrayList;
	
	public ArrayList<CommentMessage> getCommentMessages() {
    	return mCommentMessageArrayList;
    }
	
	public void setCommentMessages(ArrayList<CommentMessage> commentMessageArrayList) {
		mCommentMessageArrayList = commentMessageArrayList;
    }
	
	public CommentsMessagesList copy() {
		CommentsMessagesList copy = new CommentsMessagesList();
		// The copy shares the same ArrayList, so edits through either object show in both.
		copy.mCommentMessageArrayList = this.mCommentMessageArrayList;
		return copy;
	}
}
