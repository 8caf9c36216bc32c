package com.cyverix.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileSystemTest {
	
	// A folder that is not empty cannot be deleted, so it goes to the trash in XDG_DATA_HOME (set for the test JVM;
	// the folder is made there too, as the trash takes only files of its own file system).
	@Test
	public void movesToTrashWhatCannotBeDeleted() throws Exception {
		String data = System.getenv("XDG_DATA_HOME");
		assertNotNull("XDG_DATA_HOME is not set", data);
		File folder = new File(data, "trash me " + System.nanoTime());
		folder.mkdirs();
		new File(folder, "clip.mov").createNewFile();
		
		assertTrue(FileSystem.trashOrDelete(folder));
		
		assertFalse(folder.exists());
		File trash = new File(data, "Trash");
		assertTrue(new File(trash, "files/" + folder.getName() + "/clip.mov").exists());
		String info = new String(Files.readAllBytes(new File(trash, "info/" + folder.getName() + ".trashinfo").toPath()));
		assertTrue(info, info.startsWith("[Trash Info]\nPath=" + folder.getAbsolutePath().replace(" ", "%20") + "\nDeletionDate="));
	}
}
