package com.lorbetro.feeds.snaps;

import com.lorbetro.feeds.general.Brand;
import com.lorbetro.feeds.general.Image;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SnapsMessageListParser.java
 * Purpose: Parse the Tokyo Fashion - Snaps XML to a list of snaps message objects.
 */

public class SnapsMessageListParser {

    private static final String POST = "post";
    private static final String ID = "id";
    private static final String URL_POST = "url_post";
    private static final String DATE = "date";
    private static final String NAME = "name";
    private static final String IMAGE = "image";
    private static final String IMAGE_TWO = "image2";
    private static final String IMAGE_BIG = "image_big";
    private static final String ALT = "alt";
    private static final String IMAGES = "images";
    private static final String SRC = "src";
    private static final String SRC_BIG = "src_big";
    private static final String BRANDS = "brands";
    private static final String LOCATION = "location";

    /**
     * Alt text used for an image whose alt element is empty.
     */
    private static final String NONE = "None";


    /**
     * Parses a Snaps feed (tokyo fashion snaps) XML stream.
     * @param mXmlHttpResourceString - The Snaps feed XML stream.
     * @return SnapsMessageList - A list of SnapsMessage objects as a result of the parse.
     */
    public static SnapsMessagesList parse(String mXmlHttpResourceString) {
        SnapsMessagesList snapsMessagesList = new SnapsMessagesList();
        List<SnapsMessage> messages = new ArrayList<SnapsMessage>(); // use in SnapsMessagesList
        
        // used for retrieving individual message objects
        SnapsMessage currentMessage = null;
        
        // used for retrieving individual image objects stored in message.images
        Image currentImage = null;
        
        // used for retrieving individual brand objects stored in message.brands
        Brand currentBrand = null;

        //used for post generation in pairs
        List<SnapsMessagesList.SnapsMessagePair> snapsMessagePairsList = new ArrayList<SnapsMessagesList.SnapsMessagePair>();
        SnapsMessagesList.SnapsMessagePair currentPair = new SnapsMessagesList.SnapsMessagePair();

        try {

            // Create the DocumentBuilderFactory for building the
            // document objects.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

            // Do not resolve external entities where the parser supports turning them off
            try {
                // Stops external entities from being resolved while parsing feed text. A parser
                // that lacks these features throws here, and parsing then goes on with its
                // defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }

            // Retrieve the document builder for building the
            // document objects.
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Parse the XML and retrieve the XML Document object
            // representation.
            Document dom = builder.parse(new InputSource(
                        new StringReader(mXmlHttpResourceString)));

            // retrieve the root document element
            Element root = dom.getDocumentElement();

            try{
                //retrieve results meta data
                Node child = root.getFirstChild();
                //parse the page-count
                Node pageCountNode = child.getFirstChild();
                // The page count is the text of the first child of the root's first child. Any
                // failure is swallowed and the count stays 0. Failures include a whitespace text
                // node in that place or a non-numeric value.
                snapsMessagesList.setPageCount(pageCountNode.getTextContent());
            }catch(Exception e){
                //todo: improve this...
            }

            // retrieve all the posts (messages)
            NodeList posts = root.getElementsByTagName(POST);
            for (int i = 0; i < posts.getLength(); i++) {
                // instantiate a new current post object for populating its data members
                currentMessage = new SnapsMessage();
                
                Node node = posts.item(i);
                NodeList values = node.getChildNodes();

                // Whitespace between elements shows up as text nodes named "#text". They match no
                // tag and are passed over.
                for (int j = 0; j < values.getLength(); j++) {
                    Node elem = values.item(j);
                    String tag = elem.getNodeName();
                    
                    // An empty element has no first child, so getFirstChild() is null and the
                    // resulting exception ends the whole parse. Only image alt and location
                    // tolerate empty elements.
                    if (tag.equalsIgnoreCase(ID))
                        currentMessage.setId(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(URL_POST))
                        currentMessage.setUrlPost(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(DATE))
                        currentMessage.setDate(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(NAME))
                        currentMessage.setName(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(IMAGE))
                        currentMessage.setImage(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(IMAGE_TWO))
                        currentMessage.setImageTwo(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(IMAGE_BIG))
                        currentMessage.setImageBig(elem.getFirstChild().getTextContent());
                    else if (tag.equalsIgnoreCase(ALT))
                        currentMessage.setAlt(elem.getFirstChild().getTextContent());
                        
                    else if (tag.equalsIgnoreCase(IMAGES)) {
                        ArrayList<Image> images = new ArrayList<Image>();
                        NodeList imageNodes = elem.getChildNodes();
                        for(int k = 0; k < imageNodes.getLength(); k++){
                            // whitespace between the image elements is no image
                            if (imageNodes.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
                            currentImage = new Image();
                            NodeList imageChildren = imageNodes.item(k).getChildNodes();
                            for(int l = 0; l < imageChildren.getLength(); l++){
                                Node imageChild = imageChildren.item(l);
                                String imageChildTag = imageChild.getNodeName();
                                if(imageChildTag.equalsIgnoreCase(SRC)){
                                    currentImage.setSrc(imageChild.getFirstChild().getTextContent());
                                }else if(imageChildTag.equalsIgnoreCase(SRC_BIG)){
                                    currentImage.setSrcBig(imageChild.getFirstChild().getTextContent());
                                }else if(imageChildTag.equalsIgnoreCase(ALT)){
                                    try{
                                        currentImage.setAlt(imageChild.getFirstChild().getTextContent());
                                    }catch(Exception e){
                                        currentImage.setAlt(NONE);
                                    }
                                }
                            }
                            images.add(currentImage);
                        }
                        currentMessage.setImages(images);
                        
                    } else if (tag.equalsIgnoreCase(BRANDS)) {
                        ArrayList<Brand> brands = new ArrayList<Brand>();
                        NodeList brandNodes = elem.getChildNodes();
                        for(int m = 0; m < brandNodes.getLength(); m++){
                            // whitespace between the brand elements is no brand
                            if (brandNodes.item(m).getNodeType() != Node.ELEMENT_NODE) continue;
                            currentBrand = new Brand();
                            NodeList brandChildren = brandNodes.item(m).getChildNodes();
                            for(int n = 0; n < brandChildren.getLength(); n++){
                                Node brandChild = brandChildren.item(n);
                                String brandChildTag = brandChild.getNodeName();
                                if(brandChildTag.equalsIgnoreCase(ID)){
                                    currentBrand.setId(brandChild.getFirstChild().getTextContent());
                                }else if(brandChildTag.equalsIgnoreCase(NAME)){
                                    // The brand's name element is stored as its category.
                                    currentBrand.setCategory(brandChild.getFirstChild().getTextContent());
                                }
                            }
                            brands.add(currentBrand);
                        }
                        currentMessage.setBrands(brands);
                        
                    } else if (tag.equalsIgnoreCase(LOCATION)) {
                        try{
                            currentMessage.setLocation(elem.getFirstChild().getTextContent());
                        }catch(NullPointerException e){
                            // Only a null pointer is caught, which is the case of an empty
                            // location element.
                            currentMessage.setLocation("Location Unknown");
                            // todo: use proper translation for this.
                        }
                    }
                }
                //add the newly instantiated and populated SnapsMessage object to the list
                messages.add(currentMessage);

                // Messages are grouped two at a time in feed order: five posts give (1,2), (3,4),
                // (5,null). A full pair is stored only when a third message needs a new pair.
                if (currentPair.mSnapsMessageOne == null) {
                    currentPair.mSnapsMessageOne = currentMessage;
                }else if(currentPair.mSnapsMessageTwo == null){
                    currentPair.mSnapsMessageTwo = currentMessage;
                }else{
                    //dump current pair into pair list
                    snapsMessagePairsList.add(currentPair);
                    //instantiate new pair
                    currentPair = new SnapsMessagesList.SnapsMessagePair();
                    currentPair.mSnapsMessageOne = currentMessage;
                }


            }
            //the last pair still needs adding to the list, even if it is not complete.
            if (currentPair.mSnapsMessageOne != null) {
                // With no posts the first slot stays null and the pairs list stays empty.
                snapsMessagePairsList.add(currentPair);
            }
            //add over to the list
            snapsMessagesList.setSnapsMessages(messages);
            //and set the pairs list
            snapsMessagesList.setSnapsMessagePairs(snapsMessagePairsList);

        } catch (Exception e) {
            // Any failure, including malformed XML or an empty required element, becomes
            // unchecked, and no partial list is returned.
            throw new RuntimeException(e);
        }

        //done
        return snapsMessagesList;
    }
}
