/*
 * Holds video encode and decode frame sizes, a frame rate as a numerator and denominator pair, and
 * two bitrate values; it stores what it is given without checks.
 */
package rs.tp.msharpchat.pjsip;

public class PjsipVideoParams {
    private int encFmtWidth;
    private int encFmtHeight;
    private int decFmtWidth;
    private int decFmtHeight;
    /**
     * The frame rate is fpsNum divided by fpsDenum, so the default 30 and 1 give 30 frames per
     * second.
     */
    private int fpsNum;
    private int fpsDenum;
    /**
     * The default sets maxBps to twice avgBps, 1024000 against 512000.
     */
    private long avgBps;
    private long maxBps;

    /**
     * Arguments go in field order: encoder size, decoder size, frame-rate pair, then average and
     * maximum rate; zero or negative values, including a zero denominator, are accepted.
     */
    public PjsipVideoParams(int inEncFmtWidth, int inEncFmtHeight, int inDecFmtWidht, int inDecFmtHeight, int inFpsNum, int inFpsDenum, long inAvgBps, long inMaxBps) {
        this.encFmtWidth = inEncFmtWidth;
        this.encFmtHeight = inEncFmtHeight;
        this.decFmtWidth = inDecFmtWidht;
        this.decFmtHeight = inDecFmtHeight;
        this.fpsNum = inFpsNum;
        this.fpsDenum = inFpsDenum;
        this.avgBps = inAvgBps;
        this.maxBps = inMaxBps;
    }

    /**
     * Default constructor with 240p video resolution
     */
    public PjsipVideoParams() {
        // Encoding and decoding both use 320x240.
        this(320, 240, 320, 240, 30, 1, 512000, 1024000);
    }

    public int getEncFmtWidth() {
        return encFmtWidth;
    }

    public void setEncFmtWidth(int encFmtWidth) {
        this.encFmtWidth = encFmtWidth;
    }

    public int getEncFmtHeight() {
        return encFmtHeight;
    }

    public void setEncFmtHeight(int encFmtHeight) {
        this.encFmtHeight = encFmtHeight;
    }

    public int getDecFmtWidth() {
        return decFmtWidth;
    }

    public void setDecFmtWidth(int decFmtWidth) {
        this.decFmtWidth = decFmtWidth;
    }

    public void setDecFmtHeight(int decFmtHeight) {
        this.decFmtHeight = decFmtHeight;
    }

    public int getDecFmtHeight() {
        return decFmtHeight;
    }

    public int getFpsNum() {
        return fpsNum;
    }

    public void setFpsNum(int fpsNum) {
        this.fpsNum = fpsNum;
    }

    public int getFpsDenum() {
        return fpsDenum;
    }

    public void setFpsDenum(int fpsDenum) {
        this.fpsDenum = fpsDenum;
    }

    public long getAvgBps() {
        return avgBps;
    }

    public void setAvgBps(long inAvgBps) {
        this.avgBps = inAvgBps;
    }

    public long getMaxBps() {
        return maxBps;
    }

    public void setMaxBps(long inMaxBps) {
        this.maxBps = inMaxBps;
    }
}
