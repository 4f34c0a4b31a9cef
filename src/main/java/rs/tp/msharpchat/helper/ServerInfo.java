package rs.tp.msharpchat.helper;

/**
 * This class contains data connected with server information like service (domain name), host, port, search and conference for multi chat.
 */
public class ServerInfo {
    /** Set (e.g. -Dmsharp.server.host=127.0.0.1) to point every server address below at another machine. */
    private static final String SERVER_HOST_SETTING = System.getProperty("msharp.server.host");
    public static String SERVICE = "service.example";
    public static String HOST = SERVER_HOST_SETTING != null ? SERVER_HOST_SETTING : "203.0.113.10";
    public static int PORT = 5522;
    public static int PORT_SSL = 5223;
    public static String certificatePassword = "CERTIFICATE_PASSWORD";
    public static String certificateFileName = "clientTruststore.pfx";
    public static String EMAIL_SUPPORT = "support@mail.example";
    public static String SEARCH = "search";
    public static String CONFERENCE = "conference";
    public static int FTP_SERVER_PORT = 8606;
    public static String FTP_SERVER_ADDRESS = SERVER_HOST_SETTING != null ? SERVER_HOST_SETTING : "192.168.15.244";
    public static String FTP_SERVER_LOGIN_USERNAME = "ftp-user";
    public static String FTP_SERVER_LOGIN_PASSWORD = "FTP_PASSWORD";
    public static String WOWZA_GO_CODER_LICENSE_KEY = "WOWZA_LICENSE_KEY";
    public static final String NTP_SERVER = "0.europe.pool.ntp.org";
    public static String ASTERISK_HOST = SERVER_HOST_SETTING != null ? SERVER_HOST_SETTING : "203.0.113.10";
    public static String ASTERISK_CERTIFICATE = "root.cert.pem";
    public static int ASTERISK_PORT   = 3060;
    public static String ECHO_TEST_NUMBER = "ECHOTEST001";
}
