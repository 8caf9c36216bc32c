package com.cyverix.app;

import static org.junit.Assert.assertEquals;

import com.cyverix.app.model.DataModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Starts the data model as Main does, and answers dialogs as a user would, for the tests. */
public final class ModelSetup {
	/**
	 * Pushed once per JVM; another push would stack a second queue on top.
	 */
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
		// get rethrows what the call threw, wrapped in ExecutionException, so failures on the
		// event thread fail the test. invokeAndWait throws if called from the event thread itself.
		return task.get();
	}

	public static File video(File file) throws Exception {
		return video(file, "testsrc=duration=1:size=320x240:rate=25");
	}

	/** Makes a video with ffmpeg from a lavfi source. */
	public static File video(File file, String source, String... options) throws Exception {
		file.getParentFile().mkdirs();
		// "-v error" keeps ffmpeg quiet except for errors. Extra options go after these and before
		// the output path.
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi",
				"-i", source, "-pix_fmt", "yuv420p"));
		command.addAll(Arrays.asList(options));
		command.add(file.getPath());
		// A nonzero ffmpeg exit fails the test at once.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}

	/** Answers the next dialog that shows, as a user would: fill sets its fields, then the button of that text is pressed. */
	public static void answer(String button, Consumer<Container> fill) {
		Thread answerer = new Thread(() -> {
			// Checks for a showing dialog every 100 ms for about 10 s and answers only the first;
			// if none shows, it gives up silently.
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						// Components are touched only on the event thread. get() throws if no
						// button has that text.
						SwingUtilities.invokeLater(() -> {
							fill.accept((JDialog) w);
							components((JDialog) w, JButton.class).stream().filter(b -> button.equals(b.getText()))
									.findFirst().get().doClick();
						});
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Daemon, so a thread still waiting never keeps the JVM alive.
		answerer.setDaemon(true);
		answerer.start();
	}

	/** The components of that type inside c, in layout order. */
	public static <T extends Component> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first: a matching container comes before the matches inside it.
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(components((Container) child, type));
		}
		return found;
	}
}
