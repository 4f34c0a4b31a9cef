/*
 * Holds three string constants whose values are the words "type", "forwardActivity" and "forward".
 */
package rs.tp.msharpchat.helper;

public class ForwardHelper {

    public static final String Forward_Chat_Message_Type = "type";
    public static final String Forward_To_Chat = "forwardActivity";
    public static final String Forward_From_Chat = "forward";
}
