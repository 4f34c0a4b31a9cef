/*
 * Delivery states of a message, grouped into receive, send and general kinds, each with a rank
 * inside its kind. getResolvedStatus decides which state wins when a new one arrives, so a state
 * can move only forward within its own kind, while general states override any state.
 */
package com.tp.msharp.client.message;

import android.util.Log;

public enum MSharpMessageStatus{
  RECEIVING           (MSharpMessageStatus.RECV_STATUS_TYPE, 1),
  RECEIVED            (MSharpMessageStatus.RECV_STATUS_TYPE, 2),
  READ_TO_BE_SENT     (MSharpMessageStatus.RECV_STATUS_TYPE, 3),
  READ                (MSharpMessageStatus.RECV_STATUS_TYPE, 4),
  SENDING             (MSharpMessageStatus.SEND_STATUS_TYPE, 0),
  SENT                (MSharpMessageStatus.SEND_STATUS_TYPE, 1),
  DELIVERED_TO_SERVER (MSharpMessageStatus.SEND_STATUS_TYPE, 2),
  DELIVERED_TO_CONTACT(MSharpMessageStatus.SEND_STATUS_TYPE, 3),
  SEEN                (MSharpMessageStatus.SEND_STATUS_TYPE, 4),
  CANCELED            (MSharpMessageStatus.GENERAL_STATUS_TYPE, 0),
  DUPLICATE           (MSharpMessageStatus.GENERAL_STATUS_TYPE, 0),
  REQUEST_READ        (MSharpMessageStatus.GENERAL_STATUS_TYPE, 0),
  DO_NOT_SEND_STATUS_REQUEST(MSharpMessageStatus.GENERAL_STATUS_TYPE, 0);
  /*
    Receiving -> Received -> Read to be sent -> Read
    Sending -> Sent -> Delivered to server -> Delivered to contact
  */

  private static final int RECV_STATUS_TYPE = 0;
  private static final int SEND_STATUS_TYPE = 1;
  private static final int GENERAL_STATUS_TYPE = 2;
  private final int statusType;
  private final int statusPriority;

  MSharpMessageStatus(int inStatusType, int inStatusPriority){
    statusType = inStatusType;
    statusPriority = inStatusPriority;
  }

  /**
   * Returns the state to keep when inStatus arrives. General states always win, a same-kind state
   * wins when its rank is equal or higher, and anything else keeps this. Example: SENT (send, 1)
   * with DELIVERED_TO_SERVER (send, 2) gives DELIVERED_TO_SERVER. SENT with SENDING (send, 0)
   * stays SENT. SENT with RECEIVED, a receive state, also stays SENT.
   */
  public MSharpMessageStatus getResolvedStatus(MSharpMessageStatus inStatus){
    if(inStatus.statusType == GENERAL_STATUS_TYPE)
      return inStatus;

    if(statusType == inStatus.statusType) {
      if(statusPriority <= inStatus.statusPriority)
        return inStatus;
      Log.i("getResolvedStatus", "Message status downgrade is not supported.");
      return this;
    } else {
      Log.i("getResolvedStatus", "Unsupported message status switch");
      return this;
    }
  }
}
