package rs.tp.msharpchat.helper;

/**
 * This class contains constants that will be used on showing edit options in message long press event
 */

public class EditOptions {

    public static final int Paste = 0;
}
