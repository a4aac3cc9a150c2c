package com.lorbetro.feeds.snaps;

import java.util.ArrayList;
import java.util.List;

/**
 * SnapsMessagesList.java
 * Purpose: Simple data class for holding a list of Snaps Messages + meta data if necessary.
 */

public class SnapsMessagesList {
    private int mPageCount;
    private List<SnapsMessage> mSnapsMessageList;
    private List<SnapsMessagePair> mSnapsMessagePairs;

    /**
     * getter: mPageCount
     * @return the value of mPageCount
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * setter: mPageCount
     * @param pageCount
     */
    public void setPageCount(String pageCount) {
        // This throws NumberFormatException for null or non-numeric text. The parser swallows it,
        // leaving the count at 0.
        this.mPageCount = Integer.parseInt(pageCount);
    }

    /**
     * getter: mSnapsMessageList
     * @return the value of mSnapsMessageList
     */
    public List<SnapsMessage> getSnapsMessages() {
        return mSnapsMessageList;
    }

    /**
     * setter: mSnapsMessageList
     * @param snapsMessageList
     */
    public void setSnapsMessages(List<SnapsMessage> snapsMessageList) {
        this.mSnapsMessageList = snapsMessageList;
    }

    /**
     * SnapsMessagesList.copy();
     * Simple copy operation that will return a copy of SnapsMessagesList.
     * @return Snaps Messages List object
     */
    public SnapsMessagesList copy(){

        SnapsMessagesList s = new SnapsMessagesList();
        s.mPageCount = this.mPageCount;
        // The copy shares the same message list and leaves pairs unset. They are rebuilt from that
        // list on the first getSnapsMessagePairs() call.
        s.mSnapsMessageList = this.mSnapsMessageList;

        return s;
    }

    public List<SnapsMessagePair> getSnapsMessagePairs() {
        // Pairs are built once, on first use, and returned as null while no message list is set.
        // Later changes to the message list do not update them.
        if(mSnapsMessagePairs == null && mSnapsMessageList != null){
            mSnapsMessagePairs = this.getSnapsMessagesInPairs();
        }
        return mSnapsMessagePairs;
    }

    public void setSnapsMessagePairs(List<SnapsMessagePair> snapsMessagePairs) {
        this.mSnapsMessagePairs = snapsMessagePairs;
    }

    /**
     * This requires a non-null message list. It groups the same way as the parser, so three
     * messages give (1,2), (3,null).
     */
    public List<SnapsMessagePair> getSnapsMessagesInPairs() {
        List<SnapsMessagePair> snapsMessagePairList = new ArrayList<SnapsMessagePair>();
        SnapsMessagePair currentPair = new SnapsMessagePair();

        for (int i = 0; i < mSnapsMessageList.size(); i++) {
            if (currentPair.mSnapsMessageOne == null) {
                currentPair.mSnapsMessageOne = mSnapsMessageList.get(i);
            }else if(currentPair.mSnapsMessageTwo == null){
                currentPair.mSnapsMessageTwo = mSnapsMessageList.get(i);
            }else{
                // dump current pair
                snapsMessagePairList.add(currentPair);
                // instantiate new pair
                currentPair = new SnapsMessagePair();
                currentPair.mSnapsMessageOne = mSnapsMessageList.get(i);
            }
        }
        // dump the final pair into the pairs array, even if it is incomplete.
        if (currentPair.mSnapsMessageOne != null) {
            snapsMessagePairList.add(currentPair);
        }
        // done
        return snapsMessagePairList;
    }

    /**
     * mSnapsMessageTwo is null in the last pair when the message count is odd.
     */
    public static class SnapsMessagePair{
        public SnapsMessage mSnapsMessageOne;
        public SnapsMessage mSnapsMessageTwo;

        public SnapsMessagePair(){};

        public SnapsMessagePair(SnapsMessage snapsMessageOne, SnapsMessage snapsMessageTwo){
            this.mSnapsMessageOne = snapsMessageOne;
            this.mSnapsMessageTwo = snapsMessageTwo;
        }

        /**
         * The two messages are shared, not copied.
         */
        public SnapsMessagePair(SnapsMessagePair snapsMessagePair){
            this.mSnapsMessageOne = snapsMessagePair.mSnapsMessageOne;
            this.mSnapsMessageTwo = snapsMessagePair.mSnapsMessageTwo;
        }
    }
}
