/*
 * Socket event name strings for full text, single characters, enter, backspace, a successful join,
 * room updates and logic errors.
 */
package net.dalrovia.kunai.support;

public class SocketEvents {
    public static String RECEIVE_FULL_TEXT = "receiveFullText";
    public static String RECEIVE_SINLGE_CHAR = "receiveSingleChar";
    public static String RECEIVE_ENTER_KEY = "receiveEnterTrigger";
    public static String RECEIVE_BACKSPACE = "receiveBackTrigger";
    public static String SUCCESSFULY_JOINED = "successfulJoined";
    public static String ROOM_UPDATE = "roomUpdate";
    public static String LOGIC_ERROR = "lError";
}
