/*
 * Carries one chat-style message with a numeric type and id, its content and content type, and
 * word meanings held either as a map or as one flattened string.
 */
package in.lordaza.blushedd.models;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private int MESSAGE_TYPE;
    private String CONTENT;
    private String CONTENT_TYPE;
    private int MESSAGE_ID;

    /**
     * Starts as an empty map, so the string-based constructors fall back to WORD_MEANINGS; the map
     * constructor replaces it with the given map, possibly null.
     */
    public Map<String, String> WORD_MEANINGS_MAP=new HashMap<>();

    private String WORD_MEANINGS;

    public Message() {
    }

    public Message(int MESSAGE_TYPE, String CONTENT, String CONTENT_TYPE) {
        this.MESSAGE_TYPE = MESSAGE_TYPE;
        this.CONTENT = CONTENT;
        this.CONTENT_TYPE = CONTENT_TYPE;
    }

    public Message(int MESSAGE_TYPE, String CONTENT, String CONTENT_TYPE,int MESSAGE_ID,String WORD_MEANINGS) {
        this.MESSAGE_TYPE = MESSAGE_TYPE;
        this.CONTENT = CONTENT;
        this.CONTENT_TYPE = CONTENT_TYPE;
        this.MESSAGE_ID=MESSAGE_ID;
        this.WORD_MEANINGS=WORD_MEANINGS;
    }
    public Message(int MESSAGE_TYPE, String CONTENT, String CONTENT_TYPE,int MESSAGE_ID,Map<String,String> WORD_MEANINGS_MAP) {
        this.MESSAGE_TYPE = MESSAGE_TYPE;
        this.CONTENT = CONTENT;
        this.CONTENT_TYPE = CONTENT_TYPE;
        this.MESSAGE_ID=MESSAGE_ID;
        this.WORD_MEANINGS_MAP=WORD_MEANINGS_MAP;
    }

    public int getMESSAGE_TYPE() {
        return MESSAGE_TYPE;
    }

    public void setMESSAGE_TYPE(int MESSAGE_TYPE) {
        this.MESSAGE_TYPE = MESSAGE_TYPE;
    }

    public String getCONTENT() {
        return CONTENT;
    }

    public void setCONTENT(String CONTENT) {
        this.CONTENT = CONTENT;
    }

    public String getCONTENT_TYPE() {
        return CONTENT_TYPE;
    }

    public void setCONTENT_TYPE(String CONTENT_TYPE) {
        this.CONTENT_TYPE = CONTENT_TYPE;
    }

    public int getMESSAGE_ID() {
        return MESSAGE_ID;
    }

    public void setMESSAGE_ID(int MESSAGE_ID) {
        this.MESSAGE_ID = MESSAGE_ID;
    }

    /**
     * Prefers the map: each entry becomes key~value followed by a backtick, so {a=x, b=y} gives
     * "a~x`b~y`" in the map's iteration order, returned once the counter reaches the map size. A
     * null or empty map yields the stored string instead.
     */
    public String getWORD_MEANINGS() {
        if(WORD_MEANINGS_MAP!=null&& !WORD_MEANINGS_MAP.isEmpty())
        {
            String conc="";
            int i=0;
            for (Map.Entry<String, String> entry : WORD_MEANINGS_MAP.entrySet()) {
                conc+= entry.getKey() + "~" + entry.getValue()+"`";
                i++;
                if(i==WORD_MEANINGS_MAP.size())
                {
                    Log.d("WORD_MEANINGS",conc);
                    return conc;
                }
            }
        }
        return WORD_MEANINGS;
    }

    /**
     * Sets only the fallback string; while the map has entries the getter ignores it.
     */
    public void setWORD_MEANINGS(String WORD_MEANINGS) {
        this.WORD_MEANINGS = WORD_MEANINGS;
    }
}
