package rs.tp.msharpchat.payment.model;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * Object meant to be handed to a WebView so page scripts can call its annotated methods.
 */
public class JsPaymentInterface {

    Context context;
    /**
     * Instantiate the interface and set the context
     */
    public JsPaymentInterface(Context inContext) {
        context = inContext;
    }

    /**
     * Exposed to JavaScript; does nothing.
     */
    @JavascriptInterface
    public void paymentFinished(final String pan, final String expirationMonth, final String expirationYear, final String securityCode) {

    }
}
