package com.cyverix.app;

import static org.junit.Assert.assertEquals;

import com.cyverix.app.model.DataModel;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.SwingUtilities;

/** Starts the data model as Main does, for the tests. */
public final class ModelSetup {
	private static boolean _pushed;

	public static DataModel start(final File data, final File library) throws Exception {
		if (!_pushed) {
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new IdlingEventQueue());
			_pushed = true;
		}
		return onEdt(() -> {
			DataModel.init(data.getPath(), library.getPath());
			return DataModel.get();
		});
	}

	public static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static File video(File file) throws Exception {
		return video(file, "testsrc=duration=1:size=320x240:rate=25");
	}

	/** Makes a video with ffmpeg from a lavfi source. */
	public static File video(File file, String source, String... options) throws Exception {
		file.getParentFile().mkdirs();
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi",
				"-i", source, "-pix_fmt", "yuv420p"));
		command.addAll(Arrays.asList(options));
		command.add(file.getPath());
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}
}
