/*
 * Static factories that create and fill the library's detail and message objects, so callers never
 * name the implementation classes. Factories for outgoing messages stamp the current time, the
 * MY_MESSAGE source, the SENDING status and a fresh Smack stanza id as server id. The overloads
 * that rebuild a message from stored fields keep the given values and generate an id only when the
 * server id is null. Each factory returns a new object.
 */
package com.tp.msharp.client.utils;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.message.IMSharpCallMessage;
import com.tp.msharp.client.message.IMSharpFileMessage;
import com.tp.msharp.client.message.IMSharpMessage;
import com.tp.msharp.client.message.IMSharpTextMessage;
import com.tp.msharp.client.message.MSharpMessageStatus;
import com.tp.msharp.client.message.impl.SimpleMSharpCallMessage;
import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;
import com.tp.msharp.client.message.impl.SimpleMSharpStatusMessage;
import com.tp.msharp.client.message.impl.SimpleMSharpTextMessage;
import com.tp.msharp.client.utils.impl.MSharpConnectionDetails;
import com.tp.msharp.client.utils.impl.MSharpLoginDetails;
import com.tp.msharp.client.utils.impl.MSharpRegistrationDetails;

import java.io.InputStream;
import java.util.Date;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public class MSharpUtilsFactory {

    /**
     * Values are stored as given, with no check for null or empty input.
     */
    public static IMSharpLoginDetails createLoginDetails(String inUserName, String inPassword) {
        IMSharpLoginDetails loginDetails = new MSharpLoginDetails();
        loginDetails.setUserName(inUserName);
        loginDetails.setPassword(inPassword);
        return loginDetails;
    }

    public static IMSharpRegistrationDetails createRegistartionDetails(String inUserName, String
            inPassword) {
        // The mail is set to an empty string and the first name is left unset.
        IMSharpRegistrationDetails registrationDetails = new MSharpRegistrationDetails();
        registrationDetails.setUserName(inUserName);
        registrationDetails.setPassword(inPassword);
        registrationDetails.setMail("");
        return registrationDetails;
    }

    public static IMSharpConnectionDetails createConnectionDetails(String inHost, String
            inService, int inPort, InputStream inCertificatePath, String inCertificatePassword) {
        // The certificate stream is passed on unread and is not closed here.
        IMSharpConnectionDetails connectionDetails = new MSharpConnectionDetails();
        connectionDetails.setHost(inHost);
        connectionDetails.setService(inService);
        connectionDetails.setPort(inPort);
        connectionDetails.setCertificatePath(inCertificatePath);
        connectionDetails.setCertificatePassword(inCertificatePassword);
        return connectionDetails;
    }

    public static IMSharpMessage createSimpleTextMessage(String inMessage) {
        // Client id and server date stay unset, and each call gets its own stanza id as server id,
        // so two identical texts still differ by id.
        IMSharpTextMessage textMessage = new SimpleMSharpTextMessage();
        textMessage.setMessage(inMessage);
        textMessage.setMessageDate(new Date(System.currentTimeMillis()));
        textMessage.setMessageSource(IMSharpMessage.MSharpMessageSource.MY_MESSAGE);
        textMessage.setMessageStatus(MSharpMessageStatus.SENDING);
        textMessage.setServerId(StanzaIdUtil.newStanzaId());
        return textMessage;
    }

    public static IMSharpMessage createSimpleTextMessage(int inClientId, String inServerId,
            IMSharpMessage.MSharpMessageSource inMessageSource, String inMessage, Date inSendingDate,
            Date inServerDate, MSharpMessageStatus inMessageStatus) {
        // Rebuilds a text message from stored fields. For example, a stored message with a null
        // server id comes back with a freshly generated one, while both dates and the status are
        // kept as given, even when null.
        IMSharpTextMessage textMessage = new SimpleMSharpTextMessage();
        textMessage.setClientId(inClientId);
        if (inServerId == null) {
            inServerId = StanzaIdUtil.newStanzaId();
        }
        textMessage.setServerId(inServerId);
        textMessage.setMessageSource(inMessageSource);
        textMessage.setMessage(inMessage);
        textMessage.setMessageDate(inSendingDate);
        textMessage.setServerDate(inServerDate);
        textMessage.setMessageStatus(inMessageStatus);

        return textMessage;
    }

    /**
     * Creates file message to send
     */
    public static IMSharpMessage createSimpleFileMessage(InputStream inFile, String inFileName,
                                                         long inFileSize, String inFilePath,
                                                         String inFileUrl, String inBase64EncodedFile) {
        // Stream, path, URL and Base64 copy are stored side by side without checking that they
        // agree or that inFileSize matches the stream; none of them is read here.
        IMSharpFileMessage fileMessage = new SimpleMSharpFileMessage();
        fileMessage.setFileName(inFileName);
        fileMessage.setFile(inFile);
        fileMessage.setFileSize(inFileSize);
        fileMessage.setMessageDate(new Date(System.currentTimeMillis()));
        fileMessage.setMessageSource(IMSharpMessage.MSharpMessageSource.MY_MESSAGE);
        fileMessage.setMessageStatus(MSharpMessageStatus.SENDING);
        fileMessage.setFilePath(inFilePath);
        fileMessage.setServerId(StanzaIdUtil.newStanzaId());
        fileMessage.setFileUrl(inFileUrl);
        fileMessage.setBase64EncodedFile(inBase64EncodedFile);
        return fileMessage;
    }

    /**
     * Creates file message to receive
     */
    public static IMSharpMessage createSimpleFileMessage(IMSharpContact inSender, String inFileName,
                                                         String inFilePath, String serverId) {
        // Unlike the other factories, a null serverId is stored as null rather than replaced, and
        // no size, stream or URL is set.
        IMSharpFileMessage fileMessage = new SimpleMSharpFileMessage();
        fileMessage.setSender(inSender);
        fileMessage.setFileName(inFileName);
        fileMessage.setFilePath(inFilePath);
        fileMessage.setMessageSource(IMSharpMessage.MSharpMessageSource.RECEIVED_MESSAGE);
        fileMessage.setMessageStatus(MSharpMessageStatus.RECEIVING);
        fileMessage.setMessageDate(new Date(System.currentTimeMillis()));
        fileMessage.setServerId(serverId);
        return fileMessage;
    }

    /**
     * Creates call message
     */
    public static IMSharpMessage createSimpleCallMessage(IMSharpMessage.MSharpCallMessageType callMessageType) {
        // Matches the outgoing text factory except for the call type: current time, MY_MESSAGE,
        // SENDING and a fresh stanza id.
        IMSharpCallMessage callMessage = new SimpleMSharpCallMessage();
        callMessage.setCallMessageType(callMessageType);
        callMessage.setMessageDate(new Date(System.currentTimeMillis()));
        callMessage.setMessageSource(IMSharpMessage.MSharpMessageSource.MY_MESSAGE);
        callMessage.setMessageStatus(MSharpMessageStatus.SENDING);
        callMessage.setServerId(StanzaIdUtil.newStanzaId());
        return callMessage;
    }

    /**
     * Creates call message with the given details
     */
    public static IMSharpMessage createSimpleCallMessage(int clientId, String serverId, IMSharpMessage.MSharpMessageSource
            msharpMessageSource, Date sendingDate, Date serverDate) {
        // Sets no call type and no status, unlike the first call overload; a null serverId is
        // replaced by a fresh stanza id, as in the text overload.
        IMSharpCallMessage callMessage = new SimpleMSharpCallMessage();
        callMessage.setClientId(clientId);
        if (serverId == null) {
            serverId = StanzaIdUtil.newStanzaId();
        }
        callMessage.setServerId(serverId);
        callMessage.setMessageSource(msharpMessageSource);
        callMessage.setMessageDate(sendingDate);
        callMessage.setServerDate(serverDate);
        return callMessage;
    }

    public static void setFtpConnectionDetails(String ftpServerAddress, int ftpServerPort,
                                               String username, String password) {
        // Hands the settings to MSharpFtpConnectionDetails through its static setters; nothing is
        // returned and the values are not checked.
        MSharpFtpConnectionDetails.setServerAddress(ftpServerAddress);
        MSharpFtpConnectionDetails.setServerPort(ftpServerPort);
        MSharpFtpConnectionDetails.setUsername(username);
        MSharpFtpConnectionDetails.setPassword(password);
    }

    public static IMSharpMessage createStatusMessage(String messageID, MSharpMessageStatus status) {
        // Id and status go straight to the SimpleMSharpStatusMessage constructor; no timestamp,
        // source or server id is set here.
        SimpleMSharpStatusMessage simpleMSharpStatusMessage = new SimpleMSharpStatusMessage(messageID, status);
        return simpleMSharpStatusMessage;
    }

    public static IMSharpMessage createStatusMessage(String messageID, MSharpMessageStatus status, boolean isResentMessage) {
        // Same as the two-argument form, plus the resent flag passed to the constructor.
        SimpleMSharpStatusMessage simpleMSharpStatusMessage = new SimpleMSharpStatusMessage(messageID, status, isResentMessage);
        return simpleMSharpStatusMessage;
    }
}
