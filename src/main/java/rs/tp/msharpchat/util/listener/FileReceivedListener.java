package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpFileReceivedListener;
import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;

import java.io.File;

import rs.tp.msharpchat.util.BitmapHelper;

/**
 * Class is a listener for handling received file messages.
 */
public class FileReceivedListener implements IMSharpFileReceivedListener {

	/**
	 * Returns null when the storage directory is missing and cannot be created.
	 */
	@Override
	public String getFilePath(String fileName) {
		String filePath = null;
		File path = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY);
		if (!path.exists()) {
			if (!path.mkdirs()) {
				return null;
			}
		}

		// Keep only the last name component so the file stays in the storage directory
		fileName = new File(fileName).getName();

		// Add timestamp to the name to make it unique
		long timeStamp = System.currentTimeMillis() / 1000;
		// The timestamp is in seconds and goes before the last dot: "photo.jpg" at 12345 becomes
		// "photo_12345.jpg", and "a.tar.gz" becomes "a.tar_12345.gz". Two files with the same name
		// in the same second get the same path.
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex >= 0) {
			fileName = fileName.substring(0, dotIndex) + "_" + timeStamp + fileName.substring(dotIndex);
		} else {
			fileName = fileName + "_" + timeStamp;
		}

		File file = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY, fileName);
		filePath = file.getAbsolutePath();

		return filePath;
	}

	/**
	 * Nothing is done on receipt.
	 */
	@Override
	public void onFileReceived(SimpleMSharpFileMessage inReceivedMessage) {}
}
