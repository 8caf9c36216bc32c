package com.cyverix.util;

import java.awt.AWTException;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Random;

// Monkey tester: clicks and types at random in the active window, on its own thread.
public class UITestRobot {
	private static final int[] _keys = {
		KeyEvent.VK_A, KeyEvent.VK_E, KeyEvent.VK_N, KeyEvent.VK_S, KeyEvent.VK_1, KeyEvent.VK_SPACE,
		KeyEvent.VK_ENTER, KeyEvent.VK_TAB, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_DELETE,
		KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_UP, KeyEvent.VK_DOWN
	};

	private final Robot _robot;
	private final Random _random = new Random();
	private final int _delay;
	private final int _interval;
	private final int _duration;
	private Thread _thread = null;
	private boolean _running = false;

	// Waits delay ms, then acts every interval ms until it has run for duration ms.
	public UITestRobot(int delay, int interval, int duration) throws AWTException {
		_robot = new Robot();
		_delay = delay;
		_interval = interval;
		_duration = duration;
	}

	public synchronized void start() {
		_running = true;
		_thread = new Thread(this::loop, "UITestRobot");
		_thread.setDaemon(true);
		_thread.start();
	}

	public synchronized boolean isRunning() {
		return _running;
	}

	public synchronized void pause() {
		_running = false;
	}

	// Resumes a paused run, or starts a new one if the last has ended.
	public synchronized void restart() {
		if (_thread == null || !_thread.isAlive()) {
			start();
		} else {
			_running = true;
			notifyAll();
		}
	}

	private void loop() {
		try {
			Thread.sleep(_delay);
			for (long left = _duration; left > 0; left -= _interval) {
				synchronized (this) {
					while (!_running) {
						wait();
					}
				}
				act();
				Thread.sleep(_interval);
			}
		} catch (InterruptedException ex) {
			// stop
		}
		synchronized (this) {
			_running = false;
		}
	}

	// One random click inside, or key press into, the active window.
	private void act() {
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (window == null || !window.isShowing()) {
			return;
		}
		if (_random.nextBoolean()) {
			Point p = window.getLocationOnScreen();
			Insets insets = window.getInsets();
			int width = Math.max(1, window.getWidth() - insets.left - insets.right);
			int height = Math.max(1, window.getHeight() - insets.top - insets.bottom);
			_robot.mouseMove(p.x + insets.left + _random.nextInt(width), p.y + insets.top + _random.nextInt(height));
			_robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			_robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		} else {
			int key = _keys[_random.nextInt(_keys.length)];
			_robot.keyPress(key);
			_robot.keyRelease(key);
		}
		Debug.trace("robot acted on \"%s\"", window.getName());
	}
}
