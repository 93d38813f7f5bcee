package com.torvibex.mounter;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

/**
 * Host setup (robolectric.properties): StatFs answers from the real file system of its path, as
 * read when it is made, so a mounted partition's row shows the mount's own figures. Robolectric's
 * own StatFs answers zeros.
 */
@Implements(StatFs.class)
public class ShadowRealStatFs {

	private long blockSize, blocks, available;

	// A path the host does not have (the framework's own "/data") is read on its nearest existing
	// parent's file system
	@Implementation
	protected void __constructor__(String path) {
		File file = new File(path).getAbsoluteFile();
		while (!file.exists() && file.getParentFile() != null) file = file.getParentFile();
		try {
			FileStore store = Files.getFileStore(file.toPath());
			blockSize = store.getBlockSize();
			blocks = store.getTotalSpace() / blockSize;
			available = store.getUsableSpace() / blockSize;
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	protected int getBlockSize() {
		return (int) blockSize;
	}

	@Implementation
	protected int getBlockCount() {
		return (int) blocks;
	}

	@Implementation
	protected int getAvailableBlocks() {
		return (int) available;
	}
}
