/*
 * Receives image system messages and hands each one's hash, encoded image data and type to the
 * BitmapHelper to set and save. Calls hold a lock owned by this listener, so messages delivered to
 * the same listener are saved one at a time. Failed sends are ignored.
 */
package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpSystemMessage;
import com.tp.msharp.client.message.IMSharpSystemMessageListener;

import rs.tp.msharpchat.util.BitmapHelper;
import rs.tp.msharpchat.util.message.GetCMSImageMessage;

/**
 * Class is a listener for getting received image message from service.
 */
public class GetImageMessageListener implements IMSharpSystemMessageListener {
	private final Object lock = new Object();
	private BitmapHelper mBitmapHelper;

	public GetImageMessageListener(BitmapHelper inHelper) {
		this.mBitmapHelper = inHelper;
	}

	@Override
	public void systemMessageReceived(IMSharpSystemMessage inMessage) {
		synchronized (lock) {
			GetCMSImageMessage message = (GetCMSImageMessage) inMessage;
			String imageHash = message.getImageHash();
			String encodedImage = message.getEncodedImage();
			String imageType = message.getImageType();

			mBitmapHelper.setAndSaveImage(imageHash, encodedImage, imageType);
		}
	}

	@Override
	public void onSendMessageFailed(IMSharpSystemMessage inMessage) {

	}
}
