package rs.tp.msharpchat.payment.model;

/**
 * Outcome of a call to the payment web API: whether it succeeded and the error text the server
 * sent back.
 */
public class ApiResult {

    private boolean success;
    private String error;

    public ApiResult(boolean success, String error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
