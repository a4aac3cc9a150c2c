/*
 * Parses an XML string whose root is channel and returns an ErrorMessage holding the text of a
 * direct error child, read through Android SAX listeners. If several error children exist the last
 * one wins; if there is none the error stays null.
 */
package com.lorbetro.comments;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ErrorMessageParser {
	
	private static final String ROOT = "channel";
    private static final String ERROR = "error";
    
    public static ErrorMessage parse(String mXmlHttpResourceString) {
        final ErrorMessage errorMessage = new ErrorMessage();

        RootElement root = new RootElement(ROOT);
        Element error = root.getChild(ERROR);
        
        // Fires as each error element closes, with its whole text body.
        error.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
                errorMessage.setError(body);
            }
        });
        
        try {
            InputStream is = new ByteArrayInputStream(mXmlHttpResourceString.getBytes("UTF-8"));
            Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a null input string, reaches
            // the caller as a RuntimeException.
            throw new RuntimeException(e);
        }
        
        return errorMessage;
    }
}
