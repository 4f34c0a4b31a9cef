package rs.tp.msharpchat.helper;

/**
 * This class contains constants that will be used on showing message in-AppModel options
 */

public class MessageOptions {

    public static final int Delete = 0;
    public static final int Forward = 1;
    public static final int Copy = 2;
    public static final int Replay = 3;
}
