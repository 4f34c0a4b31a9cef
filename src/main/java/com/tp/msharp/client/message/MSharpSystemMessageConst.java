/*
 * String constants naming system message requests, so code that builds or matches these messages
 * can refer to one shared value instead of repeating literals.
 */
package com.tp.msharp.client.message;

public class MSharpSystemMessageConst {
  public static final String SALE_REQUEST_3 = "salerequest3";
  public static final String PRI_AUTH_REQUEST_3 = "preauthrequest3";
  public static final String POST_AUTH_REQUEST_3 = "postauthrequest3";
  public static final String SEND_PAYMENT_STATUS_REQUEST_3 = "sendpaymentstatusrequest3";
  public static final String UPDATE_ORDER_EMAIL_AND_ADDRESS_REQUEST_3 = "updateorderemailandaddressrequest3";
  public static final String PRODUCT_AVAILABILITY_REQUEST_3 = "productavailabilityrequest3";
}
