package rs.tp.msharpchat.payment.model;

/**
 * API result that also carries the order id handed out by the server (-1 while none was given).
 */
public class ApiOrderResult extends ApiResult {

    private int orderId;

    public ApiOrderResult(boolean success, String error, int orderId) {
        super(success, error);
        this.orderId = orderId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
