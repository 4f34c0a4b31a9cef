package rs.tp.msharpchat.util.listener;

import com.tp.msharp.client.message.IMSharpFileReceivedListener;
import com.tp.msharp.client.message.impl.SimpleMSharpFileMessage;

import java.io.File;
import java.io.IOException;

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
		// "photo_12345.jpg", and "a.tar.gz" becomes "a.tar_12345.gz". If that path is already taken,
		// a counter is appended after the timestamp: "photo_12345_1.jpg".
		int dotIndex = fileName.lastIndexOf('.');
		String name = fileName;
		File file;
		int counter = 0;
		do {
			String suffix = "_" + timeStamp + (counter > 0 ? "_" + counter : "");
			if (dotIndex >= 0) {
				fileName = name.substring(0, dotIndex) + suffix + name.substring(dotIndex);
			} else {
				fileName = name + suffix;
			}
			file = new File(BitmapHelper.DEFAULT_STORAGE_DIRECTORY, fileName);
			counter++;
		} while (!reserve(file));
		filePath = file.getAbsolutePath();

		return filePath;
	}

	/**
	 * Nothing is done on receipt.
	 */
	@Override
	public void onFileReceived(SimpleMSharpFileMessage inReceivedMessage) {}

	private static boolean reserve(File file) {
		try {
			return file.createNewFile();
		} catch (IOException e) {
			return true;
		}
	}
}
