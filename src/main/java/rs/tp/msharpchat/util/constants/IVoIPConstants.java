package rs.tp.msharpchat.util.constants;

/**
 * Interface contains important chat's application constants.
 */
public interface IVoIPConstants {
	/**
	 * Each value equals its own constant name.
	 */
	String CALLER_INFO = "CALLER_INFO";
	String USERNAME = "USERNAME";
}
